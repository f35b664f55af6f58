// Stand-in for the portal platform's access control list (the platform is absent): the entries of
// one object's list are rows (GROUPID, PRIVILEGE) of a security table: PTFOLDERSECURITY for
// folders (class 17), PTCARDSECURITY for cards (18), PTCRAWLERCARDSECURITY for the list a crawler
// gives its cards, PTOBJECTSECURITY (with CLASSID) for every other object. Changes are written at
// once.
package com.lansadex.server.impl.directory;

import com.lansadex.openkernel.impl.db.OKDBRow;
import com.lansadex.server.IPTAccessList;
import com.lansadex.server.impl.core.PTDatabase;

import java.util.Iterator;
import java.util.List;

public class PTAccessList implements IPTAccessList
{
	private final String m_Table;
	private final int m_ClassID;
	private final int m_ObjectID;

	public PTAccessList(int classID, int objectID)
	{
		this(classID == 17 ? "PTFOLDERSECURITY" : classID == 18 ? "PTCARDSECURITY" : "PTOBJECTSECURITY", classID, objectID);
	}

	PTAccessList(String table, int classID, int objectID)
	{
		m_Table = table;
		m_ClassID = classID;
		m_ObjectID = objectID;
	}

	private String Where()
	{
		return " WHERE OBJECTID = " + m_ObjectID + ("PTOBJECTSECURITY".equals(m_Table) ? " AND CLASSID = " + m_ClassID : "");
	}

	/** The entries: rows of GROUPID and PRIVILEGE. */
	List Entries()
	{
		return PTDatabase.Query("SELECT GROUPID, PRIVILEGE FROM " + m_Table + Where() + " ORDER BY GROUPID");
	}

	public void Clear()
	{
		PTDatabase.Update("DELETE FROM " + m_Table + Where());
	}

	/** Adds the other list's entries; a group in both keeps the higher privilege. */
	public void Merge(IPTAccessList other)
	{
		for (Iterator it = ((PTAccessList) other).Entries().iterator(); it.hasNext();)
		{
			OKDBRow entry = (OKDBRow) it.next();
			Add(entry.GetInt("GROUPID"), entry.GetInt("PRIVILEGE"));
		}
	}

	/** Adds the group with the privilege; a group already in the list keeps the higher privilege. */
	void Add(int groupID, int privilege)
	{
		OKDBRow mine = PTDatabase.QueryRow("SELECT PRIVILEGE FROM " + m_Table + Where() + " AND GROUPID = ?", groupID);
		if (mine == null)
		{
			if ("PTOBJECTSECURITY".equals(m_Table))
				PTDatabase.Update("INSERT INTO PTOBJECTSECURITY (CLASSID, OBJECTID, GROUPID, PRIVILEGE) VALUES (?, ?, ?, ?)", m_ClassID, m_ObjectID, groupID, privilege);
			else
				PTDatabase.Update("INSERT INTO " + m_Table + " (OBJECTID, GROUPID, PRIVILEGE) VALUES (?, ?, ?)", m_ObjectID, groupID, privilege);
		}
		else if (mine.GetInt("PRIVILEGE") < privilege)
			PTDatabase.Update("UPDATE " + m_Table + " SET PRIVILEGE = ?" + Where() + " AND GROUPID = ?", privilege, groupID);
	}

	public int GetCount()
	{
		return Entries().size();
	}

	/** The entries as "group:privilege" items; equal lists give equal texts. */
	public String toString()
	{
		StringBuilder text = new StringBuilder();
		for (Iterator it = Entries().iterator(); it.hasNext();)
		{
			OKDBRow entry = (OKDBRow) it.next();
			text.append(entry.GetInt("GROUPID")).append(':').append(entry.GetInt("PRIVILEGE")).append(' ');
		}
		return text.toString();
	}
}
