// Stand-in for the portal platform's crawl helper (the platform is absent): the base of a crawl
// and the card refresh's access to the bulk submit, the job log and the access list helper.
package com.lansadex.server.impl.directory.utils;

import com.lansadex.openfoundation.util.XPArrayList;
import com.lansadex.server.IPTCard;
import com.lansadex.server.IPTCatalog;
import com.lansadex.server.IPTDataSource;
import com.lansadex.server.IPTDataSourceProvider;
import com.lansadex.server.IPTFolder;
import com.lansadex.server.IPTSession;
import com.lansadex.server.impl.core.Global;
import com.lansadex.server.impl.core.InternalSession;
import com.lansadex.server.impl.directory.PTCard;
import com.lansadex.server.impl.directory.PTCatalog;
import com.lansadex.server.impl.directory.PTMemoryAccessList;

import java.util.ArrayList;
import java.util.List;

public class PTCrawlUtils
{
	protected IPTSession m_session;

	private final InternalSession m_InternalSession;
	private final Object m_SynchronizeLock = new Object();
	private String m_IndexingLanguage = null;

	public PTCrawlUtils(InternalSession is)
	{
		m_InternalSession = is;
		m_session = is.GetSession();
	}

	public InternalSession GetInternalSession()
	{
		return m_InternalSession;
	}

	public Object GetSynchronizeLock()
	{
		return m_SynchronizeLock;
	}

	/** A job log line of medium priority (a warning). */
	public void LogMed(String message)
	{
		m_InternalSession.JobLogMsg(1, message);
	}

	/** Nothing to prepare: the bulk submit reads a new card's refresh settings from its crawler's row. */
	public void PrepareCardRefreshInfo()
	{
	}

	/** The language the cards submitted from now on are indexed in. */
	public void OverrideDefaultIndexingLanguage(String language)
	{
		m_IndexingLanguage = language;
	}

	public IPTCardBulkSubmit CreateCardBulkSubmit(int flags)
	{
		return new PTCardBulkSubmit(this);
	}

	public PTACLUtils ACLUtils()
	{
		return new PTACLUtils();
	}

	/** Attaches the card to its document through the card's data source. */
	public void AttachDataSourceProvider(IPTDataSourceProvider provider, IPTCard card)
	{
		int dataSourceID = ((PTCard) card).GetDataSourceID();
		((IPTDataSource) m_session.GetDataSources().Open(dataSourceID, false)).AttachDataSourceProvider(card, provider);
	}

	/** The Integer elements of the list as an array. */
	public int[] XPArrayListToIntArray(XPArrayList list)
	{
		return Global.ConvertToIntArray(list);
	}

	/** The folders that could be opened, in the order of the ids; the others are left out. */
	public PTBulkOpenFoldersResult[] BulkOpenFolders(PTCatalog catalog, int[] folderIDs)
	{
		List opened = new ArrayList();
		for (int i = 0; i < folderIDs.length; i++)
		{
			IPTFolder folder;
			try
			{
				folder = catalog.OpenFolder(folderIDs[i], false);
			}
			catch (RuntimeException e)
			{
				m_InternalSession.JobLogMsg(1, "Folder " + folderIDs[i] + " could not be opened: " + e.getMessage());
				continue;
			}
			PTBulkOpenFoldersResult result = new PTBulkOpenFoldersResult();
			result.folderID = folderIDs[i];
			result.folder = folder;
			result.folderACL = folder.GetACL();
			opened.add(result);
		}
		return (PTBulkOpenFoldersResult[]) opened.toArray(new PTBulkOpenFoldersResult[opened.size()]);
	}

	/** The cards that could be opened, in the order of the ids; the others are left out. Never null. Each carries a copy of its access list, and of its folders' merged, in memory. */
	public PTBulkOpenCardsResult[] BulkOpenCards(IPTCatalog catalog, int[] cardIDs, boolean lock)
	{
		List opened = new ArrayList();
		for (int i = 0; i < cardIDs.length; i++)
		{
			IPTCard card;
			try
			{
				card = catalog.OpenCard(cardIDs[i], lock);
			}
			catch (RuntimeException e)
			{
				m_InternalSession.JobLogMsg(1, "Card " + cardIDs[i] + " could not be opened: " + e.getMessage());
				continue;
			}
			PTBulkOpenCardsResult result = new PTBulkOpenCardsResult();
			result.cardID = cardIDs[i];
			result.card = card;
			result.propertyValues = card.GetPropertyValues();
			result.cardACL = new PTMemoryAccessList(card.GetACL());
			result.catalogACL = PTCatalog.QueryBrowseACL(m_InternalSession, cardIDs[i]);
			opened.add(result);
		}
		return (PTBulkOpenCardsResult[]) opened.toArray(new PTBulkOpenCardsResult[opened.size()]);
	}
}
