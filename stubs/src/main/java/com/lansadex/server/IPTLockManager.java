// Stand-in for the portal platform's lock manager interface (the platform is absent).
package com.lansadex.server;

public interface IPTLockManager
{
	IPTQueryResult QueryLockedObjects(int classID);

	void UnlockObject(int classID, int objectID);

	/** Releases every lock whose expiry has passed. */
	void ClearAllExpiredLocks();
}
