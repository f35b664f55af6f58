package com.lansadex.automationserver.agents.crawling.interfaces.event;

/**
 * This interface defines an event listener to a node in crawl graph after it was traversed by crawl source
 */
public interface ICrawlNodeTraversedListener extends ICrawlNodeEventListener {
	/**
	 * This is an overload, so the compile-time type of the event argument decides which
	 * onNodeEvent is called.
	 */
	public void onNodeEvent(ICrawlNodeTraversedEvent event);

}
