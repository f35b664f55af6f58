/*
 * Checks the folder agent, the admin folder agent and the taxonomist against one seeded portal.
 * Jobs 1 to 3 are queued before the server process starts, so they run in its job shells, while
 * the other tests call operations in this JVM through RunOperation. Both paths share one database,
 * and some tests change rows, so the search server flag is restored in a finally block. JobLog
 * waits for a finished job before reading its log in LOGID order.
 */
package com.lansadex.automationserver.agents;

import com.lansadex.automationserver.TestPortal;
import com.lansadex.automationserver.server.PTAutomationServer;
import com.lansadex.automationserver.shell.PTAbstractOperation;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;


import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The folder agent (17), the admin folder agent (20) and the taxonomist (42): the taxonomist job
 * and the jobs on missing objects run in the server's job shells, the other cases in-process
 * through the operation factory.
 */
class FolderJobsTest
{
	static TestPortal portal;

	@BeforeAll
	static void start() throws Exception
	{
		portal = new TestPortal();
		portal.Sql(
			// catalog folders: 10 > {11 > 12, 13}, 14 > 15, the inboxes 20, 22 > 23, 25 and their destinations 21, 24, 26
			"INSERT INTO PTFOLDERS (OBJECTID, NAME, PARENTFOLDERID) VALUES (10, 'P', 1), (11, 'A', 10), (12, 'B', 11), (13, 'C', 10),"
			+ " (14, 'D', 1), (15, 'E', 14), (20, 'Inbox', 1), (21, 'Text', 1), (22, 'Box', 1), (23, 'Sub', 22), (24, 'Text2', 1), (25, 'Box3', 1), (26, 'Kept', 1);"
			+ "INSERT INTO PTFOLDERSTATUS (OBJECTID, STATUS) VALUES (10, 6), (11, 0), (12, 0), (13, 0), (14, 7), (15, 0);"
			+ "INSERT INTO PTFOLDERIDPATHS (OBJECTID, IDATLEVEL, IDATLEVEL1, IDATLEVEL2, IDATLEVEL3) VALUES (14, 2, 1, 14, NULL), (15, 3, 1, 14, 15);"
			+ "INSERT INTO PTFOLDERSECURITY (OBJECTID, GROUPID, PRIVILEGE) VALUES (10, 1, 15), (10, 51, 1), (11, 60, 7), (12, 51, 3);"
			+ "INSERT INTO PTCARDS (OBJECTID, NAME, DESCRIPTION) VALUES (600, 'budget.xls', ''), (601, 'plan.txt', ''), (602, 'notes.txt', ''),"
			+ " (700, 'd', ''), (701, 'd and c', ''), (702, 'e', ''), (710, 'a.txt', ''), (711, 'b.jpg', ''), (712, 'c.txt', ''), (720, 'x', 'keep me'), (721, 'y', 'other');"
			+ "INSERT INTO PTFOLDERCARDS (FOLDERID, CARDID, CARDSTATE) VALUES (20, 600, 2), (20, 601, 2), (20, 602, 1), (14, 700, 2), (14, 701, 2), (13, 701, 2),"
			+ " (15, 702, 2), (22, 710, 2), (23, 711, 2), (23, 712, 2), (25, 720, 2), (25, 721, 2);"
			// taxonomists: 40 moves (1), 41 has a missing source, 43 moves whole branches and files the rest as unclassified (0x111), 44 copies (0)
			+ "INSERT INTO PTTAXONOMISTS (OBJECTID, NAME, SETTINGS) VALUES (40, 'Inbox', 1), (41, 'Gone', 1), (43, 'Branch', 273), (44, 'Copy', 0);"
			+ "INSERT INTO PTTAXONOMISTFOLDERS (TAXONOMISTID, FOLDERID, FOLDERTYPE, FILTERCOLUMN, FILTERPATTERN) VALUES (40, 20, 1, NULL, NULL), (40, 21, 2, 'NAME', '%.txt'),"
			+ " (41, 98, 1, NULL, NULL), (41, 21, 2, 'NAME', '%.txt'), (43, 22, 1, NULL, NULL), (43, 24, 2, 'NAME', '%.txt'), (44, 25, 1, NULL, NULL), (44, 26, 2, 'description', 'keep%');"
			// admin folders 5 > 6 > 7 and 8 > 9, with their objects and access lists
			+ "INSERT INTO PTADMINFOLDERS (OBJECTID, NAME, PARENTFOLDERID, JOBTYPE) VALUES (5, 'Sales', 1, 3), (6, 'EMEA', 5, 0), (7, 'Old', 6, 0), (8, 'Gone', 1, 2), (9, 'Gone too', 8, 0);"
			+ "INSERT INTO PTUSERS (OBJECTID, NAME, LOGINNAME) VALUES (20, 'Ann', 'ann'), (21, 'Bob', 'bob');"
			+ "INSERT INTO PTUSERLINKS (USERID, GROUPID) VALUES (21, 51);"
			+ "INSERT INTO PTTAXONOMISTS (OBJECTID, NAME) VALUES (30, 'In 7'), (31, 'In 9');"
			+ "INSERT INTO PTTAXONOMISTFOLDERS (TAXONOMISTID, FOLDERID, FOLDERTYPE) VALUES (31, 10, 1);"
			+ "INSERT INTO PTADMINFOLDEROBJECTS (FOLDERID, CLASSID, OBJECTID) VALUES (6, 1, 20), (7, 42, 30), (8, 1, 21), (9, 42, 31);"
			+ "INSERT INTO PTOBJECTSECURITY (CLASSID, OBJECTID, GROUPID, PRIVILEGE) VALUES (20, 5, 60, 15), (20, 5, 51, 1), (20, 6, 51, 7), (1, 20, 51, 3),"
			+ " (1, 21, 51, 1), (20, 9, 51, 1)");
		// Job 1 runs taxonomist 40. Job 2 names admin folder 99, which has no row. Job 3 runs
		// taxonomist 41, whose source folder 98 does not exist.
		portal.AddJob(1, "", "", 42, 40);
		portal.AddJob(2, "", "", 20, 99);
		portal.AddJob(3, "", "", 42, 41);
		portal.StartServer();
		// This prepares this JVM for the in-process runs; the queued jobs run in the server's own
		// process.
		PTAutomationServer.GetInstance().InitForJob(portal.config.toString());
	}

