/*
 * Accepts every crawl node and broadcasts a CrawlNodeProcessedEvent for it through the inherited
 * node event broadcaster, then returns the node unchanged. Listeners see the node in whatever
 * state it has when this processor runs, including a kind of INVALID.
 */
package com.lansadex.automationserver.agents.crawling.processors;

import com.lansadex.automationserver.agents.crawling.event.CrawlNodeProcessedEvent;
import com.lansadex.automationserver.agents.crawling.interfaces.IPTCrawl;
import com.lansadex.automationserver.agents.crawling.interfaces.IPTCrawlNode;
import com.lansadex.automationserver.agents.crawling.interfaces.IPTCrawlNodeProcessor;
import com.lansadex.automationserver.agents.crawling.util.PTCrawlNodeProcessor;
import com.lansadex.automationserver.server.PTAutomationServer;
import com.lansadex.automationserver.util.ASLogComponents;
import com.lansadex.openkernel.log.IOKLogger;

public class PTLastProcessor extends PTCrawlNodeProcessor implements IPTCrawlNodeProcessor
{
	/**
	 * This field hides the inherited logger.
	 */
	protected IOKLogger logger = PTAutomationServer.getLogService().GetLogger(ASLogComponents.Agent,
			PTLastProcessor.class);

	public PTLastProcessor(IPTCrawl crawl)
	{
		super(crawl, "PTLastProcessor");
	}

	protected boolean ShallProcess(IPTCrawlNode node, Object additionalInfo)
			throws Exception
	{
		// do always
		
		return true;
	}
	
	protected IPTCrawlNode DoProcess( IPTCrawlNode node, Object additionalInfo )
			throws Exception
	{
		//iterate over all processor listeners and notify them about processing of a node
		m_nodeEventBroadcaster.broadcast( new CrawlNodeProcessedEvent( this, node ) );
			
		
		// The same node object goes to listeners and is passed on, so listeners hold the instance
		// that continues down the chain.
		return node;
	}
}
