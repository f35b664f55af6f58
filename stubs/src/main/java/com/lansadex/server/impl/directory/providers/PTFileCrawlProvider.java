// Stand-in for a portal crawl provider (the platform is absent): lists the files and
// sub-directories of a local directory.
package com.lansadex.server.impl.directory.providers;

import com.lansadex.openfoundation.util.IXPPropertyBag;
import com.lansadex.server.IPTDataSourceCrawlProvider;

public class PTFileCrawlProvider implements IPTDataSourceCrawlProvider
{
	/** The crawl provider of a data source of local files. */
	public static final String CLSID = "LocalFilesCrawl";

	public void AttachToContainerNode(IXPPropertyBag container, int flags)
	{
		throw new UnsupportedOperationException("Listing a directory is not available yet (AttachToContainerNode)");
	}

	public boolean GetChildNodes(ObjectHolder documents, ObjectHolder containers)
	{
		throw new UnsupportedOperationException("Listing a directory is not available yet (GetChildNodes)");
	}

	/** A file is in one directory only, so no capability (5: documents in several folders) is offered. */
	public int QueryCapability(int capability)
	{
		return 0;
	}
}
