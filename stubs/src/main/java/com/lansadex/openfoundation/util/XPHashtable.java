// Stand-in for the portal platform's XPHashtable (the platform is absent).
package com.lansadex.openfoundation.util;

import java.util.LinkedHashMap;

/** A synchronized key/value map; keys are compared with equals(). Enumerations follow insertion order. */
public class XPHashtable
{
	private final LinkedHashMap m_Map;

	public XPHashtable()
	{
		m_Map = new LinkedHashMap();
	}

	public XPHashtable(int initialCapacity)
	{
		m_Map = new LinkedHashMap(Math.max(1, initialCapacity));
	}

	/** Stores value under key, replacing any value stored there before. */
	public synchronized void PutElement(Object key, Object value)
	{
		m_Map.put(key, value);
	}

	/** The value stored under key, or null when there is none. */
	public synchronized Object GetElement(Object key)
	{
		return m_Map.get(key);
	}

	public synchronized boolean ContainsKey(Object key)
	{
		return m_Map.containsKey(key);
	}

	public synchronized void RemoveElement(Object key)
	{
		m_Map.remove(key);
	}

	public synchronized void Clear()
	{
		m_Map.clear();
	}

	public synchronized int GetSize()
	{
		return m_Map.size();
	}

	/** Enumerates the keys as they were when this was called. */
	public synchronized IXPEnumerator GetKeys()
	{
		return ToList(m_Map.keySet().toArray()).GetEnumerator();
	}

	/** Enumerates the values as they were when this was called. */
	public synchronized IXPEnumerator GetElements()
	{
		return ToList(m_Map.values().toArray()).GetEnumerator();
	}

	private static XPArrayList ToList(Object[] items)
	{
		XPArrayList list = new XPArrayList(items.length);
		for (int i = 0; i < items.length; i++)
			list.Add(items[i]);
		return list;
	}
}
