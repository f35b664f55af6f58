// Stand-in for the portal platform's openkernel database service (the platform is absent): JDBC
// connections to one database, pooled, for the project's cursors and commands and for the
// stand-in's own portal objects (Query/Update below).
package com.lansadex.openkernel.impl.db;

import com.lansadex.openfoundation.util.XPDateTime;
import com.lansadex.openkernel.db.IOKDBCommand;
import com.lansadex.openkernel.db.IOKDBCursor;
import com.lansadex.openkernel.db.IOKDBLOBUpdateCommand;
import com.lansadex.openkernel.db.IOKDatabaseService;
import com.lansadex.openkernel.exceptions.OKDBException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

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

	public IOKDBCommand CreatePTCommand(String sql)
	{
		return new OKDBCommand(this, sql);
	}

	/** Writes the bytes into the column of the rows the WHERE text selects. */
	public IOKDBLOBUpdateCommand CreatePTLOBCommand(final String table, final String where, final String column, final byte[] data, boolean unused)
	{
		return new IOKDBLOBUpdateCommand()
		{
			public void Execute()
			{
				Update("UPDATE " + table + " SET " + column + " = ? WHERE " + where, data);
			}
		};
	}

	/** Starts a transaction on a connection of its own. */
	public OKDBTransaction BeginTransaction()
	{
		return new OKDBTransaction(this, GetConnection());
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

	/**
	 * Binds the parameters; a date goes in as a timestamp, or, where the text does date arithmetic
	 * on it ("? - 7": days before the date, as on SQL Server), as the SQL Server number of days
	 * since 1900-01-01 (local time), the form the columns compared with such arithmetic hold.
	 */
	static void Bind(PreparedStatement ps, String sql, Object[] params) throws SQLException
	{
		for (int i = 0; i < params.length; i++)
		{
			Object p = params[i];
			if (p instanceof XPDateTime)
			{
				long ms = ((XPDateTime) p).GetTimeInMilliSeconds();
				p = InDateArithmetic(sql, i) ? (Object) Double.valueOf((ms + TimeZone.getDefault().getOffset(ms)) / 86400000.0 + 25567)
					: new Timestamp(ms);
			}
			ps.setObject(i + 1, p);
		}
	}

	/** Whether the text's parameter mark number index (from 0, outside quotes) is followed by "- n" or "+ n". */
	private static boolean InDateArithmetic(String sql, int index)
	{
		boolean quoted = false;
		for (int i = 0, n = -1; i < sql.length(); i++)
		{
			char ch = sql.charAt(i);
			if (ch == '\'')
				quoted = !quoted;
			else if (ch == '?' && !quoted && ++n == index)
				return sql.substring(i + 1).matches("(?s)\\s*[-+]\\s*\\d.*");
		}
		return false;
	}

	static List ReadRows(ResultSet rs, int maxRows) throws SQLException
	{
		List rows = new ArrayList();
		while ((maxRows < 0 || rows.size() < maxRows) && rs.next())
			rows.add(new OKDBRow(rs));
		return rows;
	}

	static OKDBException Error(SQLException e, String sql)
	{
		return new OKDBException(e.getMessage() + " [" + sql + "]", e);
	}

	/** Runs a query with its parameters and returns its rows (OKDBRow). */
	public List Query(String sql, Object... params)
	{
		Connection c = GetConnection();
		try (PreparedStatement ps = c.prepareStatement(sql))
		{
			Bind(ps, sql, params);
			try (ResultSet rs = ps.executeQuery())
			{
				return ReadRows(rs, -1);
			}
		}
		catch (SQLException e)
		{
			throw Error(e, sql);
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
		try
		{
			return Update(c, sql, params);
		}
		finally
		{
			Release(c);
		}
	}

	static int Update(Connection c, String sql, Object[] params)
	{
		try (PreparedStatement ps = c.prepareStatement(sql))
		{
			Bind(ps, sql, params);
			return ps.executeUpdate();
		}
		catch (SQLException e)
		{
			throw Error(e, sql);
		}
	}
}
