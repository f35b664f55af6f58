/*
 * Mirrors the source's folder tree. It asks for container nodes and runs each node through one
 * pre-processor, a card-then-folder processor chain and three post-processors. The inner
 * NodeEventAdapter routes nodes: the root goes straight to the crawlable queue, children go to the
 * ready-for-processing queue, and a processed container returns to the crawlable queue so its
 * children are listed. Children are therefore created only after their parent folder has been
 * processed and given a folder ID. When the provider says a document can sit in several folders,
 * repeat sightings are collected in the mirroredReferences list instead of being processed again.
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
import com.lansadex.automationserver.agents.crawling.processors.PTCardReconciler;
import com.lansadex.automationserver.agents.crawling.processors.PTCardRefresher;
import com.lansadex.automationserver.agents.crawling.processors.PTCardSubmitter;
import com.lansadex.automationserver.agents.crawling.processors.PTCardToucher;
import com.lansadex.automationserver.agents.crawling.processors.PTFirstTimeCrawlChecker;
import com.lansadex.automationserver.agents.crawling.processors.PTFolderACLRefresher;
import com.lansadex.automationserver.agents.crawling.processors.PTFolderCreator;
import com.lansadex.automationserver.agents.crawling.processors.PTFolderFiller;
import com.lansadex.automationserver.agents.crawling.processors.PTFolderFinder;
import com.lansadex.automationserver.agents.crawling.processors.PTFolderReconciler;
import com.lansadex.automationserver.agents.crawling.processors.PTFolderRefresher;
import com.lansadex.automationserver.agents.crawling.processors.PTFolderSubmitter;
import com.lansadex.automationserver.agents.crawling.processors.PTFolderToucher;
import com.lansadex.automationserver.agents.crawling.processors.PTLastProcessor;
import com.lansadex.automationserver.agents.crawling.processors.PTMirroredReferenceProcessor;
import com.lansadex.automationserver.agents.crawling.processors.PTProviderReleaseProcessor;
import com.lansadex.automationserver.agents.crawling.util.PTCrawlNodeProcessor;
import com.lansadex.automationserver.server.PTAutomationServer;
import com.lansadex.automationserver.util.ASLogComponents;
import com.lansadex.openkernel.log.IOKLogger;
import com.lansadex.server.IPTCrawler;
import com.lansadex.server.IPTDataSourceCrawlProvider;
import com.lansadex.server.impl.core.ProvidersFactory;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class PTMirrorCrawl extends PTCrawl implements IPTCrawl{
	protected IOKLogger logger = PTAutomationServer.getLogService().GetLogger(
			ASLogComponents.Agent, PTMirrorCrawl.class);
	
	/**
	 * One adapter per crawl; getNodeEventAdapter hands out this same instance, so all events for
	 * the crawl go through it.
	 */
	NodeEventAdapter nodeEventAdapter;
	
	/**
	 * Set once in the constructor from the provider's capability; it decides whether created nodes
	 * are checked against the visited set.
	 */
	private boolean keepTrackOfDocsInMultipleFolders;
	
	private List mirroredReferences;
	
	public PTMirrorCrawl(IPTCrawler crawler, PTCrawlerAgent operation ){
		super(crawler, operation);
		
		this.nodeEventAdapter = new NodeEventAdapter();

		// The provider is created only to ask one capability; it is not kept.
		String m_dataSourceCrawlProviderCLSID = this.m_dataSource.GetDataSourceProvider().GetDataSourceCrawlProviderCLSID();
		IPTDataSourceCrawlProvider provider = ProvidersFactory.CreateDataSourceCrawlProvider(m_dataSourceCrawlProviderCLSID);
		// capability 5: the same document may appear in several folders
		this.keepTrackOfDocsInMultipleFolders = provider.QueryCapability(5)==1 ? true: false;
		
		// Wrapped in a synchronized list so that each add from the event adapter and each access
		// through the getter is serialized.
		this.setMirroredReferences(Collections.synchronizedList(new LinkedList()));

	}
	
	public boolean WantContainerNodes() {
		return true;		
	}
	
	public PTCrawlNodeProcessor[] PreparePreProcessors() {
        PTCrawlNodeProcessor[] processors = new PTCrawlNodeProcessor[] { 
        		new PTFirstTimeCrawlChecker(this)
         };
        return processors;
    }
	public PTCrawlNodeProcessor[] PrepareProcessors() {
        PTCrawlNodeProcessor[] processors = new PTCrawlNodeProcessor[] { 
        		new PTCardFinder(this),
        		new PTCardRefresher(this),
        		new PTCardACLRefresher(this),
        		new PTProviderReleaseProcessor(this),
		        new PTCardCreator(this),
		        new PTCardFiller(this),
		        new PTCardSubmitter(this),
		        new PTCardToucher(this),
		        new PTFolderFinder(this),
		        new PTFolderRefresher(this),
		        new PTFolderACLRefresher(this),
		        new PTFolderCreator(this),
		        new PTFolderFiller(this),
		        new PTFolderSubmitter(this),
		        new PTFolderToucher(this),
		        new PTLastProcessor(this)
         };
        return processors;
    }

    public PTCrawlNodeProcessor[] PreparePostProcessors() {
        PTCrawlNodeProcessor[] processors = new PTCrawlNodeProcessor[] { 
        		new PTMirroredReferenceProcessor(this),
        		new PTCardReconciler(this),
        		new PTFolderReconciler(this)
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
		// Processing feeds work back into the crawlable queue, because a processed container is
		// re-queued for traversal. An empty crawlable queue alone therefore does not mean the
		// crawl is done. Both queues must be empty and both in-flight counters must be zero.
		return !this.nodeManager.moreCrawlableNodes() && 
			!this.getNodeManager().moreReadyNodes() && 
			(this.getCrawlRuntimeInfo().getNumNodesBeingProcessed().get() == 0) && 
			(this.getCrawlRuntimeInfo().getNumNodesBeingTraversed().get() == 0);
	}
	public boolean shouldTrackMirroredRefs() {
		return this.keepTrackOfDocsInMultipleFolders;
	}
	
	public class NodeEventAdapter extends CrawlNodeEventAdapter {
		Object visitedCheckAndUpdateLock = new Object();
		public void onNodeEvent(ICrawlNodeCreatedEvent event){
			// The created counter is bumped for every node, including ones later discarded or
			// recorded as mirrored references.
			crawlRuntimeInfo.numNodesCreated.increment();
			IPTCrawlNode node = event.getEventNode();
			IPTCrawlNode parent = event.getParentNode();
				
			logger.Debug("onNodeCreated(): created {0} ", node.FullName());
			// The root is traversed at once and never enters the processing queue.
			if(node.Depth() == 0){
				nodeManager.putCrawlableNode(node);
			}
			else{
				// Depth-1 nodes keep the parent folder ID they already carry; deeper nodes take
				// the parent's folder ID, which is set because parents are traversed only after
				// processing.
				if(node.Depth() > 1){
					node.SetParentFolderID(parent.FolderID());
				}
				if(node.ParentFolderID() != 0){
					if (shouldTrackMirroredRefs()){
						// addVisited returning true marks a first sighting, so only the first
						// occurrence of a document is processed; later ones are kept for the
						// post-processors to handle through getMirroredReferences.
						if (nodeManager.getVisitedNodes().addVisited(node)){
								logger.Debug("onNodeCreated(): {0} has not been visited; adding to processor-ready queue", node.FullName());
								nodeManager.putReadyForProcessingNode(node);
						}
						else{
							getMirroredReferences().add(node);
							logger.Debug("onNodeCreated(): {0} already visited; adding to the list of mirrored refernces", node.FullName());
						}
					}
					else
						nodeManager.putReadyForProcessingNode(node);
				}
				else{
					// The node is put on neither queue, so it and anything under it are dropped
					// from this crawl.
					logger.Error("onNodeCreated(): Folder ID of {0} is 0 !!. Must discard the child {1} ", parent.FullName(), node.FullName());
				}
				
			}
		}
		public void onNodeEvent(ICrawlNodeTraversedEvent event){
			IPTCrawlNode node = event.getEventNode();
			logger.Debug("onNodeTraversed(): {0} traversed ", node.FullName());
		}
		
		public void onNodeEvent(ICrawlNodeProcessedEvent event){
			IPTCrawlNode processedNode = event.getEventNode();

			// folder node: crawl its children once it has been processed
			if (processedNode.Kind() == IPTCrawlNode.CONTAINER){
				// A container without a folder ID is never traversed, so its children are never
				// created.
				if (processedNode.FolderID()!= 0){
					logger.Debug("onNodeProcessed(): {0} hase been fully processed. Now get it's children ", processedNode.FullName());
						nodeManager.putCrawlableNode(processedNode);
				}
				else
					logger.Error("onNodeProcessed(): Folder ID of {0} is 0 !!. Node must be discarded ", processedNode.FullName());
			}
			logger.Debug("onNodeProcessed(): {0} processed ", processedNode.FullName());
			
		}
	}

	/**
	 * Returns the live shared list, not a copy, so callers see and change the crawl's own
	 * references.
	 */
	public List getMirroredReferences() {
		return mirroredReferences;
	}

	public void setMirroredReferences(List mirroredReferences) {
		this.mirroredReferences = mirroredReferences;
	}

}
