package com.lansadex.automationserver.test;

import com.lansadex.automationserver.shell.PTAbstractOperation;
import com.lansadex.server.impl.core.InternalSession;

/** TODO When you're bored, you might want to remove all TestOperationXXX classes from production code and put them where they belong - in the unit tests source */
public class TestOperationThrowing extends PTAbstractOperation
{
	public TestOperationThrowing(InternalSession is)
	{
		super("Test Operation Throwing", is);
		SetProgress(0);
	}

	@Override
	public void PerformOperation()
	{
		final long startTime = System.currentTimeMillis();
		final long runningTime = 6 * 1000;
		// Only half of runningTime is spent here, so progress stops near 50 (about 3000 of 6000
		// ms) before the throw.
		final long stopTime = startTime + runningTime / 2;
		long now = 0;

		while ((now = System.currentTimeMillis()) < stopTime)
		{
			try
			{
				Thread.sleep(100);
			}
			catch (Exception ex)
			{
			}
			// now is read before the 100 ms sleep, so reported progress lags the clock by up to
			// one sleep.
			SetProgress(100. * (now - startTime) / runningTime);
		}

		throw new RuntimeException("TestOperationThrowing has thrown an exception");
	}

	public static final int CLASS_ID = -1010;
}
