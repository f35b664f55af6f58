package com.lansadex.automationserver.agents.crawling.interfaces;

/**
 * This interface represents a source of crawl nodes. Crawler calls the doCrawl method to start crawl
 */
public interface IPTCrawlNodeSource {
	
	/**
	 * Start crawl. In this method the source implements it business logic and call fireEvent at the end of each crawled node
	 */
	public void doCrawl();	  

}
