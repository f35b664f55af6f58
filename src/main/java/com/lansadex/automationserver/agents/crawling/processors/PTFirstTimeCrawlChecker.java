/*
 * Records on the crawl whether this is the crawler's first run. A count query keyed by the crawler
 * ID runs for each batch of nodes. A count of zero sets IsFirstTimeCrawl to true, and any other
 * count sets it to false.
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

/**
 * a node processor that determines whether this crawl
 * is the first crawl.
 */
public class PTFirstTimeCrawlChecker extends PTCrawlNodeProcessor implements IPTCrawlNodeProcessor {
    public PTFirstTimeCrawlChecker(IPTCrawl crawl) {
        super(crawl, "PTFirstTimeCrawlChecker");
    }

    protected boolean ShallProcess(IPTCrawlNode[] nodes) throws Exception {
        // Every batch is accepted, so the property is recomputed on each call.
        return true;
    }

    protected void DoProcess(IPTCrawlNode[] nodes, Object unused) throws Exception {
        String strQuery = AgentsPkgSQL.GetQuery("SELECT_COUNT_CRAWLED_CARDS");
        IOKDBCursor cursor = PTAutomationServer.getDatabaseService().CreatePTCursor(strQuery);
        cursor.SetInt(0, m_crawl.CrawlerID());
        IOKDBResultSet results = cursor.Open(1);
        IOKDBRow row = results.GetRow(0);
        // The query yields one row whose first column is the count; a count of 0 marks the crawl
        // as first-time, and a count of 5 marks it as not.
        int count = row.GetInt(0);
        boolean isFirstTime = (count == 0);
        m_crawl.SetProperty(IPTCrawl.IsFirstTimeCrawl, new Boolean(isFirstTime));
    }
}
