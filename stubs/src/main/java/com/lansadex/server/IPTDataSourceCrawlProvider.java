// Stand-in for the portal platform's IPTDataSourceCrawlProvider (the platform is absent): lists
// the documents and sub-containers of a container of a content source.
package com.lansadex.server;

import com.lansadex.openfoundation.util.IXPPropertyBag;
import com.lansadex.server.impl.directory.providers.ObjectHolder;

public interface IPTDataSourceCrawlProvider
{
	/** Flags: 1 documents only, 3 documents and containers, 2 attach for the container's access list. */
	void AttachToContainerNode(IXPPropertyBag container, int flags);

	/** Sets each holder to {bags[], names[]} or null; true with the last page. */
	boolean GetChildNodes(ObjectHolder documents, ObjectHolder containers);

	int QueryCapability(int capability);
}
