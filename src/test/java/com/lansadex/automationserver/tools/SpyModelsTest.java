/*
 * Checks, without a display, that the spy's three table models read a live test server. The test
 * adds job 20, starts a server named Spied, and polls the active-jobs model until the job shows as
 * Running; it then checks the server row. Next it polls the recent-jobs model until the job is
 * Completed and the active list is empty. Last, it builds an AutoServerSpy through sun.misc.Unsafe
 * and checks what cleanUpOldActiveJobs writes to ActiveJobsLog.txt. JUnit gives each test a new
 * TestPortal in setUp and closes it in tearDown.
 */
package com.lansadex.automationserver.tools;

import com.lansadex.automationserver.TestPortal;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The spy's table models filled from a running server, without a display. */
class SpyModelsTest
{
	TestPortal portal;

	@BeforeEach
	void setUp() throws Exception
	{
		portal = new TestPortal();
		// the active jobs log goes to the working folder
		System.setProperty("user.dir", portal.home.toString());
	}

	@AfterEach
	void tearDown() throws Exception
	{
		// Runs after every test, whether it passed or failed.
		portal.Close();
	}

	@Test
	void modelsShowTheServerItsRunningJobAndTheJobWhenItEnds() throws Exception
	{
		portal.AddJob(20, "", "", -1011, 0, -1011, 0, -1011, 0, -1011, 0, -1011, 0, -1011, 0, -1011, 0);
		portal.StartServer("Spied");
		ServerListModel server = new ServerListModel("localhost", portal.port);
		ActiveJobsModel active = new ActiveJobsModel("localhost", portal.port);
		RecentJobsModel recent = new RecentJobsModel("localhost", portal.port);

		// The job may not be running yet when the models are built, so GetData is retried until it
		// succeeds. The row count is checked only after a successful read, because of the
		// short-circuit &&.
		TestPortal.WaitFor(() -> active.GetData() && active.getRowCount() == 1, 30000);
		assertEquals("20", active.getValueAt(0, ActiveJobsModel.COLID_JOBID));
		assertEquals("Job 20", active.getValueAt(0, ActiveJobsModel.COLID_NAME));
		assertEquals("Running", active.getValueAt(0, ActiveJobsModel.COLID_STATE));

		// Read once, after the job is seen running, so the server row should count one active job.
		assertTrue(server.GetData());
		assertEquals("Spied", server.getValueAt(0, ServerListModel.COLID_SERVER_NAME));
		// The port is compared as text because the model's cells are strings.
		assertEquals(String.valueOf(portal.port), server.getValueAt(0, ServerListModel.COLID_PORT));
		assertEquals("Running", server.getValueAt(0, ServerListModel.COLID_STATE));
		assertEquals("1", server.getValueAt(0, ServerListModel.COLID_ACTIVE_JOBS));

		// The job has to finish on its own, so this wait gets a larger limit than the first one.
		TestPortal.WaitFor(() -> recent.GetData() && recent.getRowCount() == 1, 60000);
		assertEquals("20", recent.getValueAt(0, RecentJobsModel.COLID_JOBID));
		assertEquals("Completed", recent.getValueAt(0, RecentJobsModel.COLID_STATE));
		assertTrue(active.GetData());
		assertEquals(0, active.getRowCount());

		// the spy logs the finished job from its recent record and forgets it
		AutoServerSpy spy = Spy(active, recent);
		spy.cleanUpOldActiveJobs();
		active.TurnOffLogging();
		List<String> log = Files.readAllLines(portal.home.resolve("ActiveJobsLog.txt"));
		String[] header = log.get(0).split("\t");
		// The limit -1 keeps trailing empty cells, so the row and the header can be compared by
		// length. For example, "a\tb\t\t" gives four cells with -1 but only two without it.
		String[] line = log.get(log.size() - 1).split("\t", -1);
		assertEquals(header.length, line.length);
		// The log row has one leading cell ahead of the model's columns, so each column id is
		// shifted by one.
		assertEquals("Job 20", line[1 + ActiveJobsModel.COLID_NAME]);
		assertEquals("Completed", line[1 + ActiveJobsModel.COLID_STATE]);
		assertTrue(line[1 + ActiveJobsModel.COLID_PROGRESS_MESSAGE].startsWith("Job 20 began at "));
		assertFalse(active.m_xpActiveJobsPrevious.ContainsKey(Integer.valueOf(20)));
	}

	/** A spy over the two models, without its window (the tests have no display). */
	static AutoServerSpy Spy(ActiveJobsModel active, RecentJobsModel recent) throws Exception
	{
		// Unsafe is reached only by reflection, so the test does not name sun.misc.Unsafe at
		// compile time.
		Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		f.setAccessible(true);
		Object unsafe = f.get(null);
		// allocateInstance creates the object without running any constructor, so no window is
		// built. Every field keeps its default value (null, 0 or false) until it is set below.
		AutoServerSpy spy = (AutoServerSpy) unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, AutoServerSpy.class);
		spy.activeJobs = active;
		// recentJobs is set by reflection with access checks turned off, whereas activeJobs is
		// assigned directly above.
		Field r = AutoServerSpy.class.getDeclaredField("recentJobs");
		r.setAccessible(true);
		r.set(spy, recent);
		return spy;
	}
}
