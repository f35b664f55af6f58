// Stand-in for the portal platform's IPTFolder (the platform is absent): a folder of the catalog.
package com.lansadex.server;

public interface IPTFolder extends IPTServerContext, IPTObject
{
	String GetName();

	void SetName(String name);

	String GetPath();

	int GetFolderLevel();

	void SetSettings(int setting, Integer value);

	/** Column 1 of each row is a sub-folder's id; a filter {{16},{1},{name}} keeps the sub-folder of that name. */
	IPTQueryResult QuerySubfolders(int properties, int sortProperty, Object ascending, int startRow, int maxRows, Object[][] filter);

	IPTCatalog GetCatalog();
}
