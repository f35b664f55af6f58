// Stand-in for the portal platform's taxonomist (the platform is absent): a row of PTTAXONOMISTS
// (class 42) with its SETTINGS; its source folders (FOLDERTYPE 1) and destination folders
// (FOLDERTYPE 2) are rows of PTTAXONOMISTFOLDERS.
package com.lansadex.server.impl.directory;

import com.lansadex.openfoundation.util.XPArrayList;
import com.lansadex.openkernel.impl.db.OKDBRow;
import com.lansadex.server.IPTSession;
import com.lansadex.server.IPTTaxonomist;
import com.lansadex.server.impl.core.PTDatabase;
import com.lansadex.server.impl.core.PTServerObject;
import com.lansadex.server.impl.core.PTSession;

import java.util.Iterator;

public class PTTaxonomist extends PTServerObject implements IPTTaxonomist
{
	public XPArrayList m_listSourceFolderIDs = new XPArrayList();
	public XPArrayList m_listDestinationFolderIDs = new XPArrayList();
	public int m_lSettings;

	private IPTSession m_JobSession;

	PTTaxonomist(PTSession session, int taxonomistID)
	{
		super(session, 42, "PTTAXONOMISTS", taxonomistID);
		m_lSettings = Int("SETTINGS");
		Iterator it = PTDatabase.Query("SELECT FOLDERID, FOLDERTYPE FROM PTTAXONOMISTFOLDERS WHERE TAXONOMISTID = ? ORDER BY FOLDERID", taxonomistID).iterator();
		while (it.hasNext())
		{
			OKDBRow row = (OKDBRow) it.next();
			(row.GetInt("FOLDERTYPE") == 1 ? m_listSourceFolderIDs : m_listDestinationFolderIDs).Add(Integer.valueOf(row.GetInt("FOLDERID")));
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

	/** Returns the number of cards moved. */
	public int TaxonomizeFolder(int folderID, IPTJobKilled killed)
	{
		throw new UnsupportedOperationException("Taxonomizing a folder is not available yet (TaxonomizeFolder)");
	}

	public TaxonomizeFolderBranchRetVals TaxonomizeFolderBranch(int folderID, IPTJobKilled killed)
	{
		throw new UnsupportedOperationException("Taxonomizing a folder branch is not available yet (TaxonomizeFolderBranch)");
	}

	public static class TaxonomizeFolderBranchRetVals
	{
		public int nNumFoldersTraversed = 0;
		public int nNumCardsMoved = 0;
	}
}
