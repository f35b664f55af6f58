/*
 * When the settings bit with value 1 is set, marks document nodes invalid if their CRC was
 * rejected before for the same crawler. Each document node costs one
 * IS_DOCUMENT_PREVIOUSLY_REJECTED query with the crawler ID and CRC. A hit clears the node's card,
 * sets its kind to INVALID and increments crawl counter 5. With the bit clear, ShallProcess
 * rejects every node and no query runs.
 */
package com.lansadex.automationserver.agents.crawling.processors;

import com.lansadex.automationserver.agents.AgentsPkgSQL;
import com.lansadex.automationserver.agents.crawling.interfaces.IPTCrawl;
import com.lansadex.automationserver.agents.crawling.interfaces.IPTCrawlNode;
import com.lansadex.automationserver.agents.crawling.interfaces.IPTCrawlNodeProcessor;
import com.lansadex.automationserver.agents.crawling.util.PTCrawlNodeProcessor;
import com.lansadex.automationserver.server.PTAutomationServer;
import com.lansadex.automationserver.util.ASLogComponents;
import com.lansadex.openfoundation.util.XPCRC;
import com.lansadex.openkernel.db.IOKDBCursor;
import com.lansadex.openkernel.db.IOKDBResultSet;
import com.lansadex.openkernel.log.IOKLogger;
import com.lansadex.server.IPTCrawler;
import com.lansadex.server.IPTServerContext;

public class PTRejectedCardFilter extends PTCrawlNodeProcessor implements IPTCrawlNodeProcessor
{
	public PTRejectedCardFilter(IPTCrawl crawl)
	{
		super(crawl, "PTRejectedCardFilter");

		IPTCrawler crawler = crawl.Crawler();
		int settings = crawler.GetSettings();

		// The crawler ID is read only when the flag is on; otherwise it stays 0, which no query
		// uses because none runs.
		m_skipPreviouslyRejectedCards = ((settings & 1) != 0);

		if ( m_skipPreviouslyRejectedCards )
		{
			m_crawlerId = ((IPTServerContext)crawler).GetObjectID();
		}
	}

	protected boolean ShallProcess(IPTCrawlNode node, Object moreInfo) throws Exception
	{
		return ((node.Kind() == IPTCrawlNode.DOCUMENT) && m_skipPreviouslyRejectedCards);
	}

	protected IPTCrawlNode DoProcess(IPTCrawlNode node, Object moreInfo) throws Exception
	{
		logger.Debug("PTRejectedCardFilter.Process " + node.FullName());

		// This repeats the flag test from ShallProcess, so a direct call with the flag off logs
		// and returns the node unchanged.
		if ( m_skipPreviouslyRejectedCards && (node != null) )
		{
			logger.Debug("PTRejectedCardFilter.Process " + node.FullName());

			if (IsDocumentPreviouslyRejected(node.CRC()) )
			{
				// Clearing the card and marking the node INVALID happen together, and the counter
				// rises once per rejected node.
				node.SetCard(null);
				node.SetKind(IPTCrawlNode.INVALID);
				m_crawl.IncrementCounter(5);
			}
		}

		return node ;
	}

	private boolean IsDocumentPreviouslyRejected( XPCRC.XPCRCValue crc )
	{
		String strQuery = AgentsPkgSQL.GetQuery("IS_DOCUMENT_PREVIOUSLY_REJECTED");
		IOKDBCursor cursor = PTAutomationServer.getDatabaseService().CreatePTCursor(strQuery);

		// The crawler ID goes in position 0, then the two CRC halves; only whether any row comes
		// back matters.
		cursor.SetInt(0, m_crawlerId);
		cursor.SetInt(1, crc.m_crcA);
		cursor.SetInt(2, crc.m_crcB);

		final IOKDBResultSet results = cursor.Open(1);

		return !results.IsEmpty();
	}
	
	/**
	 * Field initializers run after the superclass constructor and before the constructor body, so
	 * the constructor's assignment overrides this default.
	 */
	boolean m_skipPreviouslyRejectedCards = false;
	int m_crawlerId = 0;

	/**
	 * Declares its own logger, which hides the inherited one for code in this class.
	 */
	protected IOKLogger logger = PTAutomationServer.getLogService().GetLogger(ASLogComponents.Agent,
			PTRejectedCardFilter.class);
}
