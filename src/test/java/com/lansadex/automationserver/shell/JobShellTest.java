/*
 * Runs nine jobs of the test operations, which have negative class ids, in one server started
 * once. The concurrency limit is raised to 10 so all of them can run at the same time, and each
 * test waits with Status for its own job's final history row before checking messages, operation
 * results and logs. Status accepts only 2, 3 and 4: here 3 goes with success, 4 with failure, and
 * 2 with timeout, kill or crash. The last tests start the shell's helper programs as separate
 * processes, and one builds a PTJobShell directly.
 */
package com.lansadex.automationserver.shell;

import com.lansadex.automationserver.TestPortal;
import com.lansadex.automationserver.server.AutomationServerServices;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Jobs of the test operations, each run by one server in a job shell of its own; the jobs run at
 * the same time, and each test waits for its own.
 */
class JobShellTest
{
	static TestPortal portal;

	@BeforeAll
	static void startServer() throws Exception
	{
		portal = new TestPortal();
		// The arguments are the job id, extra PTJOBS columns, their values, and then pairs of
		// class and object for each operation.
		portal.AddJob(1, "", "", -1011, 0);
		// -1009 fails with 282610, so -1011 never runs.
		portal.AddJob(2, "", "", -1009, 0, -1011, 0);
		portal.AddJob(3, "", "", -1010, 0);
		portal.AddJob(4, "", "", -1014, 0);
		// CONTINUEONERRORS set to 1 lets -1011 run after -1009 fails.
		portal.AddJob(5, ", CONTINUEONERRORS", ", 1", -1009, 0, -1011, 0);
		// A timeout of 1 in units 2, short enough to stop -1001 while it runs.
		portal.AddJob(6, ", TIMEOUT, TIMEOUTUNITS", ", 1, 2", -1001, 0);
		portal.AddJob(7, "", "", -1001, 0, -1011, 0);
		portal.AddJob(8, ", DELETEWHENDONE", ", 1", -1011, 0);
		portal.AddJob(9, ", SCHEDULETYPE, INTERVALMINUTES", ", 2, 60", -1011, 0);
		// Without this line, the default limit of 5 would queue some of the nine jobs.
		Files.write(portal.config.resolve("automationserver.conf"),
			(new String(Files.readAllBytes(portal.config.resolve("automationserver.conf"))) + "\nautomation-server:max-concurrent-jobs = 10\n").getBytes());
		portal.StartServer();
	}

	@AfterAll
	static void stopServer() throws Exception
	{
		portal.Close();
	}

	static int Status(int job) throws Exception
	{
		// Waits up to 150 seconds, since all the jobs share one server.
		return (Integer) portal.WaitForRow("SELECT STATUS FROM PTJOBHISTORY WHERE JOBID = " + job + " AND STATUS IN (2, 3, 4)", 150000);
	}

	/** The 15 lines of a job's record in the server's active-jobs reply; empty ones if it is not there. */
	static String[] ActiveRecord(int job)
	{
		// The first line is a count, followed by 15-line records; i + 15 <= length skips a cut-off
		// record at the end.
		String[] lines = portal.Ask("active-jobs").split("\n");
		for (int i = 1; i + 15 <= lines.length; i += 15)
			if (lines[i].equals(String.valueOf(job)))
				return java.util.Arrays.copyOfRange(lines, i, i + 15);
		// An array of nulls, so "-1001".equals(...) on a missing record is false and the wait
		// keeps polling.
		return new String[15];
	}

	static String Message(int job) throws Exception
	{
		return (String) portal.Value("SELECT MESSAGE FROM PTJOBHISTORY WHERE JOBID = " + job);
	}

	static long Count(String sql) throws Exception
	{
		return (Long) portal.Value("SELECT COUNT(*) FROM " + sql);
	}

	@Test
	void minimalOperationCompletes() throws Exception
	{
		assertEquals(3, Status(1));
		assertEquals("Job completed successfully", Message(1));
		assertEquals(282609, portal.Value("SELECT RESULTCODE FROM PTJOBOPHISTORY WHERE JOBID = 1"));
		// The success line carries the result code in parentheses.
		assertEquals(1, Count("PTJOBLOGS WHERE JOBID = 1 AND MESSAGE LIKE '*** Job Operation #1 completed: Operation completed successfully.(282609)'"));
		assertEquals(1, Count("PTJOBLOGS WHERE JOBID = 1 AND MESSAGE LIKE 'Java Version: %'"));
		assertEquals(1, Count("PTJOBLOGS WHERE JOBID = 1 AND MESSAGE LIKE '%Used Memory = %'"));
	}

	@Test
	void failureStopsTheJobUnlessItContinuesOnErrors() throws Exception
	{
		assertEquals(4, Status(2));
		assertEquals("Job failed", Message(2));
		// Only the failing first operation has a history row.
		assertEquals(1, Count("PTJOBOPHISTORY WHERE JOBID = 2"));
		assertEquals(282610, portal.Value("SELECT RESULTCODE FROM PTJOBOPHISTORY WHERE JOBID = 2"));

		assertEquals(4, Status(5));
		assertEquals("Job completed with error", Message(5));
		// Both operations ran, and the job still ends with status 4.
		assertEquals(2, Count("PTJOBOPHISTORY WHERE JOBID = 5"));
	}

