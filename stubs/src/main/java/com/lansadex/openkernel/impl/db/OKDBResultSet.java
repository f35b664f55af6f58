// Stand-in for the portal platform's openkernel database result set and row (the platform is
// absent): the rows read, keyed by upper-case column label.
package com.lansadex.openkernel.impl.db;

import com.lansadex.openkernel.db.IOKDBResultSet;
import com.lansadex.openkernel.db.IOKDBRow;

import java.util.List;
import java.util.Map;

public class OKDBResultSet implements IOKDBResultSet
{
	private final List m_Rows;

	OKDBResultSet(List rows)
	{
		m_Rows = rows;
	}

	public boolean IsEmpty()
	{
		return m_Rows.isEmpty();
	}

	public IOKDBRow GetRow(int index)
	{
		return new Row((Map) m_Rows.get(index));
	}

	static class Row implements IOKDBRow
	{
		private final Map m_Values;

		Row(Map values)
		{
			m_Values = values;
		}

		public String GetString(String column)
		{
			Object v = m_Values.get(column.toUpperCase());
			return v == null ? null : v.toString();
		}
	}
}
