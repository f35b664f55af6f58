package com.lansadex.automationserver.agents.crawling.event;

import com.lansadex.automationserver.agents.crawling.interfaces.IPTCrawlNode;
import com.lansadex.automationserver.agents.crawling.interfaces.event.ICrawlNodeEvent;

/**
 * Base class for all Crawl-related event classes.
 */
public class CrawlNodeEvent implements ICrawlNodeEvent {
	
	private Object eventSource;
	private IPTCrawlNode eventNode;
	
	/**
	 * CrawlNodeEvent just "passes through" the source and node provided in 
	 * its constructor via its accessor methods.
	 */
	CrawlNodeEvent(Object eventSource, IPTCrawlNode eventNode) {
		// Both values are stored as given, including null. The constructor is package-private, so
		// only classes in this package can extend it.
		this.eventNode = eventNode;
		this.eventSource = eventSource;
	}

	/*
	 * (non-Javadoc)
	 * @see com.lansadex.automationserver.agents.crawling.interfaces.event.ICrawlNodeEvent#getEventNode()
	 */
	@Override
  public IPTCrawlNode getEventNode() {
		return eventNode;
	}

	/*
	 * (non-Javadoc)
	 * @see com.lansadex.automationserver.agents.crawling.interfaces.event.ICrawlNodeEvent#getEventSource()
	 */
	@Override
  public Object getEventSource() {
		return eventSource;
	}
}
