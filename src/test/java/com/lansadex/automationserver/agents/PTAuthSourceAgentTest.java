/*
 * Runs the auth source synchronization against a portal database seeded with SQL. Each source
 * reads a provider file whose lines are user, group, member and signature entries separated by
 * '|'. Source writes a PTAUTHSOURCES row and its file. Run builds the operation for that source
 * through the operation factory, runs it on a fresh thread, flushes job messages and keeps the job
 * log text in the static log field. The query helpers then read back users, memberships, group
 * links and ids. All tests share one portal, so each uses its own source id and name prefix to
 * keep its rows apart.
 */
package com.lansadex.automationserver.agents;

import com.lansadex.automationserver.TestPortal;
import com.lansadex.automationserver.server.PTAutomationServer;
import com.lansadex.automationserver.shell.PTAbstractOperation;
import com.lansadex.automationserver.shell.PTOperationFactory;
import com.lansadex.openfoundation.util.XPDateTime;
import com.lansadex.server.IPTSession;
import com.lansadex.server.PortalObjectsFactory;
import com.lansadex.server.impl.core.Global;
import com.lansadex.server.impl.core.InternalSession;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The auth source synchronization (class 3), made by the operation factory and run in-process; the
 * provider reads the file the auth source's row names, one entry per batch.
 */
class PTAuthSourceAgentTest
{
	/**
	 * One portal for the whole class, created once in init and closed in close; every test's rows
	 * stay in it.
	 */
	static TestPortal portal;
	/**
	 * Job log text of the latest Run, one entry per message in LOGID order; it is overwritten by
	 * each Run.
	 */
	static String log;

	@BeforeAll
	static void init() throws Exception
	{
		portal = new TestPortal();
		// The automation server is set up for in-process jobs from the portal's config before any
		// test builds an operation.
		PTAutomationServer.GetInstance().InitForJob(portal.config.toString());
	}

	@AfterAll
	static void close() throws Exception
	{
		portal.Close();
	}

	/** An auth source over a file of the given lines; more columns and values may follow. */
	static void Source(int id, String prefix, String columns, String values, String... lines) throws Exception
	{
		// The columns and values strings are spliced in as they stand, so each must begin with its
		// own comma. An example is ", OWNERID" with ", 70". The name is the prefix followed by "
		// source", which also names the Everyone group checked later.
		portal.Sql("INSERT INTO PTAUTHSOURCES (OBJECTID, NAME, PREFIX, PROVIDERBATCHSIZE, PROVIDERFILE" + columns + ") VALUES (" + id + ", '"
			+ prefix + " source', '" + prefix + "', 1, '" + File(id, lines) + "'" + values + ")");
	}

	static Path File(int id, String... lines) throws Exception
	{
		// Overwrites source<id>.txt in the portal home with the lines joined by newlines. Tests
		// call it again to change what the next sync sees while the row still names the same file.
		return Files.write(portal.home.resolve("source" + id + ".txt"), String.join("\n", lines).getBytes());
	}

	/** Runs the sync of the auth source; the job log it writes is in log. */
	static int Run(int id) throws Exception
	{
		// Clearing the job logs first makes log hold only this run's messages, so a contains check
		// cannot match text from an earlier run.
		portal.Sql("DELETE FROM PTJOBLOGS");
		IPTSession session = PortalObjectsFactory.CreateSession();
		session.Connect("Administrator", "", null);
		// Class 3 with the source id as object id selects the sync operation for that auth source.
		// The start time is taken from the current clock.
		PTAbstractOperation op = new PTOperationFactory(session, new XPDateTime().GetTimeInMilliSeconds()).FindMatchingOperation(3, id);
		// On a thread of its own, so a stack trace in the job log is as short as in a job shell.
		Thread thread = new Thread(() -> {
			// Init must come before PerformOperation, on the same thread.
			op.Init();
			op.PerformOperation();
		});
		thread.start();
		// join makes the run finish before messages are flushed and read, so the result code and
		// log are complete.
		thread.join();
		// Without the flush, queued job messages may not yet be in PTJOBLOGS when the log is read.
		InternalSession.FlushJobMessages();
		log = portal.Query("SELECT MESSAGE FROM PTJOBLOGS ORDER BY LOGID").toString();
		return op.GetResultCode();
	}

	static String Rows(String sql) throws Exception
	{
		return portal.Query(sql).toString();
	}

