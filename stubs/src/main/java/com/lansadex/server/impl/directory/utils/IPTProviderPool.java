// Stand-in for the portal platform's IPTProviderPool (the platform is absent): lends the providers
// of a data source to the threads of a crawl.
package com.lansadex.server.impl.directory.utils;

import com.lansadex.server.IPTDataSourceCrawlProvider;
import com.lansadex.server.IPTDataSourceProvider;

public interface IPTProviderPool
{
	void setMaxPoolSize(int maxPoolSize);

	IPTDataSourceCrawlProvider BorrowCrawlProvider();

	IPTDataSourceProvider BorrowDataSourceProvider();

	/** A null provider is ignored. */
	void ReturnProvider(IPTDataSourceCrawlProvider provider);

	/** A null provider is ignored. */
	void ReturnProvider(IPTDataSourceProvider provider);

	void ShutdownPool();
}
