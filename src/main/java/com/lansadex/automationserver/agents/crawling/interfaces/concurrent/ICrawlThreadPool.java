package com.lansadex.automationserver.agents.crawling.interfaces.concurrent;

import EDU.oswego.cs.dl.util.concurrent.Executor;

/**
 * This interface describes the thread pool class used by the crawl. Thread pools are used by the crawl to offer thread
 * reuse.
 *
 */
public interface ICrawlThreadPool {
	
	public Executor getExecutor();
	public boolean hasTasksToExcecute();
	/**
	 * Takes an ICrawlThreadPoolRunner rather than a plain Runnable so that pool threads can be
	 * given the runner's name.
	 */
	public void execute(ICrawlThreadPoolRunner processor);
	public void shutdownNow();
	public void shutdown(long timeout);
	public void setMaxPoolSize(int size);

}
