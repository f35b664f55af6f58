// Stand-in for the portal platform's openkernel database cursor (the platform is absent).
package com.lansadex.openkernel.impl.db;

import com.lansadex.openkernel.db.IOKDBCursor;
import com.lansadex.openkernel.db.IOKDBResultSet;
import com.lansadex.openkernel.exceptions.OKDBException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class OKDBCursor implements IOKDBCursor
{
	private final OKDatabaseService m_Service;
	private final String m_SQL;
	private final ArrayList m_Params = new ArrayList();

	OKDBCursor(OKDatabaseService service, String sql)
	{
		m_Service = service;
		m_SQL = sql;
	}

	public IOKDBResultSet Open(int maxRows)
	{
		Connection c = m_Service.GetConnection();
		try (PreparedStatement ps = c.prepareStatement(m_SQL))
		{
			OKDatabaseService.Bind(ps, m_Params.toArray());
			try (ResultSet rs = ps.executeQuery())
			{
				return new OKDBResultSet(OKDatabaseService.ReadRows(rs, maxRows));
			}
		}
		catch (SQLException e)
		{
			throw new OKDBException(e.getMessage() + " [" + m_SQL + "]", e);
		}
		finally
		{
			m_Service.Release(c);
		}
	}
}
