package com.lansadex.automationserver.test;

import com.lansadex.automationserver.shell.PTAbstractOperation;
import com.lansadex.automationserver.shell.PTJobShell;
import com.lansadex.server.impl.core.InternalSession;

/** TODO When you're bored, you might want to remove all TestOperationXXX classes from production code and put them where they belong - in the unit tests source */
public class TestOperationThreadDeath extends PTAbstractOperation
{
	public TestOperationThreadDeath(InternalSession is, PTJobShell shell)
	{
		super("TestOperationThreadDeath", is);
		m_JobShell = shell;
		SetProgress(0);
	}

	@Override
	public void PerformOperation()
	{
		long startTime = System.currentTimeMillis();
		long stopTime = startTime + 60 * 1000;

		// Spins for 60 seconds with no progress updates before the listener is stopped.
		for (@SuppressWarnings("unused") int i = 1; System.currentTimeMillis() < stopTime; ++i)
		{
		}

		m_JobShell.StopListener();
		// No result state is set on this path. The operation ends by acting on its own thread.
		Thread.currentThread().stop();
	}

	private PTJobShell m_JobShell = null;

	public static final int CLASS_ID = -1003;
}