	@AfterAll
	static void stop() throws Exception
	{
		portal.Close();
	}

	static PTAbstractOperation Run(int classID, int objectID)
	{
		return TestPortal.RunOperation(classID, objectID);
	}

	static String Rows(String sql) throws Exception
	{
		return portal.Query(sql).toString();
	}

	static String JobLog(int job) throws Exception
	{
		// This waits up to a minute for status 2, 3 or 4. The messages come back as one list
		// string, which callers search with contains and also pass as the failure message.
		portal.WaitForRow("SELECT STATUS FROM PTJOBHISTORY WHERE JOBID = " + job + " AND STATUS IN (2, 3, 4)", 60000);
		return Rows("SELECT MESSAGE FROM PTJOBLOGS WHERE JOBID = " + job + " ORDER BY LOGID");
	}

	@Test
	void taxonomistJobMovesTheMatchingCardsAndReportsTheCount() throws Exception
	{
		// Of the three cards in inbox 20, 601 and 602 match '%.txt' and move to folder 21 with
		// their CARDSTATE unchanged, while budget.xls stays.
		assertTrue(JobLog(1).contains("Smart Sort has completed successfully after moving 2 cards, each from one or more of the 1 source folders."), JobLog(1));
		assertEquals(282609, portal.Value("SELECT RESULTCODE FROM PTJOBOPHISTORY WHERE JOBID = 1"));
		assertEquals("[[20, 600, 2], [21, 601, 2], [21, 602, 1]]", Rows("SELECT FOLDERID, CARDID, CARDSTATE FROM PTFOLDERCARDS WHERE FOLDERID IN (20, 21) ORDER BY CARDID"));
	}

	@Test
	void missingAdminFolderAndSourceFolderAreReportedInTheJobLog() throws Exception
	{
		assertTrue(JobLog(2).contains("with ClassID 20 and ObjectID 99 cannot be run"), JobLog(2));
		assertTrue(JobLog(3).contains("Source folder 98 of taxonomist 'Gone' does not exist."), JobLog(3));
		assertEquals(4, portal.Value("SELECT STATUS FROM PTJOBHISTORY WHERE JOBID = 3"));
	}