	static String Members(String prefix) throws Exception
	{
		// Pairs of user and group names for every user whose name starts with the prefix, sorted
		// by both columns.
		return Rows("SELECT U.NAME, G.NAME FROM PTUSERLINKS L JOIN PTUSERS U ON U.OBJECTID = L.USERID JOIN PTUSERGROUPS G ON G.OBJECTID = L.GROUPID"
			+ " WHERE U.NAME LIKE '" + prefix + "%' ORDER BY 1, 2");
	}

	static String GroupLinks(String prefix) throws Exception
	{
		// Pairs of child and parent group names where the parent's name starts with the prefix.
		return Rows("SELECT C.NAME, P.NAME FROM PTGROUPLINKS L JOIN PTUSERGROUPS C ON C.OBJECTID = L.CHILDID JOIN PTUSERGROUPS P ON P.OBJECTID = L.PARENTID"
			+ " WHERE P.NAME LIKE '" + prefix + "%' ORDER BY 1, 2");
	}

	static int GroupID(String name) throws Exception
	{
		return (Integer) portal.Value("SELECT OBJECTID FROM PTUSERGROUPS WHERE NAME = '" + name + "'");
	}

	@Test
	void importsThenDeletesMissingUsersThenKeepsGroupsWhoseSignatureIsUnchanged() throws Exception
	{
		// User lines carry an id, a name and a second name. Member lines name the parent group
		// first and then the user or group it holds, so g2 is nested in g1 and bob is in g2.
		String[] file = {"user|uid=alice|alice|ALICE", "user|uid=bob|bob|BOB", "group|cn=g1|g1|G1", "group|cn=g2|g2|G2",
			"member|cn=g1|uid=alice", "member|cn=g1|cn=g2", "member|cn=g2|uid=bob"};
		Source(5, "CORP", "", "", file);
		assertEquals(282609, Run(5));
		assertEquals("[[CORP\\alice, CORP\\alice, 5], [CORP\\bob, CORP\\bob, 5]]", Rows("SELECT NAME, LOGINNAME, AUTHSOURCEID FROM PTUSERS WHERE NAME LIKE 'CORP%' ORDER BY 1"));
		assertEquals("[[CORP\\g1, 5], [CORP\\g2, 5]]", Rows("SELECT NAME, AUTHSOURCEID FROM PTUSERGROUPS WHERE AUTHSOURCEID = 5 ORDER BY 1"));
		// The sync creates a group named "Everyone in " plus the source name and stores its id on
		// the source row.
		assertEquals(GroupID("CORP\\Everyone in CORP source"), portal.Value("SELECT EVERYONEGROUPID FROM PTAUTHSOURCES WHERE OBJECTID = 5"));
		assertEquals("[[CORP\\alice, CORP\\Everyone in CORP source], [CORP\\alice, CORP\\g1], [CORP\\bob, CORP\\Everyone in CORP source], [CORP\\bob, CORP\\g2]]", Members("CORP"));
		assertEquals("[[CORP\\g2, CORP\\g1]]", GroupLinks("CORP"));
		assertTrue(log.contains("When the sync began, 0 users and 0 groups had already been imported"), log);
		assertTrue(log.contains("A total of 0 users were deleted or disabled, and 2 users were created"), log);
		assertTrue(log.contains("A total of 0 groups were deleted or moved, and 2 groups were created"), log);
		// After a finished run, the sync links, sync members and object locks tables are all
		// empty.
		assertEquals(0L, portal.Value("SELECT (SELECT COUNT(*) FROM PTSYNCLINKS) + (SELECT COUNT(*) FROM PTSYNCMEMBERS) + (SELECT COUNT(*) FROM PTOBJECTLOCKS)"));

		// Drops bob (file[1]) and g2's member line (file[6]) but keeps group g2 and its nesting in
		// g1. The second run therefore deletes one user and creates nothing.
		File(5, file[0], file[2], file[3], file[4], file[5]);
		assertEquals(282609, Run(5));
		assertEquals("[[CORP\\alice]]", Rows("SELECT NAME FROM PTUSERS WHERE NAME LIKE 'CORP%'"));
		assertEquals("[[CORP\\alice, CORP\\Everyone in CORP source], [CORP\\alice, CORP\\g1]]", Members("CORP"));
		assertTrue(log.contains("A total of 1 users were deleted or disabled, and 0 users were created"), log);
		// Alice appears again with the same names, so no rename is reported.
		assertFalse(log.contains("has changed his or her name"), log);

		// A signature line for g1 is added. The first run with it records v1, and the next run
		// sees the same v1 and leaves g1's links as they were.
		File(5, file[0], file[2], file[3], file[4], file[5], "signature|cn=g1|v1");
		assertEquals(282609, Run(5));
		assertTrue(log.contains("has found a new signature for group 'cn=g1'"), log);
		assertEquals(282609, Run(5));
		assertTrue(log.contains("has detected that the group 'cn=g1' (ID=" + GroupID("CORP\\g1") + ") has not changed"), log);
		assertEquals("[[CORP\\g2, CORP\\g1]]", GroupLinks("CORP"));
		assertEquals("[[v1]]", Rows("SELECT SIGNATURE FROM PTUSERGROUPSIGNATURES WHERE GROUPID = " + GroupID("CORP\\g1")));
	}

