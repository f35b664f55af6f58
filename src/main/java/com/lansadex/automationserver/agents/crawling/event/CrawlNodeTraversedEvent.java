/*
 * Marks a crawl node as traversed and adds nothing to CrawlNodeEvent, so its type alone selects
 * the traversed-event overloads of broadcast and onNodeEvent.
 */
package com.lansadex.automationserver.agents.crawling.event;

import com.lansadex.automationserver.agents.crawling.interfaces.IPTCrawlNode;
import com.lansadex.automationserver.agents.crawling.interfaces.event.ICrawlNodeTraversedEvent;

public class CrawlNodeTraversedEvent extends CrawlNodeEvent 
	implements ICrawlNodeTraversedEvent {

	public CrawlNodeTraversedEvent(Object eventSource, IPTCrawlNode eventNode) {
		super(eventSource, eventNode);
	}	
}
