// Stand-in for the portal platform's catalog (the platform is absent): folders are rows of
// PTFOLDERS (with PTFOLDERSTATUS and PTFOLDERIDPATHS), cards rows of PTCARDS (with
// PTINTERNALCARDINFO), a card's place in a folder a row of PTFOLDERCARDS. New folders and cards
// get their ids from the sequence PTCATALOGIDS when they are created and their rows when they are
// stored.
package com.lansadex.server.impl.directory;

import com.lansadex.server.IPTAccessList;
import com.lansadex.server.IPTCard;
import com.lansadex.server.IPTCatalog;
import com.lansadex.server.IPTFolder;
import com.lansadex.server.IPTSession;
import com.lansadex.server.impl.core.InternalSession;
import com.lansadex.server.impl.core.PTDatabase;
import com.lansadex.server.impl.core.PTServerObject;
import com.lansadex.server.impl.core.PTSession;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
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

	public static boolean VerifyIndexServerStatusAndLogErrors(IPTSession session)
	{
		throw new UnsupportedOperationException("The index server check is not available yet (VerifyIndexServerStatusAndLogErrors)");
	}

	public static String GenerateCardStatusReportLog(InternalSession is)
	{
		throw new UnsupportedOperationException("The card status report is not available yet (GenerateCardStatusReportLog)");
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

	public void RemoveCards(int folderID, int cardID)
	{
		PTDatabase.Update("DELETE FROM PTFOLDERCARDS WHERE FOLDERID = ? AND CARDID = ?", folderID, cardID);
	}

	public void DeleteCards(int[] cardIDs)
	{
		throw new UnsupportedOperationException("Deleting cards is not available yet (DeleteCards)");
	}

	public void DeleteCards(int cardID)
	{
		throw new UnsupportedOperationException("Deleting cards is not available yet (DeleteCards)");
	}

	public void DeleteFolder(int folderID, boolean recursive)
	{
		throw new UnsupportedOperationException("Deleting folders is not available yet (DeleteFolder)");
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
}
