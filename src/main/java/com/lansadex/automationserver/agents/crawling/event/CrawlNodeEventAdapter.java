package com.lansadex.automationserver.agents.crawling.event;

import com.lansadex.automationserver.agents.crawling.interfaces.event.ICrawlEvent;
import com.lansadex.automationserver.agents.crawling.interfaces.event.ICrawlNodeCreatedEvent;
import com.lansadex.automationserver.agents.crawling.interfaces.event.ICrawlNodeEvent;
import com.lansadex.automationserver.agents.crawling.interfaces.event.ICrawlNodeEventAdapter;
import com.lansadex.automationserver.agents.crawling.interfaces.event.ICrawlNodeProcessedEvent;
import com.lansadex.automationserver.agents.crawling.interfaces.event.ICrawlNodeTraversedEvent;

/**
 * Base class for ICrawlNodeEventAdapter implementations. Provides empty implementations
 * of methods in the ICrawlNodeEventAdapter interface.
 */
public abstract class CrawlNodeEventAdapter implements ICrawlNodeEventAdapter {
	/*
	 * (non-Javadoc)
	 * @see com.lansadex.automationserver.agents.crawling.interfaces.event.ICrawlNodeEventAdapter#onEvent(com.lansadex.automationserver.agents.crawling.interfaces.event.ICrawlEvent)
	 */
  @Override
  public void onEvent(ICrawlEvent event) {
		// nothing
	}

  /*
   * (non-Javadoc)
   * @see com.lansadex.automationserver.agents.crawling.interfaces.event.ICrawlNodeEventAdapter#onNodeEvent(com.lansadex.automationserver.agents.crawling.interfaces.event.ICrawlNodeEvent)
   */
  @Override
  public void onNodeEvent(ICrawlNodeEvent evt) {
    // nothing
  }

	/*
	 * (non-Javadoc)
	 * @see com.lansadex.automationserver.agents.crawling.interfaces.event.ICrawlNodeEventAdapter#onNodeEvent(com.lansadex.automationserver.agents.crawling.interfaces.event.ICrawlNodeProcessedEvent)
	 */
  @Override
  public void onNodeEvent(ICrawlNodeProcessedEvent evt) {
		// nothing
	}

	/*
	 * (non-Javadoc)
	 * @see com.lansadex.automationserver.agents.crawling.interfaces.event.ICrawlNodeEventAdapter#onNodeEvent(com.lansadex.automationserver.agents.crawling.interfaces.event.ICrawlNodeTraversedEvent)
	 */
  @Override
  public void onNodeEvent(ICrawlNodeTraversedEvent evt) {
		// nothing
	}

	/*
	 * (non-Javadoc)
	 * @see com.lansadex.automationserver.agents.crawling.interfaces.event.ICrawlNodeEventAdapter#onNodeEvent(com.lansadex.automationserver.agents.crawling.interfaces.event.ICrawlNodeCreatedEvent)
	 */
  @Override
  public void onNodeEvent(ICrawlNodeCreatedEvent evt) {
    // nothing
  }
}
