/*
 * On mirroring crawls, writes this job's instance ID and the node's parent folder onto every card
 * belonging to a document node. This is the same stamp PTCardReconciler binds into its query.
 * DoProcess takes the node's existing card IDs from PTCardFinder or, for a new document, the ID of
 * its attached card. MarkCard then runs one UPDATE_TOUCH_CARD command per card.
 */
package com.lansadex.automationserver.agents.crawling.processors;

import com.lansadex.automationserver.agents.AgentsPkgSQL;
import com.lansadex.automationserver.agents.crawling.interfaces.IPTCrawl;
import com.lansadex.automationserver.agents.crawling.interfaces.IPTCrawlNode;
import com.lansadex.automationserver.agents.crawling.interfaces.IPTCrawlNodeProcessor;
import com.lansadex.automationserver.agents.crawling.util.PTCrawlNodeProcessor;
import com.lansadex.automationserver.server.PTAutomationServer;
import com.lansadex.openkernel.db.IOKDBCommand;
import com.lansadex.server.IPTServerContext;

public class PTCardToucher extends PTCrawlNodeProcessor implements IPTCrawlNodeProcessor
{
	public PTCardToucher(IPTCrawl ptCrawl)
  {
    super(ptCrawl, "PTCardToucher");

	  int settings = ptCrawl.Crawler().GetSettings();

    m_mirroring = (settings & 0x20000) != 0;
	}

  protected boolean ShallProcess(IPTCrawlNode node, Object preResult) throws Exception
  {
    return node.Kind() == IPTCrawlNode.DOCUMENT &&
           m_mirroring;
  }

  protected IPTCrawlNode DoProcess(IPTCrawlNode node, Object preResult) throws Exception
  {

    int[] cardsTouched = null;
    // Existing IDs take precedence; a node with neither existing cards nor a card is left
    // unmarked.
    if ( null != node.ExistingObjects() )
      cardsTouched = node.ExistingObjects().m_objectIDs;
    else if ( null != node.Card() )
    {
      cardsTouched = new int[1];
      cardsTouched[0] = ( (IPTServerContext) node.Card() ).GetObjectID();
    }

    if ( null != cardsTouched )
      MarkCards( cardsTouched, node.ParentFolderID() );

    return node;
  }

	private void MarkCards( int[] cards, int containerID )
	{
		// The null check makes the loop run zero times for a null array as well as for an empty
		// one.
		for (int i = 0; null != cards && i < cards.length; i++)
		{
			MarkCard( cards[i], containerID );
		}
	}

	private void MarkCard(int cardID, int folderID )
	{
    String strQuery = AgentsPkgSQL.GetQuery( "UPDATE_TOUCH_CARD" );

    IOKDBCommand command = PTAutomationServer.getDatabaseService().CreatePTCommand( strQuery );
    // Binds the stamp, the folder and then the card, in the order the stored command expects.
    command.SetInt( 0, m_stamp     );
    command.SetInt( 1, folderID    );
    command.SetInt( 2, cardID      );
    command.Execute();
  }

  private final int m_stamp = m_crawl.Operation().GetJobInstanceID();
	private final boolean m_mirroring;
}
