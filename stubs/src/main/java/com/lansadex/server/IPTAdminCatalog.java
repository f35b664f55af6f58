// Stand-in for the portal platform's IPTAdminCatalog (the platform is absent): the tree of admin
// folders that hold the portal's objects.
package com.lansadex.server;

public interface IPTAdminCatalog
{
	IPTAdminFolder OpenAdminFolder(int folderID, boolean lock);

	/** Moves the objects (rows: class ids, object ids) from one admin folder to another. */
	void MoveObjectsBetweenAdminFolders(Object[][] objects, int fromFolderID, int toFolderID);

	void DeleteAdminFolder(int folderID);

	/** Gives the folders below (all levels if recursive) the folder's access list; mode 1 also the objects in them, mode 2 (admin-only) the folders only. */
	void PropagateAdminFoldersSecurity(int folderID, int mode, boolean recursive);
}
