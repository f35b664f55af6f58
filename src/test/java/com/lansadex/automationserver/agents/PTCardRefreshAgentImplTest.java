/*
 * Runs the card refresh operation over cards of crawler 40 whose dates are set with SQL date
 * expressions relative to the database clock. Each card points at a file under the portal home
 * that holds "changed". The test then reads back sizes, index text and refresh dates to tell which
 * cards were re-imported, deleted or left alone. It finishes by calling RefreshCards directly with
 * card ids.
 */
package com.lansadex.automationserver.agents;

import com.lansadex.automationserver.TestPortal;
import com.lansadex.automationserver.server.PTAutomationServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The card refresh (class 0, object 10) made by the operation factory, over cards of crawler 40
 * defined with SQL: 501 due with its file changed, 502 due with its file gone (deleted at once),
 * 503 expired, 504 changed but not due.
 */
class PTCardRefreshAgentImplTest
{
	static TestPortal portal;

	@BeforeAll
	static void start() throws Exception
	{
		portal = new TestPortal();
		PTAutomationServer.GetInstance().InitForJob(portal.config.toString());
	}

	@AfterAll
	static void close() throws Exception
	{
		portal.Close();
	}

	/**
	 * Inserts a card and its refresh info together. refreshDate and expirationDate are SQL
	 * expressions or NULL, and LASTREFRESHED starts at a fixed past time so a later timestamp
	 * shows a refresh. missingDeleteUnits 1 marks a card whose missing file leads to deletion.
	 */
	static void Card(int id, Path file, String refreshDate, int missingDeleteUnits, String expirationDate) throws Exception
	{
		portal.Sql("INSERT INTO PTCARDS (OBJECTID, NAME, CRAWLERID, DATASOURCEID, DOCUMENTURL, DOCUMENTSIZE, DOCUMENTMODIFIED) VALUES (" + id
			+ ", '" + file.getFileName() + "', 40, 40, '" + file + "', 1, 1);"
			+ "INSERT INTO PTINTERNALCARDINFO (CARDID, CRAWLERID, DATASOURCEID, REFRESHDATE, REFRESHRATEUNITS, REFRESHRATENUM, LASTREFRESHED, "
			+ "MISSINGDELETEUNITS, EXPIRATIONDATE) VALUES (" + id + ", 40, 40, " + refreshDate + ", 4, 1, TIMESTAMP '2020-01-01 00:00:00', "
			+ missingDeleteUnits + ", " + expirationDate + ")");
	}

	@Test
	void refreshReimportsChangedDueCardsAndDeletesMissingAndExpiredOnes() throws Exception
	{
		Path files = Files.createDirectories(portal.home.resolve("files"));
		for (String name : new String[] {"a.txt", "e.txt", "d.txt"})
			Files.write(files.resolve(name), "changed".getBytes());
		portal.Sql("INSERT INTO PTDATASOURCES (OBJECTID, NAME, DSPROVIDERCLSID) VALUES (40, 'Files', 'LocalFiles');"
			+ "INSERT INTO PTCRAWLERS (OBJECTID, NAME, DATASOURCEID, TAXONOMISTID, STARTLOCATION) VALUES (40, 'Crawler', 40, 40, '" + files + "')");
		// One minute before the database's current time, used both as a due refresh date and as a
		// passed expiration date.
		String past = "DATEADD('MINUTE', -1, CURRENT_TIMESTAMP)";
		Card(501, files.resolve("a.txt"), past, 0, "NULL");
		// A document type with full-text indexing on is given only to card 501, so its text is
		// checked in the search index.
		portal.Sql("INSERT INTO PTDOCUMENTTYPES (OBJECTID, NAME, FULLTEXTINDEX) VALUES (1, 'Text', 1); UPDATE PTCARDS SET DOCUMENTTYPEID = 1 WHERE OBJECTID = 501");
		Card(502, files.resolve("gone.txt"), past, 1, "NULL");
		Card(503, files.resolve("e.txt"), "NULL", 0, past);
		Card(504, files.resolve("d.txt"), "DATEADD('DAY', 1, CURRENT_TIMESTAMP)", 0, "NULL");
		// Read from the database clock, so the after() checks compare times from the same source.
		Timestamp before = (Timestamp) portal.Value("SELECT LOCALTIMESTAMP");

		PTCardRefreshAgentImpl op = (PTCardRefreshAgentImpl) TestPortal.RunOperation(0, 10);

		assertEquals(282609, op.GetResultCode());
		assertEquals("The Card Refresh Agent successfully refreshed 1 cards and deleted 1 expired cards.", op.GetResultMessage());
		assertEquals(7L, portal.Value("SELECT DOCUMENTSIZE FROM PTCARDS WHERE OBJECTID = 501"));
		assertEquals("changed", portal.Value("SELECT CAST(DOCUMENTTEXT AS VARCHAR) FROM PTSEARCHINDEX WHERE CLASSID = 18 AND OBJECTID = 501"));
		assertTrue(((Timestamp) portal.Value("SELECT LASTREFRESHED FROM PTINTERNALCARDINFO WHERE CARDID = 501")).after(before));
		assertTrue(((Timestamp) portal.Value("SELECT REFRESHDATE FROM PTINTERNALCARDINFO WHERE CARDID = 501")).after(before));
		assertEquals(0L, portal.Value("SELECT COUNT(*) FROM PTCARDS WHERE OBJECTID IN (502, 503)"));
		// Card 502 is deleted, yet its PTINTERNALCARDINFO row remains with REFRESHRATENUM -1.
		assertEquals(-1, portal.Value("SELECT REFRESHRATENUM FROM PTINTERNALCARDINFO WHERE CARDID = 502"));
		assertEquals(1L, portal.Value("SELECT DOCUMENTSIZE FROM PTCARDS WHERE OBJECTID = 504"));
		// Card 504's refresh date is a day ahead, so neither its size nor its last refresh time
		// changes.
		assertEquals(Timestamp.valueOf("2020-01-01 00:00:00"), portal.Value("SELECT LASTREFRESHED FROM PTINTERNALCARDINFO WHERE CARDID = 504"));

		// cards refreshed by id, as search maintenance hands them over, get their dates and their missing-document deletion too
		Card(505, files.resolve("gone too.txt"), "DATEADD('DAY', 1, CURRENT_TIMESTAMP)", 1, "NULL");
		// Refreshing by id skips the due-date check: 504 is not due but gets a new LASTREFRESHED,
		// and 505, whose file is missing and whose missing-delete units are 1, is deleted.
		op.RefreshCards(new int[] {504, 505}, true);
		assertTrue(((Timestamp) portal.Value("SELECT LASTREFRESHED FROM PTINTERNALCARDINFO WHERE CARDID = 504")).after(before));
		assertEquals(0L, portal.Value("SELECT COUNT(*) FROM PTCARDS WHERE OBJECTID = 505"));
	}
}
