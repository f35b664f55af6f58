/*
 * Runs the dynamic membership job over rules written into PTUSERGROUPPROPMAP. It checks which user
 * links each group ends up with and what the job log reports. Users jdoe, asmith and bwhite carry
 * property 100 (department) and property 101 (a number) values seeded once. Run replaces the rules
 * and the job log before each run, so the two tests depend only on the links each sets up itself.
 */
package com.lansadex.automationserver.agents;

import com.lansadex.automationserver.TestPortal;
import com.lansadex.automationserver.server.PTAutomationServer;
import com.lansadex.automationserver.shell.PTAbstractOperation;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The dynamic membership job (0:105) made by the operation factory, over rules of PTUSERGROUPPROPMAP. */
class PTDynamicMembershipMaintenanceAgentTest
{
	static TestPortal portal;

	@BeforeAll
	static void setUp() throws Exception
	{
		portal = new TestPortal();
		// jdoe and asmith are in Staff (300) and bwhite is not. Property 100 is 'Sales', 'sales'
		// and 'Support', and property 101 is '12', '3' and '20', for users 10, 11 and 12.
		portal.Sql("INSERT INTO PTUSERS (OBJECTID, NAME, LOGINNAME) VALUES (10, 'jdoe', 'jdoe'), (11, 'asmith', 'asmith'), (12, 'bwhite', 'bwhite');"
			+ "INSERT INTO PTUSERGROUPS (OBJECTID, NAME) VALUES (300, 'Staff'), (500, 'Sales'), (501, 'Senior staff'), (502, 'Recent'), "
			+ "(510, 'Bad operator'), (511, 'Unmapped'), (512, 'No value');"
			+ "INSERT INTO PTUSERLINKS (USERID, GROUPID) VALUES (10, 300), (11, 300);"
			+ "INSERT INTO PTOBJECTPROPERTYMAP (CLASSID, PROPERTYID) VALUES (1, 100), (1, 101);"
			+ "INSERT INTO PTPROPERTYDATA (CLASSID, OBJECTID, PROPERTYID, \"VALUE\") VALUES (1, 10, 100, 'Sales'), (1, 11, 100, 'sales'), "
			+ "(1, 12, 100, 'Support'), (1, 10, 101, '12'), (1, 11, 101, '3'), (1, 12, 101, '20')");
		PTAutomationServer.GetInstance().InitForJob(portal.config.toString());
	}

	@AfterAll
	static void tearDown() throws Exception
	{
		portal.Close();
	}

	/** Runs the job over the given rules (group, property, operator, value, dirty, days since evaluated). */
	static PTAbstractOperation Run(String rules) throws Exception
	{
		// LASTMODIFIED is stored as fractional days since 1900-01-01. A column A of 8 gives a rule
		// modified eight days ago, and 0 gives one modified now.
		portal.Sql("DELETE FROM PTUSERGROUPPROPMAP; DELETE FROM PTJOBLOGS; INSERT INTO PTUSERGROUPPROPMAP (GROUPID, PROPERTYID, OPERATOR, RULEVALUE, ISDIRTY, LASTMODIFIED) "
			+ "SELECT G, P, O, V, D, DATEDIFF(MILLISECOND, TIMESTAMP '1900-01-01 00:00:00', LOCALTIMESTAMP) / 86400000.0 - A FROM (VALUES " + rules + ") R (G, P, O, V, D, A)");
		return TestPortal.RunOperation(0, 105);
	}

	static List<List<Object>> Links(String groups) throws Exception
	{
		return portal.Query("SELECT GROUPID, USERID, ISSTATIC FROM PTUSERLINKS WHERE GROUPID IN (" + groups + ") ORDER BY GROUPID, USERID");
	}

	static long Logged(String text) throws Exception
	{
		return (Long) portal.Value("SELECT COUNT(*) FROM PTJOBLOGS WHERE MESSAGE LIKE '" + text.replace("'", "''") + "'");
	}

