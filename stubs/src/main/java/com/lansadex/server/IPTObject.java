// Stand-in for the portal platform's IPTObject (the platform is absent).
package com.lansadex.server;

public interface IPTObject
{
	int GetAdminFolderID();

	void SetName(String name);

	void SetDescription(String description);
}
