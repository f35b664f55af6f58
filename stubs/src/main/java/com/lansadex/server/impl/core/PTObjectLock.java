// Stand-in for the portal platform's PTObjectLock (the platform is absent): a lock held as a row
// of PTOBJECTLOCKS.
package com.lansadex.server.impl.core;

import com.lansadex.openfoundation.util.XPDateTime;
import com.lansadex.openkernel.impl.db.OKDBRow;
import com.lansadex.server.IPTObjectLock;
import com.lansadex.server.marshalers.PTException;

import java.net.InetAddress;

public class PTObjectLock implements IPTObjectLock
{
	private final int m_ClassID;
	private final int m_ObjectID;

	private PTObjectLock(int classID, int objectID)
	{
		m_ClassID = classID;
		m_ObjectID = objectID;
	}

	/** Null when the object is locked already. */
	public static IPTObjectLock LockObject(InternalSession is, int classID, int objectID)
	{
		try
		{
			PTDatabase.Update("INSERT INTO PTOBJECTLOCKS (CLASSID, OBJECTID, MACHINENAME, LOCKEDBY, ACQUIRED) VALUES (?, ?, ?, ?, ?)",
				classID, objectID, InetAddress.getLocalHost().getHostName(), ((PTSession) is.GetSession()).GetUserID(), new XPDateTime());
		}
		catch (Exception e)
		{
			if (PTDatabase.QueryRow("SELECT OBJECTID FROM PTOBJECTLOCKS WHERE CLASSID = ? AND OBJECTID = ?", classID, objectID) != null)
				return null;
			throw new PTException(e, "Object " + objectID + " of class " + classID + " could not be locked.", -2147204086);
		}
		return new PTObjectLock(classID, objectID);
	}

	public void UnlockObject()
	{
		PTDatabase.Update("DELETE FROM PTOBJECTLOCKS WHERE CLASSID = ? AND OBJECTID = ?", m_ClassID, m_ObjectID);
	}

	public int GetClassID()
	{
		return m_ClassID;
	}

	/** When the lock's row was written; null when the lock is gone. */
	public XPDateTime GetAcquiredDate()
	{
		OKDBRow row = PTDatabase.QueryRow("SELECT ACQUIRED FROM PTOBJECTLOCKS WHERE CLASSID = ? AND OBJECTID = ?", m_ClassID, m_ObjectID);
		return row == null ? null : row.GetDate("ACQUIRED");
	}
}
