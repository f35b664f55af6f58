package com.lansadex.automationserver.agents.crawling.interfaces.event;

/**
 * This interface defines an event fired by a crawled node that was processed
 */
public interface ICrawlNodeProcessedEvent extends ICrawlNodeEvent {

}
