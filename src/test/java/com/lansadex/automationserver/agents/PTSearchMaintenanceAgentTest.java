/*
 * Drives the search maintenance operation against one shared scratch portal, in the same process.
 * Each test first rebuilds the same rows with Scenario, then runs the operation through Run, and
 * reads the tables back with Column and Count to check the index rows, the status flags and the
 * maintenance settings. The portal, its document files, one data source and one document type are
 * made once in start. Because every test reuses them, Scenario must come first in each test so
 * that rows left by an earlier run do not leak in. Scenario's argument decides whether a repair
 * pass is due: with -20 the repair summary appears, and with 1 it does not.
 */
package com.lansadex.automationserver.agents;

import com.lansadex.automationserver.TestPortal;
import com.lansadex.automationserver.server.PTAutomationServer;
import com.lansadex.automationserver.shell.PTAbstractOperation;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Search maintenance (class 0, object 11) made by the operation factory and run in-process on the
 * folders, cards and search index of a small portal: folders 100 and 101, cards 200 and 201
 * approved and 202 waiting for approval in folder 100, each with a document file.
 */
class PTSearchMaintenanceAgentTest
{
	/**
	 * Shared by all tests; made once in start and closed in stop.
	 */
	static TestPortal portal;
	/**
	 * Folder of the text files that the cards' DOCUMENTURL values point at.
	 */
	static Path docs;

	@BeforeAll
	static void start() throws Exception
	{
		portal = new TestPortal();
		// Kept under the portal's home, so the absolute paths that Scenario writes into PTCARDS
		// name real files.
		docs = Files.createDirectories(portal.home.resolve("docs"));
		// One file per card, each holding "<name> text"; the repair test expects "alpha text" as
		// the indexed text of card 200.
		for (String name : new String[] {"alpha", "beta", "gamma"})
			Files.write(docs.resolve(name + ".txt"), (name + " text").getBytes());
		// Data source 300 and document type 400, with full-text indexing on, are what every card
		// in Scenario refers to.
		portal.Sql("INSERT INTO PTDATASOURCES (OBJECTID, NAME, DSPROVIDERCLSID) VALUES (300, 'Documents', 'LocalFiles');"
			+ "INSERT INTO PTDOCUMENTTYPES (OBJECTID, NAME, FULLTEXTINDEX) VALUES (400, 'Text', 1)");
		// Sets up the server singleton with the portal's config folder; RunOperation needs this
		// before it can make and run an operation in this process.
		PTAutomationServer.GetInstance().InitForJob(portal.config.toString());
	}

	@AfterAll
	static void stop() throws Exception
	{
		portal.Close();
	}

	/** The portal's folders, cards, statuses and index afresh; the next repair is due the given number of days from now. */
	static void Scenario(int repairInDays) throws Exception
	{
		// Folder rows are deleted only from id 100 up, so parent folder 1 survives. The seeded
		// index holds card 201, which exists; 205, which has only a status row; 999, which has
		// nothing; and folder 101. Setting 3 is then set relative to the current time.
		portal.Sql("DELETE FROM PTFOLDERS WHERE OBJECTID >= 100; DELETE FROM PTFOLDERIDPATHS WHERE OBJECTID >= 100;"
			+ "DELETE FROM PTFOLDERSECURITY WHERE OBJECTID >= 100; DELETE FROM PTFOLDERSTATUS WHERE OBJECTID >= 100;"
			+ "DELETE FROM PTCARDS; DELETE FROM PTFOLDERCARDS; DELETE FROM PTCARDSECURITY; DELETE FROM PTCARDSTATUS; DELETE FROM PTSEARCHINDEX;"
			+ "INSERT INTO PTFOLDERS (OBJECTID, NAME, PARENTFOLDERID) VALUES (100, 'Reports', 1), (101, 'Archive', 1);"
			+ "INSERT INTO PTFOLDERIDPATHS (OBJECTID, IDATLEVEL, IDATLEVEL1, IDATLEVEL2) VALUES (100, 2, 1, 100), (101, 2, 1, 101);"
			+ "INSERT INTO PTFOLDERSECURITY (OBJECTID, GROUPID, PRIVILEGE) VALUES (100, 1, 15), (100, 51, 1), (101, 1, 15);"
			+ "INSERT INTO PTFOLDERSTATUS (OBJECTID, STATUS) VALUES (100, 1), (101, 0);"
			+ "INSERT INTO PTCARDS (OBJECTID, NAME, DATASOURCEID, DOCUMENTTYPEID, DOCUMENTURL) VALUES (200, 'Alpha', 300, 400, '" + docs.resolve("alpha.txt")
			+ "'), (201, 'Beta', 300, 400, '" + docs.resolve("beta.txt") + "'), (202, 'Gamma', 300, 400, '" + docs.resolve("gamma.txt") + "');"
			+ "INSERT INTO PTFOLDERCARDS (FOLDERID, CARDID, CARDSTATE) VALUES (100, 200, 2), (100, 201, 2), (100, 202, 1);"
			+ "INSERT INTO PTCARDSECURITY (OBJECTID, GROUPID, PRIVILEGE) VALUES (200, 51, 1), (201, 51, 1), (202, 51, 1);"
			+ "INSERT INTO PTCARDSTATUS (OBJECTID, STATUS) VALUES (200, 1), (201, 0), (202, 1), (205, 0);"
			+ "INSERT INTO PTSEARCHINDEX (CLASSID, OBJECTID) VALUES (18, 201), (18, 205), (18, 999), (17, 101);"
			+ "UPDATE PTSEARCHMAINTSETTINGS SET DATEVALUE = DATEADD('DAY', " + repairInDays + ", CURRENT_TIMESTAMP) WHERE SETTINGID = 3");
	}

