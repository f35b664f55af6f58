// Stand-in for the portal platform's IPTACLSyncMap (the platform is absent).
package com.lansadex.server;

public interface IPTACLSyncMap
{
	void SetDataSourceID(int dataSourceID);
}
