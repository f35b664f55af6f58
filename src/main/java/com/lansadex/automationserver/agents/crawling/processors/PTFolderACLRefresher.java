/*
 * Rebuilds the ACL of folders that already exist for container nodes, but only when bit 0x40000 of
 * the crawler settings is set. For each such node it borrows a crawl provider and attaches it to
 * the node's bag. It then passes the folder, the provider, the crawler's card ACL and the optional
 * sync map to the crawl's ACL utilities, asking them to clear all but approval permissions.
 */
package com.lansadex.automationserver.agents.crawling.processors;

import com.lansadex.automationserver.agents.crawling.interfaces.IPTCrawl;
import com.lansadex.automationserver.agents.crawling.interfaces.IPTCrawlNode;
import com.lansadex.automationserver.agents.crawling.interfaces.IPTCrawlNodeProcessor;
import com.lansadex.automationserver.agents.crawling.util.PTCrawlNodeProcessor;
import com.lansadex.server.IPTACLSyncMap;
import com.lansadex.server.IPTDataSourceCrawlProvider;
import com.lansadex.server.IPTFolder;
import com.lansadex.server.IPTSession;
import com.lansadex.server.impl.core.PTSession;

public class PTFolderACLRefresher extends PTCrawlNodeProcessor
    implements IPTCrawlNodeProcessor {
	
	
	
	private final boolean m_importACL;
	private final IPTACLSyncMap m_aclSyncMap;
	
   public PTFolderACLRefresher(IPTCrawl crawl) {
       super(crawl, "PTFolderACLRefresher");
       int settings = crawl.Crawler().GetSettings();
		m_refreshACL = (settings & 0x40000) != 0;
		m_importACL = (settings & 0x2000) != 0;
		
		// The sync map is opened only when bit 0x2000 of the settings is set, through a session
		// impersonating user 1, and is bound to the crawl's data source; otherwise it stays null.
		if(m_importACL){
			IPTSession admin_session = ((PTSession) m_session).GetInternalSession().ImpersonateUser(1);
			m_aclSyncMap = (IPTACLSyncMap) admin_session.OpenGlobalObject(3, false);
			m_aclSyncMap.SetDataSourceID(m_crawl.DataSourceID());
		}
    else
			m_aclSyncMap = null;
   }
   
   
   
   private final boolean m_refreshACL;

   protected boolean ShallProcess(IPTCrawlNode node, Object isNewCache)
       throws Exception
   {
       // Only container nodes that have both existing objects and a folder are refreshed, and only
       // while refreshing is on.
       return (node.Kind() == IPTCrawlNode.CONTAINER) &&
           m_refreshACL &&
           (node.ExistingObjects() != null) &&
           (node.Folder() != null);
   }

   protected IPTCrawlNode DoProcess(IPTCrawlNode node, Object isNewCache)
       throws Exception
   {
       logger.Debug("PTFolderACLRefresher.Process " + node.FullName());
		boolean modified=false;
	   IPTDataSourceCrawlProvider provider = null;
	   
	   try{
		IPTFolder folder = node.Folder();
		provider=m_crawl.ProviderPool().BorrowCrawlProvider();
		provider.AttachToContainerNode(node.Bag(), 2);
		boolean clearACL=false;
		boolean clearAllButApprovalPermissions=true;
		modified=m_crawl.ACLUtils().BuildACL(folder,provider,m_aclSyncMap,m_crawl.Crawler().GetCardACL(),clearACL,clearAllButApprovalPermissions,m_importACL);
       }
		finally{
			// Runs in finally, so the provider goes back to the pool even when BuildACL throws.
			m_crawl.ProviderPool().ReturnProvider(provider);
		}
	
       return node;
   }
}
