/*
 * Creates crawl worker threads named "Worker" followed by a counter that belongs to each factory,
 * and logs every creation at debug level. The constructor is package-private, so only classes in
 * this package can create a factory.
 */
package com.lansadex.automationserver.agents.crawling.util;

import com.lansadex.automationserver.agents.crawling.interfaces.concurrent.ICrawlThreadFactory;
import com.lansadex.automationserver.server.PTAutomationServer;
import com.lansadex.automationserver.util.ASLogComponents;
import com.lansadex.openkernel.log.IOKLogger;

public class CrawlWorkerThreadFactory implements ICrawlThreadFactory { 

		private static String DEFAULT_NAME = "Worker";
		private IOKLogger logger = PTAutomationServer.getLogService().GetLogger(ASLogComponents.Agent,
				com.lansadex.automationserver.agents.crawling.util.CrawlWorkerThreadFactory.class);
		private long instanceNum = 0L;
		
		CrawlWorkerThreadFactory() {
			//To avoid direct instantiation
		}
		
	    public Thread newThread (Runnable command) {
	    	// The counter is incremented before use, so the first thread from a factory is named
	    	// Worker1, then Worker2.
	    	instanceNum++;
	    	
	    	logger.Debug("Create thread " + DEFAULT_NAME + instanceNum);
	    	
	    	return new Thread (command, DEFAULT_NAME + instanceNum);
	    }
	
}
