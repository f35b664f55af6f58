package com.lansadex.automationserver.agents.crawling.interfaces.event;

/**
 * This interface defines an adapter between crawl node for all crawl events listeners. This is used by crawl to manage all it node event listeners as a single item.
 * @see com.lansadex.automationserver.agents.crawling.interfaces.event.ICrawlNodeProcessedListener
 * @see com.lansadex.automationserver.agents.crawling.interfaces.event.ICrawlNodeTraversedListener
 * @see com.lansadex.automationserver.agents.crawling.interfaces.event.ICrawlNodeCreatedListener
 */
public interface ICrawlNodeEventAdapter extends ICrawlNodeProcessedListener, ICrawlNodeTraversedListener, ICrawlNodeCreatedListener{
	
	
}
