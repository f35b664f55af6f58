/*
 * Returns every data source provider attached to a batch's nodes to the crawl's provider pool, and
 * detaches it from its node. Clearing the node's reference after the return means a later pass
 * over the same nodes finds null and does not return the provider a second time.
 */
package com.lansadex.automationserver.agents.crawling.processors;

import com.lansadex.automationserver.agents.crawling.interfaces.IPTCrawl;
import com.lansadex.automationserver.agents.crawling.interfaces.IPTCrawlNode;
import com.lansadex.automationserver.agents.crawling.util.PTCrawlNodeProcessor;
import com.lansadex.automationserver.server.PTAutomationServer;
import com.lansadex.automationserver.util.ASLogComponents;
import com.lansadex.openkernel.log.IOKLogger;
import com.lansadex.server.IPTDataSourceProvider;

public class PTProviderReleaseProcessor extends PTCrawlNodeProcessor
{
	/**
	 * Hides the inherited logger.
	 */
	protected IOKLogger logger = PTAutomationServer.getLogService().GetLogger(ASLogComponents.Agent,
			PTProviderReleaseProcessor.class);

	public PTProviderReleaseProcessor(IPTCrawl crawl)
	{
		super(crawl, "ProviderReleaseProcessor");
	}

	protected void SafeProcess(IPTCrawlNode[] nodes) throws Exception
	{
		// release attached providers
		for (int count = 0; count < nodes.length; count++)
		{
			IPTDataSourceProvider provider = nodes[count].AttachedProvider();
			if (provider != null)
			{
				logger.Debug("SafeProcess(): returning {0} to the pool", provider);
				// Nodes without a provider are skipped; an exception from the pool ends the loop
				// and leaves later nodes' providers attached.
				m_crawl.ProviderPool().ReturnProvider(provider);
				nodes[count].SetAttachedProvider(null);
			}
		}
	}
}