	@Test
	void folderStatusReplacesOrMergesTheSubFoldersAccessLists() throws Exception
	{
		// Folder 10 has status 6. After this run, each of sub-folders 11, 12 and 13 holds exactly
		// the parent's list: group 60 on 11 and privilege 3 for group 51 on 12 are both replaced.
		assertEquals(282609, Run(17, 10).GetResultCode());
		String parent = "[[1, 15], [51, 1]]";
		for (int id : new int[] {11, 12, 13})
			assertEquals(parent, Rows("SELECT GROUPID, PRIVILEGE FROM PTFOLDERSECURITY WHERE OBJECTID = " + id + " ORDER BY GROUPID"));
		// The sub-folders' own entries are put back, and folder 10 switches to status 5, under
		// which the second run merges instead of replacing.
		portal.Sql("INSERT INTO PTFOLDERSECURITY VALUES (11, 60, 7); UPDATE PTFOLDERSECURITY SET PRIVILEGE = 3 WHERE OBJECTID = 12 AND GROUPID = 51;"
			+ "UPDATE PTFOLDERSTATUS SET STATUS = 5 WHERE OBJECTID = 10");
		assertEquals(282609, Run(17, 10).GetResultCode());
		// The merge keeps 11's own group 60, and on 12 the sub-folder's privilege 3 for group 51
		// wins over the parent's 1.
		assertEquals("[[1, 15], [51, 1], [60, 7]]", Rows("SELECT GROUPID, PRIVILEGE FROM PTFOLDERSECURITY WHERE OBJECTID = 11 ORDER BY GROUPID"));
		assertEquals("[[1, 15], [51, 3]]", Rows("SELECT GROUPID, PRIVILEGE FROM PTFOLDERSECURITY WHERE OBJECTID = 12 ORDER BY GROUPID"));
		// Folder 13 has status 0 and gives a different code from the runs on folders 10 and 14.
		assertEquals(-2147467259, Run(17, 13).GetResultCode());
	}

	@Test
	void folderStatusSevenDeletesTheFolderWithItsSubFoldersAndCards() throws Exception
	{
		assertEquals(282609, Run(17, 14).GetResultCode());
		assertEquals("[]", Rows("SELECT OBJECTID FROM PTFOLDERS WHERE OBJECTID IN (14, 15)"));
		// Card 701 survives because it is also filed in folder 13, outside the deleted branch;
		// cards 700 and 702 were filed only in 14 and 15.
		assertEquals("[[701]]", Rows("SELECT OBJECTID FROM PTCARDS WHERE OBJECTID IN (700, 701, 702)"));
		assertEquals("[[13]]", Rows("SELECT FOLDERID FROM PTFOLDERCARDS WHERE CARDID = 701"));
	}

	@Test
	void adminOnlyPropagationLeavesTheObjectsAndFullPropagationReplacesTheirs() throws Exception
	{
		String sql = "SELECT CLASSID, OBJECTID, GROUPID, PRIVILEGE FROM PTOBJECTSECURITY WHERE CLASSID IN (1, 20, 42) AND OBJECTID IN (6, 7, 20, 30) ORDER BY 1, 2, 3";
		// Admin folder 5 has JOBTYPE 3. Sub-folders 6 and 7 take its list of group 51 at 1 and
		// group 60 at 15, while user 20 in folder 6 keeps its own entry.
		assertEquals(282609, Run(20, 5).GetResultCode());
		assertEquals("[[1, 20, 51, 3], [20, 6, 51, 1], [20, 6, 60, 15], [20, 7, 51, 1], [20, 7, 60, 15]]", Rows(sql));
		// With JOBTYPE 1, the objects inside the folders get the list too, so user 20 and
		// taxonomist 30 now carry folder 5's entries.
		portal.Sql("UPDATE PTADMINFOLDERS SET JOBTYPE = 1 WHERE OBJECTID = 5");
		assertEquals(282609, Run(20, 5).GetResultCode());
		assertEquals("[[1, 20, 51, 1], [1, 20, 60, 15], [20, 6, 51, 1], [20, 6, 60, 15], [20, 7, 51, 1], [20, 7, 60, 15], [42, 30, 51, 1], [42, 30, 60, 15]]", Rows(sql));
	}

