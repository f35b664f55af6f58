/*
 * For a mirror crawl with queued mirrored references, links cards to the parent folder of each
 * referenced node. For each node in the crawl's mirrored-reference list, it fetches card IDs from
 * IS_DOCUMENT_ALREADY_IMPORTED by crawler ID, the node's CRC and the session user. Each card found
 * is then added to that node's parent folder, together with the job instance ID and an approved
 * flag taken from the crawler settings. The work runs once per batch, and only when ShallProcess
 * sees a non-empty list.
 */
package com.lansadex.automationserver.agents.crawling.processors;

import com.lansadex.automationserver.agents.AgentsPkgSQL;
import com.lansadex.automationserver.agents.crawling.PTMirrorCrawl;
import com.lansadex.automationserver.agents.crawling.interfaces.IPTCrawlNode;
import com.lansadex.automationserver.agents.crawling.interfaces.IPTCrawlNodeProcessor;
import com.lansadex.automationserver.agents.crawling.util.PTCrawlNodeProcessor;
import com.lansadex.automationserver.server.PTAutomationServer;
import com.lansadex.openfoundation.util.XPCRC;
import com.lansadex.openkernel.db.IOKDBCursor;
import com.lansadex.openkernel.db.IOKDBResultSet;
import com.lansadex.openkernel.db.IOKDBRow;
import com.lansadex.server.IPTCatalog;
import com.lansadex.server.IPTServerContext;
import com.lansadex.server.impl.core.Global;
import com.lansadex.server.impl.core.PTSession;

import java.util.Iterator;
import java.util.List;

public class PTMirroredReferenceProcessor extends PTCrawlNodeProcessor implements IPTCrawlNodeProcessor
{

	private int m_crawlerID = 0;
	/**
	 * Taken from the PTMirrorCrawl at construction; its elements are read back as IPTCrawlNode, so
	 * any other element type throws ClassCastException.
	 */
	List mirroredReferences;
	private IPTCatalog m_catalog;
	private int m_userID = 0;
	private int m_crawlInstanceId;

	/**
	 * 1 when the settings bit with value 8 is set, otherwise 0; passed unchanged into every
	 * card-to-folder call.
	 */
	private final int m_approvedSetting;

	private static final String crawlerIDColumn = "CrawlerID";

	int objectID;

	public PTMirroredReferenceProcessor(PTMirrorCrawl crawl)
	{
		super(crawl, "PTMirroredReferenceProcessor");
		mirroredReferences = crawl.getMirroredReferences();
		m_crawlerID = crawl.CrawlerID();
		m_catalog = m_session.GetCatalog();
		int settings = crawl.Crawler().GetSettings();
		m_userID = ((IPTServerContext) m_session.GetUser()).GetObjectID();
		// The session must be a PTSession for this cast; the job instance ID read here goes into
		// every folder link.
		m_crawlInstanceId = ((PTSession) m_session).GetInternalSession().GetJobInstanceID();
		m_approvedSetting = ((settings & 8) != 0) ? 1 : 0;
	}

	protected boolean ShallProcess(IPTCrawlNode crawlNode[]) throws Exception
	{

		// A null or empty list means there is nothing to link, so DoProcess is skipped.
		if (mirroredReferences != null && !mirroredReferences.isEmpty())
		{
			return true;
		} else
		{
			return false;
		}

	}

	protected void DoProcess(IPTCrawlNode crawlNode[], Object additionalInfo) throws Exception
	{
		CreateFolderCardReferences();
	}

	private void CreateFolderCardReferences()
	{
		try
		{
			IPTCrawlNode tmpNode;
			int[] tmpCardIds;

			for (Iterator refsIter = mirroredReferences.iterator(); refsIter.hasNext();)
			{
				tmpNode = (IPTCrawlNode) refsIter.next();
				// The lookup runs per node; a CRC with no matching rows yields an empty array and
				// adds nothing.
				tmpCardIds = fetchLiveCardIDsForCRC(m_userID, m_crawlerID, tmpNode.CRC());
				for (int count = 0; count < tmpCardIds.length; count++)
				{
					// Each card goes into the node's parent folder; a node listed twice leads to
					// two calls for each of its cards.
					m_catalog.AddCardToMultipleFoldersWithRank(tmpCardIds[count], tmpNode.ParentFolderID(),
							m_crawlInstanceId, m_approvedSetting, false);
				}
			}
		} finally
		{
			// This is logged on both normal and exceptional exit; an exception from the lookup or
			// the catalog still propagates and skips the remaining references.
			logger.Debug("CreateFolderCardReferences");
		}
	}

	private int[] fetchLiveCardIDsForCRC(int userID, int crawlerId, XPCRC.XPCRCValue CRC)
	{
		final String strQuery = AgentsPkgSQL.GetQuery("IS_DOCUMENT_ALREADY_IMPORTED");

		// The token in the query text is replaced with the column name CrawlerID before the cursor
		// is built.
		final String strSQL = Global.ReplaceTokens(strQuery, crawlerIDColumn);
		IOKDBCursor cursor = PTAutomationServer.getDatabaseService().CreatePTCursor(strSQL);

		// The parameters are the crawler ID, then the two halves of the CRC, then the session user
		// ID twice, in positions 3 and 4.
		cursor.SetInt(0, crawlerId);
		cursor.SetInt(1, CRC.m_crcA);
		cursor.SetInt(2, CRC.m_crcB);
		cursor.SetInt(3, m_userID);
		cursor.SetInt(4, m_userID);

		final IOKDBResultSet results = cursor.Open(-1);

		IOKDBRow tmpRow;
		int n = results.GetNumRows();
		// The array is sized to the row count: two rows give a two-element array of first-column
		// values in row order, and zero rows give an empty array.
		int ids[] = new int[n];

		for (int i = 0; i < n; i++)
		{
			tmpRow = results.GetRow(i);

			ids[i] = tmpRow.GetInt(0);
		}

		return ids;
	}

}
