/*
 * Test operation for ID -1007 that runs for two minutes in 100 ms sleeps with progress left at 0,
 * then reports result code 282610 rather than the 282609 used by the other test operations.
 */
package com.lansadex.automationserver.test;

import com.lansadex.automationserver.shell.PTAbstractOperation;
import com.lansadex.server.impl.core.InternalSession;

public class TestOperationFailure extends PTAbstractOperation
{
	public static final int CLASS_ID = -1007;
    
    public TestOperationFailure(InternalSession is)
    {
        super("Test Operation 7", is);
        SetProgress(0);
    }
    

    public void PerformOperation()
    {
        long startTime = System.currentTimeMillis();
        long stopTime = startTime + 2 * 60 * 1000;
        int i = 1;
        while (System.currentTimeMillis() < stopTime)
        {
        	i++;
        	try {
				// Interruptions are swallowed, so the loop keeps running until the deadline.
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
        }
        SetResultState(282610, "Operation completed successfully.");
    }

}
