// Stand-in for the portal platform's access list helper of crawls (the platform is absent): builds
// the access list of a crawled card or folder from the crawler's list. A local file's own access
// list is what the file system says of it: its owner's and its group's names; with ACL import,
// the groups the ACL sync map maps them to are added with the read privilege.
package com.lansadex.server.impl.directory.utils;

import com.lansadex.server.IPTACLSyncMap;
import com.lansadex.server.IPTAccessList;
import com.lansadex.server.IPTCard;
import com.lansadex.server.IPTDataSourceCrawlProvider;
import com.lansadex.server.IPTDataSourceProvider;
import com.lansadex.server.IPTFolder;
import com.lansadex.server.IPTServerContext;
import com.lansadex.server.impl.directory.PTACLSyncMap;
import com.lansadex.server.impl.directory.PTAccessList;
import com.lansadex.server.impl.directory.providers.PTFileCrawlProvider;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFileAttributes;

public class PTACLUtils
{
	/** Returns whether the card's access list changed. */
	public boolean BuildACL(IPTCard card, IPTDataSourceProvider provider, IPTACLSyncMap syncMap, IPTAccessList crawlerACL, boolean clearACL, boolean clearAllButApproval, boolean importACL)
	{
		return Build((PTAccessList) ((IPTServerContext) card).GetACL(), crawlerACL, clearACL || clearAllButApproval, importACL ? syncMap : null, card.GetDocumentURL());
	}

	/** Returns whether the folder's access list changed. */
	public boolean BuildACL(IPTFolder folder, IPTDataSourceCrawlProvider provider, IPTACLSyncMap syncMap, IPTAccessList crawlerACL, boolean clearACL, boolean clearAllButApproval, boolean importACL)
	{
		return Build((PTAccessList) ((IPTServerContext) folder).GetACL(), crawlerACL, clearACL || clearAllButApproval, importACL ? syncMap : null,
			((PTFileCrawlProvider) provider).AttachedPath());
	}

	private static boolean Build(PTAccessList acl, IPTAccessList crawlerACL, boolean clear, IPTACLSyncMap syncMap, String path)
	{
		String before = acl.toString();
		if (clear)
			acl.Clear();
		acl.Merge(crawlerACL);
		if (syncMap != null)
			((PTACLSyncMap) syncMap).AddMappedGroups(acl, Names(path));
		return !before.equals(acl.toString());
	}

	/** The names of the file's owner and group; none when the file system cannot say them. */
	private static String[] Names(String path)
	{
		try
		{
			PosixFileAttributes attributes = Files.readAttributes(Paths.get(path), PosixFileAttributes.class);
			return new String[] {attributes.owner().getName(), attributes.group().getName()};
		}
		catch (IOException e)
		{
			return new String[0];
		}
	}
}
