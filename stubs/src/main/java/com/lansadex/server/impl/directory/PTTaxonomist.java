// Stand-in for the portal platform's taxonomist (the platform is absent): a row of PTTAXONOMISTS
// (class 42) with its SETTINGS; its source folders (FOLDERTYPE 1) and destination folders
// (FOLDERTYPE 2) are rows of PTTAXONOMISTFOLDERS. A destination folder's row holds its filter: a
// card goes there when its column FILTERCOLUMN of PTCARDS is LIKE FILTERPATTERN (no pattern: no
// card).
package com.lansadex.server.impl.directory;

import com.lansadex.openfoundation.util.XPArrayList;
import com.lansadex.openkernel.impl.db.OKDBRow;
import com.lansadex.server.IPTSession;
import com.lansadex.server.IPTTaxonomist;
import com.lansadex.server.impl.core.PTDatabase;
import com.lansadex.server.impl.core.PTServerObject;
import com.lansadex.server.impl.core.PTSession;
import com.lansadex.server.marshalers.PTException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PTTaxonomist extends PTServerObject implements IPTTaxonomist
{
	public XPArrayList m_listSourceFolderIDs = new XPArrayList();
	public XPArrayList m_listDestinationFolderIDs = new XPArrayList();
	public int m_lSettings;

	/** The columns of PTCARDS a filter can test. */
	private static final List FILTER_COLUMNS = Arrays.asList(new String[] {"NAME", "DESCRIPTION", "DOCUMENTURL", "CONTENTLANGUAGE", "CRAWLERTAG"});

	/** The folder cards are put in when they match no destination (settings 0x10). */
	private static final int UNCLASSIFIED_FOLDER_ID = 2;

	private IPTSession m_JobSession;
	/** The destination folders' filters (column, pattern) by folder id. */
	private final Map m_Filters = new HashMap();

	PTTaxonomist(PTSession session, int taxonomistID)
	{
		super(session, 42, "PTTAXONOMISTS", taxonomistID);
		m_lSettings = Int("SETTINGS");
		Iterator it = PTDatabase.Query("SELECT FOLDERID, FOLDERTYPE, FILTERCOLUMN, FILTERPATTERN FROM PTTAXONOMISTFOLDERS WHERE TAXONOMISTID = ? ORDER BY FOLDERID", taxonomistID).iterator();
		while (it.hasNext())
		{
			OKDBRow row = (OKDBRow) it.next();
			(row.GetInt("FOLDERTYPE") == 1 ? m_listSourceFolderIDs : m_listDestinationFolderIDs).Add(Integer.valueOf(row.GetInt("FOLDERID")));
			if (row.GetInt("FOLDERTYPE") == 2)
				m_Filters.put(Integer.valueOf(row.GetInt("FOLDERID")), new String[] {row.GetString("FILTERCOLUMN"), row.GetString("FILTERPATTERN")});
		}
	}

	/** The session the taxonomist works in. */
	public void Initialize(IPTSession session)
	{
		m_JobSession = session;
	}

	public int GetSettings()
	{
		return m_lSettings;
	}

	public Object[] GetDestinationFolders()
	{
		Object[] folders = new Object[m_listDestinationFolderIDs.GetSize()];
		for (int i = 0; i < folders.length; i++)
			folders[i] = m_listDestinationFolderIDs.GetElement(i);
		return folders;
	}

	/**
	 * Puts each card of the source folder into every destination folder whose filter it matches;
	 * with settings 1 it then leaves the source folder (unless it matched the source folder
	 * itself), and a card that matched none is deleted (8), put in the Unclassified Cards folder
	 * (0x10) or left. Returns the number of cards put into a destination folder they were not in.
	 */
	public int TaxonomizeFolder(int folderID, IPTJobKilled killed)
	{
		if (PTDatabase.QueryRow("SELECT OBJECTID FROM PTFOLDERS WHERE OBJECTID = ?", folderID) == null)
			throw new PTException("Source folder " + folderID + " of taxonomist '" + GetName() + "' does not exist.", -2147204093);
		int moved = 0;
		Iterator it = PTDatabase.Query("SELECT CARDID, CARDSTATE FROM PTFOLDERCARDS WHERE FOLDERID = ? ORDER BY CARDID", folderID).iterator();
		while (it.hasNext() && !killed.IsShutdownRequested())
		{
			OKDBRow card = (OKDBRow) it.next();
			int cardID = card.GetInt("CARDID");
			boolean matched = false, added = false, keep = false;
			for (int i = 0; i < m_listDestinationFolderIDs.GetSize(); i++)
			{
				int destinationID = ((Integer) m_listDestinationFolderIDs.GetElement(i)).intValue();
				if (Matches(cardID, destinationID))
				{
					matched = true;
					keep |= destinationID == folderID;
					added |= Place(cardID, destinationID, card.GetInt("CARDSTATE"));
				}
			}
			if ((m_lSettings & 1) != 0 && !keep)
			{
				if (matched)
					m_JobSession.GetCatalog().RemoveCards(folderID, cardID);
				else if ((m_lSettings & 8) != 0)
					m_JobSession.GetCatalog().DeleteCards(cardID);
				else if ((m_lSettings & 0x10) != 0 && folderID != UNCLASSIFIED_FOLDER_ID)
				{
					Place(cardID, UNCLASSIFIED_FOLDER_ID, card.GetInt("CARDSTATE"));
					m_JobSession.GetCatalog().RemoveCards(folderID, cardID);
				}
			}
			if (added)
				moved++;
		}
		return moved;
	}

	/** Taxonomizes the folder and every folder below it. */
	public TaxonomizeFolderBranchRetVals TaxonomizeFolderBranch(int folderID, IPTJobKilled killed)
	{
		TaxonomizeFolderBranchRetVals counts = new TaxonomizeFolderBranchRetVals();
		List folders = PTCatalog.FolderTree("PTFOLDERS", folderID, true);
		for (int i = 0; i < folders.size() && !killed.IsShutdownRequested(); i++)
		{
			counts.nNumCardsMoved += TaxonomizeFolder(((Integer) folders.get(i)).intValue(), killed);
			counts.nNumFoldersTraversed++;
		}
		return counts;
	}

	/** True if the card passes the destination folder's filter. */
	private boolean Matches(int cardID, int folderID)
	{
		String[] filter = (String[]) m_Filters.get(Integer.valueOf(folderID));
		if (filter[1] == null)
			return false;
		String column = filter[0] == null ? "" : filter[0].toUpperCase();
		if (!FILTER_COLUMNS.contains(column))
			throw new PTException("The filter of destination folder " + folderID + " tests " + filter[0] + ", not one of " + FILTER_COLUMNS + ".", -2147024809);
		return PTDatabase.QueryRow("SELECT OBJECTID FROM PTCARDS WHERE OBJECTID = ? AND " + column + " LIKE ?", cardID, filter[1]) != null;
	}

	/** Puts the card in the folder unless it is there; true if it was not; the search maintenance then indexes the card again. */
	private boolean Place(int cardID, int folderID, int cardState)
	{
		if (PTDatabase.QueryRow("SELECT CARDID FROM PTFOLDERCARDS WHERE FOLDERID = ? AND CARDID = ?", folderID, cardID) != null)
			return false;
		PTDatabase.Update("INSERT INTO PTFOLDERCARDS (FOLDERID, CARDID, CARDSTATE) VALUES (?, ?, ?)", folderID, cardID, cardState);
		PTCatalog.UpdateIndexingStatus(((PTSession) m_JobSession).GetInternalSession(), 18, cardID, 1, null);
		return true;
	}

	public static class TaxonomizeFolderBranchRetVals
	{
		public int nNumFoldersTraversed = 0;
		public int nNumCardsMoved = 0;
	}
}
