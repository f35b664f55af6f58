// Stand-in for the portal platform's IPTAdminCatalog (the platform is absent).
package com.lansadex.server;

public interface IPTAdminCatalog
{
	IPTAdminFolder OpenAdminFolder(int folderID, boolean lock);

	/** Moves the objects (rows: class ids, object ids) from one admin folder to another. */
	void MoveObjectsBetweenAdminFolders(Object[][] objects, int fromFolderID, int toFolderID);
}