	/** Makes the operation as the job shell does and runs it; its result code, then its message. */
	static Object[] Run() throws Exception
	{
		// The factory is asked for class 0, object 11 and runs the operation before returning it.
		PTAbstractOperation op = TestPortal.RunOperation(0, 11);
		return new Object[] {op.GetResultCode(), op.GetResultMessage()};
	}

	static List<String> Column(String sql) throws Exception
	{
		List<String> values = new ArrayList<>();
		// Only the first column is kept, turned into text with String.valueOf, so numbers and
		// nulls compare as strings.
		for (List<Object> row : portal.Query(sql))
			values.add(String.valueOf(row.get(0)));
		return values;
	}

	static long Count(String sql) throws Exception
	{
		// The caller passes a table name and an optional WHERE clause; H2-style COUNT(*) comes
		// back as a Long.
		return (Long) portal.Value("SELECT COUNT(*) FROM " + sql);
	}

	@Test
	void repairReconcilesTheIndexAndMovesTheRepairDateOn() throws Exception
	{
		// The repair date lies 20 days in the past, so a repair runs before the update.
		Scenario(-20);
		// The old due date is kept, so the new date can be checked against it rather than against
		// the clock.
		Timestamp due = (Timestamp) portal.Value("SELECT DATEVALUE FROM PTSEARCHMAINTSETTINGS WHERE SETTINGID = 3");
		Object[] result = Run();
		// 282609 is the code that the job shell logs as "Operation completed successfully".
		assertEquals(282609, result[0]);
		assertTrue(((String) result[1]).contains("Search Repair Summary:\nClassID 17 (Folder): "), (String) result[1]);
		assertTrue(((String) result[1]).contains("Search Update Summary:\nClassID 18 (Card): 202 - 202"), (String) result[1]);
		// Card 205 had a status row but no card, and the repair removes that row.
		assertEquals(0, Count("PTCARDSTATUS WHERE OBJECTID = 205"));
		// The index ends up with exactly the objects that exist: 999 and 205 are dropped, and
		// folder 100 and cards 200 and 202 are added. Card 202 is indexed even though it is
		// waiting for approval.
		assertEquals(List.of("17.100", "17.101", "18.200", "18.201", "18.202"), Column("SELECT CLASSID || '.' || OBJECTID FROM PTSEARCHINDEX ORDER BY CLASSID, OBJECTID"));
		// Every card and folder status is back to 0.
		assertEquals(0, Count("PTCARDSTATUS WHERE STATUS <> 0") + Count("PTFOLDERSTATUS WHERE STATUS <> 0"));
		// The text comes from alpha.txt, through data source 300, because type 400 is full-text
		// indexed.
		assertEquals(List.of("alpha text"), Column("SELECT CAST(DOCUMENTTEXT AS VARCHAR) FROM PTSEARCHINDEX WHERE OBJECTID = 200"));
		// ACL is group 51 from card 200's own security row. The browse list 1,51 matches the
		// groups on folder 100, and the ancestors list is folder 100.
		assertEquals(List.of("51|1,51|1,100"), Column("SELECT ACL || '|' || BROWSEACL || '|' || ANCESTORS FROM PTSEARCHINDEX WHERE OBJECTID = 200"));
		// The old date was now minus 20 days, and it moves on by 21 days, that is 21 * 86400000 =
		// 1814400000 ms, to one day ahead.
		assertEquals(due.getTime() + 21L * 86400000, ((Timestamp) portal.Value("SELECT DATEVALUE FROM PTSEARCHMAINTSETTINGS WHERE SETTINGID = 3")).getTime());
		// Setting 4 receives a date on each repair.
		assertEquals(1, Count("PTSEARCHMAINTSETTINGS WHERE SETTINGID = 4 AND DATEVALUE IS NOT NULL"));
	}

