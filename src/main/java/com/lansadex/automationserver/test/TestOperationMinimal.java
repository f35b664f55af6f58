/*
 * Test operation for ID -1011 that finishes in about one second, sleeping in 100 ms steps and
 * reporting progress, then reports result code 282609.
 */
package com.lansadex.automationserver.test;

import com.lansadex.automationserver.shell.PTAbstractOperation;
import com.lansadex.server.impl.core.InternalSession;

public class TestOperationMinimal extends PTAbstractOperation
{
	public static final int CLASS_ID = -1011;
    
    public TestOperationMinimal(InternalSession is)
    {
        super("Test Operation Minimal", is);
        SetProgress(0);
    }
    

    public void PerformOperation()
    {
        long startTime = System.currentTimeMillis();
        long runningTime = 1000;
        long stopTime = startTime + runningTime;
		long now = 0;
        while ((now = System.currentTimeMillis()) < stopTime)
        {
			try {
				Thread.sleep(100);
			} catch (Exception e) {}
			// Progress uses the time sampled before the sleep, so it stays below 100; for example,
			// now at 900 ms gives 90.
			SetProgress(100 * (now - startTime) / (double)runningTime);
        }
        SetResultState(282609, "Operation completed successfully.");
    }

}
