/*
 * Refreshes the access list of document cards that the crawl already has objects for. The
 * constructor reads two bits of the crawler settings. Bit 0x40000 must be set for any node to be
 * processed at all. Bit 0x2000 decides whether an ACL sync map is opened and import is requested.
 * DoProcess gets the node's card, or opens the first existing object. It attaches a pooled
 * provider if the node has none and hands the card, provider, sync map and crawler card ACL to the
 * crawl's ACL utilities.
 */
package com.lansadex.automationserver.agents.crawling.processors;

import com.lansadex.automationserver.agents.crawling.interfaces.IPTCrawl;
import com.lansadex.automationserver.agents.crawling.interfaces.IPTCrawlNode;
import com.lansadex.automationserver.agents.crawling.interfaces.IPTCrawlNodeProcessor;
import com.lansadex.automationserver.agents.crawling.util.PTCrawlNodeProcessor;
import com.lansadex.automationserver.server.PTAutomationServer;
import com.lansadex.automationserver.util.ASLogComponents;
import com.lansadex.openkernel.log.IOKLogger;
import com.lansadex.server.IPTACLSyncMap;
import com.lansadex.server.IPTAccessList;
import com.lansadex.server.IPTCard;
import com.lansadex.server.IPTDataSourceProvider;
import com.lansadex.server.IPTSession;
import com.lansadex.server.impl.core.PTSession;

/**
 * This class handles the refreshing of a card's ACLs. For this to occur, the crawl must have already crawled a card related to the node
 */
public class PTCardACLRefresher extends PTCrawlNodeProcessor implements IPTCrawlNodeProcessor {
	protected IOKLogger logger = PTAutomationServer.getLogService().GetLogger ( ASLogComponents.Agent , PTCardACLRefresher.class );
	private final boolean m_refreshACL;
	private final boolean m_importACL;
	private final IPTACLSyncMap m_aclSyncMap;
	
	public PTCardACLRefresher(IPTCrawl crawl) {
		super(crawl, "PTCardACLRefresher");
		int settings = crawl.Crawler().GetSettings();
		// Example: settings 0x42000 gives 0x40000 here and 0x2000 below, so both flags are true.
		m_refreshACL = 0 != (settings & 0x40000);
		m_importACL = 0 != (settings & 0x2000);
		if (m_importACL) {
			// the ACL sync map is opened as the administrator (user 1)
			IPTSession admin_session = ((PTSession)m_session).GetInternalSession().ImpersonateUser(1);
			// The map is opened once in the constructor as global object 3 and scoped to this
			// crawl's data source. The final field then serves every node this instance processes.
			m_aclSyncMap = (IPTACLSyncMap ) admin_session.OpenGlobalObject(3, false);
			m_aclSyncMap.SetDataSourceID(m_crawl.DataSourceID());
		} else {
			// Without import, BuildACL receives null for the sync map.
			m_aclSyncMap = null;
		}
	}
	
	/**
	 * The two null checks let DoProcess read m_objectIDs[0] without dereferencing null.
	 */
	protected boolean ShallProcess(IPTCrawlNode node, Object processorState) throws Exception {

		/*process only document nodes that already have existing objects, when ACL refresh is enabled */
		return  node.Kind() == IPTCrawlNode.DOCUMENT && 
		         m_refreshACL && 
		         node.ExistingObjects() != null &&
		         node.ExistingObjects().m_objectIDs !=null; 
	}

	protected IPTCrawlNode DoProcess(IPTCrawlNode node, Object processorState) throws Exception {
		logger.Debug("DoProcess(): "+node.FullName());
		boolean modified = false;
		/** Open the card of the first existing object */
		IPTCard card = node.Card();
		// A card already set by an earlier processor is reused. Otherwise the first existing
		// object is opened through the catalog and stored on the node, so later processors see it.
		if(card==null ){
		int objecId = node.ExistingObjects().m_objectIDs[0];
		card =   m_session.GetCatalog().OpenCard(objecId , false);
	    node.SetCard(card);
		}
		IPTDataSourceProvider provider = node.AttachedProvider();
		try {
			// The borrowed provider is attached to the card and stored on the node, so later work
			// on this node uses it without borrowing again.
			if (provider == null) {
				provider = m_crawl.ProviderPool().BorrowDataSourceProvider(); 
				m_crawl.AttachDataSourceProvider(provider,card);
				node.SetAttachedProvider(provider);
			}
			// Both clear flags are fixed here. Only m_importACL varies with the settings.
			boolean clearACL = true;
			boolean clearAllButApprovalPermissions = false;
			IPTAccessList ptCrawlerACL = m_crawl.Crawler().GetCardACL();
			modified = m_crawl.ACLUtils().BuildACL(card, provider, m_aclSyncMap,
						ptCrawlerACL, clearACL, clearAllButApprovalPermissions, m_importACL);
		} catch (Exception ex) {
			// The exception is logged and written to the job log at level 2 but not rethrown.
			// modified stays false, and the node is still returned.
			logger.Warn(ex, "ACL refresh failed for  " + node.FullName());
			m_operation.WriteToJobLog(2,
					ex + " ACL refresh failed for  " + node.FullName());
		}
		if (modified) {
			logger.Debug("DoProcess(): ACL was modified for " + node.FullName());
			// OR keeps bits set by other processors. For example, submit info 1 becomes 33.
			node.OrSubmitInfo(32);
		}
		return node;
	}

	
}
