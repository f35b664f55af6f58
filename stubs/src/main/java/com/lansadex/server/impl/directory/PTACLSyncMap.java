// Stand-in for the portal platform's ACL sync map, global object 3 (the platform is absent): maps
// the security names of a data source's documents to portal groups, rows (DATASOURCEID, NAME,
// GROUPID) of PTACLSYNCMAP.
package com.lansadex.server.impl.directory;

import com.lansadex.openkernel.impl.db.OKDBRow;
import com.lansadex.server.IPTACLSyncMap;
import com.lansadex.server.impl.core.PTDatabase;

import java.util.Iterator;

public class PTACLSyncMap implements IPTACLSyncMap
{
	private int m_DataSourceID = 0;

	public void SetDataSourceID(int dataSourceID)
	{
		m_DataSourceID = dataSourceID;
	}

	/** Gives each group a name maps to the read privilege (1) in the list; names the map does not know add nothing. */
	public void AddMappedGroups(PTAccessList acl, String[] names)
	{
		for (int i = 0; i < names.length; i++)
		{
			for (Iterator it = PTDatabase.Query("SELECT GROUPID FROM PTACLSYNCMAP WHERE DATASOURCEID = ? AND NAME = ?", m_DataSourceID, names[i]).iterator(); it.hasNext();)
				acl.Add(((OKDBRow) it.next()).GetInt("GROUPID"), 1);
		}
	}
}
