// Stand-in for the portal platform's openfoundation list (the platform is absent).
package com.lansadex.openfoundation.util;

import java.util.ArrayList;

/** A growable list of objects, nulls allowed. */
public class XPArrayList
{
	private final ArrayList m_List = new ArrayList();

	public void Add(Object o)
	{
		m_List.add(o);
	}

	public void SetElement(int index, Object o)
	{
		m_List.set(index, o);
	}

	public Object GetElement(int index)
	{
		return m_List.get(index);
	}

	public int GetSize()
	{
		return m_List.size();
	}
}
