// Stand-in for the portal platform's admin catalog (the platform is absent): the admin folders
// are rows of PTADMINFOLDERS.
package com.lansadex.server.impl.directory;

import com.lansadex.server.IPTAdminCatalog;
import com.lansadex.server.IPTAdminFolder;
import com.lansadex.server.impl.core.PTDatabase;
import com.lansadex.server.impl.core.PTSession;

public class PTAdminCatalog implements IPTAdminCatalog
{
	private final PTSession m_Session;

	public PTAdminCatalog(PTSession session)
	{
		m_Session = session;
	}

	public IPTAdminFolder OpenAdminFolder(int folderID, boolean lock)
	{
		PTAdminFolder folder = new PTAdminFolder(m_Session, folderID);
		if (lock)
			folder.LockObject();
		return folder;
	}

	/**
	 * Moves objects (row 0 their class ids, row 1 their ids) from one admin folder to another; a
	 * user or group also records its new folder on its own row.
	 */
	public void MoveObjectsBetweenAdminFolders(Object[][] objects, int fromFolderID, int toFolderID)
	{
		for (int i = 0; i < objects[0].length; i++)
		{
			int classID = ((Number) objects[0][i]).intValue();
			int objectID = ((Number) objects[1][i]).intValue();
			PTDatabase.Update("DELETE FROM PTADMINFOLDEROBJECTS WHERE FOLDERID = ? AND CLASSID = ? AND OBJECTID = ?", fromFolderID, classID, objectID);
			PTDatabase.Update("MERGE INTO PTADMINFOLDEROBJECTS (FOLDERID, CLASSID, OBJECTID) KEY (FOLDERID, CLASSID, OBJECTID) VALUES (?, ?, ?)", toFolderID, classID, objectID);
			if (classID == 1 || classID == 2)
				PTDatabase.Update("UPDATE " + (classID == 1 ? "PTUSERS" : "PTUSERGROUPS") + " SET ADMINFOLDERID = ? WHERE OBJECTID = ?", toFolderID, objectID);
		}
	}

	public void DeleteAdminFolder(int folderID)
	{
		throw new UnsupportedOperationException("Deleting admin folders is not available yet (DeleteAdminFolder)");
	}

	public void PropagateAdminFoldersSecurity(int folderID, int mode, boolean recursive)
	{
		throw new UnsupportedOperationException("Propagating admin folder security is not available yet (PropagateAdminFoldersSecurity)");
	}
}
