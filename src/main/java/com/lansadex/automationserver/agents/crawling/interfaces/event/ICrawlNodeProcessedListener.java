package com.lansadex.automationserver.agents.crawling.interfaces.event;

/**
 * This interface defines an event listener to a crawled node that was processed
 */
public interface ICrawlNodeProcessedListener extends ICrawlNodeEventListener {
	/**
	 * @param event the  event triggered ,when a node is processed
	 */
	public void onNodeEvent(ICrawlNodeProcessedEvent event);
}
