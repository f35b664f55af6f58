/*
 * For each container crawl node that carries existing object IDs, reopens the first recorded
 * folder through the session catalog, sets it on the node and logs at level 1 that the mirrored
 * folder already exists.
 */
package com.lansadex.automationserver.agents.crawling.processors;

import com.lansadex.automationserver.agents.crawling.interfaces.IPTCrawl;
import com.lansadex.automationserver.agents.crawling.interfaces.IPTCrawlNode;
import com.lansadex.automationserver.agents.crawling.interfaces.IPTCrawlNodeProcessor;
import com.lansadex.automationserver.agents.crawling.util.PTCrawlNodeProcessor;
import com.lansadex.server.IPTFolder;

public class PTFolderRefresher
	extends PTCrawlNodeProcessor
	implements IPTCrawlNodeProcessor
{
	public PTFolderRefresher(IPTCrawl crawl)
	{
		super(crawl, "PTFolderRefresher");
	}

	protected boolean ShallProcess(IPTCrawlNode node, Object moreInfo)
		throws Exception
	{
		return ((node.Kind() == IPTCrawlNode.CONTAINER) && (node.ExistingObjects() != null));
	}

	protected IPTCrawlNode DoProcess(IPTCrawlNode node, Object moreInfo)
		throws Exception
	{
		logger.Debug("PTFolderRefresher.Process " + node.FullName());

		// Only the first existing object ID is used; further IDs are ignored here, and an empty
		// array would throw.
		int folderID = node.ExistingObjects().m_objectIDs[0];

		IPTFolder folder = m_session.GetCatalog().OpenFolder(folderID, false);

		node.SetFolder(folder);

		m_operation.WriteToJobLog(
			1, 
			"Folder " + folder.GetName() + ", which mirrors a folder of the same name in the repository, already exists.");

		return node;
	}
	
}
