// Stand-in for the portal platform's PTUserGroupManager (the platform is absent): the user groups,
// rows of PTUSERGROUPS, with their links, signatures and rule properties.
package com.lansadex.server.impl.users;

import com.lansadex.openfoundation.util.XPConvert;
import com.lansadex.server.IPTQueryResult;
import com.lansadex.server.impl.core.InternalSession;
import com.lansadex.server.impl.core.PTBaseObjectManager;
import com.lansadex.server.impl.core.PTDatabase;
import com.lansadex.server.impl.core.PTServerObject;
import com.lansadex.server.impl.core.PTSession;
import com.lansadex.server.marshalers.PTException;

import java.util.ArrayList;
import java.util.List;

public class PTUserGroupManager extends PTBaseObjectManager
{
	/** The properties a query can read or filter on, and their columns. */
	private static final int[] PROPERTIES = {1, 16, 131072, 1048576};
	private static final String[] COLUMNS = {"OBJECTID", "NAME", "AUTHSOURCEID", "AUTHUNIQUENAME"};

	public PTUserGroupManager(InternalSession session)
	{
		super((PTSession) session.GetSession(), "PTUSERGROUPS");
	}

	protected PTServerObject OpenObject(int objectID)
	{
		return new PTUserGroup(m_Session, objectID);
	}

	public Object Create(int adminFolderID)
	{
		return PTUserGroup.Create(m_Session, adminFolderID);
	}

	public void Delete(int objectID)
	{
		super.Delete(objectID);
		PTDatabase.Update("DELETE FROM PTADMINFOLDEROBJECTS WHERE CLASSID = 2 AND OBJECTID = ?", objectID);
		PTDatabase.Update("UPDATE PTSEARCHSTATUS SET STATUS = 3 WHERE CLASSID = 2 AND OBJECTID = ?", objectID);
		PTDatabase.Update("DELETE FROM PTUSERLINKS WHERE GROUPID = ?", objectID);
		PTDatabase.Update("DELETE FROM PTGROUPLINKS WHERE CHILDID = ? OR PARENTID = ?", objectID, objectID);
		PTDatabase.Update("DELETE FROM PTUSERGROUPSIGNATURES WHERE GROUPID = ?", objectID);
		PTDatabase.Update("DELETE FROM PTUSERGROUPPROPMAP WHERE GROUPID = ?", objectID);
	}

	public IPTQueryResult Query(int propertyMask, int adminFolderID, int orderByProperty, int startRow, int maxRows, Object[][] filter)
	{
		StringBuilder sql = new StringBuilder("SELECT OBJECTID AS C1");
		for (int i = 1; i < PROPERTIES.length; i++)
		{
			if ((propertyMask & PROPERTIES[i]) != 0)
				sql.append(", ").append(COLUMNS[i]).append(" AS C").append(PROPERTIES[i]);
		}
		sql.append(" FROM PTUSERGROUPS WHERE 1 = 1");
		List params = new ArrayList();
		if (adminFolderID != -1)
		{
			sql.append(" AND ADMINFOLDERID = ?");
			params.add(Integer.valueOf(adminFolderID));
		}
		for (int i = 0; filter != null && i < filter[0].length; i++)
		{
			if (XPConvert.ToInteger(filter[1][i]) != 1)
				throw new PTException("Query operator " + filter[1][i] + " is not supported.", -2147024809);
			sql.append(" AND ").append(Column(XPConvert.ToInteger(filter[0][i]))).append(" = ?");
			params.add(filter[2][i]);
		}
		sql.append(" ORDER BY ").append(Column(orderByProperty));
		if (startRow > 0 || maxRows >= 0)
		{
			sql.append(" OFFSET ? ROWS");
			params.add(Integer.valueOf(Math.max(startRow, 0)));
		}
		if (maxRows >= 0)
		{
			sql.append(" FETCH NEXT ? ROWS ONLY");
			params.add(Integer.valueOf(maxRows));
		}
		return PTDatabase.QueryResult(sql.toString(), params.toArray());
	}

	private static String Column(int propertyID)
	{
		for (int i = 0; i < PROPERTIES.length; i++)
		{
			if (PROPERTIES[i] == propertyID)
				return COLUMNS[i];
		}
		throw new PTException("User group property " + propertyID + " cannot be queried.", -2147024809);
	}

	/** Ids are allocated one at a time when a group is stored, so there is nothing to reserve. */
	public void InitializeBulkAllocateIDs(int count)
	{
	}

	/** Created groups are not locked by the stand-in, so there is nothing to switch. */
	public void DisableLocking()
	{
	}

	public void EnableLocking()
	{
	}
}
