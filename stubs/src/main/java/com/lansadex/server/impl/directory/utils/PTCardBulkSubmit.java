// Stand-in for the portal platform's card bulk submit (the platform is absent): stores the cards
// of a crawl or a refresh with their places in folders. A card goes into the folders of its
// setting 3; a new card without them into its crawler's taxonomist's destination folders, else
// into Unclassified Cards (folder 2). A new card gets its PTINTERNALCARDINFO row: the CRC of its
// document's location and the refresh settings of its crawler's row. Each stored card is indexed
// as the search maintenance's repair indexes a missing card.
package com.lansadex.server.impl.directory.utils;

import com.lansadex.openfoundation.util.XPArrayList;
import com.lansadex.openfoundation.util.XPCRC;
import com.lansadex.openfoundation.util.XPDateTime;
import com.lansadex.openkernel.impl.db.OKDBRow;
import com.lansadex.server.IPTAccessList;
import com.lansadex.server.IPTCard;
import com.lansadex.server.IPTDataSource;
import com.lansadex.server.IPTPersist;
import com.lansadex.server.IPTServerContext;
import com.lansadex.server.impl.core.Global;
import com.lansadex.server.impl.core.InternalSession;
import com.lansadex.server.impl.core.PTDatabase;
import com.lansadex.server.impl.directory.PTCard;
import com.lansadex.server.impl.directory.PTCatalog;
import com.lansadex.server.impl.directory.PTDocumentType;
import com.lansadex.server.impl.directory.PTMemoryAccessList;
import com.lansadex.server.impl.search.PTIndexer;
import com.lansadex.server.marshalers.PTException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PTCardBulkSubmit implements IPTCardBulkSubmit
{
	/** The number of cards after which Submit asks for a commit. */
	private static final int BATCH_SIZE = 10;

	private final PTCrawlUtils m_CrawlUtils;
	private final List m_Cards = new ArrayList();

	PTCardBulkSubmit(PTCrawlUtils crawlUtils)
	{
		m_CrawlUtils = crawlUtils;
	}

	public synchronized boolean Submit(IPTCard card)
	{
		m_Cards.add(card);
		return m_Cards.size() >= BATCH_SIZE;
	}

	public synchronized PTCardBulkSubmitResult Commit()
	{
		int[] stored = new int[m_Cards.size()];
		PTIndexer indexer = new PTIndexer(m_CrawlUtils.GetInternalSession());
		for (int i = 0; i < stored.length; i++)
		{
			IPTCard card = (IPTCard) m_Cards.get(i);
			IPTServerContext context = (IPTServerContext) card;
			int cardID = context.GetObjectID();
			boolean isNew = PTDatabase.QueryRow("SELECT CARDID FROM PTINTERNALCARDINFO WHERE CARDID = ?", cardID) == null;
			context.Store();
			OKDBRow row = PTDatabase.QueryRow("SELECT CRAWLERID, DATASOURCEID, DOCUMENTURL, CARDSETTINGS FROM PTCARDS WHERE OBJECTID = ?", cardID);
			if (isNew)
				InsertCardInfo(row, cardID);
			List folders = Folders(row, isNew);
			for (Iterator it = folders.iterator(); it.hasNext();)
				PTDatabase.Update("MERGE INTO PTFOLDERCARDS (FOLDERID, CARDID, CARDSTATE) KEY (FOLDERID, CARDID) VALUES (?, ?, ?)",
					it.next(), cardID, card.GetCardSettingsAsInt(5) == 1 ? 2 : 1);
			PTCatalog.UpdateIndexingStatus(m_CrawlUtils.GetInternalSession(), 18, cardID, isNew ? 1 : 4, null);
			Index(indexer, (PTCard) card);
			((IPTPersist) card).SetDirty(false);
			if (context.GetLockState() == 1)
				context.UnlockObject();
			stored[i] = cardID;
		}
		m_Cards.clear();
		indexer.CommitAll();
		PTCardBulkSubmitResult result = new PTCardBulkSubmitResult(1, "Stored " + stored.length + " cards.");
		result.numCardsSuccessfullyStored = stored.length;
		result.cardIDsStored = stored;
		return result;
	}

	private static void InsertCardInfo(OKDBRow card, int cardID)
	{
		XPCRC.XPCRCValue crc = XPCRC.GenerateCRC64(card.GetString("DOCUMENTURL"));
		int crawlerID = card.GetInt("CRAWLERID");
		OKDBRow crawler = PTDatabase.QueryRow("SELECT * FROM PTCRAWLERS WHERE OBJECTID = ?", crawlerID);
		XPDateTime now = new XPDateTime();
		int units = crawler == null ? 0 : crawler.GetInt("REFRESHRATEUNITS");
		int number = crawler == null ? 0 : crawler.GetInt("REFRESHRATENUM");
		PTDatabase.Update("INSERT INTO PTINTERNALCARDINFO (CARDID, CRAWLERID, DATASOURCEID, LOCATIONCRC_A, LOCATIONCRC_B, REFRESHDATE, REFRESHRATEUNITS, "
			+ "REFRESHRATENUM, LASTREFRESHED, MISSINGDELETEUNITS, MISSINGDELETENUM) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
			cardID, crawler == null ? null : Integer.valueOf(crawlerID), card.GetColumn("DATASOURCEID"), crc.m_crcA, crc.m_crcB,
			units == 0 ? null : Global.CalculateNextTime(units, number, now), units, number, now,
			crawler == null ? 0 : crawler.GetInt("MISSINGDELETEUNITS"), crawler == null ? 0 : crawler.GetInt("MISSINGDELETENUM"));
	}

	/**
	 * Queues the card's index row: its document is first copied to its index file when neither its
	 * setting 7 nor its document type keep it out of the full-text index (a document that cannot be
	 * copied leaves the properties alone indexed); a card approved in no folder has an empty access list.
	 */
	private void Index(PTIndexer indexer, PTCard card)
	{
		InternalSession is = m_CrawlUtils.GetInternalSession();
		int cardID = card.GetObjectID();
		String path = "";
		if (card.GetCardSettingsAsInt(7) == 0 && new PTDocumentType(card.GetDocumentTypeID()).GetFullTextIndex())
		{
			try
			{
				((IPTDataSource) is.GetSession().GetDataSources().Open(card.GetDataSourceID(), false)).DownloadDocument(null, card, null);
				path = card.GetIndexFile().GetFullPath();
			}
			catch (PTException e)
			{
				m_CrawlUtils.LogMed("The document of card " + cardID + " was not indexed: " + e.getMessage());
			}
		}
		IPTAccessList acl = new PTMemoryAccessList(card.GetACL());
		if (PTDatabase.QueryRow("SELECT CARDID FROM PTFOLDERCARDS WHERE CARDID = ? AND CARDSTATE = 2", cardID) == null)
			acl.Clear();
		XPArrayList ancestors = new XPArrayList();
		PTCatalog.QueryCardAncestors(is, cardID, ancestors);
		OKDBRow provider = PTDatabase.QueryRow("SELECT DSPROVIDERCLSID FROM PTDATASOURCES WHERE OBJECTID = ?", card.GetDataSourceID());
		indexer.IndexCard(cardID, card.GetPropertyValues(), acl, PTCatalog.QueryBrowseACL(is, cardID), Global.ConvertToIntArray(ancestors),
			path, provider == null ? "" : provider.GetString(0), false);
	}

	/** The folders of the card's setting 3; for a new card without them, its crawler's taxonomist's destination folders, else folder 2. */
	private static List Folders(OKDBRow card, boolean isNew)
	{
		List folders = new ArrayList();
		String settings = card.GetString("CARDSETTINGS");
		String[] items = settings == null ? new String[0] : settings.split(";");
		for (int i = 0; i < items.length; i++)
		{
			String[] ids = items[i].startsWith("3=") ? items[i].substring(2).split(",") : new String[0];
			for (int j = 0; j < ids.length; j++)
				folders.add(Integer.valueOf(ids[j]));
		}
		if (!folders.isEmpty() || !isNew)
			return folders;
		List rows = PTDatabase.Query("SELECT F.FOLDERID FROM PTTAXONOMISTFOLDERS F JOIN PTCRAWLERS C ON C.TAXONOMISTID = F.TAXONOMISTID "
			+ "WHERE C.OBJECTID = ? AND F.FOLDERTYPE = 2 ORDER BY F.FOLDERID", card.GetInt("CRAWLERID"));
		for (Iterator it = rows.iterator(); it.hasNext();)
			folders.add(Integer.valueOf(((OKDBRow) it.next()).GetInt(0)));
		if (folders.isEmpty())
			folders.add(Integer.valueOf(2));
		return folders;
	}
}
