// Stand-in for the portal platform's access list helper of crawls (the platform is absent): builds
// the access list of a crawled card or folder.
package com.lansadex.server.impl.directory.utils;

import com.lansadex.server.IPTACLSyncMap;
import com.lansadex.server.IPTAccessList;
import com.lansadex.server.IPTCard;
import com.lansadex.server.IPTDataSourceCrawlProvider;
import com.lansadex.server.IPTDataSourceProvider;
import com.lansadex.server.IPTFolder;

public class PTACLUtils
{
	/** Returns whether the card's access list changed. */
	public boolean BuildACL(IPTCard card, IPTDataSourceProvider provider, IPTACLSyncMap syncMap, IPTAccessList crawlerACL, boolean clearACL, boolean clearAllButApproval, boolean importACL)
	{
		throw new UnsupportedOperationException("Building a card's access list is not available yet (BuildACL)");
	}

	/** Returns whether the folder's access list changed. */
	public boolean BuildACL(IPTFolder folder, IPTDataSourceCrawlProvider provider, IPTACLSyncMap syncMap, IPTAccessList crawlerACL, boolean clearACL, boolean clearAllButApproval, boolean importACL)
	{
		throw new UnsupportedOperationException("Building a folder's access list is not available yet (BuildACL)");
	}
}
