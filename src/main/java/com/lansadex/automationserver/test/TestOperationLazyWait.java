/*
 * Test operation for ID -1001 that sleeps in 100 ms steps for two minutes while reporting elapsed
 * time as progress, then reports result code 282609.
 */
package com.lansadex.automationserver.test;

import com.lansadex.automationserver.shell.PTAbstractOperation;
import com.lansadex.server.impl.core.InternalSession;

public class TestOperationLazyWait extends PTAbstractOperation
{
    public static final int CLASS_ID = -1001;
    
    public TestOperationLazyWait(InternalSession is)
    {
        super("Test Operation 1", is);
        SetProgress(0);
    }
    

    public void PerformOperation()
    {
        long startTime = System.currentTimeMillis();
        long runningTime = 2 * 60 * 1000;
        long stopTime = startTime + runningTime;
        while (System.currentTimeMillis() < stopTime)
        {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			long t = System.currentTimeMillis();
			// Percentage of runningTime elapsed: 30000 ms gives 100 * 30000 / 120000.0 = 25. The
			// last pass can slightly exceed 100, because t is read after the sleep and may fall
			// past the deadline.
			double progress = 100 * (t - startTime) / (double)runningTime;
			SetProgress(progress);
        }
        SetResultState(282609, "Operation completed successfully.");
    }

}
