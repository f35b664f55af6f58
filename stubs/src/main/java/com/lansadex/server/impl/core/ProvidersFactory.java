// Stand-in for the portal platform's ProvidersFactory (the platform is absent): makes the
// providers the portal loads by id.
package com.lansadex.server.impl.core;

import com.lansadex.server.IPTDataSourceCrawlProvider;
import com.lansadex.server.impl.directory.providers.PTFileCrawlProvider;
import com.lansadex.server.impl.users.providers.IProfileProvider;
import com.lansadex.server.impl.users.providers.PTFileProfileProvider;
import com.lansadex.server.marshalers.PTException;

public class ProvidersFactory
{
	/** The profile provider with this id; null when there is none. */
	public static IProfileProvider CreateProfileProvider(String clsid)
	{
		if (PTFileProfileProvider.CLSID.equals(clsid))
			return new PTFileProfileProvider();
		return null;
	}

	public static IPTDataSourceCrawlProvider CreateDataSourceCrawlProvider(String clsid)
	{
		if (PTFileCrawlProvider.CLSID.equals(clsid))
			return new PTFileCrawlProvider();
		throw new PTException("No crawl provider has the CLSID " + clsid + ".", -2147221164);
	}
}
