/*
 * Declares what a running crawl offers its processors and node sources. It exposes the crawl's
 * operation, crawler, data source, provider pool, session and node manager, along with error
 * reporting, logging and counters. It also fixes shared limits for the node queue, worker threads
 * and batches, and timeout and interval pairs for waits. Processors come in groups from the
 * Prepare methods and are run over node arrays, and crawl state passes through an IPTDataStream
 * via StreamState.
 */
package com.lansadex.automationserver.agents.crawling.interfaces;

import com.lansadex.automationserver.IPTOperation;
import com.lansadex.automationserver.agents.crawling.CrawlRuntimeInfo;
import com.lansadex.automationserver.agents.crawling.interfaces.event.ICrawlNodeEventAdapter;
import com.lansadex.automationserver.agents.crawling.util.CrawlNodeManager;
import com.lansadex.automationserver.agents.crawling.util.CrawlNodeProcessorPerfInfo;
import com.lansadex.automationserver.agents.crawling.util.PTCrawlNodeProcessor;
import com.lansadex.automationserver.agents.state.IPTDataStream;
import com.lansadex.server.IPTCard;
import com.lansadex.server.IPTCrawler;
import com.lansadex.server.IPTDataSource;
import com.lansadex.server.IPTDataSourceProvider;
import com.lansadex.server.impl.core.InternalSession;
import com.lansadex.server.impl.directory.utils.IPTCardBulkSubmit;
import com.lansadex.server.impl.directory.utils.IPTCrawlInfo;
import com.lansadex.server.impl.directory.utils.PTACLUtils;
import com.lansadex.server.impl.directory.utils.IPTProviderPool;

/**
 * This class handles the processing and worker threads, and propagates service and application level notifications and
 * errors to the operation that executes the crawl.
 */
public interface IPTCrawl extends IPTCrawlInfo {
	/*Constants for data source*/
	static final int NODE_QUEUE_CAPACITY = 500;
	/**
	 * Worker thread counts: the crawl starts with 3 and may reach 7, which leaves room for 4
	 * threads beyond the starting set.
	 */
	static final int INITIAL_WORKER_THREADS = 3;
	static final int MAX_WORKER_THREADS = 7;
	/**
	 * A batch has two separate caps: 100 nodes and 1,000,000 bytes.
	 */
	static final int MAX_BATCH_SIZE = 100;
	static final int MAX_BATCH_BYTES = 1000000;
	/*NextBatch() parameters*/
	static final long TIMEOUT_NEXTBATCH = 10 * 60 * 1000; 
	/**
	 * Each wait pairs a 600,000 ms (ten-minute) timeout with a 10,000 ms (ten-second) interval, so
	 * sixty intervals fit in one timeout. The full-queue and no-thread pairs below use the same
	 * values.
	 */
	static final long INTERVAL_NEXTBATCH = 10 * 1000; 
	/*Queue full parameters*/
	static final long TIMEOUT_FULLQUEUE = 10 * 60 * 1000; 
	static final long INTERVAL_FULLQUEUE = 10 * 1000;
	/*no thread parameters*/
	static final long TIMEOUT_NOTHREAD = 10 * 60 * 1000; 
	static final long INTERVAL_NOTHREAD = 10 * 1000; 
	
	/**
	 * A name string of the kind that SetProperty and GetProperty take.
	 */
	public static final String IsFirstTimeCrawl = "IsFirstTimeCrawl";
	public IPTOperation Operation();
	public IPTProviderPool ProviderPool();
	public int CrawlerID();
	public int DataSourceID();
	public String Report();
	
	public boolean WantContainerNodes();
	public int MaxDepth();
	
	public PTCrawlNodeProcessor[] PrepareProcessors();
	public PTCrawlNodeProcessor[] PreparePreProcessors();
	public PTCrawlNodeProcessor[] PreparePostProcessors();
	public PTCrawlNodeProcessor[] PrepareInSourceProcessors();
	public void Run();
	public void RunProcessorsSynchronously( PTCrawlNodeProcessor[] processors, IPTCrawlNode[] nodes );
	
	public void SetProperty(String name, Object value);
	public Object GetProperty(String name);
	
	public void OnError(Exception ex, String msg);
	public boolean completedPulling();
	public boolean StreamState(IPTDataStream stream) throws Exception;
	public ICrawlNodeManager getNodeManager();

	public InternalSession GetInternalSession();

	public void aquirePermissionToContunue();
	public boolean shouldStop();
	public void setNodeManager(CrawlNodeManager crawlNodeManager);
	public ICrawlNodeEventAdapter getNodeEventAdapter();
	public CrawlRuntimeInfo getCrawlRuntimeInfo();
	
	public CrawlNodeProcessorPerfInfo getProcessorPerfInfo();
	public void setProcessorPerfInfo(
			CrawlNodeProcessorPerfInfo processorPerfInfo);

	public IPTCrawler Crawler();
	public IPTDataSource DataSource();
	/**
	 * PTCardFiller passes counter 6 here once for each node whose document import throws.
	 */
	public void IncrementCounter(int counterID);
	public IPTCardBulkSubmit CreateCardBulkSubmit(int flags);
	public void LogMed(String message);
	public PTACLUtils ACLUtils();
	/**
	 * PTCardACLRefresher calls this with a freshly borrowed provider and the node's card, before
	 * it builds the ACL.
	 */
	public void AttachDataSourceProvider(IPTDataSourceProvider provider, IPTCard card);
	
	
}
