/*
 * Crawls without mirroring folders. WantContainerNodes is false, and only the card processors run.
 * The inner NodeEventAdapter sends documents straight to the ready-for-processing queue and sends
 * each container once to the crawlable queue for traversal. A lock makes the visited check and the
 * enqueue one step, so a folder reached by two paths is traversed once. Processing never feeds
 * back into traversal, so pulling is finished when traversal is.
 */
package com.lansadex.automationserver.agents.crawling;

import com.lansadex.automationserver.agents.PTCrawlerAgent;
import com.lansadex.automationserver.agents.crawling.event.CrawlNodeEventAdapter;
import com.lansadex.automationserver.agents.crawling.interfaces.IPTCrawl;
import com.lansadex.automationserver.agents.crawling.interfaces.IPTCrawlNode;
import com.lansadex.automationserver.agents.crawling.interfaces.event.ICrawlNodeCreatedEvent;
import com.lansadex.automationserver.agents.crawling.interfaces.event.ICrawlNodeEventAdapter;
import com.lansadex.automationserver.agents.crawling.interfaces.event.ICrawlNodeProcessedEvent;
import com.lansadex.automationserver.agents.crawling.interfaces.event.ICrawlNodeTraversedEvent;
import com.lansadex.automationserver.agents.crawling.processors.PTCardACLRefresher;
import com.lansadex.automationserver.agents.crawling.processors.PTCardCreator;
import com.lansadex.automationserver.agents.crawling.processors.PTCardFiller;
import com.lansadex.automationserver.agents.crawling.processors.PTCardFinder;
import com.lansadex.automationserver.agents.crawling.processors.PTCardRefresher;
import com.lansadex.automationserver.agents.crawling.processors.PTCardSubmitter;
import com.lansadex.automationserver.agents.crawling.processors.PTLastProcessor;
import com.lansadex.automationserver.agents.crawling.processors.PTProviderReleaseProcessor;
import com.lansadex.automationserver.agents.crawling.processors.PTRejectedCardFilter;
import com.lansadex.automationserver.agents.crawling.util.PTCrawlNodeProcessor;
import com.lansadex.automationserver.server.PTAutomationServer;
import com.lansadex.automationserver.util.ASLogComponents;
import com.lansadex.openkernel.log.IOKLogger;
import com.lansadex.server.IPTCrawler;

public class PTTaxonomizingCrawl extends PTCrawl implements IPTCrawl{

	NodeEventAdapter nodeEventAdapter;
	
	protected IOKLogger logger = PTAutomationServer.getLogService().GetLogger(
		ASLogComponents.Agent, PTTaxonomizingCrawl.class);
	
	public PTTaxonomizingCrawl(IPTCrawler crawler, PTCrawlerAgent operation ){
		super(crawler, operation);		
		
		this.nodeEventAdapter = new NodeEventAdapter();

	}
	
	/**
	 * Returning false means no folder nodes are processed.
	 */
	public boolean WantContainerNodes() {
		return false;		
	}


	/**
	 * PTRejectedCardFilter runs first, ahead of the finder and creators; PTLastProcessor stays at
	 * the end of the chain.
	 */
	public PTCrawlNodeProcessor[] PrepareProcessors() {
        PTCrawlNodeProcessor[] processors = new PTCrawlNodeProcessor[] { 
        		new PTRejectedCardFilter(this),
        		new PTCardFinder(this),
        		new PTCardRefresher(this),  
        		new PTCardACLRefresher(this),
        		new PTProviderReleaseProcessor(this),
		        new PTCardCreator(this),
		        new PTCardFiller(this),
		        new PTCardSubmitter(this),
		        new PTLastProcessor(this)
         };
        return processors;
    }

	/* (non-Javadoc)
	 * @see com.lansadex.automationserver.agents.crawling.interfaces.IPTCrawl#getNodeEventAdapter()
	 */
	public ICrawlNodeEventAdapter getNodeEventAdapter() {
		return this.nodeEventAdapter;
	}
	
	@Override
	public boolean completedPulling() {
		// The processed handler only logs and never re-queues, so nodes still waiting for
		// processing cannot add new traversal work. That is why only the crawlable queue and the
		// traversal counter are checked here.
		return !this.nodeManager.moreCrawlableNodes() && 
			(this.getCrawlRuntimeInfo().getNumNodesBeingTraversed().get() == 0);
	}
	
	public class NodeEventAdapter extends CrawlNodeEventAdapter {
		/**
		 * Guards the visited check and the update together for events handled by this adapter.
		 */
		Object visitedCheckAndUpdateLock = new Object();
		public void onNodeEvent(ICrawlNodeCreatedEvent event){
			crawlRuntimeInfo.numNodesCreated.increment();
			IPTCrawlNode node = event.getEventNode();
				
			logger.Debug("onNodeCreated(): created {0}", node.FullName());
			// Documents skip the visited set, so a document reached through two folders is queued
			// for processing twice.
			if(node.Kind() == IPTCrawlNode.DOCUMENT){
				nodeManager.putReadyForProcessingNode(node);
			}
			else if(node.Kind() == IPTCrawlNode.CONTAINER){
				// Without the lock, two threads could both see a container as unvisited and
				// enqueue it twice. The check and the add must stay inside the same block.
				synchronized(visitedCheckAndUpdateLock){
					if (nodeManager.getVisitedNodes().contains(node)){
						logger.Debug("onNodeCreated(): {0} already visited - skipping...", node.FullName());
					}
					else{
						// The node is enqueued before it is marked visited; inside the lock this
						// order cannot let a duplicate slip through.
						nodeManager.putCrawlableNode(node);
						nodeManager.getVisitedNodes().addVisited(node);
					}
				}
			}	

		}
		public void onNodeEvent(ICrawlNodeTraversedEvent event){
			IPTCrawlNode node = event.getEventNode();
			logger.Debug("onNodeTraversed(): {0} done", node.FullName());
		}
		
		public void onNodeEvent(ICrawlNodeProcessedEvent event){
			IPTCrawlNode processedNode = event.getEventNode();
			logger.Debug("onNodeProcessed(): {0} processed ", processedNode.FullName());
			
		}
	}
}
