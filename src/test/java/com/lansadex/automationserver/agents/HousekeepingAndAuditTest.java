/*
 * Runs the weekly housekeeping and the audit manager in this JVM as objects of class 0, then
 * checks which rows, files and messages they leave. PTSERVERCONFIG parameter 15 holds the
 * job-history retention and 17 the archive folder. Each test merges the value it needs, because
 * all tests share one database. The last test removes the administrator's group link and restores
 * it in a finally block, so that later runs keep that right.
 */
package com.lansadex.automationserver.agents;

import com.lansadex.automationserver.TestPortal;
import com.lansadex.automationserver.server.PTAutomationServer;
import com.lansadex.automationserver.shell.PTAbstractOperation;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The weekly housekeeping (global object 22) and the audit manager (103), run in-process as the factory makes them. */
class HousekeepingAndAuditTest
{
	static TestPortal portal;

	@BeforeAll
	static void init() throws Exception
	{
		portal = new TestPortal();
		PTAutomationServer.GetInstance().InitForJob(portal.config.toString());
	}

	@AfterAll
	static void close() throws Exception
	{
		portal.Close();
	}

	static PTAbstractOperation Run(int objectID)
	{
		return TestPortal.RunOperation(0, objectID);
	}

	static Object Count(String from) throws Exception
	{
		// COUNT(*) comes back as a Long; intValue boxes it as an Integer, so it equals the int
		// literals used in the assertions.
		return ((Number) portal.Value("SELECT COUNT(*) FROM " + from)).intValue();
	}

	static String DaysAgo(int days)
	{
		// A negative argument gives a future date, so DaysAgo(-6) is six days ahead.
		return "DATEADD('DAY', " + -days + ", CURRENT_TIMESTAMP)";
	}

	@Test
	void housekeepingRemovesExactlyTheOldRows() throws Exception
	{
		// With 30 days kept, only the 40-day-old history and log rows should go. Invitation 1,
		// dated yesterday, is expected to go, while invitation 2, six days ahead, stays. Job 0's
		// log is emptied first so that the count at the end covers only this run.
		portal.Sql("MERGE INTO PTSERVERCONFIG KEY (PARAMID) VALUES (15, '30'); DELETE FROM PTJOBLOGS WHERE JOBID = 0;"
			+ "INSERT INTO PTINVITATIONS VALUES (1, 2, 'a@x', " + DaysAgo(1) + "), (2, 2, 'b@x', " + DaysAgo(-6) + ");"
			+ "INSERT INTO PTJOBHISTORY (JOBID, EXECUTIONDATE, STATUS) VALUES (50, " + DaysAgo(40) + ", 3), (50, " + DaysAgo(5) + ", 3);"
			+ "INSERT INTO PTJOBLOGS (JOBID, LOGTIME, MSGNUMBER, MSGTYPE, MESSAGE) VALUES (50, " + DaysAgo(40) + ", 1, 2, 'old'), (50, " + DaysAgo(5) + ", 1, 2, 'new');"
			+ "INSERT INTO PTUSERS (OBJECTID, NAME, LOGINNAME, PASSWORD) VALUES (2, 'Ann', 'ann', ''), (3, 'Bob', 'bob', '');"
			+ "INSERT INTO PTUSERGROUPS (OBJECTID, NAME) VALUES (10, 'Team'); INSERT INTO PTUSERLINKS (USERID, GROUPID) VALUES (2, 10);"
			+ "INSERT INTO PTCOMMUNITIES (OBJECTID, NAME, FOLDERID, UNCLASSIFIED) VALUES (1, 'Left', 1001, 1), (2, 'Team', 1002, 0);"
			+ "INSERT INTO PTPAGES (OBJECTID, NAME, FOLDERID) VALUES (2001, 'Left', 1001), (2002, 'Team', 1002);"
			+ "INSERT INTO PTOBJECTSECURITY (CLASSID, OBJECTID, GROUPID) VALUES (512, 1, 51), (512, 2, 10);"
			+ "INSERT INTO PTCOMMUNITYMEMBERS VALUES (1, 2), (2, 2), (2, 3);"
			+ "INSERT INTO PTOBJECTPROPERTYMAP VALUES (1, 100);"
			+ "INSERT INTO PTPROPERTYDATA VALUES (1, 2, 100, 'kept'), (1, 2, 101, 'gone');"
			+ "INSERT INTO PTPROPERTYDATA_REF VALUES (17, 1, 71, 5), (17, 1, 99, 6)");

		PTAbstractOperation op = Run(22);

		assertEquals(282609, op.GetResultCode());
		// Splitting on the step prefix gives one more piece than there are steps, so five pieces
		// past the first means five finished steps.
		assertEquals(5, op.GetResultMessage().split("\n  Finished ").length - 1);
		assertEquals(Arrays.asList(Arrays.asList(2)), portal.Query("SELECT OBJECTID FROM PTINVITATIONS"));
		assertEquals(Arrays.asList(Arrays.asList("new")), portal.Query("SELECT MESSAGE FROM PTJOBLOGS WHERE JOBID = 50"));
		assertEquals(1, Count("PTJOBHISTORY WHERE JOBID = 50 AND EXECUTIONDATE > " + DaysAgo(6)));
		assertEquals(0, Count("PTJOBHISTORY WHERE JOBID = 50 AND EXECUTIONDATE < " + DaysAgo(6)));
		// Community 1 is flagged UNCLASSIFIED and goes with its page 2001 and its member row. Only
		// property 100, the one listed in PTOBJECTPROPERTYMAP, keeps its data, and the reference
		// row for property 99 is dropped.
		assertEquals(Arrays.asList(Arrays.asList(2)), portal.Query("SELECT OBJECTID FROM PTCOMMUNITIES"));
		assertEquals(Arrays.asList(Arrays.asList(2002)), portal.Query("SELECT OBJECTID FROM PTPAGES"));
		assertEquals(Arrays.asList(Arrays.asList(2, 2)), portal.Query("SELECT * FROM PTCOMMUNITYMEMBERS"));
		assertEquals(Arrays.asList(Arrays.asList("kept")), portal.Query("SELECT \"VALUE\" FROM PTPROPERTYDATA"));
		assertEquals(Arrays.asList(Arrays.asList(71)), portal.Query("SELECT PROPERTYID FROM PTPROPERTYDATA_REF"));
		assertEquals(5, Count("PTJOBLOGS WHERE JOBID = 0 AND MESSAGE LIKE 'Successfully %'"));
	}

