// Stand-in for the portal platform's openkernel database service (the platform is absent): JDBC
// connections to one database, pooled, for the project's cursors and commands and for the
// stand-in's own portal objects (Query/Update below).
package com.lansadex.openkernel.impl.db;

import com.lansadex.openfoundation.util.XPDateTime;
import com.lansadex.openkernel.db.IOKDBCursor;
import com.lansadex.openkernel.db.IOKDatabaseService;
import com.lansadex.openkernel.exceptions.OKDBException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OKDatabaseService implements IOKDatabaseService
{
	private static OKDatabaseService s_Instance;

	private final String m_URL;
	private final String m_User;
	private final String m_Password;
	private final String m_Type;
	private final ArrayDeque m_Idle = new ArrayDeque();
	private int m_MaxIdle = 7;

	public OKDatabaseService(String url, String user, String password, String type)
	{
		m_URL = url;
		m_User = user;
		m_Password = password;
		m_Type = type;
		s_Instance = this;
	}

	/** The database service of this process. */
	public static OKDatabaseService GetInstance()
	{
		return s_Instance;
	}

	public String GetURL()
	{
		return m_URL;
	}

	/** The SQL dialect whose registered texts are preferred. */
	public String GetType()
	{
		return m_Type;
	}

	public synchronized void RestartConnectionPool(String poolID, int minConnections, int maxConnections)
	{
		while (!m_Idle.isEmpty())
			Close((Connection) m_Idle.pop());
		m_MaxIdle = maxConnections;
	}

	public IOKDBCursor CreatePTCursor(String sql)
	{
		return new OKDBCursor(this, sql);
	}

	Connection GetConnection()
	{
		synchronized (this)
		{
			if (!m_Idle.isEmpty())
				return (Connection) m_Idle.pop();
		}
		try
		{
			return DriverManager.getConnection(m_URL, m_User, m_Password);
		}
		catch (SQLException e)
		{
			throw new OKDBException("Cannot connect to " + m_URL + ": " + e.getMessage(), e);
		}
	}

	void Release(Connection c)
	{
		synchronized (this)
		{
			if (m_Idle.size() < m_MaxIdle)
			{
				m_Idle.push(c);
				return;
			}
		}
		Close(c);
	}

	private static void Close(Connection c)
	{
		try
		{
			c.close();
		}
		catch (SQLException e)
		{
		}
	}

	static void Bind(PreparedStatement ps, Object[] params) throws SQLException
	{
		for (int i = 0; i < params.length; i++)
		{
			Object p = params[i];
			if (p instanceof XPDateTime)
				p = new Timestamp(((XPDateTime) p).GetTimeInMilliSeconds());
			ps.setObject(i + 1, p);
		}
	}

	static List ReadRows(ResultSet rs, int maxRows) throws SQLException
	{
		List rows = new ArrayList();
		ResultSetMetaData md = rs.getMetaData();
		while ((maxRows < 0 || rows.size() < maxRows) && rs.next())
		{
			Map row = new LinkedHashMap();
			for (int c = 1; c <= md.getColumnCount(); c++)
				row.put(md.getColumnLabel(c).toUpperCase(), rs.getObject(c));
			rows.add(row);
		}
		return rows;
	}

	/** Runs a query with its parameters and returns every row as a map of upper-case column labels. */
	public List Query(String sql, Object... params)
	{
		Connection c = GetConnection();
		try (PreparedStatement ps = c.prepareStatement(sql))
		{
			Bind(ps, params);
			try (ResultSet rs = ps.executeQuery())
			{
				return ReadRows(rs, -1);
			}
		}
		catch (SQLException e)
		{
			throw new OKDBException(e.getMessage() + " [" + sql + "]", e);
		}
		finally
		{
			Release(c);
		}
	}

	/** Runs an insert, update or delete with its parameters and returns the rows it changed. */
	public int Update(String sql, Object... params)
	{
		Connection c = GetConnection();
		try (PreparedStatement ps = c.prepareStatement(sql))
		{
			Bind(ps, params);
			return ps.executeUpdate();
		}
		catch (SQLException e)
		{
			throw new OKDBException(e.getMessage() + " [" + sql + "]", e);
		}
		finally
		{
			Release(c);
		}
	}
}
