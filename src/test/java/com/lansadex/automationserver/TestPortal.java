package com.lansadex.automationserver;

import com.lansadex.automationserver.shell.PTAbstractOperation;
import com.lansadex.automationserver.shell.PTOperationFactory;
import com.lansadex.automationserver.util.Client;
import com.lansadex.server.IPTSession;
import com.lansadex.server.PortalObjectsFactory;
import com.lansadex.server.impl.core.InternalSession;

import org.h2.tools.RunScript;
import org.h2.tools.Server;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * A portal for one test class: an H2 server on a free port with the schema and the stand-in's rows,
 * a home and a config folder whose settings point at it, and the automation server as its own
 * process. Test classes run in JVMs of their own, so the platform's statics start afresh.
 */
public class TestPortal
{
	public final Path home;
	public final Path config;
	public final int port;
	private final Server m_Database;
	private final String m_URL;
	private Process m_Server;
	private Path m_ServerLog;

	public TestPortal() throws Exception
	{
		home = Files.createTempDirectory("as-home");
		config = home.resolve("config");
		Files.createDirectories(config);
		m_Database = Server.createTcpServer("-tcpPort", String.valueOf(FreePort()), "-ifNotExists", "-baseDir", home.resolve("db").toString()).start();
		m_URL = "jdbc:h2:tcp://localhost:" + m_Database.getPort() + "/portal;MODE=MSSQLServer;NON_KEYWORDS=VALUE";
		port = FreePort();
		String settings = new String(Files.readAllBytes(new File("config/automationserver.conf").toPath()))
			.replace("communcation-port = 7771", "communcation-port = " + port)
			.replaceAll("database:url = .*", "database:url = " + m_URL.replace("\\", "\\\\"))
			+ "\nproduct-path:portal = " + home + "\n";
		Files.write(config.resolve("automationserver.conf"), settings.getBytes());
		try (Connection c = Connect())
		{
			RunScript.execute(c, new FileReader("config/schema.sql"));
			RunScript.execute(c, new FileReader("stubs/sql/portal.sql"));
		}
	}

	private static int FreePort() throws IOException
	{
		try (ServerSocket s = new ServerSocket(0))
		{
			return s.getLocalPort();
		}
	}

	public Connection Connect() throws SQLException
	{
		return DriverManager.getConnection(m_URL, "sa", "");
	}

	/** Runs statements, separated by ';'. */
	public void Sql(String statements) throws SQLException
	{
		try (Connection c = Connect(); Statement s = c.createStatement())
		{
			for (String sql : statements.split(";"))
				if (!sql.trim().isEmpty())
					s.execute(sql);
		}
	}

	/** The rows of a query, each as its values. */
	public List<List<Object>> Query(String sql) throws SQLException
	{
		List<List<Object>> rows = new ArrayList<>();
		try (Connection c = Connect(); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql))
		{
			while (rs.next())
			{
				List<Object> row = new ArrayList<>();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
					row.add(rs.getObject(i));
				rows.add(row);
			}
		}
		return rows;
	}

	/** The first column of the first row, or null. */
	public Object Value(String sql) throws SQLException
	{
		List<List<Object>> rows = Query(sql);
		return rows.isEmpty() ? null : rows.get(0).get(0);
	}

	/** Adds a job that is due now, with operations given as class id, object id pairs. */
	public void AddJob(int jobID, String columns, String values, int... operations) throws SQLException
	{
		Sql("INSERT INTO PTJOBS (OBJECTID, NAME, NEXTRUNTIME" + columns + ") VALUES (" + jobID + ", 'Job " + jobID
			+ "', DATEADD('SECOND', -1, CURRENT_TIMESTAMP)" + values + ")");
		for (int i = 0; i < operations.length; i += 2)
			Sql("INSERT INTO PTJOBOPERATIONS (JOBID, OPERATIONORDER, CLASSID, OBJECTID) VALUES (" + jobID + ", " + i + ", "
				+ operations[i] + ", " + operations[i + 1] + ")");
	}

	/** Starts a program of the project in a JVM of its own, with its output in a file. */
	public Process Start(Path output, String mainClass, String... args) throws IOException
	{
		List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
			System.getProperty("java.class.path"), mainClass));
		command.addAll(Arrays.asList(args));
		return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output.toFile()).start();
	}

	/** Starts the automation server as its main would be started, and waits until it polls. */
	public void StartServer(String... extraArgs) throws Exception
	{
		m_ServerLog = home.resolve("server.log");
		List<String> args = new ArrayList<>(Arrays.asList(home.toString(), config.toString()));
		args.addAll(Arrays.asList(extraArgs));
		m_Server = Start(m_ServerLog, "com.lansadex.automationserver.server.PTAutomationServer", args.toArray(new String[0]));
		WaitFor(() -> ServerLog().contains(" is running on port ") || !m_Server.isAlive(), 30000);
	}

	public String ServerLog()
	{
		try
		{
			return new String(Files.readAllBytes(m_ServerLog));
		}
		catch (IOException e)
		{
			return "";
		}
	}

	public Process Server()
	{
		return m_Server;
	}

	/** Sends a command to the server as util.Client does; null if it cannot connect. */
	public String Ask(String command)
	{
		return new Client("localhost", port).QueryAutomationServer(command);
	}

	/**
	 * Makes an operation through the factory, as the job shell does, and runs it in this process as
	 * the administrator (PTAutomationServer.InitForJob must have run); its job log lines are written.
	 */
	public static PTAbstractOperation RunOperation(int classID, int objectID)
	{
		IPTSession session = PortalObjectsFactory.CreateSession();
		session.Connect("Administrator", "", null);
		PTAbstractOperation op = new PTOperationFactory(session, System.currentTimeMillis()).FindMatchingOperation(classID, objectID);
		op.Init();
		op.PerformOperation();
		InternalSession.FlushJobMessages();
		return op;
	}

	public static void WaitFor(BooleanSupplier condition, long millis) throws InterruptedException
	{
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
			Thread.sleep(200);
	}

	/** Waits until the query gives the value; returns what it gives last. */
	public Object WaitForValue(String sql, Object expected, long millis) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		Object v = Value(sql);
		while (!expected.equals(v) && System.currentTimeMillis() < end)
		{
			Thread.sleep(200);
			v = Value(sql);
		}
		return v;
	}

	/** Waits until the query gives a row; returns its first value, or null. */
	public Object WaitForRow(String sql, long millis) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		Object v = Value(sql);
		while (v == null && System.currentTimeMillis() < end)
		{
			Thread.sleep(200);
			v = Value(sql);
		}
		return v;
	}

	public void Close() throws Exception
	{
		if (m_Server != null && m_Server.isAlive())
		{
			m_Server.destroy();
			m_Server.waitFor();
		}
		m_Database.stop();
	}
}
