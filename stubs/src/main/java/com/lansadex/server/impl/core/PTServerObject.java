// Stand-in for the portal platform (absent): a portal object kept as one row of its table, keyed
// by OBJECTID, with its owner in OWNERID. Store writes the columns that were set, and inserts a
// new object (id -1) under the next free id; locks are rows of PTOBJECTLOCKS that name the
// machine holding them.
package com.lansadex.server.impl.core;

import com.lansadex.openfoundation.util.XPDateTime;
import com.lansadex.openkernel.impl.db.OKDBRow;
import com.lansadex.server.IPTAccessList;
import com.lansadex.server.IPTServerContext;
import com.lansadex.server.IPTSession;
import com.lansadex.server.impl.directory.PTAccessList;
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
	protected int m_ObjectID;
	protected final Map m_Row;
	private final Map m_Changed = new LinkedHashMap();
	private boolean m_Locked = false;

	protected PTServerObject(PTSession session, int classID, String table, int objectID)
	{
		m_Session = session;
		m_ClassID = classID;
		m_Table = table;
		m_ObjectID = objectID;
		OKDBRow row = PTDatabase.QueryRow("SELECT * FROM " + table + " WHERE OBJECTID = ?", objectID);
		m_Row = row == null ? null : row.ToMap();
		if (m_Row == null)
			throw new PTException("Object " + objectID + " of class " + classID + " does not exist.", -2147204093);
	}

	/** A new object of the table, with id -1 until it is stored. */
	protected PTServerObject(PTSession session, int classID, String table)
	{
		m_Session = session;
		m_ClassID = classID;
		m_Table = table;
		m_ObjectID = -1;
		m_Row = new LinkedHashMap();
		Set("OWNERID", Integer.valueOf(session.GetUserID()));
	}

	/** The id a new object is stored under: one more than the table's highest. */
	protected int NextObjectID()
	{
		OKDBRow row = PTDatabase.QueryRow("SELECT COALESCE(MAX(OBJECTID), 0) + 1 AS ID FROM " + m_Table);
		return row.GetInt("ID");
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
		return (XPDateTime) m_Row.get(column);
	}

	/** Sets a column; Store writes it. */
	protected void Set(String column, Object value)
	{
		m_Row.put(column, value);
		m_Changed.put(column, value);
	}

	public void Store()
	{
		if (m_ObjectID == -1)
		{
			Insert();
			return;
		}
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

	private void Insert()
	{
		int id = NextObjectID();
		StringBuilder columns = new StringBuilder("OBJECTID");
		StringBuilder marks = new StringBuilder("?");
		List params = new ArrayList();
		params.add(Integer.valueOf(id));
		for (Iterator it = m_Changed.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry e = (Map.Entry) it.next();
			columns.append(", ").append(e.getKey());
			marks.append(", ?");
			params.add(e.getValue());
		}
		PTDatabase.Update("INSERT INTO " + m_Table + " (" + columns + ") VALUES (" + marks + ")", params.toArray());
		m_ObjectID = id;
		m_Row.put("OBJECTID", Integer.valueOf(id));
		m_Changed.clear();
	}

	public IPTSession GetSession()
	{
		return m_Session;
	}

	public int GetAdminFolderID()
	{
		return Int("ADMINFOLDERID");
	}

	public void SetName(String name)
	{
		Set("NAME", name);
	}

	public void SetDescription(String description)
	{
		Set("DESCRIPTION", description);
	}

	/** The object serves every interface it implements. */
	public Object GetInterfaces(String name)
	{
		return this;
	}

	public int GetLockState()
	{
		if (m_Locked)
			return 1;
		return PTDatabase.QueryRow("SELECT OBJECTID FROM PTOBJECTLOCKS WHERE CLASSID = ? AND OBJECTID = ?", m_ClassID, m_ObjectID) == null ? 0 : 2;
	}

	public boolean LockObject()
	{
		if (m_Locked)
			return true;
		try
		{
			PTDatabase.Update("INSERT INTO PTOBJECTLOCKS (CLASSID, OBJECTID, MACHINENAME, LOCKEDBY, ACQUIRED) VALUES (?, ?, ?, ?, ?)",
				m_ClassID, m_ObjectID, InetAddress.getLocalHost().getHostName(), m_Session.GetUserID(), new XPDateTime());
		}
		catch (Exception e)
		{
			throw new PTException(e, "Object " + m_ObjectID + " of class " + m_ClassID + " is locked.", -2147204086);
		}
		m_Locked = true;
		return true;
	}

	/** Releases the lock only if this object holds it. */
	public void UnlockObject()
	{
		if (m_Locked)
			PTDatabase.Update("DELETE FROM PTOBJECTLOCKS WHERE CLASSID = ? AND OBJECTID = ?", m_ClassID, m_ObjectID);
		m_Locked = false;
	}

	/** The object's access list, kept as rows of its class's security table. */
	public IPTAccessList GetACL()
	{
		return new PTAccessList(m_ClassID, m_ObjectID);
	}

	/** Options of a later Store; the stand-in's Store has none, so there is nothing to set. */
	public void SetServerContextSettings(int setting, int value)
	{
	}

	/** An object whose row is given, not read: a new object, whose row its class writes when it is stored. */
	protected PTServerObject(PTSession session, int classID, String table, int objectID, Map row)
	{
		m_Session = session;
		m_ClassID = classID;
		m_Table = table;
		m_ObjectID = objectID;
		m_Row = row;
	}
}
