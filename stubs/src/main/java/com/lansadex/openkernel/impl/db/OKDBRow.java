// Stand-in for the portal platform's openkernel database row (the platform is absent): the values
// of one row, found by column label in any case or by position from 0.
package com.lansadex.openkernel.impl.db;

import com.lansadex.openfoundation.util.XPDateTime;
import com.lansadex.openkernel.db.IOKDBRow;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;

public class OKDBRow implements IOKDBRow
{
	private final String[] m_Labels;
	private final Object[] m_Values;

	OKDBRow(ResultSet rs) throws SQLException
	{
		ResultSetMetaData md = rs.getMetaData();
		m_Labels = new String[md.getColumnCount()];
		m_Values = new Object[m_Labels.length];
		for (int c = 0; c < m_Labels.length; c++)
		{
			m_Labels[c] = md.getColumnLabel(c + 1);
			Object v = rs.getObject(c + 1);
			if (v instanceof java.sql.Blob)
				v = ((java.sql.Blob) v).getBytes(1, (int) ((java.sql.Blob) v).length());
			else if (v instanceof java.sql.Clob)
				v = ((java.sql.Clob) v).getSubString(1, (int) ((java.sql.Clob) v).length());
			m_Values[c] = v instanceof Timestamp ? new XPDateTime(((Timestamp) v).getTime()) : v;
		}
	}

	private int Index(String column)
	{
		for (int c = 0; c < m_Labels.length; c++)
			if (m_Labels[c].equalsIgnoreCase(column))
				return c;
		throw new IllegalArgumentException("No column " + column);
	}

	public int GetColumnCount()
	{
		return m_Values.length;
	}

	/** The value of a column, by position from 0; null for SQL NULL. */
	public Object Get(int column)
	{
		return m_Values[column];
	}

	/** The value of a column, by name; null for SQL NULL. */
	public Object Get(String column)
	{
		return m_Values[Index(column)];
	}

	/** The row as a map of upper-case column labels to values. */
	public java.util.Map ToMap()
	{
		java.util.Map map = new java.util.LinkedHashMap();
		for (int c = 0; c < m_Labels.length; c++)
			map.put(m_Labels[c].toUpperCase(), m_Values[c]);
		return map;
	}

	public Object GetColumn(String column)
	{
		return Get(column);
	}

	public String GetString(String column)
	{
		return GetString(Index(column));
	}

	public String GetString(int column)
	{
		Object v = m_Values[column];
		return v == null ? null : v.toString();
	}

	public int GetInt(String column)
	{
		return GetInt(Index(column));
	}

	public int GetInt(int column)
	{
		Object v = m_Values[column];
		return v == null ? 0 : ((Number) v).intValue();
	}

	public XPDateTime GetDate(String column)
	{
		return GetDate(Index(column));
	}

	public XPDateTime GetDate(int column)
	{
		return (XPDateTime) m_Values[column];
	}

	public byte[] GetBlob(String column)
	{
		return (byte[]) Get(column);
	}
}
