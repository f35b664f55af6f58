/*
 * Checks page template jobs run by a real server in job shells against one portal. startServer
 * lays out seven templates with Template, queues four jobs and starts the server once. Each test
 * then waits with Status for its own job to reach a final status before reading pages, portlets
 * and logs. Since the jobs run at the same time on one database, each template's page takes its
 * own id, 100 plus the template id, so the tests read separate rows.
 */
package com.lansadex.automationserver.agents;

import com.lansadex.automationserver.TestPortal;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Page template jobs (class 56), run by the server in job shells: each template's pages and their
 * portlets are rows; the jobs run at the same time and each test waits for its own.
 */
class PageTemplateAgentTest
{
	static TestPortal portal;

	/** A template of this page type and job type, with one page of the old type and portlets {gadget, column, free-form}. */
	static void Template(int id, int pageType, int jobType, int oldPageType, int... portlets) throws Exception
	{
		// For example, template 1 gets page 101, in folder 200.
		int page = 100 + id;
		portal.Sql("INSERT INTO PTPAGETEMPLATES (OBJECTID, NAME, PAGETYPE, JOBTYPE) VALUES (" + id + ", 'T" + id + "', " + pageType + ", " + jobType + ");"
			+ "INSERT INTO PTPAGES (OBJECTID, NAME, FOLDERID, PAGETYPE, PAGETEMPLATEID) VALUES (" + page + ", 'P', 200, " + oldPageType + ", " + id + ")");
		// Portlets come in triples of gadget, column and free-form flag, and each position is the
		// triple's start index i, so 0, 3 and 6.
		for (int i = 0; i < portlets.length; i += 3)
			portal.Sql("INSERT INTO PTPAGEGADGETS (PAGEID, GADGETID, COLUMNID, POSITION, ISFREEFORM) VALUES (" + page + ", " + portlets[i] + ", "
				+ portlets[i + 1] + ", " + i + ", " + portlets[i + 2] + ")");
	}

	@BeforeAll
	static void startServer() throws Exception
	{
		portal = new TestPortal();
		// three columns to two, on two pages
		Template(1, 1, 1, 2, 1, 0, 0, 2, 1, 0, 3, 2, 0);
		// A second page on template 1, in another folder, with portlet 4 in column 2 at position
		// 5.
		portal.Sql("INSERT INTO PTPAGES (OBJECTID, NAME, FOLDERID, PAGETYPE, PAGETEMPLATEID) VALUES (111, 'Q', 201, 2, 1);"
			+ "INSERT INTO PTPAGEGADGETS (PAGEID, GADGETID, COLUMNID, POSITION) VALUES (111, 4, 2, 5)");
		// free-form one column to fixed one column
		Template(2, 0, 1, 4, 5, 0, 0, 6, 0, 1);
		// deleted, with its place in a community template
		Template(3, 0, 2, 0, 7, 0, 0);
		portal.Sql("INSERT INTO PTCOMMTEMPLATEPAGETEMPLATES (COMMTEMPLATEID, PAGETEMPLATEID, DEFAULTPAGENAME) VALUES (10, 3, 'Old')");
		// three to one; free-form two wide-narrow to one; one to three; no job
		Template(4, 0, 1, 2, 8, 0, 0, 9, 1, 0, 10, 2, 0);
		Template(5, 0, 1, 7, 11, 0, 0, 12, 1, 0);
		Template(6, 2, 1, 0, 13, 0, 0);
		Template(7, 2, 0, 0, 14, 0, 0);
		// Job 1 runs two operations of class 56, on templates 1 and 2.
		portal.AddJob(1, "", "", 56, 1, 56, 2);
		portal.AddJob(2, "", "", 56, 3);
		// Template 999 does not exist, so job 3 fails.
		portal.AddJob(3, "", "", 56, 999);
		portal.AddJob(4, "", "", 56, 4, 56, 5, 56, 6, 56, 7);
		portal.StartServer();
	}

	@AfterAll
	static void stopServer() throws Exception
	{
		portal.Close();
	}

	static int Status(int job) throws Exception
	{
		// Waits up to 120 seconds for a final status: 3 is success and 4 is failure in these
		// tests.
		return (Integer) portal.WaitForRow("SELECT STATUS FROM PTJOBHISTORY WHERE JOBID = " + job + " AND STATUS IN (2, 3, 4)", 120000);
	}

	static List<Object> Results(int job) throws Exception
	{
		// One result code per operation run by the job.
		return portal.Query("SELECT RESULTCODE FROM PTJOBOPHISTORY WHERE JOBID = " + job).stream().map(r -> r.get(0)).toList();
	}

