/*
 * Looks up, for each document node of a crawl, the cards already imported for the same document
 * content and stores them on the node for later processors. The constructor turns the crawler's
 * settings bits into flags. ShallProcess lets only document nodes through, and only when any of
 * the import-only-new or mirroring flags is set. DoProcess calls FindCardsForDocument, which first
 * queries live cards by the node's CRC and, only if none match and deleted checking is on, falls
 * back to deleted ones. The result, or null when nothing matched, is set on the node in every
 * case.
 */
package com.lansadex.automationserver.agents.crawling.processors;

import com.lansadex.automationserver.agents.AgentsPkgSQL;
import com.lansadex.automationserver.agents.crawling.interfaces.IPTCrawl;
import com.lansadex.automationserver.agents.crawling.interfaces.IPTCrawlNode;
import com.lansadex.automationserver.agents.crawling.interfaces.IPTCrawlNodeProcessor;
import com.lansadex.automationserver.agents.crawling.util.PTCrawlNodeProcessor;
import com.lansadex.automationserver.server.PTAutomationServer;
import com.lansadex.automationserver.util.ASLogComponents;
import com.lansadex.openfoundation.util.XPCRC;
import com.lansadex.openkernel.db.IOKDBCursor;
import com.lansadex.openkernel.db.IOKDBResultSet;
import com.lansadex.openkernel.db.IOKDBRow;
import com.lansadex.openkernel.log.IOKLogger;
import com.lansadex.server.IPTServerContext;
import com.lansadex.server.impl.core.Global;

public class PTCardFinder extends PTCrawlNodeProcessor implements IPTCrawlNodeProcessor
{
  public PTCardFinder(IPTCrawl ptCrawl)
  {
    super(ptCrawl, "PTCardFinder");

    logger = PTAutomationServer.getLogService().GetLogger(ASLogComponents.Agent, PTCardFiller.class);

    m_crawlerID      = ptCrawl.CrawlerID();
    m_dataSourceID   = ptCrawl.DataSourceID();
    // The session user's object ID is bound twice into the live-card query.
    m_userID         = ((IPTServerContext) m_session.GetUser()).GetObjectID();

	  int settings = ptCrawl.Crawler().GetSettings();

    // Worked example: settings 0x24 set bit 4 but neither bit 2 nor 0x20000, so
    // m_wantExistingCards becomes true and the lookup keys on the crawler ID.
    m_importOnlyNewCrawlerCards    = (settings & 4) != 0;
    m_importOnlyNewDataSourceCards = (settings & 2) != 0;
    m_mirroring                    = (settings & 0x20000) != 0;
    // Any one of the three flags is enough to turn the lookup on.
    m_wantExistingCards            = m_importOnlyNewCrawlerCards | m_importOnlyNewDataSourceCards | m_mirroring;

    if (m_wantExistingCards)
    {
      // Deleted cards are checked unless bit 0x40 is set; when no existing cards are wanted this
      // flag stays false, so the deleted lookup cannot run.
      m_checkForDeletedCards = (settings & 0x40) == 0;
    }
  }

  protected boolean ShallProcess(IPTCrawlNode node, Object preResult) throws Exception
  {
    // Look up existing cards only for card nodes, and only if the
    // crawler settings ask for them
    return node.Kind() == IPTCrawlNode.DOCUMENT &&
           m_wantExistingCards;
  }

  protected IPTCrawlNode DoProcess(IPTCrawlNode node, Object preResult) throws Exception
  {
    logger.Debug("DoProcess " + node.FullName());
    // A null result is stored too; PTCardRefresher and PTCardToucher read a null here as a
    // document with no earlier card.
    IPTCrawlNode.ExistingObjects existingObjects = FindCardsForDocument(m_userID, node.CRC());
    node.SetExistingObjects(existingObjects);

    if (null != existingObjects)
      logger.Debug("DoProcess has found " + existingObjects.m_objectIDs.length + " existing cards for " + node.FullName());

    return node;
  }
  
