// Stand-in for the portal platform's ProvidersFactory (the platform is absent): makes the provider
// a CLSID names.
package com.lansadex.server.impl.core;

import com.lansadex.server.IPTDataSourceCrawlProvider;
import com.lansadex.server.impl.directory.providers.PTFileCrawlProvider;
import com.lansadex.server.marshalers.PTException;

public class ProvidersFactory
{
	public static IPTDataSourceCrawlProvider CreateDataSourceCrawlProvider(String clsid)
	{
		if (PTFileCrawlProvider.CLSID.equals(clsid))
			return new PTFileCrawlProvider();
		throw new PTException("No crawl provider has the CLSID " + clsid + ".", -2147221164);
	}
}