	@Test
	void dirtyAndWeekOldGroupsGetTheMembersTheirRulesSelect() throws Exception
	{
		// jdoe is a static member of Sales; bwhite is a dynamic member the rule no longer selects
		portal.Sql("INSERT INTO PTUSERLINKS (USERID, GROUPID, ISSTATIC, ISDYNAMIC) VALUES (10, 500, 1, 0), (12, 500, 0, 1), (12, 502, 0, 1)");
		// Group 500 is dirty. Group 501's two rules are eight days old. Group 502's rule is six
		// days old and not dirty, so it is not processed and bwhite keeps its dynamic link there.
		PTAbstractOperation op = Run("(500, 100, '=', 'SALES', 1, 0), (501, 101, '>=', '10', 0, 8), (501, -300, '=', NULL, 0, 8), (502, 100, '<>', 'x', 0, 6)");
		assertEquals(282609, op.GetResultCode());
		// '=' 'SALES' selects both 'Sales' and 'sales', adding asmith while jdoe stays static;
		// bwhite loses 500. Of the users with property 101 at least 10, jdoe (12) and bwhite (20),
		// only jdoe, the one also linked to Staff, lands in 501.
		assertEquals(Arrays.asList(Arrays.asList(500, 10, 1), Arrays.asList(500, 11, 0), Arrays.asList(501, 10, 0), Arrays.asList(502, 12, 0)), Links("500, 501, 502"));
		assertEquals(2L, (Long) portal.Value("SELECT COUNT(*) FROM PTUSERLINKS WHERE GROUPID = 500 AND ISDYNAMIC = 1"));
		assertEquals(1L, Logged("Updated group 'Sales' (ID=500).  There were originally 1 dynamic members.  There are now 2 dynamic members."));
		assertEquals(1L, Logged("Found 2 groups that need to be updated."));
		// After the run, no rule is dirty or older than seven days, so the processed rules were
		// marked clean and re-dated.
		assertEquals(0L, (Long) portal.Value("SELECT COUNT(*) FROM PTUSERGROUPPROPMAP WHERE ISDIRTY = 1 OR LASTMODIFIED < "
			+ "DATEDIFF(MILLISECOND, TIMESTAMP '1900-01-01 00:00:00', LOCALTIMESTAMP) / 86400000.0 - 7"));
	}

	@Test
	void faultyRulesAreReportedAndChangeNothing() throws Exception
	{
		portal.Sql("DELETE FROM PTUSERLINKS WHERE GROUPID >= 500; INSERT INTO PTUSERLINKS (USERID, GROUPID, ISSTATIC, ISDYNAMIC) VALUES (12, 510, 0, 1)");
		// 510 uses '~', 511 has one rule on property 102, 512 compares with NULL, and 500 applies
		// '<' with a NULL value. The last rule, on 501, is valid and selects bwhite ('Support').
		PTAbstractOperation op = Run("(510, 100, '~', 'x', 1, 0), (511, 100, '=', 'Sales', 1, 0), (511, 102, '=', 'x', 1, 0), (512, 100, '=', NULL, 1, 0), "
			+ "(500, -300, '<', NULL, 1, 0), (501, 100, '=', 'Support', 1, 0)");
		assertEquals(282610, op.GetResultCode());
		assertEquals("Errors were encountered updating 4 groups.  Please review the job log for details on each error.", op.GetResultMessage());
		// bwhite keeps its link to 510, which was not updated, and is added to 501; 500, 511 and
		// 512 get no links.
		assertEquals(Arrays.asList(Arrays.asList(501, 12, 0), Arrays.asList(510, 12, 0)), Links("500, 501, 510, 511, 512"));
		// Two groups fail on the operator: 510 with '~' and 500 with '<'.
		assertEquals(2L, Logged("Unable to process group '%'%An invalid comparison operator has been specified%"));
		assertEquals(1L, Logged("Unable to process group 'Unmapped' (ID=511).  An invalid, unmapped or deleted property%"));
		assertEquals(1L, Logged("Unable to process group 'No value' (ID=512).  An invalid value%"));
		// The four groups whose rules failed keep all their rules dirty for the next run.
		assertEquals(4L, (Long) portal.Value("SELECT COUNT(DISTINCT GROUPID) FROM PTUSERGROUPPROPMAP WHERE ISDIRTY = 1"));
	}
}
