// Stand-in for the portal platform's object manager interface (the platform is absent).
package com.lansadex.server;

public interface IPTObjectManager
{
	Object Open(int objectID, boolean lock);

	void Delete(int objectID);

	/** The object's row: column 1 its id, 64 when it was created; no row if there is no object. */
	IPTQueryResult QuerySingleObject(int objectID);
}
