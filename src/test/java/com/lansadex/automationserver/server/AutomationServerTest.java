/*
 * Starts a real server process on a fresh portal for each test, built by setUp and closed by
 * tearDown. The tests check startup and registration in PTJOBSERVERS, the text replies to
 * requests, shutdown, running a due job in a shell, repairing a stale job at start, and which jobs
 * a poll passes over. Configure edits the settings file on disk, so it must be called before
 * StartServer for the change to be read.
 */
package com.lansadex.automationserver.server;

import com.lansadex.automationserver.TestPortal;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AutomationServerTest
{
	TestPortal portal;

	@BeforeEach
	void setUp() throws Exception
	{
		portal = new TestPortal();
	}

	@AfterEach
	void tearDown() throws Exception
	{
		portal.Close();
	}

	/** Replaces text in the portal's settings. */
	void Configure(String text, String replacement) throws IOException
	{
		Path file = portal.config.resolve("automationserver.conf");
		// Every occurrence is replaced; if the text is absent, the file is rewritten unchanged.
		Files.write(file, new String(Files.readAllBytes(file)).replace(text, replacement).getBytes());
	}

	@Test
	void startsRegistersAnswersAndShutsDown() throws Exception
	{
		// the server named Tester has a port of its own
		Configure("communcation-port = " + portal.port, "communcation-port = 1\nautomation-server:communcation-port:Tester = " + portal.port);
		portal.StartServer("Tester");
		assertTrue(portal.ServerLog().contains("Automation Server Tester is running on port " + portal.port), portal.ServerLog());
		// Status is 1 while the server runs and goes back to 0 after shutdown.
		assertEquals(1, portal.Value("SELECT STATUS FROM PTJOBSERVERS WHERE NAME = 'Tester'"));

		// Eight lines; index 0 is the state, 3 the port, 4 the name and 5 the number of jobs
		// processed.
		String[] state = portal.Ask("server-state").split("\n");
		assertEquals(8, state.length);
		assertEquals("Running", state[0]);
		assertEquals(String.valueOf(portal.port), state[3]);
		assertEquals("Tester", state[4]);
		assertEquals("0", state[5]);
		assertTrue(portal.Ask("server-state-summary").startsWith("Automation Server \"Tester\" on port " + portal.port + " has processed 0 jobs since "));
		// Replies start with a count line, and with no jobs that line is all there is.
		assertEquals("0\n", portal.Ask("active-jobs"));
		assertEquals("0\n", portal.Ask("recent-jobs"));
		Path out = portal.home.resolve("client.log");
		// The client runs as a separate process with the request, config folder and server name,
		// and must exit with 0.
		assertEquals(0, portal.Start(out, "com.lansadex.automationserver.util.Client", "server-state-summary", portal.config.toString(), "Tester").waitFor());
		assertTrue(Files.readString(out).contains("Automation Server \"Tester\" on port " + portal.port + " has processed 0 jobs"), Files.readString(out));
		// only this machine's loopback address is served
		assertThrows(IOException.class, () -> new Socket("127.0.0.2", portal.port).close());

		// The server acknowledges with "ok" before it stops.
		assertEquals("ok\n", portal.Ask("shutdown"));
		assertTrue(portal.Server().waitFor(30, TimeUnit.SECONDS));
		assertEquals(0, portal.Value("SELECT STATUS FROM PTJOBSERVERS WHERE NAME = 'Tester'"));
		assertTrue(portal.ServerLog().contains("Automation Server has terminated after processing 0 job(s)"));
		// No reply comes once the server has stopped.
		assertNull(portal.Ask("server-state"));
	}

	@Test
	void runsADueJobInItsOwnShell() throws Exception
	{
		// Operation -1011, which completes successfully in the job shell tests.
		portal.AddJob(100, "", "", -1011, 0);
		// repeated spaces in the job JVM arguments
		Configure("jvm-safe = -Xms32m -Xmx512m", "jvm-safe = -Xms32m  -Xmx512m");
		portal.StartServer();
		// Waits up to 60 seconds for status 3.
		assertEquals(3, portal.WaitForValue("SELECT STATUS FROM PTJOBHISTORY WHERE JOBID = 100", 3, 60000));
		assertEquals("Job completed successfully", portal.Value("SELECT MESSAGE FROM PTJOBHISTORY WHERE JOBID = 100"));
		assertEquals(282609, portal.Value("SELECT RESULTCODE FROM PTJOBOPHISTORY WHERE JOBID = 100 AND CLASSID = -1011"));
		assertTrue((Long) portal.Value("SELECT COUNT(*) FROM PTJOBLOGS WHERE JOBID = 100 AND MESSAGE LIKE 'Java Version: %'") > 0);
		// the run-once job will not run again, and is unlocked and listed once its controller ends
		TestPortal.WaitFor(() -> portal.Ask("recent-jobs").startsWith("1\n100\n"), 10000);
		assertTrue(portal.Ask("recent-jobs").startsWith("1\n100\n"));
		// After its single run, the job's schedule type reads 0.
		assertEquals(0, portal.Value("SELECT SCHEDULETYPE FROM PTJOBS WHERE OBJECTID = 100"));
		assertEquals(0L, portal.Value("SELECT COUNT(*) FROM PTOBJECTLOCKS"));
	}

	@Test
	void repairsAJobLeftRunningOnThisHost() throws Exception
	{
		// The lock names this machine, so the starting server counts the job as its own.
		String host = InetAddress.getLocalHost().getHostName();
		// Job 300 holds a lock of class 256 and a history row with status 1 from five minutes ago
		// on server Tester.
		portal.Sql("INSERT INTO PTJOBS (OBJECTID, NAME) VALUES (300, 'Stale');"
			+ "INSERT INTO PTOBJECTLOCKS (CLASSID, OBJECTID, MACHINENAME, LOCKEDBY, ACQUIRED) VALUES (256, 300, '" + host + "', 1, CURRENT_TIMESTAMP);"
			+ "INSERT INTO PTJOBHISTORY (JOBID, EXECUTIONDATE, STATUS, SERVERNAME) VALUES (300, DATEADD('MINUTE', -5, CURRENT_TIMESTAMP), 1, 'Tester')");
		portal.StartServer("Tester");
		// Read right after StartServer without waiting: the stale run is now marked 4, and its
		// lock is gone.
		assertEquals(4, portal.Value("SELECT STATUS FROM PTJOBHISTORY WHERE JOBID = 300"));
		assertTrue(((String) portal.Value("SELECT MESSAGE FROM PTJOBHISTORY WHERE JOBID = 300")).contains("wrongly marked as running"));
		assertEquals(0L, portal.Value("SELECT COUNT(*) FROM PTOBJECTLOCKS WHERE OBJECTID = 300"));
	}

	@Test
	void pollSkipsLockedNotDueAndEmptyJobs() throws Exception
	{
		// Due, but locked by another machine.
		portal.AddJob(401, "", "", -1011, 0);
		portal.Sql("INSERT INTO PTOBJECTLOCKS (CLASSID, OBJECTID, MACHINENAME, LOCKEDBY, ACQUIRED) VALUES (256, 401, 'elsewhere', 1, CURRENT_TIMESTAMP)");
		// Job 402 is due only in an hour.
		portal.Sql("INSERT INTO PTJOBS (OBJECTID, NAME, NEXTRUNTIME) VALUES (402, 'Later', DATEADD('HOUR', 1, CURRENT_TIMESTAMP));"
			+ "INSERT INTO PTJOBOPERATIONS (JOBID, OPERATIONORDER, CLASSID, OBJECTID) VALUES (402, 1, -1011, 0)");
		// Job 403 has no operations.
		portal.AddJob(403, "", "");
		// Job 404 can run, and it marks when the polls have passed the others.
		portal.AddJob(404, "", "", -1011, 0);
		portal.StartServer();
		// job 404 shows that the polls have come round
		assertEquals(3, portal.WaitForValue("SELECT STATUS FROM PTJOBHISTORY WHERE JOBID = 404", 3, 60000));
		// None of the skipped jobs gets a history row.
		assertEquals(0L, portal.Value("SELECT COUNT(*) FROM PTJOBHISTORY WHERE JOBID IN (401, 402, 403)"));
		// The job without operations leaves no lock behind.
		assertEquals(0L, portal.Value("SELECT COUNT(*) FROM PTOBJECTLOCKS WHERE OBJECTID = 403"));
	}
}
