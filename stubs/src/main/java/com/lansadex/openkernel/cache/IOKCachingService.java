// Stand-in for the portal platform's openkernel caching service (the platform is absent).
package com.lansadex.openkernel.cache;

public interface IOKCachingService
{
	IOKCache CreateCache(int size, String name);
}
