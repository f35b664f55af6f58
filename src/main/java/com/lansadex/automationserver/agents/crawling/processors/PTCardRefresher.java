/*
 * For document nodes that PTCardFinder matched to existing cards, either logs that the card was
 * deleted or refreshes the existing cards and flags them for resubmission. The constructor reads
 * the refresh and retax bits. DoProcess counts each node, skips deleted matches, then calls
 * RefreshExistingCards, which opens each card and attaches the first to the node. Each card is
 * refreshed in memory under an object lock, with a provider borrowed from the crawl's pool.
 * Retaxing ORs 8 into the node's submit info and marks its card dirty, so PTCardSubmitter, which
 * handles only dirty cards, submits it.
 */
package com.lansadex.automationserver.agents.crawling.processors;

import com.lansadex.automationserver.agents.crawling.interfaces.IPTCrawl;
import com.lansadex.automationserver.agents.crawling.interfaces.IPTCrawlNode;
import com.lansadex.automationserver.agents.crawling.interfaces.IPTCrawlNodeProcessor;
import com.lansadex.automationserver.agents.crawling.util.PTCrawlNodeProcessor;
import com.lansadex.automationserver.server.PTAutomationServer;
import com.lansadex.automationserver.util.ASLogComponents;
import com.lansadex.openkernel.log.IOKLogger;
import com.lansadex.server.IPTCard;
import com.lansadex.server.IPTCatalog;
import com.lansadex.server.IPTDataSourceProvider;
import com.lansadex.server.IPTPersist;
import com.lansadex.server.IPTServerContext;

public class PTCardRefresher extends PTCrawlNodeProcessor implements IPTCrawlNodeProcessor
{
	public PTCardRefresher(IPTCrawl ptCrawl)
  {
    super(ptCrawl, "PTCardRefresher");

    logger     = PTAutomationServer.getLogService().GetLogger(ASLogComponents.Agent, PTCardRefresher.class);
    m_catalog  = m_session.GetCatalog();

	  int settings = ptCrawl.Crawler().GetSettings();

		m_refresh = (settings & 0x20) != 0;
		m_retax = (settings & 0x10) != 0;

    boolean refreshACL       = (settings & 0x40000) != 0;
    boolean importACL        = (settings & 0x2000) != 0;

    m_willNeedAttachedProviderForACLRefresh = refreshACL && importACL;
	}

  protected boolean ShallProcess(IPTCrawlNode node, Object preResult) throws Exception
  {
    // A null ExistingObjects means PTCardFinder found no earlier card, so new documents skip this
    // processor.
    return node.Kind() == IPTCrawlNode.DOCUMENT &&
           null != node.ExistingObjects();
  }

  protected IPTCrawlNode DoProcess(IPTCrawlNode node, Object preResult) throws Exception
  {
    logger.Debug( "DoProcess : " + node.FullName() );

    m_crawl.IncrementCounter(1);

    IPTCrawlNode.ExistingObjects existingCards = node.ExistingObjects();

    // A deleted match is neither refreshed nor retaxed; nothing here attaches a card or marks one
    // dirty.
    if ( existingCards.m_isDeleted )
    {
      m_crawl.IncrementCounter(2);
      m_operation.WriteToJobLog(1, 
                              "The card for the " + node.FullName() + " has been deleted," +
                              " so it will not be imported again."
                             );
    }
    else
    {
      // Refresh runs before the retax branch, so when it is on, the node already holds the first
      // existing card by the time the retax check reads node.Card().
      if ( m_refresh )
        RefreshExistingCards(node);
  
      if ( m_retax )
      {
        // PTCardSubmitter later ORs this bit into card setting 199.
        node.OrSubmitInfo( 8 );

        // If no card is attached yet, open the first existing card and
        // mark it dirty so that the flag gets submitted; a card the refresh
        // attached is marked dirty too, even if the refresh left it clean.
        if ( null == node.Card() )
        {
          IPTCrawlNode.ExistingObjects existing = node.ExistingObjects();
          if ( existing != null && existing.m_objectIDs.length > 0 )
          {
            IPTCard FirstCard = m_catalog.OpenCard( existing.m_objectIDs[0], false );
            node.SetCard( FirstCard );
            ( (IPTPersist) FirstCard ).SetDirty( true );
          }
        }
        else
          ( (IPTPersist) node.Card() ).SetDirty( true );
      }
    }

    return node;
  }
	
	void RefreshExistingCards(IPTCrawlNode node)
    throws Exception
	{
    m_operation.WriteToJobLog(1,
                            "A card has already been made for the " + node.FullName() + ","
                            + " so it will not be brought in as a new card."
                           );

    IPTCrawlNode.ExistingObjects existingCards = node.ExistingObjects();

    // Counter 3 rises once per existing card. Only index 0 is attached to the node: with IDs {12,
    // 40}, card 12 becomes node.Card() and card 40 is refreshed but not attached.
    for (int i = 0; i < existingCards.m_objectIDs.length; i++)
    {
      m_crawl.IncrementCounter(3);

      int cardID = existingCards.m_objectIDs[i];
      RefreshCard( node, cardID, i == 0 );
    }
	}

  void RefreshCard( IPTCrawlNode node, int cardId, boolean thisIsFirstCard )
    throws Exception
	{
		try
		{
      logger.Debug("[RefreshCard");
      IPTCard card = m_catalog.OpenCard(cardId, false);
			if (thisIsFirstCard)
			{
        // The card is attached before locking, so the first card stays on the node even if the
        // lock or the refresh fails.
        node.SetCard(card);
			}

			//lock if we can
			//in theory should always "succeed", but handle generically
			//also, for streamlined case, lock will be harmless
			IPTServerContext serverContext = (IPTServerContext) card;
			boolean hasLock = false;

			// A thrown lock error is swallowed and treated like a refused lock, which leads to the
			// job-log message below.
			try
  		{
  			hasLock = serverContext.LockObject();
		  }
  		catch (Exception e)
	  	{
      }
			if (hasLock)
			{
        IPTDataSourceProvider prov = null;
				try
				{
          prov = m_crawl.ProviderPool().BorrowDataSourceProvider();

          // The provider stays attached to the node; this method does not hand it back to the
          // pool.
          node.SetAttachedProvider(prov);

          boolean justSummarize = false;
					boolean despiteTimeout = true;

          m_crawl.DataSource().RefreshCardInMemory(card, justSummarize, despiteTimeout, prov);
				
          // Only a refresh that leaves the card dirty adds bit 4 to the node's submit info.
          if (((IPTPersist)card).GetDirty())
          {
            node.OrSubmitInfo( 4 );
          }
				}
				catch (Exception e)
				{
					// A refresh error is logged and written to the job log rather than rethrown,
					// so the node's remaining cards are still refreshed.
					logger.Warn(e, "Card refresh failed for  " + node.FullName());
          m_operation.WriteToJobLog(2,
                                  e + " Card refresh failed for  " + node.FullName()
                                 );
				}
				finally
				{
          // Runs whether or not the refresh failed, so the lock taken above is released on both
          // paths.
          serverContext.UnlockObject();
				}
			}
			else
			{
        m_operation.WriteToJobLog(2,
                                "The card for the " + node.FullName() + " was not refreshed because the lock could not be obtained."
                               );
			}
		}
		finally
		{
      logger.Debug("] PTCardRefresher.RefreshCard");
		}
	}

  protected IOKLogger logger;
  private boolean m_refresh = false;
  private boolean m_retax = false;
	private boolean m_willNeedAttachedProviderForACLRefresh = false;
  private IPTCatalog m_catalog;
}
