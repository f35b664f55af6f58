package com.lansadex.automationserver.agents.crawling.interfaces.event;

/**
 * This interface defines a listener for crawl node events
 */
public interface ICrawlNodeEventListener extends ICrawlEventListener {

	/**triggered when crawl node event occur
	 * @param event crawl node event
	 */
	public void onNodeEvent(ICrawlNodeEvent event);
}
