/*
 * Runs crawler jobs through a started server and checks the catalog rows they leave. Every test
 * starts from the same startServer setup. Each crawler has a data source, taxonomist and
 * destination folder sharing its id. Two identical file trees give the taxonomizing and mirroring
 * crawlers separate input. Run waits on PTJOBHISTORY for the n-th finished run of a job and reads
 * the result code from PTJOBOPHISTORY. RunAgain reschedules a job so the server runs it once more,
 * which is why the tests pass 2 for the second run.
 */
package com.lansadex.automationserver.agents;

import com.lansadex.automationserver.TestPortal;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Crawler jobs (class 38) over copies of {a.txt, b.pdf, sub/c.txt}, run by a server in job shells: a
 * taxonomizing crawler (41) importing the files' access lists, a mirror crawler (42) and one whose
 * start location is missing (43), each with a data source of its own and a taxonomist with one
 * destination folder; then search maintenance (0, 11).
 */
class PTCrawlerAgentTest
{
	static TestPortal portal;
	/**
	 * Parent of the taxonomized and mirrored trees; missing is never created.
	 */
	static Path root;

	@BeforeAll
	static void startServer() throws Exception
	{
		portal = new TestPortal();
		root = portal.home.resolve("root");
		for (String tree : new String[] {"taxonomized", "mirrored"})
		{
			Files.createDirectories(root.resolve(tree + "/sub"));
			Files.write(root.resolve(tree + "/a.txt"), "alpha".getBytes());
			Files.write(root.resolve(tree + "/b.pdf"), "beta".getBytes());
			Files.write(root.resolve(tree + "/sub/c.txt"), "gamma".getBytes());
		}
		// Only txt is mapped to a document type, so b.pdf is reported in the log as unmapped. The
		// ACL map ties the name of the account running the test, which owns the written files, to
		// group 600 for data source 41.
		portal.Sql("UPDATE PTCRAWLERCONFIG SET KEEPALIVETIMEFETCH = 200;"
			+ "INSERT INTO PTDOCUMENTTYPEMAP (SECTIONID, DOCID, DOCUMENTTYPEID) VALUES (0, 'txt', 1);"
			+ "INSERT INTO PTDOCUMENTTYPES (OBJECTID, NAME, FULLTEXTINDEX) VALUES (1, 'Text', 1);"
			+ "INSERT INTO PTUSERGROUPS (OBJECTID, NAME) VALUES (600, 'Readers');"
			+ "INSERT INTO PTACLSYNCMAP (DATASOURCEID, NAME, GROUPID) VALUES (41, '" + System.getProperty("user.name") + "', 600)");
		// The settings values match the class comment: 41 taxonomizes, 42 mirrors, and 43 uses 0
		// with a start location that does not exist.
		Crawler(41, 0x2000, root.resolve("taxonomized").toString());
		Crawler(42, 0x20000, root.resolve("mirrored").toString());
		Crawler(43, 0, root.resolve("missing").toString());
		// Jobs 1 to 3 run crawler jobs (class 38) for crawlers 41 to 43. Search maintenance gets
		// job 4 later, only after the first crawl is done.
		portal.AddJob(1, "", "", 38, 41);
		portal.AddJob(2, "", "", 38, 42);
		portal.AddJob(3, "", "", 38, 43);
		// Started last, after all rows the jobs read are in place.
		portal.StartServer();
	}

