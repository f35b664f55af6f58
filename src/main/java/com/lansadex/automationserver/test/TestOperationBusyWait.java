/*
 * Test operation for ID -1002 that keeps the CPU busy for two minutes (2 * 60 * 1000 = 120000 ms)
 * without sleeping or moving progress past 0, then reports result code 282609.
 */
package com.lansadex.automationserver.test;

import com.lansadex.automationserver.shell.PTAbstractOperation;
import com.lansadex.server.impl.core.InternalSession;

public class TestOperationBusyWait extends PTAbstractOperation
{
	public static final int CLASS_ID = -1002;
    
    public TestOperationBusyWait(InternalSession is)
    {
        super("Test Operation 2", is);
        SetProgress(0);
    }
    

    public void PerformOperation()
    {
        long startTime = System.currentTimeMillis();
        long stopTime = startTime + 2 * 60 * 1000;
        int i = 1;
        while (System.currentTimeMillis() < stopTime)
        	i++;
        SetResultState(282609, "Operation completed successfully.");
    }

}