	static String Portlets(int page) throws Exception
	{
		// Rows as gadget, column and position, ordered by gadget, in List.toString form.
		return portal.Query("SELECT GADGETID, COLUMNID, POSITION FROM PTPAGEGADGETS WHERE PAGEID = " + page + " ORDER BY GADGETID").toString();
	}

	static Object Log(int job, String like) throws Exception
	{
		// The pattern must match a single log message.
		return portal.Value("SELECT MESSAGE FROM PTJOBLOGS WHERE JOBID = " + job + " AND MESSAGE LIKE '" + like + "'");
	}

	@Test
	void jobType1PropagatesThePageTypeMovesColumnsAndRemovesFreeForm() throws Exception
	{
		assertEquals(3, Status(1));
		assertEquals(Arrays.asList(282609, 282609), Results(1));
		// Pages 101, 102 and 111 take their templates' types 1, 0 and 1.
		assertEquals("[[1], [0], [1]]", portal.Query("SELECT PAGETYPE FROM PTPAGES WHERE PAGETEMPLATEID IN (1, 2) ORDER BY OBJECTID").toString());
		// Portlet 3 leaves the removed column 2 for column 0, and its position goes from 6 to 6 +
		// 100 = 106; portlet 2 keeps column 1 and position 3.
		assertEquals("[[1, 0, 0], [2, 1, 3], [3, 0, 106]]", Portlets(101));
		// Likewise, portlet 4 moves from column 2 at position 5 to column 0 at 105.
		assertEquals("[[4, 0, 105]]", Portlets(111));
		// Free-form portlet 6 is removed from page 102, and portlet 5 stays.
		assertEquals("[[5, 0, 0]]", Portlets(102));
		// The two pages are 101 and 111, both on template 1.
		assertEquals("Propagated page type from page template id = 1 to 2 community pages.", Log(1, "Propagated % id = 1 %"));
	}

	@Test
	void jobType2DeletesTheTemplateItsPagesAndItsPlaces() throws Exception
	{
		assertEquals(3, Status(2));
		assertEquals(Arrays.asList(282609), Results(2));
		// The template, its page, the page's portlets and its community template place all count
		// 0.
		assertEquals(0L, portal.Value("SELECT (SELECT COUNT(*) FROM PTPAGETEMPLATES WHERE OBJECTID = 3) + (SELECT COUNT(*) FROM PTPAGES WHERE OBJECTID = 103)"
			+ " + (SELECT COUNT(*) FROM PTPAGEGADGETS WHERE PAGEID = 103) + (SELECT COUNT(*) FROM PTCOMMTEMPLATEPAGETEMPLATES)"));
	}

	@Test
	void aMissingTemplateIsReportedInTheJobLog() throws Exception
	{
		assertEquals(4, Status(3));
		assertEquals("*** Job Operation #1 of 1 with ClassID 56 and ObjectID 999 cannot be run, probably because the operation has been deleted.",
			Log(3, "*** Job Operation #1%"));
	}

	@Test
	void columnsMoveOnlyWhenColumnsAreRemoved() throws Exception
	{
		assertEquals(3, Status(4));
		assertEquals(Arrays.asList(282609, 282609, 282609, 282609), Results(4));
		// Template 4 brings every portlet into column 1. Portlets from other columns get 100 added
		// to their positions (0 to 100, 6 to 106), while portlet 9 keeps position 3.
		assertEquals("[[8, 1, 100], [9, 1, 3], [10, 1, 106]]", Portlets(104));
		// Template 5 moves portlet 11 from column 0 to column 1 at position 100.
		assertEquals("[[11, 1, 100], [12, 1, 3]]", Portlets(105));
		// Template 6 only changes the page type, so portlet 13 stays where it was.
		assertEquals("[[13, 0, 0]]", Portlets(106));
		assertEquals(2, portal.Value("SELECT PAGETYPE FROM PTPAGES WHERE OBJECTID = 106"));
		// Template 7 has job type 0, so its page keeps type 0, and the log reports that there is
		// nothing to do.
		assertEquals(0, portal.Value("SELECT PAGETYPE FROM PTPAGES WHERE OBJECTID = 107"));
		assertEquals("There is currently no job to be done on page template id = 7 at this time.", Log(4, "There is %"));
		assertEquals("[[About to remove all content canvas portlets from community pages that use page template id = 5.]]",
			portal.Query("SELECT MESSAGE FROM PTJOBLOGS WHERE JOBID = 4 AND MESSAGE LIKE 'About to remove%'").toString());
	}
}