	private IPTCrawlNode.ExistingObjects FindCardsForDocument(int userID, XPCRC.XPCRCValue crc)
	{
    // Stays null when the flags want no lookup or when neither query matches.
    IPTCrawlNode.ExistingObjects ret = null;

    /*
     * If the crawler settings don't need existing cards,
     * then we can skip this step
     */
	  if (m_wantExistingCards)
		{
			try
			{
        logger.Debug("[ PTCardFinder.FindCardsForDocument");

        String folderIDParm = null;
        int folderID;

        /*
         * The crawler settings say to import only nonexisting cards in
         * this crawl;  no card we import in this crawl may duplicate a 
         * card we have imported in a previous crawl.
         */
				if (m_importOnlyNewCrawlerCards)
				{
          // folderIDParm is the token text ReplaceTokens puts into the query, and folderID is the
          // value bound for it; every case without bit 4, including mirroring alone, keys on the
          // data source instead.
          folderIDParm = "CrawlerID";
					folderID = m_crawlerID;
				}
        else
        {
          folderIDParm = "DataSourceID";
          folderID = m_dataSourceID;
        }

        ret = FindLiveCardsForDocument(userID, folderIDParm, folderID, crc);

        // Deleted cards are consulted only when no live card matched, so a document with both a
        // live and a deleted card is reported as live.
        if (null == ret && m_checkForDeletedCards)
          ret = FindDeletedCardsForDocument(userID, folderIDParm, folderID, crc);
			}

			finally
			{
        logger.Debug("] PTCardFinder.FindCardsForDocument");
			}
		}

    return ret;
	}

	private IPTCrawlNode.ExistingObjects FindLiveCardsForDocument(int userID, String folderIDParm, int folderID, XPCRC.XPCRCValue crc)
	{
		IPTCrawlNode.ExistingObjects ret = null;

    String strQuery = AgentsPkgSQL.GetQuery( "IS_DOCUMENT_ALREADY_IMPORTED" );
    String strSQL   = Global.ReplaceTokens(strQuery, folderIDParm);

    IOKDBCursor cursor = PTAutomationServer.getDatabaseService().CreatePTCursor(strSQL);

    // The bind order must match the stored query's parameters: folder value, the two CRC halves,
    // then the user ID twice.
    cursor.SetInt( 0, folderID );
    cursor.SetInt( 1, crc.m_crcA );
    cursor.SetInt( 2, crc.m_crcB );
    cursor.SetInt( 3, m_userID );
    cursor.SetInt( 4, m_userID );
    
    // Every returned row is copied, and column 0 holds a card ID, so the array length equals the
    // row count.
    IOKDBResultSet resultSet = cursor.Open( -1 );
    int numRows = resultSet.GetNumRows();

    if ( numRows > 0 )
		{
			ret = new IPTCrawlNode.ExistingObjects();
			ret.m_isDeleted = false;

			ret.m_objectIDs = new int[numRows];

			for (int i = 0; i < numRows; i++)
			{
        IOKDBRow row = resultSet.GetRow(i);
				ret.m_objectIDs[i] = row.GetInt( 0 );
			}
		}

		return ret;
	}

	private IPTCrawlNode.ExistingObjects FindDeletedCardsForDocument(int userID, String folderIDParm, int folderID, XPCRC.XPCRCValue crc)
	{
		IPTCrawlNode.ExistingObjects ret = null;

    String strQuery = AgentsPkgSQL.GetQuery( "IS_DOCUMENT_ALREADY_IMPORTED_AND_DELETED" );
    String strSQL   = Global.ReplaceTokens(strQuery, folderIDParm);

    IOKDBCursor cursor = PTAutomationServer.getDatabaseService().CreatePTCursor(strSQL);

    cursor.SetInt( 0, folderID );
    cursor.SetInt( 1, crc.m_crcA );
    cursor.SetInt( 2, crc.m_crcB );

    // Unlike the live lookup, this binds no user ID and opens with 1. Only the first row's card ID
    // is kept, so a match always yields exactly one ID.
    IOKDBResultSet resultSet = cursor.Open( 1 );
    int numRows = resultSet.GetNumRows();

    if ( numRows > 0 )
		{
			ret = new IPTCrawlNode.ExistingObjects();
			ret.m_objectIDs = new int[1];

      IOKDBRow row = resultSet.GetRow(0);
			ret.m_objectIDs[0] = row.GetInt( 0 );
			ret.m_isDeleted = true;
		}
		
		return ret;
	}

  protected IOKLogger logger;
  private int  m_crawlerID = 0;
  private int  m_dataSourceID = 0;
  private int  m_userID = 0;
	private boolean m_importOnlyNewCrawlerCards = false;
	private boolean m_importOnlyNewDataSourceCards = false;
	private boolean m_mirroring = false;
	private boolean m_wantExistingCards = false;
	private boolean m_checkForDeletedCards = false;
}