	@Test
	void adminFolderDeletionDeletesItsSubFoldersAndTheirObjects() throws Exception
	{
		// Admin folder 8 has JOBTYPE 2. Its removal also takes sub-folder 9, user 21 with its
		// group link, taxonomist 31 with its folder rows, and the access entries of ids 9 and 21.
		assertEquals(282609, Run(20, 8).GetResultCode());
		assertEquals("[[1], [5], [6], [7]]", Rows("SELECT OBJECTID FROM PTADMINFOLDERS ORDER BY 1"));
		assertEquals("[[1], [20]]", Rows("SELECT OBJECTID FROM PTUSERS ORDER BY 1"));
		assertEquals("[[0]]", Rows("SELECT COUNT(*) FROM PTUSERLINKS WHERE USERID = 21"));
		assertEquals("[[30], [40], [41], [43], [44]]", Rows("SELECT OBJECTID FROM PTTAXONOMISTS ORDER BY 1"));
		assertEquals("[[0]]", Rows("SELECT COUNT(*) FROM PTTAXONOMISTFOLDERS WHERE TAXONOMISTID = 31"));
		assertEquals("[[0]]", Rows("SELECT COUNT(*) FROM PTOBJECTSECURITY WHERE OBJECTID IN (9, 21)"));
	}

	@Test
	void taxonomistBranchesFileUnmatchedCardsAndCountOnlyNewPlaces() throws Exception
	{
		// Taxonomist 43 starts at inbox 22 and walks sub-folder 23. a.txt and c.txt go to 24, and
		// b.jpg, which matches nothing, is filed in folder 2.
		PTAbstractOperation op = Run(42, 43);
		assertEquals(282609, op.GetResultCode());
		assertTrue(op.GetResultMessage().contains("traversing a total 2 folders (starting from the 1 source folders) and moving 2 cards."), op.GetResultMessage());
		assertEquals("[[2, 711], [24, 710], [24, 712]]", Rows("SELECT FOLDERID, CARDID FROM PTFOLDERCARDS WHERE CARDID BETWEEN 710 AND 712 ORDER BY 1, 2"));
		// a copy leaves the cards in the source; with remove-originals and delete-unclassified (9) a second run moves none
		assertTrue(Run(42, 44).GetResultMessage().contains("moving 1 cards"));
		// Settings 0 copies: x, whose description matches 'keep%', is added to 26, and both cards
		// stay in 25.
		assertEquals("[[25, 720], [25, 721], [26, 720]]", Rows("SELECT FOLDERID, CARDID FROM PTFOLDERCARDS WHERE CARDID IN (720, 721) ORDER BY 1, 2"));
		portal.Sql("UPDATE PTTAXONOMISTS SET SETTINGS = 9 WHERE OBJECTID = 44");
		// Card 720 is already in 26, so nothing new is counted. Card 721 matches nothing and is
		// deleted outright, and 720 leaves the source.
		assertTrue(Run(42, 44).GetResultMessage().contains("moving 0 cards"));
		assertEquals("[[26, 720]]", Rows("SELECT FOLDERID, CARDID FROM PTFOLDERCARDS WHERE CARDID IN (720, 721)"));
		assertEquals("[[720]]", Rows("SELECT OBJECTID FROM PTCARDS WHERE OBJECTID IN (720, 721)"));
	}

	@Test
	void taxonomistStopsWhenTheSearchServerIsOff() throws Exception
	{
		// This waits for the server's jobs 1 and 3 to finish, so that switching off the search
		// server cannot affect their runs.
		JobLog(1);
		JobLog(3);
		portal.Sql("UPDATE PTSEARCHSERVER SET AVAILABLE = 0");
		try
		{
			assertEquals(-2147204351, Run(42, 40).GetResultCode());
		}
		finally
		{
			portal.Sql("UPDATE PTSEARCHSERVER SET AVAILABLE = 1");
		}
	}
}