	@Test
	void deletedFoldersLockMissingUsersAndMoveMissingGroupsOnce() throws Exception
	{
		// Admin folder 30 serves as both the deleted-users and deleted-groups folder for source 6.
		portal.Sql("INSERT INTO PTADMINFOLDERS (OBJECTID, NAME, PARENTFOLDERID) VALUES (30, 'Gone', 1)");
		Source(6, "DF", ", DELETEDUSERFOLDERID, DELETEDGROUPFOLDERID", ", 30, 30", "user|d-ann|ann|ANN", "user|d-ben|ben|BEN", "group|d-g|g|G");
		assertEquals(282609, Run(6));
		// ben and group g are missing from the second run's file.
		File(6, "user|d-ann|ann|ANN");
		assertEquals(282609, Run(6));
		// The missing user is locked with a fixed message instead of being removed; ann, still
		// present, stays unlocked.
		assertEquals("[[DF\\ann, 0, null], [DF\\ben, 1, This user has been locked by a User Synchronization Job.]]",
			Rows("SELECT NAME, ISLOCKED, LOCKMESSAGE FROM PTUSERS WHERE NAME LIKE 'DF%' ORDER BY 1"));
		// The missing group is moved to folder 30 both in its ADMINFOLDERID column and in its
		// PTADMINFOLDEROBJECTS row (class 2).
		assertEquals("[[30, 30]]", Rows("SELECT G.ADMINFOLDERID, F.FOLDERID FROM PTUSERGROUPS G JOIN PTADMINFOLDEROBJECTS F ON F.CLASSID = 2 AND F.OBJECTID = G.OBJECTID WHERE G.NAME = 'DF\\g'"));
		assertTrue(log.contains("is moving the Group 'D-G'"), log);
		// A third run finds the group already in the deleted folder and counts no further moves.
		assertEquals(282609, Run(6));
		assertTrue(log.contains("has already been moved to the deleted groups folder"), log);
		assertTrue(log.contains("A total of 0 groups were deleted or moved"), log);
	}

	@Test
	void partialSyncKeepsOnlyTheMembersOfTheFullySyncedGroups() throws Exception
	{
		// u1 sits in c, which is nested in both p1 and p2; u2 is directly in p2; u3 is only in x.
		String[] file = {"user|p-u1|u1|U1", "user|p-u2|u2|U2", "user|p-u3|u3|U3", "group|p-p1|p1|P1", "group|p-p2|p2|P2", "group|p-c|c|C",
			"group|p-x|x|X", "member|p-p1|p-c", "member|p-p2|p-c", "member|p-c|p-u1", "member|p-p2|p-u2", "member|p-x|p-u3"};
		Source(7, "PS", ", BULKCOPYNUM", ", 1", file);
		assertEquals(282609, Run(7));
		// After the first full import, SYNCTYPE 5 restricts the run to the listed groups p1 and
		// p2. The ids are looked up because the sync assigned them.
		portal.Sql("UPDATE PTAUTHSOURCES SET SYNCTYPE = 5, FULLSYNCGROUPS = '" + GroupID("PS\\p1") + "," + GroupID("PS\\p2") + "' WHERE OBJECTID = 7");
		String[] partial = file.clone();
		// The partial file swaps group x for y and moves u3 into y, neither of which lies under p1
		// or p2.
		partial[6] = "group|p-y|y|Y";
		partial[11] = "member|p-y|p-u3";
		File(7, partial);
		assertEquals(282609, Run(7));
		// Only memberships reachable from p1 and p2 remain: u1 through c and u2 in p2. x is gone
		// and y is not created.
		assertEquals("[[PS\\u1, PS\\Everyone in PS source], [PS\\u1, PS\\c], [PS\\u2, PS\\Everyone in PS source], [PS\\u2, PS\\p2]]", Members("PS"));
		assertEquals("[[PS\\c, PS\\p1], [PS\\c, PS\\p2]]", GroupLinks("PS"));
		assertEquals("[[PS\\c], [PS\\p1], [PS\\p2]]", Rows("SELECT NAME FROM PTUSERGROUPS WHERE AUTHSOURCEID = 7 ORDER BY 1"));

		// With SYNCTYPE 2 the same file is read without the group limit, and y is created. The
		// users are still u1 and u2 only.
		portal.Sql("UPDATE PTAUTHSOURCES SET SYNCTYPE = 2 WHERE OBJECTID = 7");
		assertEquals(282609, Run(7));
		assertEquals("[[PS\\c], [PS\\p1], [PS\\p2], [PS\\y]]", Rows("SELECT NAME FROM PTUSERGROUPS WHERE AUTHSOURCEID = 7 ORDER BY 1"));
		assertEquals("[[PS\\u1], [PS\\u2]]", Rows("SELECT NAME FROM PTUSERS WHERE NAME LIKE 'PS%' ORDER BY 1"));
		assertEquals("[[PS\\c, PS\\p1], [PS\\c, PS\\p2]]", GroupLinks("PS"));
	}

