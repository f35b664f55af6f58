/*
 * Completes newly created folders. For container nodes that have a folder but no existing objects,
 * it names the folder after the node and builds its ACL through a borrowed crawl provider. Bit
 * 0x2000 of the crawler settings decides whether an ACL sync map is opened and whether BuildACL
 * keeps approval permissions. Failures are not rethrown: they are logged and written to the job
 * log, the node's folder is cleared, and one error code is also reported to the crawl as fatal.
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
import com.lansadex.server.marshalers.PTException;

/**
 * A node processor that sets the name and ACL on the folder
 * objects of new folder nodes.
 */
public class PTFolderFiller extends PTCrawlNodeProcessor 
    implements IPTCrawlNodeProcessor 
{
    /**
     * Pass the crawl on to the base class
     */
    public PTFolderFiller(IPTCrawl crawl) {
        // call the superclass constructors
        super(crawl, "PTFolderFiller");

		// Each instance has its own sync map: an importing crawler opens it and binds it to its
		// data source, a non-importing one leaves it null.
		int settings = crawl.Crawler().GetSettings();
		m_importACL = (settings & 0x2000) != 0;
		if(m_importACL){
			// The field initializer has already run when this check is reached, so m_aclSyncMap is
			// null here and the map is opened whenever importing is on.
			if(null == m_aclSyncMap){
				IPTSession admin_session = ((PTSession) m_session).GetInternalSession().ImpersonateUser(1);
				m_aclSyncMap = (IPTACLSyncMap) admin_session.OpenGlobalObject(3, false);
			}
			
			m_aclSyncMap.SetDataSourceID(m_crawl.DataSourceID());
		}
		else
			m_aclSyncMap = null;
    }

    protected boolean ShallProcess(IPTCrawlNode node, Object isNewCache) 
        throws  java.lang.Exception
    {
        return (node.Kind() == IPTCrawlNode.CONTAINER) &&
               (node.ExistingObjects() == null) &&
               (node.Folder() != null);
    }
                                                                                            
    protected IPTCrawlNode DoProcess(IPTCrawlNode node, Object isNewCache) 
        throws  java.lang.Exception
    {
        logger.Debug("PTFolderFiller.Process " + node.FullName());
        //catch the exception,
        try{
            IPTFolder folder = node.Folder();
            folder.SetName(node.Name());
    
            BuildNewFolderACL(node);
        }catch(Exception e){
        	// Only a PTException with error code 282611 is escalated through OnError; every
        	// exception, that one included, then falls through to the warning and the cleared
        	// folder below.
        	if ( e instanceof PTException ){
        		PTException pte = (PTException) e;
        		if ( pte.GetErrorCode() == 282611 ) {
        			m_operation.WriteToJobLog(2, e+"Fatal crawl error set while processing folder "+node.FullName()+" ERROR:"+pte.getMessage());
        			m_crawl.OnError(e, "Fatal Error gathering folder data");	
        		}
        	}
            logger.Warn(e,"Failed seeding folder information failed for " + node.FullName()); //NOI18N
            m_operation.WriteToJobLog(2, e+"Failed seeding folder information failed for " + node.FullName()); //NOI18N
            // Clearing the folder means later checks that require Folder() != null skip this node;
            // the node is still returned.
            node.SetFolder(null);
        }
          
        return node;
    }

	private void BuildNewFolderACL(IPTCrawlNode node) throws Exception
	{
		IPTDataSourceCrawlProvider provider = null;
		try {
			provider = m_crawl.ProviderPool().BorrowCrawlProvider();
			provider.AttachToContainerNode(node.Bag(), 2);
			
			// The two branches differ only in clearAllButApprovalPermissions, which is false
			// without ACL import and true with it; clearACL is false in both.
			if(!m_importACL){
				boolean clearACL = false;
				boolean clearAllButApprovalPermissions = false;
				m_crawl.ACLUtils().BuildACL(node.Folder(), provider,m_aclSyncMap,m_crawl.Crawler().GetCardACL(),clearACL,clearAllButApprovalPermissions,m_importACL);	
			}
			else{
				boolean clearACL = false;
				boolean clearAllButApprovalPermissions = true;
				m_crawl.ACLUtils().BuildACL(node.Folder(), provider,m_aclSyncMap,m_crawl.Crawler().GetCardACL(),clearACL,clearAllButApprovalPermissions,m_importACL);	
			}
		}
		finally {
			// Runs in finally, so a failing BuildACL still returns the provider to the pool.
			m_crawl.ProviderPool().ReturnProvider(provider);
		}
		
	}
    
   
	
	private final boolean m_importACL;
	private IPTACLSyncMap m_aclSyncMap = null;
}
