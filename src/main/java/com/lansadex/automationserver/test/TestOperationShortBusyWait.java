package com.lansadex.automationserver.test;

import com.lansadex.automationserver.shell.PTAbstractOperation;
import com.lansadex.server.impl.core.InternalSession;

/** TODO When you're bored, you might want to remove all TestOperationXXX classes from production code and put them where they belong - in the unit tests source */
public class TestOperationShortBusyWait extends PTAbstractOperation
{
	/**
	 * Test operation that busy-waits for 30 seconds with no sleep, updating progress on every
	 * pass, then sets a result state.
	 */
	public TestOperationShortBusyWait(InternalSession is)
	{
		super("Test Operation 8", is);
		SetProgress(0);
	}

	@Override
	public void PerformOperation()
	{
		long startTime = System.currentTimeMillis();
		long runningTime = 30 * 1000;
		long stopTime = startTime + runningTime;

		// Progress rises from 0 toward 100 with elapsed time. For example, 15000 ms elapsed gives
		// 50.
		for (int i = 1; System.currentTimeMillis() < stopTime; ++i)
		{
			long t = System.currentTimeMillis();
			double progress = 100. * (t - startTime) / runningTime;
			SetProgress(progress);
		}
		SetResultState(282609, "Operation completed successfully.");
	}

	public static final int CLASS_ID = -1008;
}
