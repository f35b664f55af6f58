/*
 * On a mirroring crawl, stamps each folder tied to a container node with the job start time,
 * issuing one UPDATE_TOUCH_FOLDER command per folder. Folder IDs come from the node's existing
 * objects if there are any, otherwise from the node's own folder; a node with neither is returned
 * as it is. PTFolderReconciler binds the same job start time into its SELECT_UNTOUCHED_FOLDERS
 * query.
 */
package com.lansadex.automationserver.agents.crawling.processors;

import com.lansadex.automationserver.agents.AgentsPkgSQL;
import com.lansadex.automationserver.agents.crawling.interfaces.IPTCrawl;
import com.lansadex.automationserver.agents.crawling.interfaces.IPTCrawlNode;
import com.lansadex.automationserver.agents.crawling.interfaces.IPTCrawlNodeProcessor;
import com.lansadex.automationserver.agents.crawling.util.PTCrawlNodeProcessor;
import com.lansadex.automationserver.server.PTAutomationServer;
import com.lansadex.openfoundation.util.XPDateTime;
import com.lansadex.openkernel.db.IOKDBCommand;
import com.lansadex.server.IPTServerContext;

public class PTFolderToucher
	extends PTCrawlNodeProcessor
	implements IPTCrawlNodeProcessor
{
	public PTFolderToucher(IPTCrawl crawl)
	{
		super(crawl, "PTFolderToucher");
		
		int settings = crawl.Crawler().GetSettings();
		
		// Bit 0x20000 of the crawler settings is read once; when it is clear, ShallProcess rejects
		// every node.
		m_mirroring = (settings & 0x20000) != 0;
	}

	protected boolean ShallProcess(IPTCrawlNode node, Object moreInfo)
		throws Exception
	{
		return ((node.Kind() == IPTCrawlNode.CONTAINER) && m_mirroring);
	}

	protected IPTCrawlNode DoProcess(IPTCrawlNode node, Object moreInfo)
		throws Exception
	{
		int folderIDs[] = null;
		
		// Existing objects take precedence: all of their IDs are stamped, and the node's folder is
		// consulted only when there are none.
		if (node.ExistingObjects() != null)
		{
			folderIDs = node.ExistingObjects().m_objectIDs;
		}
		else if (node.Folder() != null)
		{
			folderIDs = new int[1];
			
			// A one-element array lets a newly created folder go through the same path as existing
			// ones; its ID is read through IPTServerContext.
			folderIDs[0] = ((IPTServerContext) node.Folder()).GetObjectID();
		}
		
		if (folderIDs != null)
		{
			MarkFolders(folderIDs);
		}

		return node;
	}

	private void MarkFolders(int folderIDs[])
	{
		for (int i = 0; folderIDs != null && i < folderIDs.length; i++)
		{
			MarkFolder(folderIDs[i]);
		}
	}

	private void MarkFolder(int folderID)
	{
		final String strQuery = AgentsPkgSQL.GetQuery("UPDATE_TOUCH_FOLDER");
		
		IOKDBCommand command = 
			PTAutomationServer.getDatabaseService().CreatePTCommand(strQuery);
	
		// The stamp binds to parameter 0 and the folder ID to parameter 1; a fresh command is
		// created and executed for each folder.
		command.SetDate(0, m_stamp);
		command.SetInt(1, folderID);
		
		command.Execute();
	}
	
	/**
	 * Initialized right after the superclass constructor and before the constructor body, so every
	 * node in this processor's run gets the same stamp value.
	 */
	private final XPDateTime m_stamp = new XPDateTime(m_crawl.Operation().GetJobStartTime());
	
	private final boolean m_mirroring;
}
