// Stand-in for the portal platform's IPTAdminFolder (the platform is absent).
package com.lansadex.server;

public interface IPTAdminFolder extends IPTServerContext
{
	String GetPath();

	IPTAdminCatalog GetAdminCatalog();

	/** The pending job: 1 propagate security, 2 delete the folder, 3 propagate admin-only access lists. */
	int GetJobType();
}
