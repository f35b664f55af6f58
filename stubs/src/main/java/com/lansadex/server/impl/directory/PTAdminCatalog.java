// Stand-in for the portal platform's admin catalog (the platform is absent): the admin folders
// are rows of PTADMINFOLDERS.
package com.lansadex.server.impl.directory;

import com.lansadex.server.IPTAdminCatalog;
import com.lansadex.server.IPTAdminFolder;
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

	public void DeleteAdminFolder(int folderID)
	{
		throw new UnsupportedOperationException("Deleting admin folders is not available yet (DeleteAdminFolder)");
	}

	public void PropagateAdminFoldersSecurity(int folderID, int mode, boolean recursive)
	{
		throw new UnsupportedOperationException("Propagating admin folder security is not available yet (PropagateAdminFoldersSecurity)");
	}
}
