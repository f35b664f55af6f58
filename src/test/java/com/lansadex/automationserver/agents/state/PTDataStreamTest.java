/*
 * Writes a sequence of typed values as a saved state with PTDataOutputStream, then reads the same
 * sequence back, in the same order and with the same types, through PTDataInputStream. Both
 * streams are opened on the internal session that connect obtains by logging in as Administrator.
 * A PTEndOfState value ends both sequences. After delete, reading that state again fails at the
 * first value. A second pass gives a directory argument, so the state goes into a file there.
 */
package com.lansadex.automationserver.agents.state;

import com.lansadex.automationserver.TestPortal;
import com.lansadex.automationserver.agents.crawling.interfaces.IPTCrawlNode;
import com.lansadex.automationserver.agents.crawling.util.PTCrawlNode;
import com.lansadex.automationserver.server.PTAutomationServer;
import com.lansadex.openfoundation.util.XPPropertyBag;
import com.lansadex.server.IPTSession;
import com.lansadex.server.PortalObjectsFactory;
import com.lansadex.server.impl.core.InternalSession;
import com.lansadex.server.impl.core.PTSession;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.EOFException;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Date;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** A crawl's state as the crawler agent saves it (a blob of PTOBJECTBLOBS) and loads it again. */
class PTDataStreamTest
{
	static TestPortal portal;
	/**
	 * The internal session that every stream in the test is opened on.
	 */
	static InternalSession is;

	@BeforeAll
	static void connect() throws Exception
	{
		portal = new TestPortal();
		PTAutomationServer.GetInstance().InitForJob(portal.config.toString());
		IPTSession session = PortalObjectsFactory.CreateSession();
		// Logs in as Administrator with an empty password.
		session.Connect("Administrator", "", null);
		is = ((PTSession) session).GetInternalSession();
	}

	@AfterAll
	static void close() throws Exception
	{
		portal.Close();
	}

	@Test
	void stateWrittenIsReadBackUntilDeleted() throws Exception
	{
		Calendar afternoon = Calendar.getInstance();
		afternoon.set(2024, Calendar.JUNE, 7, 15, 30, 20);
		// Milliseconds are cleared, so the Date read back equals one built to the second.
		afternoon.set(Calendar.MILLISECOND, 0);
		XPPropertyBag bag = new XPPropertyBag();
		bag.Write("PTC_UNIQUE", "/docs/a.txt");
		bag.Write("MODIFIED", afternoon.getTime());
		// The node's parent folder id is 7, as read back through ParentFolderID.
		PTCrawlNode node = new PTCrawlNode(0, "/Folder", 7, 1, "a.txt", bag);
		IPTCrawlNode.ExistingObjects cards = new IPTCrawlNode.ExistingObjects();
		// Object ids 5 and 6, which must come back with the node.
		cards.m_objectIDs = new int[] {5, 6};
		node.SetExistingObjects(cards);

		// The note "saved" is returned to the reader through its StringBuffer.
		PTDataOutputStream out = new PTDataOutputStream(is, 38, 99, "saved");
		out.stream(new int[] {3, 0, 7});
		out.stream(new boolean[] {true, false});
		out.stream(new double[] {1.5});
		out.stream(new short[] {-2, 4});
		out.stream(new long[] {1L << 40});
		out.stream(new float[] {0.25f});
		// A null char array is read back as an empty one.
		out.stream((char[]) null);
		out.stream(afternoon.getTime());
		// The cast chooses the Object overload, which writes the node array together with its bag
		// and existing objects.
		out.stream((Object) new PTCrawlNode[] {node});
		out.stream(new PTEndOfState());

		StringBuffer note = new StringBuffer();
		PTDataInputStream in = new PTDataInputStream(is, 38, 99, note);
		assertEquals("saved", note.toString());
		// The array returned has the stored length 3; the length-15 argument only chooses the
		// overload.
		assertArrayEquals(new int[] {3, 0, 7}, in.stream(new int[15]));
		assertArrayEquals(new boolean[] {true, false}, in.stream(new boolean[0]));
		assertArrayEquals(new double[] {1.5}, in.stream(new double[0]));
		assertArrayEquals(new short[] {-2, 4}, in.stream(new short[0]));
		assertArrayEquals(new long[] {1L << 40}, in.stream(new long[0]));
		assertArrayEquals(new float[] {0.25f}, in.stream(new float[0]));
		assertArrayEquals(new char[0], in.stream((char[]) null));
		assertEquals(afternoon.getTime(), in.stream((Date) null));
		PTCrawlNode read = ((PTCrawlNode[]) in.stream((Object) new PTCrawlNode[0]))[0];
		assertArrayEquals(new int[] {5, 6}, read.ExistingObjects().m_objectIDs);
		assertEquals(7, read.ParentFolderID());
		assertEquals(afternoon.getTime(), read.Bag().ReadAsObject("MODIFIED"));
		// The node's CRC value matches after the round trip.
		assertEquals(node.CRC().m_crcB, read.CRC().m_crcB);
		in.stream(new PTEndOfState());

		// A writer with an empty note, used only to delete the stored state.
		new PTDataOutputStream(is, 38, 99, "").delete();
		// With the state gone, even the first int read throws EOFException.
		assertThrows(EOFException.class, () -> new PTDataInputStream(is, 38, 99, note).stream(0));

		// A state directory holds the state as a file behind a zero-padded note header.
		String dir = Files.createTempDirectory("state").toString();
		// The same ids and note, but the state is now kept in the given directory.
		out = new PTDataOutputStream(is, 38, 99, "saved", dir);
		out.stream(7);
		out.stream(new PTEndOfState());
		in = new PTDataInputStream(is, 38, 99, note, dir);
		assertEquals("saved", note.toString());
		assertEquals(7, in.stream(0));
	}
}
