package com.lansadex.automationserver.agents.crawling.interfaces.event;

/**
 * This interface defines a listener to single crawl events
 */
public interface ICrawlEventListener {
  /**
   * Entry point for every crawl event; the node listeners add more specific onNodeEvent overloads.
   */
  public void onEvent(ICrawlEvent event);
}
