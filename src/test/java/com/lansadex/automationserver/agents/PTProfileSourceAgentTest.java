/*
 * Runs profile source jobs (class 7) that read profile files from the portal home and write mapped
 * values into user properties, names and descriptions. Run overwrites the file a source's row
 * names and runs the operation. The file's first line is a global signature ("* | sig"), and each
 * further line gives a user, a signature and key=value pairs. Stored signatures decide which users
 * later runs skip, CLEARHISTORY drops them, and a killed run must leave its new global signature
 * unsaved.
 */
package com.lansadex.automationserver.agents;

import com.lansadex.automationserver.TestPortal;
import com.lansadex.automationserver.server.PTAutomationServer;
import com.lansadex.automationserver.shell.PTAbstractOperation;
import com.lansadex.server.IPTProfileSource;
import com.lansadex.server.PortalObjectsFactory;
import com.lansadex.server.impl.core.PTSession;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Profile source jobs (class 7) made by the operation factory, over profile files in the test's home. */
class PTProfileSourceAgentTest
{
	static TestPortal portal;

	@BeforeAll
	static void setUp() throws Exception
	{
		portal = new TestPortal();
		// bwhite alone has an authentication name, which source 402 matches on; nobody is in Staff
		// but appears in no file.
		portal.Sql("INSERT INTO PTUSERS (OBJECTID, NAME, LOGINNAME, AUTHUSERNAME) VALUES (10, 'jdoe', 'jdoe', NULL), (11, 'asmith', 'asmith', NULL), "
			+ "(12, 'bwhite', 'bwhite', 'CN=bwhite'), (13, 'nobody', 'nobody', NULL);"
			+ "INSERT INTO PTUSERGROUPS (OBJECTID, NAME) VALUES (300, 'Staff');"
			+ "INSERT INTO PTUSERLINKS (USERID, GROUPID) VALUES (10, 300), (11, 300), (13, 300);"
			+ "INSERT INTO PTPROFILESOURCES (OBJECTID, NAME, PROVIDERCLSID, PROVIDERFILE, GROUPLIST, PROPERTYMAP) VALUES "
			+ "(400, 'HR', 'LocalFileProfiles', '" + portal.home.resolve("hr.txt") + "', '300', 'fullname=1,about=2,department=100,title=101,title=102'), "
			+ "(401, 'Missing', 'LocalFileProfiles', '" + portal.home.resolve("none.txt") + "', '300', 'department=100'), "
			+ "(403, 'Empty', 'LocalFileProfiles', '" + portal.home.resolve("empty.txt") + "', '', 'department=100');"
			+ "INSERT INTO PTPROFILESOURCES (OBJECTID, NAME, PROVIDERCLSID, PROVIDERFILE, GROUPLIST, PORTALUNIQUEKEY, PROPERTYMAP) VALUES "
			+ "(402, 'Directory', 'LocalFileProfiles', '" + portal.home.resolve("dir.txt") + "', '-12', -2, 'department=100')");
		PTAutomationServer.GetInstance().InitForJob(portal.config.toString());
	}

	@AfterAll
	static void tearDown() throws Exception
	{
		portal.Close();
	}

	static PTAbstractOperation Run(int sourceID, String... lines) throws Exception
	{
		// The file path comes from the source row. Files.write replaces the file each time, one
		// list element per line.
		Path file = Path.of(portal.Value("SELECT PROVIDERFILE FROM PTPROFILESOURCES WHERE OBJECTID = " + sourceID).toString());
		Files.write(file, Arrays.asList(lines));
		return TestPortal.RunOperation(7, sourceID);
	}

	static List<List<Object>> Properties(int userID) throws Exception
	{
		return portal.Query("SELECT PROPERTYID, \"VALUE\" FROM PTPROPERTYDATA WHERE CLASSID = 1 AND OBJECTID = " + userID + " ORDER BY PROPERTYID");
	}

