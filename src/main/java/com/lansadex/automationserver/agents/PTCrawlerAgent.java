package com.lansadex.automationserver.agents;

import com.lansadex.automationserver.agents.crawling.PTCrawlFactory;
import com.lansadex.automationserver.agents.crawling.interfaces.IPTCrawl;
import com.lansadex.automationserver.agents.state.PTDataInputStream;
import com.lansadex.automationserver.agents.state.PTDataOutputStream;
import com.lansadex.automationserver.server.PTAutomationServer;
import com.lansadex.automationserver.shell.PTAbstractOperation;
import com.lansadex.automationserver.util.ASLogComponents;
import com.lansadex.openkernel.log.IOKLogger;
import com.lansadex.server.IPTCrawler;
import com.lansadex.server.impl.core.InternalSession;
import com.lansadex.server.impl.directory.PTCatalog;

import java.io.EOFException;
import java.util.Date;

/**
 * Automation job that runs one crawler. It can save and restore the crawl's progress as state
 * stored under the crawler's ID.
 */
public class PTCrawlerAgent extends PTAbstractOperation {

	private IPTCrawler m_crawler;

	private IPTCrawl m_crawl;

    private IOKLogger logger; 

	public PTCrawlerAgent(InternalSession is, IPTCrawler crawler) {
		super("Crawler Agent", is);
		m_crawler = crawler;
        logger = PTAutomationServer.getLogService().GetLogger(ASLogComponents.Agent, 
                PTCrawlerAgent.class);
	}

	/**
	 * Runs the crawl if the search server is available; otherwise logs the
	 * problem and marks the job as failed.
	 */
	public void PerformOperation() {
		boolean searchServerAvailable = false;

		searchServerAvailable = PTCatalog.VerifyIndexServerStatusAndLogErrors(GetSession());

		// When the index server check fails, no crawl is created and the job ends with a failure
		// result.
		if (searchServerAvailable) {
			m_crawl = PTCrawlFactory.CreateAppropriateCrawl(m_crawler, this);
			m_crawl.Run();
		} else {
	        logger.Error("CrawlerAgent.PerformOperation(): Search Server not up. Aborting Crawler \"{0}\"", m_crawler.GetName());
			SetResultState(-2147204312,
			"Search server is not available");
		}
	}

	/**
	 * Loads saved state into the crawl. No saved state (EOF) returns false without logging; other
	 * errors are logged and also return false. The stored state is deleted only after a successful
	 * load, so state that failed to load is kept.
	 */
	public boolean LoadState() {
		boolean result = false;
        
		IPTCrawl crawl = m_crawl;
		InternalSession internalSession = m_crawl.GetInternalSession();
		int classId = 38;
		int objectId = m_crawl.CrawlerID();
		try {
			StringBuffer note = new StringBuffer();			
			PTDataInputStream dis = new PTDataInputStream(internalSession, classId, objectId, note);
			result = crawl.StreamState(dis);
		} catch (EOFException eofe) {
			// no saved state to load
		} catch (Exception e) {
            logger.Error(e, "LoadState failed");
		}
		
		if (result) {
			logger.Info("Crawler has successfully loaded state");
			try {
				PTDataOutputStream das = new PTDataOutputStream(internalSession, classId, objectId,"");
				// delete the state object *only* if we safely loaded a state
				das.delete();
			} catch (Exception e) {
                logger.Error(e, "Failed to delete loaded state");
			}
		}
		
		return result;
	}

	/**
	 * Writes the crawl's state under the same class and object IDs that LoadState reads. The note
	 * records when it was saved. Any exception is logged and returns false.
	 */
	public boolean SaveState() {
		boolean result = false;
        
        IPTCrawl crawl = m_crawl;
		InternalSession internalSession = m_crawl.GetInternalSession();
		int classId = 38;
		int objectId = m_crawl.CrawlerID();
        
        String note = "Crawler state saved " + (new Date()).toString();
		
        try {
		    PTDataOutputStream dos = new PTDataOutputStream(internalSession, classId, objectId,note);
            result = crawl.StreamState(dos);
        } catch (Exception e) {
            logger.Error(e, "SaveState failed");
        }
		
		if (result) {
			logger.Info("Crawler has successfully saved state");
		}
        
        return result;
	}

	/**
	 * Sets the final progress and result state of the crawler job. If a
	 * shutdown is in progress the job is reported as interrupted.
	 * 
	 * @return result false if the job was interrupted by a shutdown
	 */
	public final boolean Complete() {
		boolean result = true;

        try {
            logger.Debug("{ PTAbstractOperation.Complete");
			if (ShutdownInProgress()) {
				// The crawler got interrupted by shutdown.
				SetProgress(99); // almost done.
				result = false;
				// An error result already set is kept. Only an unset or success result is replaced
				// with the interrupted report.
				if (this.GetResultCode() == 0
						|| this.GetResultCode() == 282609)
					SetResultState(282611,
							"Before the crawler was interrupted, it " + m_crawl.Report());
			} else {
				SetProgress(100);
				SetResultState(282609,
					"Crawler successfully " + m_crawl.Report());
				// A finished crawl leaves no checkpoint behind for the next run to resume from.
				try {
					new PTDataOutputStream(m_crawl.GetInternalSession(), 38, m_crawl.CrawlerID(), "").delete();
				} catch (Exception e) {
					logger.Error(e, "Failed to delete saved state");
				}
			}
			// Called on both the interrupted and the normal path.
			CompleteShutdown();
		}
		finally {
            logger.Debug("} PTAbstractOperation.Complete returns " + result);
		}

		return result;
	}

}
