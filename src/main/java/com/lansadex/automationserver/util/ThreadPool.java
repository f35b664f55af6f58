package com.lansadex.automationserver.util;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs each task on a daemon worker thread. Up to numberOfThreads idle workers are kept; when
 * every worker is busy a new one is started, so a long task (the communicator, a job controller)
 * never holds back the next one. A task that throws does not end its worker.
 */
public class ThreadPool
{
	private final ThreadPoolExecutor m_Executor;

	public ThreadPool(int numberOfThreads)
	{
		m_Executor = new ThreadPoolExecutor(numberOfThreads, Integer.MAX_VALUE, 60, TimeUnit.SECONDS,
			new SynchronousQueue(), new ThreadFactory()
			{
				public Thread newThread(Runnable r)
				{
					Thread t = new Thread(r);
					t.setDaemon(true);
					return t;
				}
			});
	}

	/**
	 * Hands the task to a worker.
	 * @throws InterruptedException if the pool has been stopped
	 */
	public void execute(final Runnable target) throws InterruptedException
	{
		try
		{
			m_Executor.execute(new Runnable()
			{
				public void run()
				{
					try
					{
						target.run();
					}
					catch (Throwable t)
					{
						// the worker outlives its task
					}
				}
			});
		}
		catch (RejectedExecutionException ex)
		{
			throw new InterruptedException("The thread pool has been stopped.");
		}
	}

	/** Interrupts every worker and accepts no more tasks. */
	public void stopRequestAllWorkers()
	{
		m_Executor.shutdownNow();
	}
}