	@Test
	void onlyChangedUsersAreReadAgainUntilTheHistoryIsCleared() throws Exception
	{
		PTAbstractOperation op = Run(400, "* | g1", "jdoe | s1 | fullname=John Doe | department=Sales | title=Engineer | phone=1234",
			"asmith | s1 | about=Accounts | department=Marketing");
		assertEquals(282609, op.GetResultCode());
		assertTrue(op.GetResultMessage().contains("The Profile Source processed 1 groups and 0 individual users"), op.GetResultMessage());
		assertEquals(Arrays.asList(Arrays.asList(100, "Sales"), Arrays.asList(101, "Engineer"), Arrays.asList(102, "Engineer")), Properties(10));
		// jdoe's name becomes his fullname and his description is empty. asmith's line has no
		// fullname, so his name stays and his description is Accounts.
		assertEquals(Arrays.asList(Arrays.asList("John Doe", ""), Arrays.asList("asmith", "Accounts")),
			portal.Query("SELECT NAME, DESCRIPTION FROM PTUSERS WHERE OBJECTID IN (10, 11) ORDER BY OBJECTID"));
		// the user the file lacks gets no signature, so the next run asks for him again
		assertEquals(Arrays.asList(Arrays.asList(-1, "g1"), Arrays.asList(10, "s1"), Arrays.asList(11, "s1")),
			portal.Query("SELECT USERID, SIGNATURE FROM PTUSERSIGNATURES WHERE PROFILESOURCEID = 400 ORDER BY USERID"));

		// jdoe's line changes without its signature: he is skipped; asmith's signature changed
		String[] second = {"* | g2", "jdoe | s1 | department=Support", "asmith | s2 | department=Sales"};
		assertEquals(282609, Run(400, second).GetResultCode());
		// jdoe keeps Sales because his signature is still s1, though his line now says Support.
		assertEquals(Arrays.asList(100, "Sales"), Properties(10).get(0));
		assertEquals(Arrays.asList(Arrays.asList(100, "Sales")), Properties(11));

		// an unchanged global signature skips every user
		Run(400, "* | g2", "jdoe | s1 | department=Support", "asmith | s3 | department=Legal");
		assertEquals(Arrays.asList(Arrays.asList(100, "Sales")), Properties(11));

		portal.Sql("UPDATE PTPROFILESOURCES SET CLEARHISTORY = 1 WHERE OBJECTID = 400");
		// With the history cleared every user is read again, so jdoe's unchanged s1 no longer
		// stops Support.
		Run(400, second);
		assertEquals(Arrays.asList(100, "Support"), Properties(10).get(0));
		// The run resets CLEARHISTORY to 0 after using it.
		assertEquals(0, portal.Value("SELECT CLEARHISTORY FROM PTPROFILESOURCES WHERE OBJECTID = 400"));
	}

	@Test
	void aKilledRunLeavesItsNewGlobalSignatureToTheNextRun() throws Exception
	{
		portal.Sql("INSERT INTO PTUSERS (OBJECTID, NAME, LOGINNAME) VALUES (14, 'cgreen', 'cgreen'), (15, 'dblue', 'dblue');"
			+ "INSERT INTO PTPROFILESOURCES (OBJECTID, NAME, PROVIDERCLSID, PROVIDERFILE, GROUPLIST, PROPERTYMAP) VALUES "
			+ "(404, 'Killed', 'LocalFileProfiles', '" + portal.home.resolve("killed.txt") + "', '-14,-15', 'department=100')");
		Files.write(portal.home.resolve("killed.txt"), Arrays.asList("* | k1", "cgreen | c1 | department=Sales", "dblue | d1 | department=Legal"));
		PTSession session = (PTSession) PortalObjectsFactory.CreateSession();
		session.Connect("Administrator", "", null);
		// a kill request is pending from the start, so the run stops after the first user
		PTProfileSourceAgent killed = new PTProfileSourceAgent(session.GetInternalSession(), (IPTProfileSource) session.GetProfileSources().Open(404, false))
		{
			// Always true, so the agent sees a shutdown request at each check.
			public boolean IsShutdownRequested()
			{
				return true;
			}
		};
		killed.Init();
		killed.PerformOperation();
		// The killed run reports a result code distinct from both success and failure. dblue, the
		// second user, gets no properties.
		assertEquals(282611, killed.GetResultCode());
		assertEquals(Arrays.asList(), Properties(15));

		// A normal run of the same file still updates dblue, which shows the global signature k1
		// was not stored by the killed run.
		assertEquals(282609, TestPortal.RunOperation(7, 404).GetResultCode());
		assertEquals(Arrays.asList(Arrays.asList(100, "Legal")), Properties(15));
	}

	@Test
	void aSingleUserIsFoundByHisAuthenticationName() throws Exception
	{
		assertEquals(282609, Run(402, "CN=bwhite | b1 | department=Legal").GetResultCode());
		assertEquals(Arrays.asList(Arrays.asList(100, "Legal")), Properties(12));
	}

	@Test
	void aMissingProfileFileOrNoMembersFailTheOperationWithTheReason() throws Exception
	{
		// Source 401 points at none.txt, which is never written, and the reason appears in the
		// result message.
		PTAbstractOperation op = TestPortal.RunOperation(7, 401);
		assertEquals(282610, op.GetResultCode());
		assertTrue(op.GetResultMessage().contains("The profile file '" + portal.home.resolve("none.txt") + "' does not exist."), op.GetResultMessage());
		// Source 403 has an empty group list, so no user receives profile data and the run fails.
		op = Run(403, "* | e1");
		assertEquals(282610, op.GetResultCode());
		assertTrue(op.GetResultMessage().startsWith("The Profile Source did not import profile information for any users"), op.GetResultMessage());
	}
}
