// Stand-in for the portal platform's object manager (the platform is absent): opens the objects
// of one table and deletes their rows.
package com.lansadex.server.impl.core;

import com.lansadex.server.IPTObjectManager;
import com.lansadex.server.IPTQueryResult;
import com.lansadex.server.impl.jobs.PTSearchMaintenance;

public abstract class PTBaseObjectManager implements IPTObjectManager
{
	protected final PTSession m_Session;
	protected final String m_Table;

	protected PTBaseObjectManager(PTSession session, String table)
	{
		m_Session = session;
		m_Table = table;
	}

	/** Reads the object with this id; throws PTException when there is none. */
	protected abstract PTServerObject OpenObject(int objectID);

	public Object Open(int objectID, boolean lock)
	{
		PTServerObject o = OpenObject(objectID);
		if (lock)
			o.LockObject();
		return o;
	}

	public void Delete(int objectID)
	{
		PTDatabase.Update("DELETE FROM " + m_Table + " WHERE OBJECTID = ?", objectID);
	}

	public IPTQueryResult QuerySingleObject(int objectID)
	{
		return PTDatabase.QueryResult("SELECT OBJECTID AS C1, CREATED AS C64 FROM " + m_Table + " WHERE OBJECTID = ?", objectID);
	}

	/** Objects of this table are not created through the stand-in (users and groups are). */
	public Object Create(int adminFolderID)
	{
		throw new UnsupportedOperationException("Creating objects of " + m_Table + " is not available (Create)");
	}

	/** Objects of this table are not queried through the stand-in (user groups are). */
	public IPTQueryResult Query(int propertyMask, int adminFolderID, int orderByProperty, int startRow, int maxRows, Object[][] filter)
	{
		throw new UnsupportedOperationException("Querying objects of " + m_Table + " is not available (Query)");
	}

	/** True for the classes the search maintenance indexes (PTSearchMaintenance.searchableClasses). */
	public static boolean IsSearchableClassID(int classID)
	{
		for (int i = 0; i < PTSearchMaintenance.searchableClasses.length; i++)
		{
			if (PTSearchMaintenance.searchableClasses[i].nClassID == classID)
				return true;
		}
		return false;
	}
}
