package com.lansadex.automationserver.agents.crawling.interfaces.event;

/**
 * This interface defines an event fired by a single crawl
 */
public interface ICrawlEvent {
	 /**
	  * The result is typed as Object, so listeners must cast it to the type they expect.
	  */
	 public Object getEventSource();
}