	/** A crawler with its data source, its taxonomist and its destination folder, all of the same id. */
	static void Crawler(int id, int settings, String start) throws Exception
	{
		// Folder, status, id path and folder security rows make the destination folder under
		// folder 1. The crawler and taxonomist point at it, and card security gives group 1
		// privilege 15 on imported cards.
		portal.Sql("INSERT INTO PTFOLDERS (OBJECTID, NAME, PARENTFOLDERID) VALUES (" + id + ", 'Folder " + id + "', 1);"
			+ "INSERT INTO PTFOLDERSTATUS (OBJECTID) VALUES (" + id + ");"
			+ "INSERT INTO PTFOLDERIDPATHS (OBJECTID, IDATLEVEL, IDATLEVEL1, IDATLEVEL2) VALUES (" + id + ", 2, 1, " + id + ");"
			+ "INSERT INTO PTFOLDERSECURITY (OBJECTID, GROUPID, PRIVILEGE) VALUES (" + id + ", 1, 15);"
			+ "INSERT INTO PTDATASOURCES (OBJECTID, NAME, DSPROVIDERCLSID) VALUES (" + id + ", 'Files " + id + "', 'LocalFiles');"
			+ "INSERT INTO PTTAXONOMISTS (OBJECTID, NAME) VALUES (" + id + ", 'Taxonomist " + id + "');"
			+ "INSERT INTO PTTAXONOMISTFOLDERS (TAXONOMISTID, FOLDERID, FOLDERTYPE) VALUES (" + id + ", " + id + ", 2);"
			+ "INSERT INTO PTCRAWLERS (OBJECTID, NAME, DATASOURCEID, TAXONOMISTID, SETTINGS, STARTLOCATION) VALUES (" + id + ", 'Crawler "
			+ id + "', " + id + ", " + id + ", " + settings + ", '" + start + "');"
			+ "INSERT INTO PTCRAWLERCARDSECURITY (OBJECTID, GROUPID, PRIVILEGE) VALUES (" + id + ", 1, 15)");
	}

	@AfterAll
	static void stopServer() throws Exception
	{
		portal.Close();
	}

	/** Waits for the job's run (the n-th) to end; returns the operation's result code. */
	static int Run(int job, int n) throws Exception
	{
		// Status 2, 3 or 4 counts as a finished run; the wait for n such rows gives up after
		// 120000 ms.
		portal.WaitForValue("SELECT COUNT(*) FROM PTJOBHISTORY WHERE JOBID = " + job + " AND STATUS IN (2, 3, 4)", (long) n, 120000);
		// Rows are ordered newest first by execution date.
		return (Integer) portal.Value("SELECT RESULTCODE FROM PTJOBOPHISTORY WHERE JOBID = " + job + " ORDER BY EXECUTIONDATE DESC");
	}

	static String Message(int job) throws Exception
	{
		return (String) portal.Value("SELECT MESSAGE FROM PTJOBOPHISTORY WHERE JOBID = " + job + " ORDER BY EXECUTIONDATE DESC");
	}

	static long Count(String sql) throws Exception
	{
		return (Long) portal.Value("SELECT COUNT(*) FROM " + sql);
	}

	static void RunAgain(int job) throws Exception
	{
		// Schedule type 1 with the next run time a second in the past makes the job due at once.
		portal.Sql("UPDATE PTJOBS SET SCHEDULETYPE = 1, NEXTRUNTIME = DATEADD('SECOND', -1, CURRENT_TIMESTAMP) WHERE OBJECTID = " + job);
	}

