/*
 * Simulates an operation whose process dies: PerformOperation writes nine numbered lines to
 * standard error and seventeen to standard output, then ends the whole JVM with exit status 1. It
 * never calls SetResultState, so the one outcome it produces is the captured output plus the
 * process exit code.
 */
package com.lansadex.automationserver.test;

import com.lansadex.automationserver.shell.PTAbstractOperation;
import com.lansadex.server.impl.core.InternalSession;

public class TestOperationWithCrash extends PTAbstractOperation
{
    public TestOperationWithCrash(InternalSession is)
    {
        super("TestOperationWithCrash", is);
        // Progress starts at 0 and is never advanced, because the process exits before any further
        // update.
        SetProgress(0);
    }

    @Override
    public void PerformOperation()
    {
    	// All nine stderr lines are written before the first stdout line, and each line carries
    	// its own number, so a captured log shows whether every line arrived and in what order.
    	System.err.println("ERR: TestOperationWithCrash will pretend to crash1");
    	System.err.println("ERR: TestOperationWithCrash will pretend to crash2");
    	System.err.println("ERR: TestOperationWithCrash will pretend to crash3");
    	System.err.println("ERR: TestOperationWithCrash will pretend to crash4");
    	System.err.println("ERR: TestOperationWithCrash will pretend to crash5");
    	System.err.println("ERR: TestOperationWithCrash will pretend to crash6");
    	System.err.println("ERR: TestOperationWithCrash will pretend to crash7");
    	System.err.println("ERR: TestOperationWithCrash will pretend to crash8");
    	System.err.println("ERR: TestOperationWithCrash will pretend to crash9");

    	System.out.println("OUT: TestOperationWithCrash will pretend to crash1");
    	System.out.println("OUT: TestOperationWithCrash will pretend to crash2");
    	System.out.println("OUT: TestOperationWithCrash will pretend to crash3");
    	System.out.println("OUT: TestOperationWithCrash will pretend to crash4");
    	System.out.println("OUT: TestOperationWithCrash will pretend to crash5");
    	System.out.println("OUT: TestOperationWithCrash will pretend to crash6");
    	System.out.println("OUT: TestOperationWithCrash will pretend to crash7");
    	System.out.println("OUT: TestOperationWithCrash will pretend to crash8");
    	System.out.println("OUT: TestOperationWithCrash will pretend to crash9");
    	System.out.println("OUT: TestOperationWithCrash will pretend to crash10");
    	System.out.println("OUT: TestOperationWithCrash will pretend to crash11");
    	System.out.println("OUT: TestOperationWithCrash will pretend to crash12");
    	System.out.println("OUT: TestOperationWithCrash will pretend to crash13");
    	System.out.println("OUT: TestOperationWithCrash will pretend to crash14");
    	System.out.println("OUT: TestOperationWithCrash will pretend to crash15");
    	System.out.println("OUT: TestOperationWithCrash will pretend to crash16");
    	System.out.println("OUT: TestOperationWithCrash will pretend to crash17");

    	// System.exit(1) stops the JVM with status 1 and does not return, so no result state or
    	// normal return reaches the caller and finally blocks further up the stack do not run.
    	System.exit(1);
    }

    public static final int CLASS_ID = -1014;
}