	@Test
	void updateIndexesDirtyObjectsAndRemovesDeletedOnes() throws Exception
	{
		Scenario(1);
		// Card 201 gets status 3, and folder 101 is renamed and marked with status 1. Both changes
		// are picked up by the update pass alone.
		portal.Sql("UPDATE PTCARDSTATUS SET STATUS = 3 WHERE OBJECTID = 201; UPDATE PTFOLDERS SET NAME = 'Old' WHERE OBJECTID = 101;"
			+ "UPDATE PTFOLDERSTATUS SET STATUS = 1 WHERE OBJECTID = 101");
		Object[] result = Run();
		assertEquals(282609, result[0]);
		// The repair is due only tomorrow, so only the update summary is written.
		assertFalse(((String) result[1]).contains("Search Repair Summary"), (String) result[1]);
		// Card 202 waits for approval (card state 1), so its ACL is empty while its browse list
		// still carries 1,51.
		assertEquals(List.of("|1,51"), Column("SELECT ACL || '|' || BROWSEACL FROM PTSEARCHINDEX WHERE CLASSID = 18 AND OBJECTID = 202"));
		assertEquals(1, Count("PTCARDSECURITY WHERE OBJECTID = 202"), "the card keeps its own access list");
		// Card 201, with status 3, is removed both from the index and from PTCARDSTATUS.
		assertEquals(0, Count("PTSEARCHINDEX WHERE CLASSID = 18 AND OBJECTID = 201") + Count("PTCARDSTATUS WHERE OBJECTID = 201"));
		// The folder's PATH property is rebuilt from its new name, Old.
		assertEquals(1, Count("PTSEARCHINDEX WHERE CLASSID = 17 AND OBJECTID = 101 AND PROPERTIES LIKE '%PATH=/Catalog/Old%'"));
		// Card 202 and both folders are reset to status 0 by the update.
		assertEquals(List.of("0", "0", "0"), Column("SELECT STATUS FROM PTCARDSTATUS WHERE OBJECTID = 202 UNION ALL SELECT STATUS FROM PTFOLDERSTATUS WHERE OBJECTID IN (100, 101)"));
		// Both lock tables are empty again once the run ends.
		assertEquals(0, Count("PTSUARANGELOCKS") + Count("PTOBJECTLOCKS"));

		// A further run gives an agent instance whose UpdateObjects can be called directly; the
		// cast relies on the factory returning PTSearchMaintenanceAgent for class 0, object 11.
		PTSearchMaintenanceAgent agent = (PTSearchMaintenanceAgent) TestPortal.RunOperation(0, 11);
		// Card 200 is un-indexed and marked dirty, so the direct call has work to do.
		portal.Sql("DELETE FROM PTSEARCHINDEX WHERE OBJECTID = 200; UPDATE PTCARDSTATUS SET STATUS = 1 WHERE OBJECTID = 200");
		// Class 18 with a single id, given a fresh worker thread made for this agent.
		agent.UpdateObjects(18, new int[] {200}, new PTSearchMaintenanceAgent.PTSUAWorkerThread(agent));
		assertEquals(List.of("1|0"), Column("SELECT (SELECT COUNT(*) FROM PTSEARCHINDEX WHERE OBJECTID = 200) || '|' || STATUS FROM PTCARDSTATUS WHERE OBJECTID = 200"),
			"indexed and set clean by a call outside a repair");
	}

