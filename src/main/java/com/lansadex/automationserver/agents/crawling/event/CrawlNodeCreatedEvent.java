/*
 * Describes the creation of a crawl node. CrawlNodeEvent carries the source and the node, and this
 * class adds the new node's parent, which listeners read through getParentNode.
 */
package com.lansadex.automationserver.agents.crawling.event;

import com.lansadex.automationserver.agents.crawling.interfaces.IPTCrawlNode;
import com.lansadex.automationserver.agents.crawling.interfaces.event.ICrawlNodeCreatedEvent;

public class CrawlNodeCreatedEvent extends CrawlNodeEvent implements
    ICrawlNodeCreatedEvent {

  /**
   * Set only by the three-argument constructor; it stays null when the two-argument constructor is
   * used.
   */
  IPTCrawlNode parent;

  public CrawlNodeCreatedEvent(Object eventSource, IPTCrawlNode eventNode) {
    super(eventSource, eventNode);
  }

  /**
   * Creates the event with the parent of the created node.
   */
  public CrawlNodeCreatedEvent(Object eventSource, IPTCrawlNode eventNode,
      IPTCrawlNode parent) {
    super(eventSource, eventNode);
    this.parent = parent;
  }

  /*
   * (non-Javadoc)
   * @see com.lansadex.automationserver.agents.crawling.interfaces.event.ICrawlNodeCreatedEvent#getParentNode()
   */
  public IPTCrawlNode getParentNode() {
    // Null when the event was built without a parent.
    return parent;
  }

}
