package com.lansadex.automationserver.agents.crawling.interfaces.concurrent;

/**
 * All runnables running inside a crawl thread pool must implement this interface so thread names are set accordingly.
 *
 */
public interface ICrawlThreadPoolRunner extends Runnable {
	
	/**
	 * @return thread name
	 */
	public String getName();
	/**
	 * sets thread name
	 * @param string - new thread name
	 */
	public void setName(String string);

}
