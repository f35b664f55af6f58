// Stand-in for the portal platform's PTBulkOpenFoldersResult (the platform is absent): a folder
// opened by PTCrawlUtils.BulkOpenFolders, with its access list.
package com.lansadex.server.impl.directory.utils;

import com.lansadex.server.IPTAccessList;
import com.lansadex.server.IPTFolder;

public class PTBulkOpenFoldersResult
{
	public int folderID;

	public IPTFolder folder;

	public IPTAccessList folderACL;
}
