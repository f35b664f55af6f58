// Stand-in for the portal platform's openkernel database cursor (the platform is absent).
package com.lansadex.openkernel.impl.db;

import com.lansadex.openfoundation.util.XPDateTime;
import com.lansadex.openkernel.db.IOKDBCursor;
import com.lansadex.openkernel.db.IOKDBForwardOnlyResultSet;
import com.lansadex.openkernel.db.IOKDBResultSet;
import com.lansadex.openkernel.db.IOKDBRow;
import com.lansadex.openkernel.db.IOKDBTransaction;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public class OKDBCursor extends OKDBStatement implements IOKDBCursor
{
	OKDBCursor(OKDatabaseService service, String sql)
	{
		super(service, sql);
	}

	public IOKDBResultSet Open(int maxRows)
	{
		return Open(null, maxRows);
	}

	public IOKDBResultSet Open(IOKDBTransaction transaction, int maxRows)
	{
		Connection c = Connect(transaction);
		try (PreparedStatement ps = c.prepareStatement(m_SQL))
		{
			OKDatabaseService.Bind(ps, m_SQL, m_Params.toArray());
			try (ResultSet rs = ps.executeQuery())
			{
				final List rows = OKDatabaseService.ReadRows(rs, maxRows);
				return new IOKDBResultSet()
				{
					public boolean IsEmpty()
					{
						return rows.isEmpty();
					}

					public int GetNumRows()
					{
						return rows.size();
					}

					public IOKDBRow GetRow(int index)
					{
						return (IOKDBRow) rows.get(index);
					}
				};
			}
		}
		catch (SQLException e)
		{
			throw OKDatabaseService.Error(e, m_SQL);
		}
		finally
		{
			Disconnect(transaction, c);
		}
	}

	public IOKDBForwardOnlyResultSet OpenReader(final IOKDBTransaction transaction)
	{
		final Connection c = Connect(transaction);
		try
		{
			final PreparedStatement ps = c.prepareStatement(m_SQL);
			OKDatabaseService.Bind(ps, m_SQL, m_Params.toArray());
			final ResultSet rs = ps.executeQuery();
			return new IOKDBForwardOnlyResultSet()
			{
				public IOKDBRow GetNextRow()
				{
					try
					{
						return rs.next() ? new OKDBRow(rs) : null;
					}
					catch (SQLException e)
					{
						throw OKDatabaseService.Error(e, m_SQL);
					}
				}

				public void Close()
				{
					try
					{
						ps.close();
					}
					catch (SQLException e)
					{
					}
					Disconnect(transaction, c);
				}
			};
		}
		catch (SQLException e)
		{
			Disconnect(transaction, c);
			throw OKDatabaseService.Error(e, m_SQL);
		}
	}
}
