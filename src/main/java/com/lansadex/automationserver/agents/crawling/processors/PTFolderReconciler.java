/*
 * Removes, at the end of a mirroring crawl, the folders that the SELECT_UNTOUCHED_FOLDERS query
 * returns for the crawl's single destination folder and the job start time. It counts each deleted
 * folder and each failed delete. The job start time is the stamp, and PTFolderToucher writes that
 * same value for each container it visits, so both processors must run in the same job.
 * ShallProcess gates the whole batch: settings bit 0x20000 must be set, the operation result code
 * must equal 282609, and the crawl must not be flagged as a first-time crawl.
 */
package com.lansadex.automationserver.agents.crawling.processors;

import com.lansadex.automationserver.agents.AgentsPkgSQL;
import com.lansadex.automationserver.agents.crawling.interfaces.IPTCrawl;
import com.lansadex.automationserver.agents.crawling.interfaces.IPTCrawlNode;
import com.lansadex.automationserver.agents.crawling.interfaces.IPTCrawlNodeProcessor;
import com.lansadex.automationserver.agents.crawling.util.PTCrawlNodeProcessor;
import com.lansadex.automationserver.server.PTAutomationServer;
import com.lansadex.openfoundation.util.XPConvert;
import com.lansadex.openfoundation.util.XPDateTime;
import com.lansadex.openfoundation.util.XPException;
import com.lansadex.openkernel.db.IOKDBCursor;
import com.lansadex.openkernel.db.IOKDBResultSet;
import com.lansadex.openkernel.db.IOKDBRow;
import com.lansadex.openkernel.util.OpenCode;
import com.lansadex.server.impl.core.Global;
import com.lansadex.server.impl.directory.PTCatalog;

public class PTFolderReconciler
	extends PTCrawlNodeProcessor
	implements IPTCrawlNodeProcessor
{
	public PTFolderReconciler(IPTCrawl crawl)
	{
		super(crawl, "PTFolderReconciler");
		int settings = crawl.Crawler().GetSettings();
		
		// Bit 0x20000 of the crawler settings is read once here; when it is clear, ShallProcess
		// returns false whatever the result code is.
		m_mirroring = (settings & 0x20000) != 0;
	}

	protected boolean ShallProcess(IPTCrawlNode nodes[])
		throws Exception
	{
		boolean crawlSuccessfullyCompleted = ( m_crawl.Operation().GetResultCode() == 282609 );
		// The property is cast to Boolean and unboxed, so a missing (null) property throws
		// NullPointerException rather than counting as false.
		boolean firstTimeCrawl = ((Boolean) m_crawl.GetProperty(IPTCrawl.IsFirstTimeCrawl)).booleanValue();
	
		return (m_mirroring && crawlSuccessfullyCompleted && !firstTimeCrawl);
	}

	protected void DoProcess(IPTCrawlNode nodes[], Object moreInfo)
		throws Exception
	{
		DeleteUntouchedFolders();
	}

	private void DeleteUntouchedFolders()
	{
		try
		{
			logger.Debug("[ PTFolderReconciler.DeleteUntouchedFolders");
			
			final String strQuery = AgentsPkgSQL.GetQuery("SELECT_UNTOUCHED_FOLDERS");
			// The destination folder's level is spliced into the query text as a token, while the
			// folder ID and the stamp are bound as parameters 0 and 1.
			final String strSQL = Global.ReplaceTokens(strQuery, XPConvert.ToString(m_destFolderLevel));
								
			IOKDBCursor cursor = PTAutomationServer.getDatabaseService().CreatePTCursor(strSQL);
			cursor.SetInt(0, m_destFolderID);
			cursor.SetDate(1, m_stamp);			
			PTCatalog cat = new PTCatalog(m_crawl.GetInternalSession());
			final IOKDBResultSet results = cursor.Open(-1);
			final int nrows = results.GetNumRows();
			for (int i = 0; i < nrows; i++)
			{
				final IOKDBRow row = results.GetRow(i);
				int folderID = row.GetInt(0);
				// The query also selects the destination folder itself, which no crawl touches; it stays.
				if (folderID == m_destFolderID) continue;
				try
				{ 
					cat.DeleteFolder(folderID, true);
					// count every folder removed by the delete, subfolders included
					int subfoldercount = cat.m_recentlyDeletedFolders;
					// The post-decrement runs the body exactly subfoldercount times: with 3 it
					// tests 3, 2 and 1 and adds 3 to counter 13, and with 0 it never runs.
					for (; 0 < subfoldercount--;)
					{
						m_crawl.IncrementCounter(13);
					}
				}
				catch (XPException e)
				{
					// A failed delete is logged at level 2 and counted on counter 14, and the loop
					// goes on with the next row; any exception other than XPException ends the
					// whole pass.
					m_crawl.Operation().WriteToJobLog(2,
						Global.ReplaceTokens("Crawler Error removing folder with ID {0} Error: {1}", folderID, e.GetMessage()));					
					
					m_crawl.IncrementCounter(14);
				}
			}
		}
		finally
		{
			logger.Debug("] PTFolderReconciler.DeleteUntouchedFolders");
		}
	} 

	private int DestinationFolderID()
	{
		Object folders[] = m_crawl.Crawler().GetTaxonomist().GetDestinationFolders();
		
		// Exactly one destination folder is required; its single entry is converted to the int
		// folder ID.
		OpenCode.Assert(folders != null && folders.length == 1, "Mirror crawl shall have one destination folder");
		
		return XPConvert.ToInteger(folders[0]);
	}

	private int FolderLevel(int folderID)
	{
		// Opens the folder through the session catalog only to read its level, which
		// DeleteUntouchedFolders puts into the query text.
		return m_session.GetCatalog().OpenFolder(folderID, false).GetFolderLevel();
	}
	
	/**
	 * These initializers run right after the superclass constructor returns and before the
	 * constructor body, so they rely on m_crawl and m_session being set by then. m_destFolderLevel
	 * reads m_destFolderID, so their order must stay.
	 */
	private final XPDateTime m_stamp = new XPDateTime(m_crawl.Operation().GetJobStartTime());
	private final int m_destFolderID = DestinationFolderID();
	private final int m_destFolderLevel = FolderLevel(m_destFolderID);
	private final boolean m_mirroring;
}
