/*
 * Runs as a thread body that walks three nested loops of five steps each, naming every step by a
 * dotted path built from the thread name, and throws a RuntimeException when a path equals
 * THROW_HERE. The exception unwinds through each enclosing loop to run, which logs it and calls
 * Shutdown with code 282610 and the exception text. Each level checks Stop before a step and
 * sleeps 100 ms after it.
 */
package com.lansadex.automationserver.test;

import com.lansadex.automationserver.shell.PTAbstractOperation;
import com.lansadex.server.impl.core.InternalSession;

/**
 * Worker operation that throws when it reaches THROW_HERE, which makes the worker shut the operation down.
 */
public class TestOperationWithShutdown extends PTAbstractOperation implements Runnable
{
    public TestOperationWithShutdown(InternalSession is)
    {
        super("Test Operation With Shutdown", is);
    }

    @Override
    public void PerformOperation()
    {
        // must be empty
    }

    public void run()
    {
        final String here = Thread.currentThread().getName();
        m_logger.Debug("Worker " + here + " started");
        try
        {
            processGrandBatch(here);
        }
        catch (Exception e)
        {
            m_logger.Debug("Worker " + here + " has caught " + e);
            Shutdown(282610, "Exception " + e);
        }
        finally
        {
            m_logger.Debug("Worker " + here + " finished");
        }
    }

    private void processGrandBatch(final String where)
    {
        String here = null;
        for (int i = 0; i < BATCH_SIZE && !Stop(here = where + ".Grand" + i); i++)
        {
            // The check comes before the descent, so the matching step does no nested work and no
            // sleep.
            if (here.equals(THROW_HERE))
            {
                throw new RuntimeException("Exception " + here);
            }

            processRegularBatch(here);
            sleep(here);
        }
    }

    private void processRegularBatch(final String where)
    {
        String here = null;
        for (int i = 0; i < BATCH_SIZE && !Stop(here = where + ".Regular" + i); i++)
        {
            if (here.equals(THROW_HERE))
            {
                throw new RuntimeException("Exception " + here);
            }

            processSubBatch(here);
            sleep(here);
        }
    }

    private void processSubBatch(final String where)
    {
        String here = null;
        for (int i = 0; i < BATCH_SIZE && !Stop(here = where + ".Sub" + i); i++)
        {
            if (here.equals(THROW_HERE))
            {
                throw new RuntimeException("Exception " + here);
            }

            sleep(here);
        }
    }

    private void sleep(final String where)
    {
        try
        {
            Thread.sleep(100);
        }
        catch (InterruptedException e)
        {
            m_logger.Debug("Worker " + Thread.currentThread().getName() + " sleep was interrupted in " + where);
            // Restoring the interrupt flag makes every later Thread.sleep in this worker throw at
            // once, so after one interrupt the remaining steps run without pauses, each logging
            // its interruption.
            Thread.currentThread().interrupt();
        }
    }

    private boolean Stop(final String where)
    {
        boolean result = Stop();
        if (result)
        {
            m_logger.Debug("Stopped in " + where);
        }
        return result;
    }

    private Thread[] threads = new Thread[BATCH_SIZE];

    public static final int CLASS_ID = -1012;

    /**
     * With five steps per level, a regular step takes about 0.6 s and a grand step about 3.1 s, so
     * a Root2 thread throws after roughly 2×3.1 + 2×0.6 + 0.2 ≈ 7.6 s.
     */
    private static final int BATCH_SIZE = 5;

    private static final String THROW_HERE = "Root2.Grand2.Regular2.Sub2";
}
