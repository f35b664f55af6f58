// Stand-in for the portal platform's admin folder (the platform is absent): a row of
// PTADMINFOLDERS (class 20) under its parent PARENTFOLDERID (0 for the root), with its pending
// job in JOBTYPE.
package com.lansadex.server.impl.directory;

import com.lansadex.openkernel.impl.db.OKDBRow;
import com.lansadex.server.IPTAdminCatalog;
import com.lansadex.server.IPTAdminFolder;
import com.lansadex.server.impl.core.PTDatabase;
import com.lansadex.server.impl.core.PTServerObject;
import com.lansadex.server.impl.core.PTSession;
import com.lansadex.server.marshalers.PTException;

public class PTAdminFolder extends PTServerObject implements IPTAdminFolder
{
	PTAdminFolder(PTSession session, int folderID)
	{
		super(session, 20, "PTADMINFOLDERS", folderID);
	}

	/** The names from the root admin folder down, each after a "/". */
	public String GetPath()
	{
		StringBuilder path = new StringBuilder();
		int parentID = Int("PARENTFOLDERID");
		path.append('/').append(GetName());
		while (parentID > 0)
		{
			OKDBRow parent = PTDatabase.QueryRow("SELECT NAME, PARENTFOLDERID FROM PTADMINFOLDERS WHERE OBJECTID = ?", parentID);
			if (parent == null)
				throw new PTException("Admin folder " + parentID + " does not exist.", -2147204093);
			path.insert(0, parent.GetString("NAME")).insert(0, '/');
			parentID = parent.GetInt("PARENTFOLDERID");
		}
		return path.toString();
	}

	public IPTAdminCatalog GetAdminCatalog()
	{
		return new PTAdminCatalog(m_Session);
	}

	public int GetJobType()
	{
		return Int("JOBTYPE");
	}
}
