package com.lansadex.automationserver.test;

import com.lansadex.automationserver.shell.PTAbstractOperation;
import com.lansadex.automationserver.shell.PTJobShell;
import com.lansadex.server.impl.core.InternalSession;

/** TODO When you're bored, you might want to remove all TestOperationXXX classes from production code and put them where they belong - in the unit tests source */
public class TestOperationStopResponding extends PTAbstractOperation
{
    public TestOperationStopResponding(InternalSession is, PTJobShell shell)
    {
        super("Test Operation 3", is);
        m_JobShell = shell;
        SetProgress(0);
    }

    public void PerformOperation()
    {
        long startTime = System.currentTimeMillis();
        long stopTime = startTime + 60 * 1000;

        // Spins for 60 seconds without sleeping or reporting progress, so progress stays at 0 the
        // whole time.
        for (int i = 1; System.currentTimeMillis() < stopTime; ++i)
        {
        }

    	// Once the listener is stopped the thread parks forever. Interrupts are swallowed, so this
    	// never returns and never sets a result.
    	m_JobShell.StopListener();

    	// Never return from here
    	while(true)
    	{
            try
            {
			    Thread.sleep(10 * 1000);
            }
            catch (InterruptedException ex)
            {
            }
    	}
    }

    private PTJobShell m_JobShell = null;

    public static final int CLASS_ID = -1003;
}
