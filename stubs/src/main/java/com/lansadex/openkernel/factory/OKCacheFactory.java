// Stand-in for the portal platform's openkernel cache factory (the platform is absent).
package com.lansadex.openkernel.factory;

import com.lansadex.openkernel.cache.IOKCachingService;
import com.lansadex.openkernel.config.IOKContext;

public class OKCacheFactory
{
	private static final IOKCachingService s_Service = new IOKCachingService()
	{
	};

	public static IOKCachingService getInstance(IOKContext context)
	{
		return s_Service;
	}
}
