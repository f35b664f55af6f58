// Stand-in for the portal platform's object manager interface (the platform is absent).
package com.lansadex.server;

public interface IPTObjectManager
{
	Object Open(int objectID, boolean lock);

	void Delete(int objectID);
}
