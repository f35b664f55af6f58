// Stand-in for the portal platform (absent): what cursors and commands share, their SQL, their
// parameters (numbered from 0) and the connection they run on.
package com.lansadex.openkernel.impl.db;

import com.lansadex.openfoundation.util.XPDateTime;
import com.lansadex.openkernel.db.IOKDBTransaction;

import java.sql.Connection;
import java.util.ArrayList;

abstract class OKDBStatement
{
	protected final OKDatabaseService m_Service;
	protected final String m_SQL;
	protected final ArrayList m_Params = new ArrayList();

	OKDBStatement(OKDatabaseService service, String sql)
	{
		m_Service = service;
		m_SQL = sql;
	}

	private void Set(int index, Object value)
	{
		while (m_Params.size() <= index)
			m_Params.add(null);
		m_Params.set(index, value);
	}

	public void SetInt(int index, int value)
	{
		Set(index, Integer.valueOf(value));
	}

	public void SetString(int index, String value)
	{
		Set(index, value);
	}

	public void SetDate(int index, XPDateTime value)
	{
		Set(index, value);
	}

	Connection Connect(IOKDBTransaction transaction)
	{
		return transaction == null ? m_Service.GetConnection() : ((OKDBTransaction) transaction).GetConnection();
	}

	void Disconnect(IOKDBTransaction transaction, Connection c)
	{
		if (transaction == null)
			m_Service.Release(c);
	}
}
