/*
 * Stores the folder of each container crawl node whose folder reports itself dirty through
 * IPTPersist, then increments crawl counter 9 and logs at level 2 that the folder was created.
 * Nodes without a folder, or with a clean one, pass through untouched.
 */
package com.lansadex.automationserver.agents.crawling.processors;

import com.lansadex.automationserver.agents.crawling.interfaces.IPTCrawl;
import com.lansadex.automationserver.agents.crawling.interfaces.IPTCrawlNode;
import com.lansadex.automationserver.agents.crawling.interfaces.IPTCrawlNodeProcessor;
import com.lansadex.automationserver.agents.crawling.util.PTCrawlNodeProcessor;
import com.lansadex.server.IPTFolder;
import com.lansadex.server.IPTPersist;

public class PTFolderSubmitter
	extends PTCrawlNodeProcessor
	implements IPTCrawlNodeProcessor
{
	public PTFolderSubmitter(IPTCrawl crawl)
	{
		super(crawl, "PTFolderSubmitter");
	}

	protected boolean ShallProcess(IPTCrawlNode node, Object moreInfo)
		throws Exception
	{
		return ((node.Kind() == IPTCrawlNode.CONTAINER) && (node.Folder() != null) && ((IPTPersist) node.Folder()).GetDirty());
	}

	protected IPTCrawlNode DoProcess(IPTCrawlNode node, Object moreInfo)
		throws Exception
	{
		logger.Debug("PTFolderSubmitter.Process " + node.FullName());

		IPTFolder folder = node.Folder();

		StoreFolder(folder);

		// The counter and the log line are reached only when StoreFolder returns normally; a
		// failed store propagates before either.
		m_crawl.IncrementCounter(9);

		m_operation.WriteToJobLog(
			2, 
			"Folder " + folder.GetName() + " has been created to mirror a folder of the same name in the repository.");

		return node;
	}
	
	/**
	 * Holds the object lock around Store; the finally block unlocks even when Store throws, so a
	 * failed store does not leave the folder locked.
	 */
	private void StoreFolder(IPTFolder folder)
	{
		try
		{
			folder.LockObject();
			folder.Store();
		}
		finally
		{
			folder.UnlockObject();
		}
	}
}
