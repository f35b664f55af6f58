package com.lansadex.automationserver.agents.crawling.processors;

import com.lansadex.automationserver.agents.crawling.interfaces.IPTCrawl;
import com.lansadex.automationserver.agents.crawling.interfaces.IPTCrawlNode;
import com.lansadex.automationserver.agents.crawling.interfaces.IPTCrawlNodeProcessor;
import com.lansadex.automationserver.agents.crawling.util.PTCrawlNodeProcessor;
import com.lansadex.automationserver.server.PTAutomationServer;
import com.lansadex.automationserver.util.ASLogComponents;
import com.lansadex.openkernel.log.IOKLogger;
import com.lansadex.server.IPTCard;
import com.lansadex.server.IPTServerContext;

/**
 * This class is responsible for creating a new card for a document node
 */
public class PTCardCreator extends PTCrawlNodeProcessor implements IPTCrawlNodeProcessor {
	protected IOKLogger logger = PTAutomationServer.getLogService().GetLogger ( ASLogComponents.Agent , PTCardCreator.class );	
	private boolean m_mirroring;
	public PTCardCreator(IPTCrawl crawl) {
		super(crawl, "PTCardCreator");
		int settings = crawl.Crawler().GetSettings();
		// Bit 0x20000 of the crawler settings turns on mirroring.
		m_mirroring = 0 != (settings & 0x20000);	
	}
	
	/**
	 * PTCardFiller accepts the same nodes once a card is set. It therefore fills only those cards
	 * made here that exist before it runs.
	 */
	protected boolean ShallProcess(IPTCrawlNode node, Object processorState) throws Exception {

		/*should process only document nodes that don't hold card */
		return  node.Kind() == IPTCrawlNode.DOCUMENT && 
		         node.ExistingObjects() == null &&  //node has no premade card for it
		         node.Card() == null; // node has no card
	}

	protected IPTCrawlNode DoProcess(IPTCrawlNode node, Object processorState) throws Exception {
		logger.Debug("DoProcess " + node.FullName());
		long startTime = System.currentTimeMillis();
		IPTCard card = m_session.GetCatalog().CreateCard();
		// The card is attached to the node before it is configured. If a later setter throws, the
		// node keeps a card that is only partly set up.
		node.SetCard(card);
		card.SetCrawlerID(((IPTServerContext) m_crawl.Crawler()).GetObjectID());
		card.SetContentLanguage(m_crawl.Crawler().GetContentLanguage());
		// Initial card settings
		card.SetCardSettings(199, 1);
		// Additional card settings when mirroring
		if (m_mirroring) {
			card.SetCardSettings(199, 16);
		}
		// Clear the card's ACL
		((IPTServerContext)card).GetACL().Clear();
		// Logs the time elapsed since startTime.
		logger.PerformanceEnd ( "} Do Process " , startTime);	
		return node;
	}
	
}
