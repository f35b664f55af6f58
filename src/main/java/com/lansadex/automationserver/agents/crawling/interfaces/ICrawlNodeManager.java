package com.lansadex.automationserver.agents.crawling.interfaces;

import com.lansadex.automationserver.agents.crawling.interfaces.event.ICrawlNodeEventAdapter;
import com.lansadex.automationserver.agents.crawling.util.BacklinkMap;
import com.lansadex.automationserver.agents.state.IPTDataStream;
import com.lansadex.automationserver.agents.state.IPTStreamable;

/**
 * This class manages the high level logic of the crawl. <br> It contains a queue of nodes waiting to be crawled and a queue of nodes that already been crawled
 * and are ready for processing.<br> The class manages the nodes through the crawl, and is responsible for signaling to the crawl when it can be stopped.
 */
public interface ICrawlNodeManager extends IPTStreamable {
	/**@return the next node waiting for crawl
	 */
	public IPTCrawlNode takeCrawlableNode();
	/** Registers a new node to wait in queue for crawl
	 * @param node the new node
	 */
	public void putCrawlableNode(IPTCrawlNode node);
	/**@return the next node that was crawled and is waiting for processing
	 */
	public IPTCrawlNode takeReadyForProcessingNode();
	/** Registers a new node that was crawled to be processed
	 * @param node the new node
	 */
	public void putReadyForProcessingNode(IPTCrawlNode node);
	/**@return true if there are still any documents waiting to be crawled
	 */
	public boolean moreCrawlableNodes();
	/**@return true if there are documents that were crawled and are waiting for processing
	 */
	public boolean moreReadyNodes();
	/**
	 * @return a batch of nodes that were crawled <br>
	 */
	public IPTCrawlNode[] NextBatch();
	/** 
	 * @param batchSize Max documents in batch
	 * @return a batch of nodes that were crawled <br>
	 */
	public IPTCrawlNode[] NextBatch(int batchSize);
	/** 
	 * @param stream The place to get the state from
	 * @return whether the state was streamed <br>
	 * @throws Exception
	 */
	public boolean StreamState(IPTDataStream stream) throws Exception;
	/**@return the current number of unprocessed documents
	 */
	public int getNumCrawlableNodes();
	/**@return the current number of ready for processing documents
	 */
	public int getNumReadyNodes();
	/**@return the event adaptor used to notify the crawler about crawl events
	 */
	public ICrawlNodeEventAdapter getNodeEventAdapter();
	/** Sets a new backlink map of crawled documents
	 * @param backlinkMap The backlink map of crawled documents
	 */
	public void setVisitedNodes(BacklinkMap backlinkMap);
	/**@return a backlink map of crawled documents
	 */
	public BacklinkMap getVisitedNodes();
}
