package com.lansadex.automationserver.agents.crawling.interfaces.event;

/**
 * This interface defines an event fired by a node in crawl graph after it was traversed by crawl source
 * @see com.lansadex.automationserver.agents.crawling.interfaces.event.ICrawlNodeTraversedListener
 */
public interface ICrawlNodeTraversedEvent extends ICrawlNodeEvent {

}
