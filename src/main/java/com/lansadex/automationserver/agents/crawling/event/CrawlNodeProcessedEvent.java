package com.lansadex.automationserver.agents.crawling.event;

import com.lansadex.automationserver.agents.crawling.interfaces.IPTCrawlNode;
import com.lansadex.automationserver.agents.crawling.interfaces.event.ICrawlNodeProcessedEvent;

/**
 * Classes that implement ICrawlNodeEventAdapter may subscribe specifically to the "NodeProcessed"
 * event. Derived from CrawlNodeEvent, and provides access to the node that was processed.
 */
public class CrawlNodeProcessedEvent extends CrawlNodeEvent 
	implements ICrawlNodeProcessedEvent {

	/**
	 * Adds no state. The type alone routes it to the processed-event overload of onNodeEvent.
	 */
	public CrawlNodeProcessedEvent(Object eventSource, IPTCrawlNode eventNode) {
		super(eventSource, eventNode);
	}
	
}