	@Test
	void bestBetsOfTheDatabaseReplaceStaleOnesPageByPage() throws Exception
	{
		// Repair is not due; the update pass alone syncs the best bets.
		Scenario(1);
		// Loads 120 stale mappings s100 to s219 plus bar and foo in the bestbets namespace, and
		// one bar in the other namespace. PTBESTBETS defines only foo and zed.
		portal.Sql("DELETE FROM PTSEARCHMAPPINGS; DELETE FROM PTSEARCHMAPPINGTARGETS; DELETE FROM PTBESTBETS; DELETE FROM PTBESTBETTARGETS;"
			+ "INSERT INTO PTSEARCHMAPPINGS (MAPPINGTYPE, NAMESPACE, KEYFIELD, LANGUAGE) SELECT 'bestbet', 'bestbets', 's' || X, 'en' FROM SYSTEM_RANGE(100, 219);"
			+ "INSERT INTO PTSEARCHMAPPINGS (MAPPINGTYPE, NAMESPACE, KEYFIELD, LANGUAGE) VALUES ('bestbet', 'bestbets', 'bar', 'en'), ('bestbet', 'other', 'bar', 'en'), ('bestbet', 'bestbets', 'foo', 'en');"
			+ "INSERT INTO PTBESTBETS (OBJECTID, SEARCHSTRING) VALUES (1, 'foo'), (2, 'zed');"
			+ "INSERT INTO PTBESTBETTARGETS (BESTBETID, TARGETID, TARGETTYPE, RANK) VALUES (1, '200', 'card', 0), (1, '100', 'folder', 1), (2, '201', 'card', 0)");
		// With 123 mappings in the bestbets namespace, the stale ones exceed a single page.
		assertEquals(282609, Run()[0]);
		// Only mappings in the bestbets namespace are replaced, so other.bar survives; foo and zed
		// come from PTBESTBETS.
		assertEquals(List.of("bestbets.foo", "bestbets.zed", "other.bar"), Column("SELECT NAMESPACE || '.' || KEYFIELD FROM PTSEARCHMAPPINGS ORDER BY NAMESPACE, KEYFIELD"));
		// The weight follows the target's rank: rank 0 gives 100 and rank 1 gives 99, so foo's
		// card target sorts before its folder target.
		assertEquals(List.of("foo 200 card 100", "foo 100 folder 99", "zed 201 card 100"),
			Column("SELECT KEYFIELD || ' ' || TARGETID || ' ' || TARGETTYPE || ' ' || WEIGHT FROM PTSEARCHMAPPINGTARGETS ORDER BY KEYFIELD, WEIGHT DESC"));
	}

	@Test
	void refusedWithTheIndexSwitchedOffOrWithoutAnAdministrator() throws Exception
	{
		// Repair is due, so a refusal must also skip the repair.
		Scenario(-1);
		portal.Sql("UPDATE PTSEARCHSERVER SET AVAILABLE = 0");
		try
		{
			// The error code comes back with the search server unavailable; finally turns the
			// server back on even when the assertion fails, so later tests are not affected.
			assertEquals(-2147204351, Run()[0]);
		}
		finally
		{
			portal.Sql("UPDATE PTSEARCHSERVER SET AVAILABLE = 1");
		}
		// Takes user 1 out of group 1, and the run is refused with 282610 and the message shown.
		portal.Sql("DELETE FROM PTUSERLINKS WHERE USERID = 1 AND GROUPID = 1");
		try
		{
			assertEquals(List.of(282610, "Access Denied: Not a member of administrators group."), List.of(Run()));
		}
		finally
		{
			// Restores the membership for later tests, whatever the assertion did.
			portal.Sql("INSERT INTO PTUSERLINKS (USERID, GROUPID) VALUES (1, 1)");
		}
		// The four index rows and card 205's status row seeded by Scenario are all still there,
		// making 5.
		assertEquals(5, Count("PTSEARCHINDEX") + Count("PTCARDSTATUS WHERE OBJECTID = 205"), "nothing was touched");
	}
}
