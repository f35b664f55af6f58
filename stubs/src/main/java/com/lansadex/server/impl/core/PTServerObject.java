// Stand-in for the portal platform (absent): a portal object kept as one row of its table, keyed
// by OBJECTID, with its owner in OWNERID. Store writes the columns that were set; locks are rows
// of PTOBJECTLOCKS that name the machine holding them.
package com.lansadex.server.impl.core;

import com.lansadex.openfoundation.util.XPDateTime;
import com.lansadex.server.IPTServerContext;
import com.lansadex.server.marshalers.PTException;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class PTServerObject implements IPTServerContext
{
	protected final PTSession m_Session;
	protected final int m_ClassID;
	protected final String m_Table;
	protected final int m_ObjectID;
	protected final Map m_Row;
	private final Map m_Changed = new LinkedHashMap();

	protected PTServerObject(PTSession session, int classID, String table, int objectID)
	{
		m_Session = session;
		m_ClassID = classID;
		m_Table = table;
		m_ObjectID = objectID;
		m_Row = PTDatabase.QueryRow("SELECT * FROM " + table + " WHERE OBJECTID = ?", objectID);
		if (m_Row == null)
			throw new PTException("Object " + objectID + " of class " + classID + " does not exist.", -2147204093);
	}

	public int GetObjectID()
	{
		return m_ObjectID;
	}

	public int GetOwnerID()
	{
		return Int("OWNERID");
	}

	public String GetName()
	{
		return Str("NAME");
	}

	public String GetDescription()
	{
		return Str("DESCRIPTION");
	}

	protected int Int(String column)
	{
		Object v = m_Row.get(column);
		return v == null ? 0 : ((Number) v).intValue();
	}

	protected String Str(String column)
	{
		Object v = m_Row.get(column);
		return v == null ? null : v.toString();
	}

	protected XPDateTime Date(String column)
	{
		return PTDatabase.ToDate(m_Row.get(column));
	}

	/** Sets a column; Store writes it. */
	protected void Set(String column, Object value)
	{
		m_Row.put(column, value instanceof XPDateTime ? new java.sql.Timestamp(((XPDateTime) value).GetTimeInMilliSeconds()) : value);
		m_Changed.put(column, value);
	}

	public void Store()
	{
		if (m_Changed.isEmpty())
			return;
		StringBuilder sql = new StringBuilder("UPDATE ").append(m_Table).append(" SET ");
		List params = new ArrayList();
		for (Iterator it = m_Changed.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry e = (Map.Entry) it.next();
			sql.append(e.getKey()).append(" = ?").append(it.hasNext() ? ", " : "");
			params.add(e.getValue());
		}
		params.add(m_ObjectID);
		PTDatabase.Update(sql.append(" WHERE OBJECTID = ?").toString(), params.toArray());
		m_Changed.clear();
	}

	public void LockObject()
	{
		try
		{
			PTDatabase.Update("INSERT INTO PTOBJECTLOCKS (CLASSID, OBJECTID, MACHINENAME, LOCKEDBY, ACQUIRED) VALUES (?, ?, ?, ?, ?)",
				m_ClassID, m_ObjectID, InetAddress.getLocalHost().getHostName(), m_Session.GetUserID(), new XPDateTime());
		}
		catch (Exception e)
		{
			throw new PTException(e, "Object " + m_ObjectID + " of class " + m_ClassID + " is locked.", -2147204086);
		}
	}

	public void UnlockObject()
	{
		PTDatabase.Update("DELETE FROM PTOBJECTLOCKS WHERE CLASSID = ? AND OBJECTID = ?", m_ClassID, m_ObjectID);
	}
}