	@Test
	void throwingOperationFailsWithTheExceptionText() throws Exception
	{
		assertEquals(4, Status(3));
		assertTrue(((String) portal.Value("SELECT MESSAGE FROM PTJOBOPHISTORY WHERE JOBID = 3")).contains("RuntimeException"));
	}

	@Test
	void crashedShellEndsInterruptedWithItsOutputInTheLog() throws Exception
	{
		assertEquals(2, Status(4));
		assertEquals("The job has terminated unexpectedly.", Message(4));
		// Expects exactly 17 stdout lines and 9 stderr lines of the crashed shell's output.
		assertEquals(17, Count("PTJOBLOGS WHERE JOBID = 4 AND MESSAGE LIKE '%(STDOUT DUMP):OUT:%'"));
		assertEquals(9, Count("PTJOBLOGS WHERE JOBID = 4 AND MESSAGE LIKE '%(STDERR DUMP):ERR:%'"));
	}

	@Test
	void runningJobIsShownThenEndedByItsTimeout() throws Exception
	{
		// Waits until field 8, the class, shows that operation -1001 is running.
		TestPortal.WaitFor(() -> "-1001".equals(ActiveRecord(6)[8]), 60000);
		// the record: id, status, start, end, server, name, description, last ping, class, object,
		// operation number, operations, bytes, progress, message
		String[] active = ActiveRecord(6);
		assertEquals("1", active[1]);
		assertEquals("-1001", active[8]);
		assertEquals("1", active[10]);
		assertEquals("1", active[11]);
		// Progress is a number that must not be negative.
		assertTrue(Double.parseDouble(active[13]) >= 0);

		assertEquals(2, Status(6));
		assertEquals("Job has timed out.", Message(6));
	}

	@Test
	void killRequestStopsTheJob() throws Exception
	{
		// the listener sees the request while the first operation runs; the second does not run
		portal.WaitForRow("SELECT STATUS FROM PTJOBHISTORY WHERE JOBID = 7 AND MESSAGE LIKE 'Running operation #1%'", 60000);
		// History status 8 is the kill request the listener picks up.
		portal.Sql("UPDATE PTJOBHISTORY SET STATUS = 8 WHERE JOBID = 7");
		assertEquals(2, Status(7));
		assertEquals("Job was killed", Message(7));
		// Only the first operation ran before the kill.
		assertEquals(1, Count("PTJOBOPHISTORY WHERE JOBID = 7"));
	}

	@Test
	void requestsFoundWhileNoOperationRunsAreTaken()
	{
		// the listener's check may come before the first operation, between two or after the last
		PTJobShell shell = new PTJobShell(1, 0);
		shell.logger = AutomationServerServices.getDefaultLogger();
		shell.NotifyAboutCheckpoint();
		shell.NotifyAboutSuspend();
		shell.NotifyAboutKill();
	}

	@Test
	void runOnceJobIsDeletedAndRepeatingJobRescheduled() throws Exception
	{
		assertEquals(3, Status(8));
		// Waits up to 10 seconds for the row to go, since the deletion follows the final status.
		portal.WaitForValue("SELECT COUNT(*) FROM PTJOBS WHERE OBJECTID = 8", 0L, 10000);
		assertNull(portal.Value("SELECT OBJECTID FROM PTJOBS WHERE OBJECTID = 8"));

		assertEquals(3, Status(9));
		assertEquals(2, portal.Value("SELECT SCHEDULETYPE FROM PTJOBS WHERE OBJECTID = 9"));
		// The 60-minute interval puts the next run more than 55 minutes ahead.
		assertTrue((Boolean) portal.Value("SELECT NEXTRUNTIME > DATEADD('MINUTE', 55, CURRENT_TIMESTAMP) FROM PTJOBS WHERE OBJECTID = 9"));
	}

	@Test
	void operationRunsInProcessAndSavesItsResult() throws Exception
	{
		Path out = portal.home.resolve("out.bag");
		Process p = portal.Start(portal.home.resolve("perform.log"), "com.lansadex.automationserver.test.PerformOperationInThreadTest",
			"-1011", "0", portal.config.toString(), out.toString());
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		// The exit value is the low byte of the result code: 282609 & 0xff = 241.
		assertEquals(282609 & 0xff, p.exitValue());
		String bag = new String(Files.readAllBytes(out));
		assertTrue(bag.contains("RESULT_CODE=282609"), bag);
		assertTrue(bag.contains("FINAL_MESSAGE=Operation completed successfully."), bag);

		// With only the class id given, the program prints its usage line.
		Process usage = portal.Start(portal.home.resolve("usage.log"), "com.lansadex.automationserver.test.PerformOperationInThreadTest", "-1011");
		assertTrue(usage.waitFor(60, TimeUnit.SECONDS));
		assertTrue(new String(Files.readAllBytes(portal.home.resolve("usage.log"))).contains("shall be classid objectid configfolder [outfile]"));
	}

	@Test
	void externalTestProgramEchoesItsArguments() throws Exception
	{
		Path out = portal.home.resolve("echo.log");
		Process p = portal.Start(out, "com.lansadex.automationserver.test.TestExternalOperation", "a", "b");
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue());
		String text = new String(Files.readAllBytes(out));
		// "arg 1: b" shows the arguments numbered from 0.
		assertTrue(text.contains("stdout TestExternalOperation") && text.contains("stderr TestExternalOperation") && text.contains("arg 1: b"), text);
	}
}
