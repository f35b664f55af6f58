/*
 * At the end of a mirroring crawl, removes from the catalog the cards that the untouched-cards
 * query returns for this crawler and this job's stamp. It works on the batch of nodes as a whole,
 * not per node. It runs only when the operation's result code equals 282609, mirroring is on and
 * the crawl is not the first. The stamp is the job instance ID, the same value PTCardToucher
 * writes for each card it sees.
 */
package com.lansadex.automationserver.agents.crawling.processors;

import com.lansadex.automationserver.agents.AgentsPkgSQL;
import com.lansadex.automationserver.agents.crawling.interfaces.IPTCrawl;
import com.lansadex.automationserver.agents.crawling.interfaces.IPTCrawlNode;
import com.lansadex.automationserver.agents.crawling.interfaces.IPTCrawlNodeProcessor;
import com.lansadex.automationserver.agents.crawling.util.PTCrawlNodeProcessor;
import com.lansadex.automationserver.server.PTAutomationServer;
import com.lansadex.openkernel.db.IOKDBCursor;
import com.lansadex.openkernel.db.IOKDBResultSet;
import com.lansadex.openkernel.db.IOKDBRow;

public class PTCardReconciler extends PTCrawlNodeProcessor implements IPTCrawlNodeProcessor
{
	public PTCardReconciler(IPTCrawl ptCrawl)
  {
    super(ptCrawl, "PTCardReconciler");

    int settings = ptCrawl.Crawler().GetSettings();
    m_mirroring = (settings & 0x20000) != 0;
	}

  protected boolean ShallProcess(IPTCrawlNode[] nodes) throws Exception
  {
    boolean fSuccess = (m_crawl.Operation().GetResultCode() == 282609);
    Boolean firstCrawl = (Boolean)m_crawl.GetProperty(IPTCrawl.IsFirstTimeCrawl);

    return m_mirroring && fSuccess && !firstCrawl.booleanValue();
  }

  protected void DoProcess(IPTCrawlNode[] nodes, Object preResult) throws Exception
  {
    DeleteUntouchedCards();
  }

	private void DeleteUntouchedCards()
	{
    try
    {
      logger.Debug( "[ PTCardReconciler.DeleteUntouchedCards" );

      String strQuery  = AgentsPkgSQL.GetQuery( "QUERY_UNTOUCHED_CARDS" );

      IOKDBCursor cursor = PTAutomationServer.getDatabaseService().CreatePTCursor( strQuery );
      cursor.SetInt( 0, m_crawl.CrawlerID() );
      cursor.SetInt( 1, m_stamp );

      int numRows = -1;
      // numRows starts at -1, so at least one pass runs. The query is reopened after each pass,
      // and the loop ends only when a pass returns 0 rows. It therefore depends on RemoveCards
      // taking the removed cards out of the query's result.
      while ( numRows != 0 )
      {
        IOKDBResultSet results = cursor.Open( -1 );
        numRows = results.GetNumRows();

        for ( int i = 0; i < numRows; i++ )
        {
          IOKDBRow row = results.GetRow( i );

          int cardID   = row.GetInt( 0 );
          // Column 1 gives the folder the card is removed from.
          int folderID = row.GetInt( 1 );

          m_session.GetCatalog().RemoveCards(folderID, cardID);
        }
      }
    }

		finally
		{
      logger.Debug( "] PTCardReconciler.DeleteUntouchedCards" );
		}
	}

  /**
   * Field initializers run after the superclass constructor, so m_crawl is read only once
   * super(...) has returned.
   */
  private final int m_stamp = m_crawl.Operation().GetJobInstanceID();
	private final boolean m_mirroring;
}
