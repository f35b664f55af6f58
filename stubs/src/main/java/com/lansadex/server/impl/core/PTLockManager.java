// Stand-in for the portal platform's lock manager, global object 102 (the platform is absent):
// object locks are rows of PTOBJECTLOCKS.
package com.lansadex.server.impl.core;

import com.lansadex.openfoundation.util.XPDateTime;
import com.lansadex.server.IPTLockManager;
import com.lansadex.server.IPTQueryResult;

public class PTLockManager implements IPTLockManager
{
	/** Column 1 is the object's id, column 131072 the machine that holds the lock. */
	public IPTQueryResult QueryLockedObjects(int classID)
	{
		return PTDatabase.QueryResult("SELECT OBJECTID AS C1, MACHINENAME AS C131072 FROM PTOBJECTLOCKS WHERE CLASSID = ?", classID);
	}

	public void UnlockObject(int classID, int objectID)
	{
		PTDatabase.Update("DELETE FROM PTOBJECTLOCKS WHERE CLASSID = ? AND OBJECTID = ?", classID, objectID);
	}

	/** A lock expires at EXPIRESAT; a lock without one does not expire. */
	public void ClearAllExpiredLocks()
	{
		PTDatabase.Update("DELETE FROM PTOBJECTLOCKS WHERE EXPIRESAT < ?", new XPDateTime());
	}
}
