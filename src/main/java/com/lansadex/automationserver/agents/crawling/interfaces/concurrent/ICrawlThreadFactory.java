package com.lansadex.automationserver.agents.crawling.interfaces.concurrent;

import EDU.oswego.cs.dl.util.concurrent.ThreadFactory;

/**
 * As demanded by EDU.oswego.cs.dl.util.concurrent package, this interface wraps around thread creation used by the crawl.
 *
 */
public interface ICrawlThreadFactory extends ThreadFactory {
	/**
	 * Create new thread to handle command
	 * @param command command to handle with new thread
	 * @return the new thread
	 */
	public Thread newThread(Runnable command);
}
