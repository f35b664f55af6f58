// Stand-in for the portal platform's openkernel cache (the platform is absent).
package com.lansadex.openkernel.cache;

public interface IOKCache
{
	/** The object cached under the id, or null. */
	Object Find(int id);

	void InsertNew(int id, Object value);
}
