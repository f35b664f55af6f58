package com.lansadex.automationserver.agents.crawling.interfaces.event;

import com.lansadex.automationserver.agents.crawling.interfaces.IPTCrawlNode;

/**
 * This interface defines an event fired on a crawl node
 */
public interface ICrawlNodeEvent extends ICrawlEvent {
	/**@return the node that event is fired on
	 */
	public IPTCrawlNode getEventNode();
}
