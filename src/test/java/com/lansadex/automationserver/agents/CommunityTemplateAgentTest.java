/*
 * Runs the community template operation for template 10 in this JVM against a seeded portal
 * database, then checks the pages, gadget links and object locks it leaves. The portal is built
 * once for the class, and InitForJob is pointed at its config folder before the test runs.
 */
package com.lansadex.automationserver.agents;

import com.lansadex.automationserver.TestPortal;
import com.lansadex.automationserver.server.PTAutomationServer;
import com.lansadex.automationserver.shell.PTAbstractOperation;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The community template operation (class 54), made by the operation factory and run in-process as the administrator. */
class CommunityTemplateAgentTest
{
	static TestPortal portal;

	@BeforeAll
	static void init() throws Exception
	{
		portal = new TestPortal();
		// This is given the config folder that the TestPortal constructor wrote, so it must come
		// after it; RunOperation depends on it having run.
		PTAutomationServer.GetInstance().InitForJob(portal.config.toString());
	}

	@AfterAll
	static void close() throws Exception
	{
		portal.Close();
	}

	@Test
	void deletesMarkedPagesAndAddsTheMissingPages() throws Exception
	{
		// Communities 20 and 21 use template 10, and 22 uses template 11. Page 1 already fills
		// folder 200's Home slot, and page 2 in folder 201 is marked for deletion and has a gadget
		// link.
		portal.Sql("INSERT INTO PTPAGETEMPLATES (OBJECTID, NAME, PAGETYPE) VALUES (1, 'Home', 1), (2, 'News', 3);"
			+ "INSERT INTO PTCOMMTEMPLATES (OBJECTID, NAME) VALUES (10, 'Team'), (11, 'Other');"
			+ "INSERT INTO PTCOMMTEMPLATEPAGETEMPLATES (COMMTEMPLATEID, PAGETEMPLATEID, DEFAULTPAGENAME) VALUES (10, 1, 'Home'), (10, 2, 'News'), (11, 1, 'Start');"
			+ "INSERT INTO PTCOMMUNITIES (OBJECTID, NAME, FOLDERID, COMMTEMPLATEID) VALUES (20, 'A', 200, 10), (21, 'B', 201, 10), (22, 'C', 202, 11);"
			+ "INSERT INTO PTPAGES (OBJECTID, NAME, FOLDERID, PAGETYPE, PAGETEMPLATEID) VALUES (1, 'Own home', 200, 1, 1);"
			+ "INSERT INTO PTPAGES (OBJECTID, NAME, FOLDERID, MARKEDFORDELETION) VALUES (2, 'Stale', 201, 1), (3, 'Kept', 202, 1);"
			+ "INSERT INTO PTPAGEGADGETS (PAGEID, GADGETID) VALUES (2, 1)");
		PTAbstractOperation op = TestPortal.RunOperation(54, 10);
		assertEquals(282609, op.GetResultCode());
		assertEquals(100.0, op.GetProgress());
		// Page 2 is gone, while page 3 in community 22's folder stays. Ids 4 to 6 fill the missing
		// slots, Home for 201 and News for 200 and 201, with NOTDELETABLE set to 1.
		assertEquals("[[1, Own home, 200, 1, 1, 0], [3, Kept, 202, 0, null, 0], [4, Home, 201, 1, 1, 1], [5, News, 200, 3, 2, 1], [6, News, 201, 3, 2, 1]]",
			portal.Query("SELECT OBJECTID, NAME, FOLDERID, PAGETYPE, PAGETEMPLATEID, NOTDELETABLE FROM PTPAGES ORDER BY OBJECTID").toString());
		// Adding both counts lets one query show that the deleted page's gadget link is gone and
		// that no lock is left behind.
		assertEquals(0L, portal.Value("SELECT (SELECT COUNT(*) FROM PTPAGEGADGETS) + (SELECT COUNT(*) FROM PTOBJECTLOCKS)"));
	}
}
