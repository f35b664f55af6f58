/*
 * Seeds five external operations and one gadget, queues six jobs that are already due, and starts
 * the automation server as a separate process so that its job shells run them. The tests never
 * call the operations themselves. Result waits up to a minute for a finished job-history row, then
 * Message and Lines read the operation history and the job log, so the tests do not depend on
 * their order.
 */
package com.lansadex.automationserver.agents;

import com.lansadex.automationserver.TestPortal;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Jobs of external operations (class 58) and a gadget (class 43), run by one server in job shells
 * of their own at the same time; the scripts are in <portal>/scripts.
 */
class ExternalOperationAndGadgetTest
{
	static TestPortal portal;

	@BeforeAll
	static void startServer() throws Exception
	{
		portal = new TestPortal();
		Path scripts = Files.createDirectories(portal.home.resolve("scripts"));
		// echo.sh prints one line per argument, so the test can count how the command line was
		// split and which tokens were replaced.
		Script(scripts.resolve("echo.sh"), "for a in \"$@\"; do echo \"arg: $a\"; done");
		Script(scripts.resolve("exit3.sh"), "exit 3");
		Script(scripts.resolve("sleep.sh"), "exec sleep 30");
		// These two scripts sit beside the scripts folder: one in scripts2 and one in a folder
		// whose name differs only in case. Operations 4 and 5 reach them only through '..'.
		Script(Files.createDirectories(portal.home.resolve("scripts2")).resolve("x.sh"), "echo outside");
		Script(Files.createDirectories(portal.home.resolve("SCRIPTS")).resolve("x.sh"), "echo outside");
		portal.Sql("INSERT INTO PTEXTERNALOPERATIONS (OBJECTID, NAME, COMMANDLINE, TIMEOUT) VALUES"
			+ " (1, 'Echo', '\"echo.sh\" \"<user_id>\" \"<job_id>\" x', 0), (2, 'Exit 3', '\"exit3.sh\"', 0),"
			+ " (3, 'Sleep', '\"sleep.sh\"', 1000), (4, 'Outside', '\"../scripts2/x.sh\"', 0),"
			+ " (5, 'Other case', '\"../SCRIPTS/x.sh\"', 0);"
			+ "INSERT INTO PTUSERS (OBJECTID, NAME, LOGINNAME, PASSWORD) VALUES (4, 'Dora', 'dora', '');"
			+ "INSERT INTO PTPERSONALSETTINGS VALUES (4, 'strLocale', 'de-de');"
			+ "INSERT INTO PTGADGETS (OBJECTID, NAME, CONTENT) VALUES (7, 'Locale', '<p>{LOCALE_ID} {TIMEZONE}</p>')");
		// Jobs 11 to 14 run operations 1 to 4. Gadget job 15 is owned by user 4, whose locale is
		// de-de. Job 16 runs the case-differing path.
		for (int i = 1; i <= 4; i++)
			portal.AddJob(10 + i, "", "", 58, i);
		portal.AddJob(15, ", OWNERID", ", 4", 43, 7);
		portal.AddJob(16, "", "", 58, 5);
		portal.StartServer();
	}

	static void Script(Path file, String body) throws Exception
	{
		Files.write(file, ("#!/bin/sh\n" + body + "\n").getBytes());
		file.toFile().setExecutable(true);
	}

	@AfterAll
	static void stopServer() throws Exception
	{
		portal.Close();
	}

	/** The result code of the job's operation once the job has ended. */
	static Object Result(int job) throws Exception
	{
		// If no row with status 2, 3 or 4 appears within 60 seconds, the result code is read
		// anyway and the assertion shows what was there.
		portal.WaitForRow("SELECT STATUS FROM PTJOBHISTORY WHERE JOBID = " + job + " AND STATUS IN (2, 3, 4)", 60000);
		return portal.Value("SELECT RESULTCODE FROM PTJOBOPHISTORY WHERE JOBID = " + job);
	}

	static String Message(int job) throws Exception
	{
		return (String) portal.Value("SELECT MESSAGE FROM PTJOBOPHISTORY WHERE JOBID = " + job);
	}

	static long Lines(int job, String like) throws Exception
	{
		return (Long) portal.Value("SELECT COUNT(*) FROM PTJOBLOGS WHERE JOBID = " + job + " AND MESSAGE LIKE '" + like + "'");
	}

	@Test
	void scriptOutputWithTokensReplacedGoesToTheJobLog() throws Exception
	{
		// the user is the administrator (1), the job is 11
		assertEquals(282609, Result(11));
		// There are three argument lines, for the two replaced tokens and the literal x; each
		// quoted token stays a single argument.
		assertEquals(3, Lines(11, "stdout>arg: %"));
		assertEquals(1, Lines(11, "stdout>arg: 1"));
		assertEquals(1, Lines(11, "stdout>arg: 11"));
		assertEquals(1, Lines(11, "stdout>arg: x"));
	}

	@Test
	void exitCodeTimeoutAndOutsideScriptEndTheOperation() throws Exception
	{
		assertEquals(282610, Result(12));
		assertEquals("Operation completed with exit code 3", Message(12));

		assertEquals(282611, Result(13));
		assertEquals("Operation timed out", Message(13));
		// sleep.sh would run for 30 seconds, far beyond operation 3's TIMEOUT of 1000, so the job
		// log records the interruption.
		assertEquals(1, Lines(13, "%was interrupted: Operation timed out%"));

		assertEquals(282611, Result(14));
		assertEquals("Script not in scripts directory.", Message(14));
		// No stdout lines at all shows that the script outside the scripts folder never ran.
		assertEquals(0, Lines(14, "stdout>%"));

		// a folder whose name differs only in case is another folder
		assertEquals(282611, Result(16));
		assertEquals("Script not in scripts directory.", Message(16));
		assertEquals(0, Lines(16, "stdout>%"));
	}

	@Test
	void gadgetIsStagedWithTheJobOwnersLocale() throws Exception
	{
		assertEquals(282609, Result(15));
		Path main = portal.home.resolve("staging/7/Main.html");
		// The job owner's de-de locale fills {LOCALE_ID}, and {TIMEZONE} becomes
		// America/Los_Angeles.
		assertEquals("<p>de-de America/Los_Angeles</p>\n", new String(Files.readAllBytes(main)));
		assertEquals(1, Lines(15, "Finished writing portlet content to %staging/7/Main.html%"));
	}
}
