package com.lansadex.automationserver.agents.crawling.interfaces.event;

import com.lansadex.automationserver.agents.crawling.interfaces.IPTCrawlNode;

/**
 * This interface defines an event fired by a node creation in crawl. These event can be used to get node's parent node during creation.
 */
public interface ICrawlNodeCreatedEvent extends ICrawlNodeEvent {
	/**
	 * This is the parent of the created node; getEventNode returns the created node itself.
	 */
	public IPTCrawlNode getParentNode();
}
