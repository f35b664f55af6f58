/*
 * Imports the content of document nodes that carry a new card and have no existing objects.
 * DoProcess looks up a suggested document type keyed by the bag's PTC_DTM_SECT and PTC_DOC_ID
 * values, and drops the card from the node when none matches. On a match it borrows a provider,
 * imports the document into the card through the data source and, if settings bit 0x2000 is set,
 * rebuilds the card's ACL with the sync map opened in the constructor. A failed import clears the
 * card's index file and the node's card.
 */
package com.lansadex.automationserver.agents.crawling.processors;

import com.lansadex.automationserver.agents.crawling.interfaces.IPTCrawl;
import com.lansadex.automationserver.agents.crawling.interfaces.IPTCrawlNode;
import com.lansadex.automationserver.agents.crawling.interfaces.IPTCrawlNodeProcessor;
import com.lansadex.automationserver.agents.crawling.util.PTCrawlNodeProcessor;
import com.lansadex.automationserver.server.PTAutomationServer;
import com.lansadex.automationserver.util.ASLogComponents;
import com.lansadex.openkernel.log.IOKLogger;
import com.lansadex.openkernel.util.OpenCode;
import com.lansadex.server.IPTACLSyncMap;
import com.lansadex.server.IPTAccessList;
import com.lansadex.server.IPTCard;
import com.lansadex.server.IPTDataSourceProvider;
import com.lansadex.server.IPTDocumentType;
import com.lansadex.server.IPTSession;
import com.lansadex.server.IPTTempfile;
import com.lansadex.server.impl.core.PTSession;

/**
 * This class responsible for adding the content of a card to a document object in the crawled system                   
 *
 */
public class PTCardFiller extends PTCrawlNodeProcessor implements IPTCrawlNodeProcessor {
	protected IOKLogger logger = PTAutomationServer.getLogService().GetLogger ( ASLogComponents.Agent , PTCardFiller.class );	
	private final boolean m_importACL;
	private final IPTACLSyncMap m_aclSyncMap;
	
	public PTCardFiller(IPTCrawl crawl) {
		super(crawl, "PTCardFiller");
		int settings = crawl.Crawler().GetSettings();
		// This is the same bit PTCardACLRefresher reads for its import flag. Here it decides both
		// whether the sync map is opened and whether DoProcess builds an ACL after import.
		m_importACL = 0 != (settings & 0x2000);	
		if (m_importACL) {
			// the ACL sync map is opened as the administrator (user 1)
			IPTSession admin_session = ((PTSession)m_session).GetInternalSession().ImpersonateUser(1);
			m_aclSyncMap = (IPTACLSyncMap ) admin_session.OpenGlobalObject(3, false);
			m_aclSyncMap.SetDataSourceID(m_crawl.DataSourceID());
		} else {
			m_aclSyncMap = null;
		}
	}
	
	/**
	 * This complements PTCardCreator, which takes document nodes with no existing objects and no
	 * card. This processor takes the same nodes once a card is present, so running the creator
	 * first hands its cards to the filler.
	 */
	protected boolean ShallProcess(IPTCrawlNode node, Object processorState) throws Exception {

		/*should process only document nodes that hold a new card */
		return  node.Kind() == IPTCrawlNode.DOCUMENT && 
		         node.ExistingObjects() == null &&  //node has no premade card for it
		         node.Card() != null; // node has card
	}

	protected IPTCrawlNode DoProcess(IPTCrawlNode node, Object processorState) throws Exception {
		logger.Debug("DoProcess(): "+node.FullName());
		IPTCard card = node.Card();
		// ShallProcess only accepts nodes that have a card, so this holds.
		OpenCode.Assert(card != null, "Unexpected null card");
		//retrieves document type from document type mapping, if one exists
		int sectionIdentifier = node.Bag().ReadAsInt("PTC_DTM_SECT");
		String sectionItemIdentifier = node.Bag().ReadAsString("PTC_DOC_ID");
		IPTDocumentType suggestedDocumentType = m_crawl.Crawler().GetDocumentTypeMap().GetSuggestedDocumentType(sectionIdentifier, sectionItemIdentifier);
		if (suggestedDocumentType == null) {
			m_crawl.LogMed("No Document Type mapping found for " + node.FullName() + ", with identifier " + sectionItemIdentifier + ", was found, so it will not be imported.");
			//since no document type mapping was found delete card from node
			node.SetCard(null);
		}
		else {
			// The provider is borrowed before the try, so the finally block can return it
			// whichever path the import takes.
			IPTDataSourceProvider provider = m_crawl.ProviderPool().BorrowDataSourceProvider();
			try {
				logger.Debug ( "[ DataSource.ImportDocumentEx" );
				m_crawl.DataSource().ImportDocumentEx(node.Bag(), suggestedDocumentType, card, false,provider);
				// The ACL step runs only after ImportDocumentEx returns normally. An exception
				// there jumps straight to the outer catch.
				if (m_importACL) {
					try {
						boolean bClearACL = true;
						boolean bImportACL = true;
						boolean clearAllButApprovalPermissions = false;
						IPTAccessList ptCrawlerACL = m_crawl.Crawler().GetCardACL();
						// The import flag is a constant true because this branch runs only when
						// m_importACL is set. A change ORs bit 1 into submit info, so 32 becomes
						// 33.
						boolean modified = m_crawl.ACLUtils().BuildACL(card,provider, m_aclSyncMap,ptCrawlerACL, bClearACL,clearAllButApprovalPermissions,bImportACL);
						if (modified) {
							node.OrSubmitInfo(1);
						}
					}
					catch (Exception ex) {
						// This inner catch keeps an ACL failure from reaching the outer catch, so
						// the imported card stays on the node.
						logger.Warn(ex, "ImportACL failed for " + node.FullName());
						m_operation.WriteToJobLog(2, ex + "ImportACL failed for " + node.FullName());
					}
				}
			}
			catch (Exception ex) {
	    		logger.Warn(ex, "ImportDocumentEx failed for " + node.FullName());
				m_operation.WriteToJobLog(2, ex + "ImportDocumentEx failed for " + node.FullName());
				// Counter 6 is raised once per node whose ImportDocumentEx throws. ACL failures
				// are caught above and never reach it.
				m_crawl.IncrementCounter(6);
				//delete tempfile to enable normal delete of card
				if (null != card) {
					IPTTempfile iptTempfile = card.GetIndexFile();
					iptTempfile.Delete(true);
				}
				//Delete card from node
				node.SetCard(null);
			}
			finally {
				logger.Debug ( "] DataSource.ImportDocumentEx" );
				// This runs on the no-ACL, ACL and failure paths alike, so each borrowed provider
				// goes back to the pool.
				m_crawl.ProviderPool().ReturnProvider(provider);
			}
		}
		logger.Debug ( "} Do Process() " );
		// The node is returned on every path. A null card marks a node with no type mapping or a
		// failed import.
		return node;
	}
	
}
