/*
 * Submits the dirty cards of document nodes through one bulk-submit object per batch and commits
 * them. PreProcess creates the bulk submit, which is passed as preResult to DoProcess for each
 * node and to PostProcess at the end. DoProcess merges the crawler's card ACL into the card and
 * sets its approval setting and crawler tag. SubmitCard then locks the card, folds the node's
 * submit info into setting 199 and hands the card to the bulk submit. A commit follows whenever
 * Submit returns true, and PostProcess commits whatever is left.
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
import com.lansadex.server.IPTPersist;
import com.lansadex.server.IPTServerContext;
import com.lansadex.server.impl.directory.utils.IPTCardBulkSubmit;
import com.lansadex.server.impl.directory.utils.PTCardBulkSubmitResult;

public class PTCardSubmitter extends PTCrawlNodeProcessor implements IPTCrawlNodeProcessor
{
  public PTCardSubmitter( IPTCrawl iptCrawl )
  {
    super(iptCrawl, "PTCardSubmitter");
  	
    logger = PTAutomationServer.getLogService().GetLogger(ASLogComponents.Agent, PTCardSubmitter.class);
    int settings = iptCrawl.Crawler().GetSettings();
    // Bit 8 of the crawler settings becomes 1 or 0, which is written to card setting 5 on each
    // card DoProcess handles.
    m_approvedSetting = ( settings & 8 ) != 0 ? 1 : 0;
  }

  protected boolean ShallProcess(IPTCrawlNode node, Object preResult) throws Exception
  {
    // Only cards marked dirty, for instance by PTCardRefresher, reach this processor.
    return node.Kind() == IPTCrawlNode.DOCUMENT &&
           node.Card() != null &&
           ((IPTPersist)node.Card()).GetDirty();
  }

  protected Object PreProcess(IPTCrawlNode[] nodes) throws Exception
  {
    // Back end bulk submission
    return  m_crawl.CreateCardBulkSubmit(0);
  }

  protected IPTCrawlNode DoProcess(IPTCrawlNode node, Object preResult) throws Exception
  {
    logger.Debug( "DoProcess " + node.FullName() );

    IPTCardBulkSubmit bulkSubmit = (IPTCardBulkSubmit) preResult;
    IPTCard card = node.Card();

    ((IPTServerContext)card).GetACL().Merge(m_crawl.Crawler().GetCardACL());
    card.SetCardSettings(5, m_approvedSetting);

    // Tag the card with the crawler's tag
    card.SetCrawlerTag( m_crawl.Crawler().GetCrawlerTag() );

	  long start = System.currentTimeMillis();

    boolean commitIfOneCardSubmitted;

    commitIfOneCardSubmitted = SubmitCard(bulkSubmit, node);

    // When Submit returns true, the batch is committed right away instead of waiting for
    // PostProcess.
    if ( commitIfOneCardSubmitted )
      CommitCards( bulkSubmit );

    logger.PerformanceEnd("DoProcess:Submit/Commit finished ", start);
    return node;
  }

  protected void PostProcess(IPTCrawlNode[] nodes, Object preResult) throws Exception
  {
    IPTCardBulkSubmit bulkSubmit = (IPTCardBulkSubmit) preResult;
    // Commits whatever the bulk submit still holds after the per-node commits.
    CommitCards( bulkSubmit );
  }

  private boolean SubmitCard(IPTCardBulkSubmit bulkSubmit, IPTCrawlNode node)
  {
    try
    {
      logger.Debug( "[ PTCardSubmitter.SubmitCard" );

      boolean fStoredACardInTheBatch = false;

      IPTCard card = node.Card();
      if (card != null)
      {
        boolean hasLock = false;
        IPTServerContext serverContext = (IPTServerContext)(card);

        // A lock state of 2 counts as a lock already held, so LockObject is not called again;
        // otherwise a thrown lock error is swallowed and counts as no lock.
        if (serverContext.GetLockState() != 2)
        {
          try
          {
            hasLock = serverContext.LockObject();
          }
          catch (Exception e)
          {
          }
        }
        else
        {
          hasLock = true;
        }

        if (hasLock)
        {
          // Setting 100 is set to 1 before submission. Setting 199 then keeps its old bits and
          // gains the node's submit info: for example, 1 | 12 (retax 8 plus refresh-dirty 4) gives
          // 13.
          card.SetCardSettings(100, 1);

          // Fold into the card settings field any information calculated
          // by the crawler to be stored in card settings.
          card.SetCardSettings(199, card.GetCardSettingsAsInt(199) | node.SubmitInfo());

          fStoredACardInTheBatch = bulkSubmit.Submit(card);

          // Counter 10 counts every submission, whether the card is new or existing.
          m_crawl.IncrementCounter(10);
          // A new card (no existing one found) counts as imported, which the report reads.
          if (node.ExistingObjects() == null) m_crawl.IncrementCounter(0);
        }
        else
        {
            m_operation.WriteToJobLog(2,
                                    "The card for the " + node.FullName() + " was not submitted because the lock could not be obtained."
                                   );
        }
      }
      else
      {
        m_operation.WriteToJobLog(2, "Invalid Argument, card is null! ");
        logger.Error("Invalid Argument, card is null! ");
      }

      return fStoredACardInTheBatch;
    }

    finally
    {
      logger.Debug( "] PTCardSubmitter.SubmitCard" );
    }
  }

  private void CommitCards(IPTCardBulkSubmit bulkSubmit)
  {
    // Stays null if Commit throws, so the finally log reports 0 good and 0 bad cards while the
    // exception propagates.
    PTCardBulkSubmitResult bulkResults = null;

    try
    {
      logger.Debug( "{ PTCardSubmitter.CommitCards" );

      // Counted before Commit runs, so commits that throw are counted too.
      m_crawl.IncrementCounter(11);
      bulkResults = bulkSubmit.Commit();
    }

    finally
    {
      logger.Debug(
        "} PTCardSubmitter.CommitCards stored " + (bulkResults == null ? 0 : bulkResults.numCardsSuccessfullyStored               ) + " " +
                                                 "good + "             + (bulkResults == null ? 0 : bulkResults.numCardsWithFullTextIndexingFailure) + " " +
                                                 "bad cards"
      );
    }
  }

	private final int m_approvedSetting;
  protected IOKLogger logger;
}