	@Test
	void taxonomizingCrawlImportsNewDocumentsOnce() throws Exception
	{
		assertEquals(282609, Run(1, 1));
		assertEquals("Crawler successfully imported 2 cards into the catalog, and rejected 0 documents.", Message(1));
		// Only a.txt and c.txt become cards in folder 41; b.pdf has no type mapping.
		assertEquals(2, Count("PTCARDS C JOIN PTFOLDERCARDS F ON F.CARDID = C.OBJECTID WHERE C.CRAWLERID = 41 AND F.FOLDERID = 41 AND C.NAME IN ('a.txt', 'c.txt')"));
		assertEquals(2, Count("PTINTERNALCARDINFO WHERE CRAWLERID = 41"));
		// Each card gets group 600 with privilege 1 from the file's access list, and group 1 with
		// privilege 15 from the crawler's card security.
		assertEquals(2, Count("PTCARDSECURITY S JOIN PTCARDS C ON C.OBJECTID = S.OBJECTID WHERE C.CRAWLERID = 41 AND S.GROUPID = 600 AND S.PRIVILEGE = 1"));
		assertEquals(2, Count("PTCARDSECURITY S JOIN PTCARDS C ON C.OBJECTID = S.OBJECTID WHERE C.CRAWLERID = 41 AND S.GROUPID = 1 AND S.PRIVILEGE = 15"));
		assertEquals(1, Count("PTJOBLOGS WHERE JOBID = 1 AND MESSAGE LIKE 'No Document Type mapping found for document \"b.pdf\"%'"));
		portal.AddJob(4, "", "", 0, 11);
		assertEquals(282609, Run(4, 1));
		// The text of a.txt reaches the search index only once search maintenance (0, 11) has run.
		assertEquals("alpha", portal.Value("SELECT CAST(I.DOCUMENTTEXT AS VARCHAR) FROM PTSEARCHINDEX I JOIN PTCARDS C ON C.OBJECTID = I.OBJECTID "
			+ "WHERE I.CLASSID = 18 AND C.CRAWLERID = 41 AND C.NAME = 'a.txt'"));

		// With settings 4 the second crawl skips the two documents it imported before instead of
		// adding cards.
		portal.Sql("UPDATE PTCRAWLERS SET SETTINGS = 4 WHERE OBJECTID = 41");
		RunAgain(1);
		assertEquals(282609, Run(1, 2));
		assertTrue(Message(1).contains("imported 0 cards") && Message(1).contains("ignored 2 documents imported by a previous operation"), Message(1));
		assertEquals(2, Count("PTCARDS WHERE CRAWLERID = 41"));
	}

	@Test
	void mirrorCrawlMirrorsFoldersAndRemovesDeletedOnes() throws Exception
	{
		assertEquals(282609, Run(2, 1));
		Object sub = portal.Value("SELECT OBJECTID FROM PTFOLDERS WHERE PARENTFOLDERID = 42 AND NAME = 'sub'");
		assertNotNull(sub);
		// a.txt lands in folder 42 itself, and c.txt in the folder the crawl created for sub.
		assertEquals(1, Count("PTFOLDERCARDS F JOIN PTCARDS C ON C.OBJECTID = F.CARDID WHERE F.FOLDERID = 42 AND C.NAME = 'a.txt'"));
		assertEquals(1, Count("PTFOLDERCARDS F JOIN PTCARDS C ON C.OBJECTID = F.CARDID WHERE F.FOLDERID = " + sub + " AND C.NAME = 'c.txt'"));

		Files.delete(root.resolve("mirrored/sub/c.txt"));
		// The directory must be empty before Files.delete removes it, hence the file goes first.
		Files.delete(root.resolve("mirrored/sub"));
		RunAgain(2);
		assertEquals(282609, Run(2, 2));
		// The second crawl removes the mirrored sub folder and its card but keeps folder 42 and
		// a.txt.
		assertEquals(0, Count("PTFOLDERS WHERE OBJECTID = " + sub));
		assertEquals(0, Count("PTCARDS WHERE NAME = 'c.txt' AND CRAWLERID = 42"));
		assertEquals(1, Count("PTFOLDERS WHERE OBJECTID = 42"));
		assertEquals(1, Count("PTFOLDERCARDS F JOIN PTCARDS C ON C.OBJECTID = F.CARDID WHERE F.FOLDERID = 42 AND C.NAME = 'a.txt'"));
	}

	@Test
	void missingStartLocationFailsTheCrawl() throws Exception
	{
		assertEquals(282610, Run(3, 1));
		// The failure message begins with the start location's path, and the same text is written
		// once to the job log.
		assertTrue(Message(3).startsWith("This crawl could not be launched because the location from which it was supposed to start, "
			+ root.resolve("missing")), Message(3));
		assertEquals(1, Count("PTJOBLOGS WHERE JOBID = 3 AND MESSAGE LIKE '%This crawl could not be launched%'"));
		assertEquals(0, Count("PTCARDS WHERE CRAWLERID = 43"));
	}
}
