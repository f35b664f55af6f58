// Stand-in for the portal platform's access list helper of crawls (the platform is absent): builds
// the access list of a crawled card or folder from the crawler's list. Local files bring no access
// list of their own to import, so the list is cleared (if asked) and the crawler's merged in.
package com.lansadex.server.impl.directory.utils;

import com.lansadex.server.IPTACLSyncMap;
import com.lansadex.server.IPTAccessList;
import com.lansadex.server.IPTCard;
import com.lansadex.server.IPTDataSourceCrawlProvider;
import com.lansadex.server.IPTDataSourceProvider;
import com.lansadex.server.IPTFolder;
import com.lansadex.server.IPTServerContext;
import com.lansadex.server.impl.directory.PTAccessList;

public class PTACLUtils
{
	/** Returns whether the card's access list changed. */
	public boolean BuildACL(IPTCard card, IPTDataSourceProvider provider, IPTACLSyncMap syncMap, IPTAccessList crawlerACL, boolean clearACL, boolean clearAllButApproval, boolean importACL)
	{
		return Build((PTAccessList) ((IPTServerContext) card).GetACL(), crawlerACL, clearACL || clearAllButApproval);
	}

	/** Returns whether the folder's access list changed. */
	public boolean BuildACL(IPTFolder folder, IPTDataSourceCrawlProvider provider, IPTACLSyncMap syncMap, IPTAccessList crawlerACL, boolean clearACL, boolean clearAllButApproval, boolean importACL)
	{
		return Build((PTAccessList) ((IPTServerContext) folder).GetACL(), crawlerACL, clearACL || clearAllButApproval);
	}

	private static boolean Build(PTAccessList acl, IPTAccessList crawlerACL, boolean clear)
	{
		String before = acl.toString();
		if (clear)
			acl.Clear();
		acl.Merge(crawlerACL);
		return !before.equals(acl.toString());
	}
}
