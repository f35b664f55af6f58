// Stand-in for the portal platform's openkernel cache factory (the platform is absent): caches
// in memory that keep up to their size of the most recently used entries.
package com.lansadex.openkernel.factory;

import com.lansadex.openkernel.cache.IOKCache;
import com.lansadex.openkernel.cache.IOKCachingService;
import com.lansadex.openkernel.config.IOKContext;

import java.util.LinkedHashMap;
import java.util.Map;

public class OKCacheFactory
{
	private static final IOKCachingService s_Service = new IOKCachingService()
	{
		public IOKCache CreateCache(final int size, String name)
		{
			final Map map = new LinkedHashMap(16, 0.75f, true)
			{
				protected boolean removeEldestEntry(Map.Entry eldest)
				{
					return size() > size;
				}
			};
			return new IOKCache()
			{
				public synchronized Object Find(int id)
				{
					return map.get(Integer.valueOf(id));
				}

				public synchronized void InsertNew(int id, Object value)
				{
					map.put(Integer.valueOf(id), value);
				}
			};
		}
	};

	public static IOKCachingService getInstance(IOKContext context)
	{
		return s_Service;
	}
}
