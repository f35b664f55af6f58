// Stand-in for the portal platform's openkernel SQL registry (the platform is absent). Query rows
// are {connection type, database type, key, text}; GetQuery returns the text registered for the
// database service's type, else the ANSI one.
package com.lansadex.openkernel.util;

import com.lansadex.openkernel.db.IOKDatabaseService;
import com.lansadex.openkernel.exceptions.OKException;
import com.lansadex.openkernel.impl.db.OKDatabaseService;

import java.util.HashMap;
import java.util.Map;

public class OpenQueryHelper
{
	private final IOKDatabaseService m_DB;
	private final String[][] m_Queries;
	private final String m_PackageName;
	private final Map m_Texts = new HashMap();

	public OpenQueryHelper(IOKDatabaseService db, String[][] queries, String packageName)
	{
		m_DB = db;
		m_Queries = queries;
		m_PackageName = packageName;
	}

	public void Init()
	{
		String type = ((OKDatabaseService) m_DB).GetType();
		for (int i = 0; i < m_Queries.length; i++)
		{
			String[] q = m_Queries[i];
			if (q[1].equalsIgnoreCase(type) || (q[1].equals("ANSI") && !m_Texts.containsKey(q[2])))
				m_Texts.put(q[2], q[3]);
		}
	}

	public String GetQuery(String id)
	{
		String sql = (String) m_Texts.get(id);
		if (sql == null)
			throw new OKException("No query " + id + " in " + m_PackageName);
		return sql;
	}
}
