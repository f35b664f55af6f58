// Stand-in for the portal platform's server object interface (the platform is absent).
package com.lansadex.server;

public interface IPTServerContext
{
	int GetObjectID();

	int GetOwnerID();

	IPTSession GetSession();

	/** 0 unlocked, 1 locked by this object, 2 locked by another. */
	int GetLockState();

	/** Returns true when the lock was taken. */
	boolean LockObject();

	void UnlockObject();

	void Store();

	IPTAccessList GetACL();

	void SetServerContextSettings(int setting, int value);
}
