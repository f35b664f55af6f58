// Stand-in for the portal platform's IPTObjectLock (the platform is absent).
package com.lansadex.server;

import com.lansadex.openfoundation.util.XPDateTime;

public interface IPTObjectLock
{
	void UnlockObject();

	int GetClassID();

	XPDateTime GetAcquiredDate();
}
