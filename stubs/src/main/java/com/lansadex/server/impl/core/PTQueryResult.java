// Stand-in for the portal platform's query result (the platform is absent): rows whose column n
// is read from the label C<n>.
package com.lansadex.server.impl.core;

import com.lansadex.openfoundation.util.XPDateTime;
import com.lansadex.server.IPTQueryResult;

import java.util.List;
import com.lansadex.openkernel.impl.db.OKDBRow;

public class PTQueryResult implements IPTQueryResult
{
	private final List m_Rows;

	public PTQueryResult(List rows)
	{
		m_Rows = rows;
	}

	private Object Item(int row, int column)
	{
		return ((OKDBRow) m_Rows.get(row)).Get("C" + column);
	}

	public int RowCount()
	{
		return m_Rows.size();
	}

	public int ItemAsInt(int row, int column)
	{
		Object v = Item(row, column);
		return v == null ? 0 : ((Number) v).intValue();
	}

	public String ItemAsString(int row, int column)
	{
		Object v = Item(row, column);
		return v == null ? null : v.toString();
	}

	public XPDateTime ItemAsXPDateTime(int row, int column)
	{
		return (XPDateTime) Item(row, column);
	}
}
