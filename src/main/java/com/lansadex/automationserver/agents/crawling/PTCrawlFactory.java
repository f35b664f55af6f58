/*
 * Builds the per-crawl resources a crawl run needs: thread pools, a node manager and a provider
 * pool. The static CreateAppropriateCrawl picks the crawl subclass from the crawler's settings.
 * The constructor resolves the fetching and processing thread counts once, from the crawler's
 * runtime configuration capped by the server-wide crawler config. The create methods read those
 * counts, so every pool and the provider pool's connection limit built by one factory agree on the
 * same sizes.
 */
package com.lansadex.automationserver.agents.crawling;

import com.lansadex.automationserver.agents.PTCrawlerAgent;
import com.lansadex.automationserver.agents.crawling.interfaces.ICrawlNodeManager;
import com.lansadex.automationserver.agents.crawling.interfaces.IPTCrawl;
import com.lansadex.automationserver.agents.crawling.interfaces.concurrent.ICrawlThreadPool;
import com.lansadex.automationserver.agents.crawling.util.CrawlNodeManager;
import com.lansadex.automationserver.agents.crawling.util.CrawlThreadPool;
import com.lansadex.openfoundation.util.IXPPropertyBag;
import com.lansadex.server.IPTCrawler;
import com.lansadex.server.IPTCrawlerManager;
import com.lansadex.server.IPTDataSource;
import com.lansadex.server.IPTSession;
import com.lansadex.server.crawlers.IPTCrawlerConfig;
import com.lansadex.server.impl.directory.utils.IPTProviderPool;
import com.lansadex.server.impl.directory.utils.PTProviderPool;

/**
 * Each instance is bound to one crawl and session, and getInstance always returns a new factory,
 * so nothing is shared between crawls.
 */
public class PTCrawlFactory {
	private IPTCrawler crawler;
	private IPTSession ptSession;
	
	private IPTCrawlerConfig config;
	
	private PTCrawl crawl;
	
	private int numFetchingThreads = 1;
	private int numProcessingThreads = 1;
	
	public static PTCrawlFactory getInstance(PTCrawl crawl, IPTSession session){
		return new PTCrawlFactory(crawl, session);
	}
	
	/**
	 * Any settings value with bit 0x20000 set yields a PTMirrorCrawl; every other value, including
	 * 0, yields a PTTaxonomizingCrawl.
	 */
	public static IPTCrawl CreateAppropriateCrawl(IPTCrawler crawler, PTCrawlerAgent operation) {
		IPTCrawl result = null;
		int settings = crawler.GetSettings();
		// mirror crawl flag
		if ((settings & 0x20000) != 0)
			result = new PTMirrorCrawl(crawler, operation);
		else
			result = new PTTaxonomizingCrawl(crawler, operation);
		return result;
	}
	
	/**
	 * The crawler and config are derived from the crawl and session here, so both must already be
	 * usable when the factory is created.
	 */
	private PTCrawlFactory(PTCrawl crawl, IPTSession session){
		this.crawl = crawl;
		
		this.crawler = crawl.Crawler();
		
		this.ptSession = session;
		
		this.config = ((IPTCrawlerManager)this.ptSession.GetCrawlers()).GetCrawlerConfig();
		
		IXPPropertyBag runtimeConfiguration = this.crawler.GetCrawlerRuntimeConfiguration();
		
		// A stored value of 0 means "not set" and falls back to the configured default; the result
		// is then capped by the pool maximum, and a cap of 0 falls back to the default again.
		// Example: stored 8 with max 5 gives 5; stored 0, default 2, max 5 gives 2.
		int savedNumFetchThreads = runtimeConfiguration.ReadAsInt("MAX_NUMBER_PULLING_THREADS");
		if(savedNumFetchThreads == 0){
			savedNumFetchThreads = this.config.getDefaultPullingThreads();
		}
		int maxAllowedFetchPoolSize = this.config.getMaxFetchPoolSize();
		this.numFetchingThreads = Math.min(savedNumFetchThreads, maxAllowedFetchPoolSize);
		if(this.numFetchingThreads == 0)
			this.numFetchingThreads = this.config.getDefaultPullingThreads();
		
		// Same rule as for fetching threads, using the processing keys and limits.
		int savedNumProcessingThreads = runtimeConfiguration.ReadAsInt("MAX_NUMBER_PROCESSING_THREADS");
		if(savedNumProcessingThreads == 0){
			savedNumProcessingThreads = this.config.getDefaultProcessingThreads();
		}
		int maxAllowedProcessingPoolSize = this.config.getMaxProcessPoolSize();
		this.numProcessingThreads = Math.min(savedNumProcessingThreads, maxAllowedProcessingPoolSize);
		if(this.numProcessingThreads == 0)
			this.numProcessingThreads = this.config.getDefaultProcessingThreads();
		
		
	}
	
	public ICrawlThreadPool createFetchThreadPool(){
		// Thread count comes from the constructor's resolved value; the keep-alive time is cast to
		// int before being passed.
		return new CrawlThreadPool(this.config.getMinFetchPoolSize(), this.numFetchingThreads, this.config.getMaxFetchQueuedTasks(), (int)this.config.getKeepAliveTimeFetch());
	}

	public ICrawlThreadPool createProcessThreadPool(){
		return new CrawlThreadPool(this.config.getMinFetchPoolSize(), this.numProcessingThreads, this.config.getMaxFetchQueuedTasks(), (int)this.config.getKeepAliveTimeFetch());
	}
	
	public ICrawlNodeManager createCrawlNodeManager(){
		return new CrawlNodeManager(this.crawl);
	}
	
	public IPTProviderPool CreateProviderPool() {
		IPTDataSource ds = (IPTDataSource)this.ptSession.GetDataSources().Open(this.crawler.GetDataSourceID(), false);
		IPTProviderPool providerPool = new PTProviderPool(this.ptSession, ds, this.crawler.GetDocumentTypeMap());
		// Multiplication binds first, so each processing thread is budgeted a full batch of
		// connections. Example: 3 fetching, 2 processing and batch size 10 give 3 + 2*10 = 23.
		int maxNumberOfConnections = this.numFetchingThreads + this.numProcessingThreads * this.config.getMaxBatchSize();
		providerPool.setMaxPoolSize(maxNumberOfConnections);
		return providerPool;
	}

	public int getNumFetchingThreads() {
		return numFetchingThreads;
	}

	public int getNumProcessingThreads() {
		return numProcessingThreads;
	}
	

}
