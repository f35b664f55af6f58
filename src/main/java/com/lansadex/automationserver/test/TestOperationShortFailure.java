package com.lansadex.automationserver.test;

import com.lansadex.automationserver.shell.PTAbstractOperation;
import com.lansadex.server.impl.core.InternalSession;

/** TODO When you're bored, you might want to remove all TestOperationXXX classes from production code and put them where they belong - in the unit tests source */
public class TestOperationShortFailure extends PTAbstractOperation
{
	public TestOperationShortFailure(InternalSession is)
	{
		super("Test Operation 9", is);
		SetProgress(0);
	}

	@Override
	public void PerformOperation()
	{
		long startTime = System.currentTimeMillis();
		long runningTime = 30 * 1000;
		long stopTime = startTime + runningTime;

		// Same 30-second spin without sleeping. For example, 6000 ms elapsed reports progress 20.
		for (int i = 1; System.currentTimeMillis() < stopTime; ++i)
		{
			long t = System.currentTimeMillis();
			double progress = 100. * (t - startTime) / runningTime;
			SetProgress(progress);
		}
		// The result code differs from TestOperationShortBusyWait's, while the message text is
		// identical.
		SetResultState(282610, "Operation completed successfully.");
	}

	public static final int CLASS_ID = -1009;
}
