// Stand-in for the portal platform's openfoundation list (the platform is absent).
package com.lansadex.openfoundation.util;

import java.util.ArrayList;

/** A growable list of objects, nulls allowed. */
public class XPArrayList
{
	private final ArrayList m_List;

	public XPArrayList()
	{
		m_List = new ArrayList();
	}

	public XPArrayList(int initialCapacity)
	{
		m_List = new ArrayList(Math.max(0, initialCapacity));
	}

	public void Add(Object o)
	{
		m_List.add(o);
	}

	/** Inserts o at index, moving the element there and all after it one place up. */
	public void Insert(int index, Object o)
	{
		m_List.add(index, o);
	}

	/** Removes the element at index and returns it. */
	public Object RemoveAt(int index)
	{
		return m_List.remove(index);
	}

	public void Clear()
	{
		m_List.clear();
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

	/** Copies the elements into array (from index 0) when it is large enough, else into a new array of its type; returns the array used. */
	public Object[] ToArray(Object[] array)
	{
		return m_List.toArray(array);
	}

	/** A shallow copy: a new list holding the same element references. */
	public Object Clone()
	{
		XPArrayList copy = new XPArrayList(m_List.size());
		copy.m_List.addAll(m_List);
		return copy;
	}

	/** Enumerates the elements in index order, as they were when this was called. */
	public IXPEnumerator GetEnumerator()
	{
		return new Enumerator(m_List.toArray());
	}

	/** Enumerator over a snapshot of items. */
	private static final class Enumerator implements IXPEnumerator
	{
		private final Object[] m_Items;
		private int m_Index = -1;

		Enumerator(Object[] items)
		{
			m_Items = items;
		}

		public boolean MoveNext()
		{
			if (m_Index < m_Items.length)
				m_Index++;
			return m_Index < m_Items.length;
		}

		public Object GetCurrent()
		{
			if (m_Index < 0 || m_Index >= m_Items.length)
				throw new XPException("The enumerator is not positioned on an element.");
			return m_Items[m_Index];
		}
	}
}
