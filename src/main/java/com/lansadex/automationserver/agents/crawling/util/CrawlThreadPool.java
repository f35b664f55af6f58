package com.lansadex.automationserver.agents.crawling.util;

import EDU.oswego.cs.dl.util.concurrent.BoundedLinkedQueue;
import EDU.oswego.cs.dl.util.concurrent.Executor;
import EDU.oswego.cs.dl.util.concurrent.PooledExecutor;

import com.lansadex.automationserver.agents.crawling.interfaces.concurrent.ICrawlThreadPool;
import com.lansadex.automationserver.agents.crawling.interfaces.concurrent.ICrawlThreadPoolRunner;
import com.lansadex.automationserver.server.PTAutomationServer;
import com.lansadex.automationserver.util.ASLogComponents;
import com.lansadex.openkernel.log.IOKLogger;

/**
 * This class is a crawl threadpool.
 * It uses an underlying PooledExecutor and a bounded channel.
 * It is also responsible with creating worker threads using a custom ThreadFactory
 */
public class CrawlThreadPool implements ICrawlThreadPool
{
    protected IOKLogger logger;
	private PooledExecutor executor;
	private BoundedLinkedQueue channel;
	
    
	/**
	* Creates an  crawl thread pool.
	*@param _min minimum number of worker threads
	*@param _max maximum number of worker threads
	*@param _taskQueueSize the size of the task queue
	*@param _keepAlive the timeout ammount until a worker thread is closed
	*/
	public CrawlThreadPool(int _min, int _max, int _taskQueueSize, int _keepAlive) 
	{
		this.logger = PTAutomationServer.getLogService().GetLogger(ASLogComponents.Agent,CrawlThreadPool.class);
		logger.Debug("Creating Thread Pool");
		// The queue holds at most _taskQueueSize pending tasks. When it is full and the pool is at
		// its maximum, execute() blocks because of waitWhenBlocked().
		channel = new BoundedLinkedQueue(_taskQueueSize);
		// Threads are created up to _min first. Further tasks are queued, and threads beyond _min,
		// up to _max, start only when the queue refuses a task.
		executor = new PooledExecutor(channel, _min );
		// Set before any task runs, so every worker comes from this factory.
		executor.setThreadFactory( new CrawlWorkerThreadFactory() );
		executor.setMinimumPoolSize(_min);
		executor.setMaximumPoolSize(_max);
		// PooledExecutor takes the keep-alive time in milliseconds.
		executor.setKeepAliveTime(_keepAlive);
		//when a thread enters execute() and there are no new threads
		//to be created or available threads then wait
		executor.waitWhenBlocked();
	}
	
    
    /** This will return the executor that the <code>ICrawlThreadPool</code> uses. 
     *@see ICrawlThreadPool
     */	
	public Executor getExecutor()
	{
		return executor;
	}

	public boolean hasTasksToExcecute()
	{
		// Counts only queued tasks, not tasks already running on a worker.
		return !channel.isEmpty();
	}


    /** This will execute a task, any object that implements a run() method 
     *(in this case implementing ICrawlThreadPoolRunner will be executed as 
     * a task). Keep in mind that thread pools use worker threads to run the 
     * task so basically the pool is responsible with running the run method
     * @see ICrawlThreadPool
     */
	public void execute(ICrawlThreadPoolRunner runner)
	{
		try
		{
			logger.Debug("ThreadPool.execute: add a task to run");
			// Can block while the queue is full. If interrupted, the task is not submitted and
			// only a warning is logged.
			executor.execute(runner);
			logger.Debug("ThreadPool.execute: task added");
		}
		catch(InterruptedException ie)
		{
			logger.Warn("ThreadPool runner interrupted");
		}
	}
	
   
   
	/**
	 * Shuts the pool down with PooledExecutor.shutdownNow() and does not
	 * wait for the running tasks to finish.
          * @see ICrawlThreadPool
	*/
    public void shutdownNow()
    {
        logger.Debug("Shutting down thread pool ");
        //stop this thread from adding any other tasks
        executor.shutdownNow();
        try
        {
			//don't wait for the threads(tasks) to be finished
            executor.awaitTerminationAfterShutdown(0);
        }
        catch(InterruptedException ie)
        {
            logger.Warn("Thread pool shutdown was interrupted");
        }
        logger.Info("Thread pool was shut down");
    }
	
	/**
	 * PooledExecutor.shutdownAfterProcessingCurrentlyQueuedTasks() lets the queued tasks run,
	 * then waits at most <code>waitForAllCurrentTasksTimeout</code> for them to terminate.

          * @see ICrawlThreadPool
	*/
	public void shutdown(long waitForAllCurrentTasksTimeout)
    {
        logger.Debug("Shutting down thread pool ");
        //won't add any new tasks but will process the current ones
	    executor.shutdownAfterProcessingCurrentlyQueuedTasks();
        try
        {
			//wait at most <code>waitForAllCurrentTasksTimeout</code> for the pending tasks to finish 
			executor.awaitTerminationAfterShutdown(waitForAllCurrentTasksTimeout);
        }
        catch(InterruptedException ie)
        {
            logger.Warn("Thread pool shutdown was interrupted");
        }
        logger.Info("Thread pool was shut down");
    }

	/** This is used to dynamically adapt to size changes
	* of the underlying datastore
	*@see ICrawlThreadPool
	*/
	public void setMaxPoolSize(int size)
	{
		// Changes only the thread cap; the queue size set in the constructor stays the same.
		executor.setMaximumPoolSize(size);
	}
}
