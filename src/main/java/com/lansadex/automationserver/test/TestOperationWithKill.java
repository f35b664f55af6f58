/*
 * Runs as a thread body that walks three nested loops of ten steps each, naming every step by a
 * dotted path built from the thread name, and asks the scheduler to kill the current job when a
 * path equals KILL_HERE. Each level checks Stop before a step and sleeps 100 ms after it, and any
 * Exception reaching run ends the operation through Shutdown with code 282610.
 */
package com.lansadex.automationserver.test;

import com.lansadex.automationserver.shell.PTAbstractOperation;
import com.lansadex.server.impl.core.InternalSession;

/**
 * Worker operation that kills its own running job when it reaches KILL_HERE.
 */
public class TestOperationWithKill extends PTAbstractOperation implements Runnable
{
	public TestOperationWithKill(InternalSession is)
	{
		super("Test Operation With Kill", is);
	}

	@Override
	public void PerformOperation()
	{
		// must be empty
	}

	public void run()
	{
		final String here = Thread.currentThread().getName();
		m_logger.Debug("Worker " + here + " started");
		try
		{
			processGrandBatch(here);
		}
		catch (Exception e)
		{
			m_logger.Warn("Worker " + here + " has caught " + e);
			Shutdown(282610, "Exception " + e);
		}
		finally
		{
			m_logger.Debug("Worker " + here + " finished");
		}
	}

	private void processGrandBatch(final String where)
	{
		String here = null;
		// The assignment inside the condition builds the step's path before Stop sees it, so a
		// stop log names the step being skipped; for a thread named Root2 the third step is
		// Root2.Grand2.
		for (int i = 0; i < BATCH_SIZE && !Stop(here = where + ".Grand" + i); i++)
		{
			processRegularBatch(here);
			if (here.equals(KILL_HERE))
			{
				kill();
			}
			sleep(here);
		}
	}

	private void processRegularBatch(final String where)
	{
		String here = null;
		for (int i = 0; i < BATCH_SIZE && !Stop(here = where + ".Regular" + i); i++)
		{
			processSubBatch(here);
			if (here.equals(KILL_HERE))
			{
				kill();
			}
			sleep(here);
		}
	}

	private void processSubBatch(final String where)
	{
		String here = null;
		for (int i = 0; i < BATCH_SIZE && !Stop(here = where + ".Sub" + i); i++)
		{
			if (here.equals(KILL_HERE))
			{
				kill();
			}
			sleep(here);
		}
	}

	private void sleep(final String where)
	{
		try
		{
			Thread.sleep(100);
		}
		catch (InterruptedException e)
		{
			m_logger.Debug("Worker " + Thread.currentThread().getName() + " sleep was interrupted in " + where);
			Thread.currentThread().interrupt();
		}
	}

	private boolean Stop(final String where)
	{
		boolean result = Stop();
		if (result)
		{
			m_logger.Debug("Stopped in " + where);
		}
		return result;
	}

	private void kill()
	{
		int jobID = GetInternalSession().GetCurrentJobID();
		m_logger.Debug("Killing job " + jobID);
		GetSession().GetScheduler().KillRunningJob(jobID, 0);
		m_logger.Debug("Killed job " + jobID);
	}

	private Thread[] threads = new Thread[BATCH_SIZE];

	public static final int CLASS_ID = -1013;

	private static final int BATCH_SIZE = 10;

	/**
	 * Matches only in a thread named Root2; with 100 ms per sub step, a regular step takes about
	 * 1.1 s and a grand step about 11.1 s, so the kill comes after roughly 2×11.1 + 2×1.1 + 0.2 ≈
	 * 24.6 s.
	 */
	private static final String KILL_HERE = "Root2.Grand2.Regular2.Sub2";
}
