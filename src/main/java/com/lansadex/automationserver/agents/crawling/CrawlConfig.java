/*
 * Reads the crawl engine's tuning values through a ConfigHelper bound to a namespace and holds
 * them for the crawl engine to read. Both constructors create the helper first and then call
 * initValues, which reads three integer settings, each with its DEFAULT_ constant passed alongside
 * the key. initValues also builds two CrawlThreadPoolConfig objects, one for the pulling pool and
 * one for the processing pool. Those two always use their own fixed namespaces, whatever namespace
 * the constructor received. Every value can be replaced later through its setter.
 */
package com.lansadex.automationserver.agents.crawling;

import com.lansadex.automationserver.agents.crawling.config.ConfigHelper;
import com.lansadex.automationserver.agents.crawling.util.CrawlThreadPoolConfig;
import com.lansadex.automationserver.server.PTAutomationServer;
import com.lansadex.automationserver.util.ASLogComponents;
import com.lansadex.openkernel.log.IOKLogger;

/**
 * Crawl engine configuration read through a ConfigHelper.  The Crawl Configuration object
 * should be used to get information that is related to the crawl engine itself.  It should not be used
 * to get information that is specific to some crawl.
 */
public class CrawlConfig {

//  Local logger instance        
    private IOKLogger logger;
	
//	Default config namespace    
	private static final String DEFAULT_CONFIG_NAMESPACE = "config.lansadex.automationservers.agent.crawl";
    /**
     * These two sub-namespaces are used even when the object is built with a custom namespace, so
     * pool settings cannot be moved along with the other keys.
     */
    private static final String PULL_THREAD_POOL_CONFIG_NAMESPACE = "config.lansadex.automationservers.agent.crawl.PullingThreadPool";
    private static final String PROCESS_THREAD_POOL_CONFIG_NAMESPACE = "config.lansadex.automationservers.agent.crawl.ProcessingThreadPool";
    
    public static final String MAX_EMPTY_BATCH_TIMEOUT = "MaxEmptyBatchTimeout";
    /**
     * 1000 * 60 * 20 = 1,200,000 milliseconds, which is twenty minutes. CrawlNodeSourceGroup uses
     * this value as the pool shutdown wait.
     */
    public static final int DEFAULT_MAX_EMPTY_BATCH_TIMEOUT = 1000*60*20;//20 minutes
    
    public static final String MAX_BATCH_SIZE = "MaxNodeBatchSize";
    public static final int DEFAULT_MAX_BATCH_SIZE = 100;
    
    public static final String PROCESS_QUEUE_CAPACITY = "MaxProcessableNodeQueueCapacity";
    public static final int DEFAULT_PROCESS_QUEUE_CAPACITY = 2000;
    
    private ConfigHelper configHelper;
    /**
     * Stored as a long but read through getIntValue, so a configured timeout cannot exceed the int
     * range of about 2,147,483,647 ms, roughly 24.8 days.
     */
    private long maxEmptyBatchTimeout;
    private int maxBatchSize;
    private int processQueueCapacity;
    private CrawlThreadPoolConfig pullingThreadPoolConfig;
    private CrawlThreadPoolConfig processingThreadPoolConfig;
    
	protected CrawlConfig(){
		
		// The helper must be set before initValues runs, because every read in initValues goes
		// through configHelper.
		setConfigHelper(new ConfigHelper(DEFAULT_CONFIG_NAMESPACE));
		initValues();
	}
	protected CrawlConfig(String namespace){
		
		setConfigHelper(new ConfigHelper(namespace));
		initValues();
	}
	
	private void initValues(){

		logger = PTAutomationServer.getLogService().GetLogger(ASLogComponents.Agent, CrawlConfig.class);

		// The same int variable is reused for all three reads. Each read is stored through its
		// setter straight away.
		int tmpIntValue = configHelper.getIntValue(MAX_EMPTY_BATCH_TIMEOUT, DEFAULT_MAX_EMPTY_BATCH_TIMEOUT);
		// The int widens to long here without loss.
		setMaxEmptyBatchTimeout(tmpIntValue);
		
		tmpIntValue = configHelper.getIntValue(MAX_BATCH_SIZE, DEFAULT_MAX_BATCH_SIZE);
		setMaxBatchSize(tmpIntValue);
		
		tmpIntValue = configHelper.getIntValue(PROCESS_QUEUE_CAPACITY, DEFAULT_PROCESS_QUEUE_CAPACITY);
		setProcessQueueCapacity(tmpIntValue);
		
		// Each pool config is a separate object with its own namespace, so the two pools are tuned
		// independently.
		setPullingThreadPoolConfig(new CrawlThreadPoolConfig(PULL_THREAD_POOL_CONFIG_NAMESPACE));
		setProcessingThreadPoolConfig(new CrawlThreadPoolConfig(PROCESS_THREAD_POOL_CONFIG_NAMESPACE));
	}

    public int getMaxBatchSize() {
        return maxBatchSize;
    }

    public void setMaxBatchSize(int maxBatchSize) {
        this.maxBatchSize = maxBatchSize;
    }

    public long getMaxEmptyBatchTimeout() {
        return maxEmptyBatchTimeout;
    }

    public void setMaxEmptyBatchTimeout(long maxEmptyBatchTimeout) {
        this.maxEmptyBatchTimeout = maxEmptyBatchTimeout;
    }
    
    public int getProcessQueueCapacity() {
        return processQueueCapacity;
    }
    
    public void setProcessQueueCapacity(int processQueueCapacity) {
        this.processQueueCapacity = processQueueCapacity;
    }
    
    
	public ConfigHelper getConfigHelper() {
	    return configHelper;
	}
	
	public void setConfigHelper(ConfigHelper configHelper) {
	    this.configHelper = configHelper;
	}
    
    public CrawlThreadPoolConfig getProcessingThreadPoolConfig() {
        return processingThreadPoolConfig;
    }
    
    public void setProcessingThreadPoolConfig(CrawlThreadPoolConfig processingThreadPoolConfig) {
        this.processingThreadPoolConfig = processingThreadPoolConfig;
    }
    
    public CrawlThreadPoolConfig getPullingThreadPoolConfig() {
        return pullingThreadPoolConfig;
    }
    
    public void setPullingThreadPoolConfig(CrawlThreadPoolConfig pullingThreadPoolConfig) {
        this.pullingThreadPoolConfig = pullingThreadPoolConfig;
    }
}