	@Test
	void jobHistoryIsKeptSixtyDaysWithoutAPositiveSetting() throws Exception
	{
		// A setting of 0 falls back to sixty days, so the 70-day row goes and the 50-day row
		// stays.
		portal.Sql("MERGE INTO PTSERVERCONFIG KEY (PARAMID) VALUES (15, '0');"
			+ "INSERT INTO PTJOBHISTORY (JOBID, EXECUTIONDATE, STATUS) VALUES (60, " + DaysAgo(70) + ", 3), (60, " + DaysAgo(50) + ", 3)");

		assertEquals(282609, Run(22).GetResultCode());
		assertEquals(1, Count("PTJOBHISTORY WHERE JOBID = 60"));
		assertEquals(1, Count("PTJOBHISTORY WHERE JOBID = 60 AND EXECUTIONDATE > " + DaysAgo(51)));
	}

	@Test
	void auditArchivesOldMessagesAndDiscardsThem() throws Exception
	{
		Path archive = portal.home.resolve("archive");
		portal.Sql("MERGE INTO PTSERVERCONFIG KEY (PARAMID) VALUES (17, '" + archive + "');"
			+ "INSERT INTO PTAUDITMESSAGES VALUES (" + DaysAgo(40) + ", 8, 1, 'Administrator', '127.0.0.1', 'h1', 'Portal', 'logged in'),"
			+ " (" + DaysAgo(10) + ", 16, 2, 'ann', '10.0.0.2', 'h2', 'Card 12', 'deleted'),"
			+ " (" + DaysAgo(1) + ", 1, 1, 'Administrator', '127.0.0.1', 'h1', 'Folder 3', 'edited')");

		PTAbstractOperation op = Run(103);

		assertEquals(282609, op.GetResultCode());
		File[] files = archive.toFile().listFiles();
		assertEquals(1, files.length);
		// The archive name is 'audit', some day text, a space, a single digit and '.log'.
		assertTrue(files[0].getName().matches("audit .+ \\d\\.log"), files[0].getName());
		List<String> lines = Files.readAllLines(files[0].toPath());
		// The 40- and 10-day-old messages are written to the archive and removed from the table,
		// while yesterday's stays.
		assertEquals(2, lines.size());
		// Each archived line ends with the host, address, user with uid, object, message and an
		// action word, joined by '  :  '.
		assertTrue(lines.get(0).endsWith("  :  h1  :  127.0.0.1  :  Administrator(uid=1)  :  Portal  :  logged in  :  LOGIN  :  "), lines.get(0));
		assertTrue(lines.get(1).endsWith("  :  ann(uid=2)  :  Card 12  :  deleted  :  DELETE  :  "), lines.get(1));
		assertEquals(Arrays.asList(Arrays.asList("edited")), portal.Query("SELECT MESSAGE FROM PTAUDITMESSAGES"));

		// with every digit of the day taken, a later run of the same day keeps the earlier archives
		String day = files[0].getName().substring(0, files[0].getName().length() - 5);
		// Every digit 0 to 9 of the same day is filled. The next run still adds one file, 11 in
		// all, and leaves the first archive's content untouched.
		for (int i = 0; i < 10; i++)
			if (!archive.resolve(day + i + ".log").toFile().exists())
				Files.write(archive.resolve(day + i + ".log"), "earlier\n".getBytes());
		portal.Sql("INSERT INTO PTAUDITMESSAGES VALUES (" + DaysAgo(20) + ", 8, 2, 'ann', '10.0.0.2', 'h2', 'Portal', 'logged in')");
		assertEquals(282609, Run(103).GetResultCode());
		assertEquals(11, archive.toFile().listFiles().length);
		assertEquals(lines, Files.readAllLines(files[0].toPath()));
	}

	@Test
	void auditRefusesAnEmptyArchiveFolderAndANonAdministrator() throws Exception
	{
		portal.Sql("MERGE INTO PTSERVERCONFIG KEY (PARAMID) VALUES (17, '')");
		PTAbstractOperation op = Run(103);
		// An empty archive path is refused before anything is archived.
		assertEquals(-2147467259, op.GetResultCode());
		assertEquals("Invalid audit archive path. Please check the server config setting.", op.GetResultMessage());

		portal.Sql("MERGE INTO PTSERVERCONFIG KEY (PARAMID) VALUES (17, '" + portal.home.resolve("refused") + "');"
			+ "DELETE FROM PTUSERLINKS WHERE USERID = 1 AND GROUPID = 1");
		try
		{
			op = Run(103);
		}
		finally
		{
			portal.Sql("INSERT INTO PTUSERLINKS (USERID, GROUPID) VALUES (1, 1)");
		}
		// Without user 1's link to group 1, the run is refused and the archive folder is never
		// created.
		assertEquals(-2147024891, op.GetResultCode());
		assertEquals("Operation is restricted to members of the Administrators group.", op.GetResultMessage());
		assertFalse(Files.exists(portal.home.resolve("refused")));
	}
}