	@Test
	void profilesMapGivesNewUsersTheProfileAndFolderOfTheirGroup() throws Exception
	{
		// Folder 40 and user 60 are the targets the profiles map gives to members of group s.
		portal.Sql("INSERT INTO PTADMINFOLDERS (OBJECTID, NAME, PARENTFOLDERID) VALUES (40, 'Sales', 1);"
			+ "INSERT INTO PTUSERS (OBJECTID, NAME, LOGINNAME) VALUES (60, 'Sales profile', 'salesprofile')");
		// The first run creates group s so that its id can be written into PROFILESMAPGROUPIDS.
		Source(8, "PM", "", "", "group|m-s|s|S");
		assertEquals(282609, Run(8));
		portal.Sql("UPDATE PTAUTHSOURCES SET USEDEFAULTPROFILESMAP = 1, DEFAULTPROFILEUSERID = 1, PROFILESMAPGROUPIDS = '" + GroupID("PM\\s")
			+ "', PROFILESMAPUSERIDS = '60', PROFILESMAPFOLDERIDS = '40' WHERE OBJECTID = 8");
		File(8, "user|m-a|a|A", "user|m-b|b|B", "group|m-s|s|S", "member|m-s|m-a");
		assertEquals(282609, Run(8));
		// a, a member of s, gets profile user 60 and folder 40. b, in no mapped group, gets the
		// default profile user 1 and folder 0.
		assertEquals("[[PM\\a, 8, 60, 40], [PM\\b, 8, 1, 0]]",
			Rows("SELECT U.NAME, AUTHSOURCEID, PROFILEUSERID, F.FOLDERID FROM PTUSERS U JOIN PTADMINFOLDEROBJECTS F ON F.CLASSID = 1 AND F.OBJECTID = U.OBJECTID WHERE U.NAME LIKE 'PM%' ORDER BY 1"));
		// No user row with a negative object id is left behind by the run.
		assertEquals(0L, portal.Value("SELECT COUNT(*) FROM PTUSERS WHERE OBJECTID < 0"));
	}

	@Test
	void refusesANonAdministratorOwnerAndFailsOnAMissingFile() throws Exception
	{
		portal.Sql("INSERT INTO PTUSERS (OBJECTID, NAME, LOGINNAME) VALUES (70, 'jdoe', 'jdoe')");
		// Source 9 is owned by jdoe (70), who is not in the Administrators group.
		Source(9, "NA", ", OWNERID", ", 70", "user|n-a|a|A");
		assertEquals(282610, Run(9));
		assertTrue(log.contains("Must be a member of Administrators group to initialize sync agent."), log);
		assertEquals(0L, portal.Value("SELECT COUNT(*) FROM PTUSERS WHERE NAME LIKE 'NA%'"));
		// the failed run turns the user group property map updates back on
		assertTrue(Global.PT_UPDATE_USERGROUPPROPMAP);

		// Only the columns this row names are set, and its file is never written. The run fails
		// reporting that path.
		portal.Sql("INSERT INTO PTAUTHSOURCES (OBJECTID, NAME, PROVIDERFILE) VALUES (10, 'Missing', '" + portal.home.resolve("none.txt") + "')");
		assertEquals(282610, Run(10));
		assertTrue(log.contains("The synchronization provider's file " + portal.home.resolve("none.txt") + " does not exist."), log);
	}
}
