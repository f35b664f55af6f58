// Stand-in for the portal platform's catalog (the platform is absent): folders are rows of
// PTFOLDERS (with PTFOLDERSTATUS and PTFOLDERIDPATHS), cards rows of PTCARDS (with
// PTINTERNALCARDINFO), a card's place in a folder a row of PTFOLDERCARDS. New folders and cards
// get their ids from the sequence PTCATALOGIDS when they are created and their rows when they are
// stored.
package com.lansadex.server.impl.directory;

import com.lansadex.openfoundation.util.XPArrayList;
import com.lansadex.openfoundation.util.XPDateTime;
import com.lansadex.openkernel.db.IOKDBCommand;
import com.lansadex.openkernel.db.IOKDBTransaction;
import com.lansadex.openkernel.impl.db.OKDBRow;
import com.lansadex.server.IPTAccessList;
import com.lansadex.server.IPTCard;
import com.lansadex.server.IPTCatalog;
import com.lansadex.server.IPTFolder;
import com.lansadex.server.IPTSession;
import com.lansadex.server.impl.core.InternalSession;
import com.lansadex.server.impl.core.PTDatabase;
import com.lansadex.server.impl.core.PTServerObject;
import com.lansadex.server.impl.core.PTSession;
import com.lansadex.server.impl.jobs.PTSearchMaintenance;
import com.lansadex.server.marshalers.PTException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class PTCatalog implements IPTCatalog
{
	/** The number of folders the last DeleteFolder deleted. */
	public int m_recentlyDeletedFolders = 0;

	private final InternalSession m_InternalSession;
	private final PTSession m_Session;

	public PTCatalog(InternalSession is)
	{
		m_InternalSession = is;
		m_Session = (PTSession) is.GetSession();
	}

	/** Whether the search server is switched on (PTSEARCHSERVER.AVAILABLE 1); the callers log its absence. */
	public static boolean VerifyIndexServerStatusAndLogErrors(IPTSession session)
	{
		return PTDatabase.QueryRow("SELECT AVAILABLE FROM PTSEARCHSERVER WHERE AVAILABLE = 1") != null;
	}

	/** How many cards there are, how many crawlers imported, how many are due for refresh and how many have expired. */
	public static String GenerateCardStatusReportLog(InternalSession is)
	{
		XPDateTime now = new XPDateTime();
		return "Card status: " + PTDatabase.QueryRow("SELECT COUNT(*) FROM PTCARDS").GetInt(0) + " cards in the catalog, "
			+ PTDatabase.QueryRow("SELECT COUNT(*) FROM PTCARDS WHERE CRAWLERID IS NOT NULL").GetInt(0) + " of them imported by crawlers; "
			+ PTDatabase.QueryRow("SELECT COUNT(*) FROM PTINTERNALCARDINFO WHERE REFRESHDATE < ?", now).GetInt(0) + " cards are due for refresh and "
			+ PTDatabase.QueryRow("SELECT COUNT(*) FROM PTINTERNALCARDINFO WHERE EXPIRATIONDATE < ?", now).GetInt(0) + " have expired.";
	}

	public IPTAccessList GetACL(int classID, int objectID)
	{
		return new PTAccessList(classID, objectID);
	}

	public IPTFolder OpenFolder(int folderID, boolean lock)
	{
		return (IPTFolder) Lock(new PTFolder(m_Session, folderID), lock);
	}

	/** A card locked by another stays unlocked (lock state 2). */
	public IPTCard OpenCard(int cardID, boolean lock)
	{
		return (IPTCard) Lock(new PTCard(m_Session, cardID), lock);
	}

	private static PTServerObject Lock(PTServerObject o, boolean lock)
	{
		if (lock && o.GetLockState() == 0)
		{
			try
			{
				o.LockObject();
			}
			catch (RuntimeException e)
			{
				if (o.GetLockState() == 0)
					throw e;
			}
		}
		return o;
	}

	public IPTFolder CreateFolder(int parentFolderID)
	{
		return new PTFolder(m_Session, NewObjectID(), parentFolderID);
	}

	public IPTCard CreateCard()
	{
		return PTCard.NewCard(m_Session, NewObjectID());
	}

	/** A card then in no folder is deleted. */
	public void RemoveCards(int folderID, int cardID)
	{
		PTDatabase.Update("DELETE FROM PTFOLDERCARDS WHERE FOLDERID = ? AND CARDID = ?", folderID, cardID);
		if (PTDatabase.QueryRow("SELECT CARDID FROM PTFOLDERCARDS WHERE CARDID = ?", cardID) == null)
			DeleteCards(cardID);
	}

	public void DeleteCards(int[] cardIDs)
	{
		for (int i = 0; i < cardIDs.length; i++)
			DeleteCards(cardIDs[i]);
	}

	/**
	 * Deletes the card from its folders and the catalog; its PTINTERNALCARDINFO row stays, marked
	 * deleted (RefreshRateNum -1, no refresh or expiration date), so crawls do not import its
	 * document again; an indexed card is marked to be removed from the index.
	 */
	public void DeleteCards(int cardID)
	{
		PTDatabase.Update("DELETE FROM PTFOLDERCARDS WHERE CARDID = ?", cardID);
		PTDatabase.Update("DELETE FROM PTCARDSECURITY WHERE OBJECTID = ?", cardID);
		PTDatabase.Update("DELETE FROM PTCARDS WHERE OBJECTID = ?", cardID);
		PTDatabase.Update("UPDATE PTINTERNALCARDINFO SET REFRESHRATENUM = -1, REFRESHDATE = NULL, EXPIRATIONDATE = NULL WHERE CARDID = ?", cardID);
		PTDatabase.Update("UPDATE PTCARDSTATUS SET STATUS = 3 WHERE OBJECTID = ?", cardID);
	}

	/**
	 * Deletes the folder (a negative id, as the folder agent gives it, names the same folder; with
	 * its sub-folders if recursive), its cards' places in them and the cards then in no folder.
	 */
	public void DeleteFolder(int folderID, boolean recursive)
	{
		folderID = Math.abs(folderID);
		OKDBRow path = PTDatabase.QueryRow("SELECT IDATLEVEL FROM PTFOLDERIDPATHS WHERE OBJECTID = ?", folderID);
		if (path == null)
			throw new PTException("Folder " + folderID + " does not exist.", -2147204093);
		List folders = recursive ? PTDatabase.Query("SELECT OBJECTID FROM PTFOLDERIDPATHS WHERE IDATLEVEL" + path.GetInt(0) + " = ?", folderID)
			: PTDatabase.Query("SELECT OBJECTID FROM PTFOLDERIDPATHS WHERE OBJECTID = ?", folderID);
		String[] tables = {"PTFOLDERCARDS WHERE FOLDERID", "PTFOLDERSECURITY WHERE OBJECTID", "PTFOLDERSTATUS WHERE OBJECTID", "PTFOLDERIDPATHS WHERE OBJECTID", "PTFOLDERS WHERE OBJECTID"};
		List cards = new ArrayList();
		for (Iterator it = folders.iterator(); it.hasNext();)
		{
			int id = ((OKDBRow) it.next()).GetInt(0);
			cards.addAll(PTDatabase.Query("SELECT CARDID FROM PTFOLDERCARDS WHERE FOLDERID = ?", id));
			for (int i = 0; i < tables.length; i++)
				PTDatabase.Update("DELETE FROM " + tables[i] + " = ?", id);
		}
		for (Iterator it = cards.iterator(); it.hasNext();)
		{
			int cardID = ((OKDBRow) it.next()).GetInt(0);
			if (PTDatabase.QueryRow("SELECT CARDID FROM PTFOLDERCARDS WHERE CARDID = ?", cardID) == null)
				DeleteCards(cardID);
		}
		m_recentlyDeletedFolders = folders.size();
	}

	/** The folder and the folders below it (only its sub-folders if not recursive), parents first, in a table of folders under PARENTFOLDERID. */
	static List FolderTree(String table, int folderID, boolean recursive)
	{
		List ids = new ArrayList();
		ids.add(Integer.valueOf(folderID));
		for (int i = 0; i < ids.size() && (recursive || i == 0); i++)
		{
			for (Iterator it = PTDatabase.Query("SELECT OBJECTID FROM " + table + " WHERE PARENTFOLDERID = ? ORDER BY OBJECTID", ids.get(i)).iterator(); it.hasNext();)
				ids.add(Integer.valueOf(((OKDBRow) it.next()).GetInt("OBJECTID")));
		}
		return ids;
	}

	/** Card state 2 is approved, 1 waiting for approval. */
	public void AddCardToMultipleFoldersWithRank(int cardID, int folderID, int rank, int approved, boolean unused)
	{
		PTDatabase.Update("INSERT INTO PTFOLDERCARDS (FOLDERID, CARDID, RANK, CARDSTATE) VALUES (?, ?, ?, ?)", folderID, cardID, rank, approved == 1 ? 2 : 1);
	}

	static int NewObjectID()
	{
		return PTDatabase.QueryRow("SELECT NEXT VALUE FOR PTCATALOGIDS").GetInt(0);
	}

	/** Inserts a row of the table from its column values. */
	static void InsertRow(String table, Map row)
	{
		StringBuilder columns = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		List values = new ArrayList();
		for (Iterator it = row.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry e = (Map.Entry) it.next();
			columns.append(columns.length() == 0 ? "" : ", ").append(e.getKey());
			marks.append(marks.length() == 0 ? "?" : ", ?");
			values.add(e.getValue());
		}
		PTDatabase.Update("INSERT INTO " + table + " (" + columns + ") VALUES (" + marks + ")", values.toArray());
	}

	/** Settings kept in a text column as "id=value;id=value", a list of values as "v,v". */
	static Map ParseSettings(String text)
	{
		Map settings = new TreeMap();
		if (text == null || text.length() == 0)
			return settings;
		String[] items = text.split(";");
		for (int i = 0; i < items.length; i++)
		{
			int p = items[i].indexOf('=');
			settings.put(Integer.valueOf(items[i].substring(0, p)), items[i].substring(p + 1));
		}
		return settings;
	}

	static String FormatSettings(Map settings)
	{
		StringBuilder text = new StringBuilder();
		for (Iterator it = settings.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry e = (Map.Entry) it.next();
			text.append(text.length() == 0 ? "" : ";").append(e.getKey()).append('=').append(e.getValue());
		}
		return text.toString();
	}

	/** The status table of a searchable class, with the condition that picks an object's row (parameters: the object, then the class if the table has a class column). */
	private static String[] StatusTable(int classID)
	{
		for (int i = 0; i < PTSearchMaintenance.searchableClasses.length; i++)
		{
			PTSearchMaintenance.SearchableClass c = PTSearchMaintenance.searchableClasses[i];
			if (c.nClassID == classID)
				return new String[] {c.strStatusTable, c.bStatusTableHasClassIDCol ? " WHERE OBJECTID = ? AND CLASSID = ?" : " WHERE OBJECTID = ?"};
		}
		return new String[] {"PTSEARCHSTATUS", " WHERE OBJECTID = ? AND CLASSID = ?"};
	}

	/** Sets the object's indexing status (0 indexed, 1 to index, 3 to remove, 4 to refresh), in the transaction if one is given; adds the row if there is none. */
	public static void UpdateIndexingStatus(InternalSession is, int classID, int objectID, int status, IOKDBTransaction transaction)
	{
		String[] table = StatusTable(classID);
		boolean byClass = table[1].indexOf("CLASSID") >= 0;
		IOKDBCommand update = is.CreateCommand("UPDATE " + table[0] + " SET STATUS = ?, INDEXLASTUPDATED = ?" + table[1]);
		update.SetInt(0, status);
		update.SetDate(1, new XPDateTime());
		update.SetInt(2, objectID);
		if (byClass)
			update.SetInt(3, classID);
		if (update.Execute(transaction) > 0)
			return;
		IOKDBCommand insert = is.CreateCommand(byClass
			? "INSERT INTO " + table[0] + " (STATUS, INDEXLASTUPDATED, OBJECTID, CLASSID) VALUES (?, ?, ?, ?)"
			: "INSERT INTO " + table[0] + " (STATUS, INDEXLASTUPDATED, OBJECTID) VALUES (?, ?, ?)");
		insert.SetInt(0, status);
		insert.SetDate(1, new XPDateTime());
		insert.SetInt(2, objectID);
		if (byClass)
			insert.SetInt(3, classID);
		insert.Execute(transaction);
	}

	/** Deletes the object's indexing status row, in the transaction if one is given. */
	public static void DeleteIndexingStatusRow(InternalSession is, int classID, int objectID, IOKDBTransaction transaction)
	{
		String[] table = StatusTable(classID);
		IOKDBCommand delete = is.CreateCommand("DELETE FROM " + table[0] + table[1]);
		delete.SetInt(0, objectID);
		if (table[1].indexOf("CLASSID") >= 0)
			delete.SetInt(1, classID);
		delete.Execute(transaction);
	}

	/** Adds (as Integer) the folders above the folder, from the root folder down; the folder itself is not one of them. */
	public static void GetFolderAncestors(InternalSession is, int folderID, XPArrayList ancestors)
	{
		OKDBRow path = PTDatabase.QueryRow("SELECT * FROM PTFOLDERIDPATHS WHERE OBJECTID = ?", folderID);
		if (path == null)
			return;
		for (int level = 1; level < path.GetInt("IDATLEVEL"); level++)
			ancestors.Add(Integer.valueOf(path.GetInt("IDATLEVEL" + level)));
	}

	/** Adds (as Integer) each folder the card is in and the folders above them, each once. */
	public static void QueryCardAncestors(InternalSession is, int cardID, XPArrayList ancestors)
	{
		List paths = PTDatabase.Query("SELECT P.* FROM PTFOLDERIDPATHS P JOIN PTFOLDERCARDS FC ON FC.FOLDERID = P.OBJECTID WHERE FC.CARDID = ? ORDER BY P.OBJECTID", cardID);
		Set added = new HashSet();
		for (Iterator it = paths.iterator(); it.hasNext();)
		{
			OKDBRow path = (OKDBRow) it.next();
			for (int level = 1; level <= path.GetInt("IDATLEVEL"); level++)
			{
				Integer id = Integer.valueOf(path.GetInt("IDATLEVEL" + level));
				if (added.add(id))
					ancestors.Add(id);
			}
		}
	}

	/** The access list of the folders the card is in, merged (a copy in memory). */
	public static IPTAccessList QueryBrowseACL(InternalSession is, int cardID)
	{
		IPTAccessList acl = new PTMemoryAccessList(null);
		List folders = PTDatabase.Query("SELECT FOLDERID FROM PTFOLDERCARDS WHERE CARDID = ?", cardID);
		for (Iterator it = folders.iterator(); it.hasNext();)
			acl.Merge(new PTAccessList(17, ((OKDBRow) it.next()).GetInt("FOLDERID")));
		return acl;
	}
}
