// Stand-in for the portal platform's access control list (the platform is absent): a copy of an
// access list held in memory, as an opened card carries it for indexing; clearing or merging it
// changes the copy, not the rows of the object's security table.
package com.lansadex.server.impl.directory;

import com.lansadex.openkernel.impl.db.OKDBRow;
import com.lansadex.server.IPTAccessList;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class PTMemoryAccessList implements IPTAccessList
{
	/** Group id to privilege. */
	private final Map m_Entries = new TreeMap();

	/** A copy of the list's entries (an empty list for null). */
	public PTMemoryAccessList(IPTAccessList list)
	{
		if (list != null)
			Merge(list);
	}

	public void Clear()
	{
		m_Entries.clear();
	}

	/** Adds the other list's entries; a group in both keeps the higher privilege. */
	public void Merge(IPTAccessList other)
	{
		if (other instanceof PTMemoryAccessList)
		{
			for (Iterator it = ((PTMemoryAccessList) other).m_Entries.entrySet().iterator(); it.hasNext();)
			{
				Map.Entry e = (Map.Entry) it.next();
				Add((Integer) e.getKey(), ((Integer) e.getValue()).intValue());
			}
			return;
		}
		for (Iterator it = ((PTAccessList) other).Entries().iterator(); it.hasNext();)
		{
			OKDBRow entry = (OKDBRow) it.next();
			Add(Integer.valueOf(entry.GetInt("GROUPID")), entry.GetInt("PRIVILEGE"));
		}
	}

	private void Add(Integer groupID, int privilege)
	{
		Integer mine = (Integer) m_Entries.get(groupID);
		if (mine == null || mine.intValue() < privilege)
			m_Entries.put(groupID, Integer.valueOf(privilege));
	}

	public int GetCount()
	{
		return m_Entries.size();
	}

	/** The groups, comma-separated, in the order of their ids. */
	public String GetGroups()
	{
		StringBuilder groups = new StringBuilder();
		for (Iterator it = m_Entries.keySet().iterator(); it.hasNext();)
			groups.append(groups.length() == 0 ? "" : ",").append(it.next());
		return groups.toString();
	}
}
