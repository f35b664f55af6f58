// Stand-in for the portal platform's IPTObjectLock (the platform is absent).
package com.lansadex.server;

public interface IPTObjectLock
{
	void UnlockObject();
}
