// Stand-in for the portal platform's openkernel database transaction (the platform is absent): a
// connection of its own with auto-commit off.
package com.lansadex.openkernel.impl.db;

import com.lansadex.openkernel.db.IOKDBTransaction;
import com.lansadex.openkernel.exceptions.OKDBException;

import java.sql.Connection;
import java.sql.SQLException;

public class OKDBTransaction implements IOKDBTransaction
{
	private final OKDatabaseService m_Service;
	private Connection m_Connection;

	OKDBTransaction(OKDatabaseService service, Connection connection)
	{
		m_Service = service;
		m_Connection = connection;
		try
		{
			connection.setAutoCommit(false);
		}
		catch (SQLException e)
		{
			throw new OKDBException(e.getMessage(), e);
		}
	}

	Connection GetConnection()
	{
		if (m_Connection == null)
			throw new OKDBException("The transaction has ended.", null);
		return m_Connection;
	}

	public void Commit()
	{
		End(true);
	}

	public void Abort()
	{
		End(false);
	}

	private void End(boolean commit)
	{
		if (m_Connection == null)
			return;
		Connection c = m_Connection;
		m_Connection = null;
		try
		{
			if (commit)
				c.commit();
			else
				c.rollback();
			c.setAutoCommit(true);
		}
		catch (SQLException e)
		{
			throw new OKDBException(e.getMessage(), e);
		}
		finally
		{
			m_Service.Release(c);
		}
	}
}
