package com.lansadex.automationserver.agents.crawling.interfaces.event;

/**
 * This interface defines an event listeners for node creation in crawl
 */
public interface ICrawlNodeCreatedListener extends ICrawlNodeEventListener {
	
	/**catches a crawled node creation events
	 * @param  event the node creation event
	 */
	public void onNodeEvent(ICrawlNodeCreatedEvent event);
}
