/*
 * Holds the four sizing settings for a crawl thread pool: maximum and minimum thread count, queue
 * capacity and idle keep-alive time. Each constructor builds a ConfigHelper for a namespace and
 * then reads every setting by its key, passing the matching default constant to getIntValue. The
 * helper has to be set before the values are read, which is why both constructors call
 * setConfigHelper before initValues. The public setters let callers override any value after
 * construction.
 */
package com.lansadex.automationserver.agents.crawling.util;

import com.lansadex.automationserver.agents.crawling.config.ConfigHelper;

/** @NotThreadSafe */
public class CrawlThreadPoolConfig
{	
	public static final String DEFAULT_CONFIG_NAMESPACE = "";
	
	/** Maximum number of threads this pool can expand into */
	public static final String MAX_POOL_SIZE = "MaxPoolSize";
	public static final int DEFAULT_MAX_POOL_SIZE = 6;
	
	/** Minimum number of threads kept in the pool */
	public static final String MIN_POOL_SIZE = "MinPoolSize";
	public static final int DEFAULT_MIN_POOL_SIZE = 1;
	
	/** Maximum number of queued tasks */
	public static final String MAX_QUEUED_TASKS = "MaxQueuedTasks";
	public static final int DEFAULT_MAX_QUEUED_TASKS = 1;
	
	/** Keep-alive time for idle pool threads */
	public static final String KEEP_ALIVE_TIME = "KeepAliveTime";
	public static final int DEFAULT_KEEP_ALIVE_TIME = 20000;
		
	private int maxPoolSize;
	private int minPoolSize;
	private int maxQueuedTasks;
	/**
	 * Stored as a long, but initValues reads it through getIntValue, so a configured value can
	 * never exceed the int range.
	 */
	private long keepAliveTime;
	
	private ConfigHelper configHelper;
	
	public CrawlThreadPoolConfig() 
	{
		// The helper is created first because initValues reads every setting through it.
		setConfigHelper(new ConfigHelper(DEFAULT_CONFIG_NAMESPACE));
		initValues();
	}	
	
	public CrawlThreadPoolConfig(String namespace)
	{
		setConfigHelper(new ConfigHelper(namespace));
		initValues();
	}	
	
	/**
	 * Each key is read once, in a fixed order, and stored through its public setter. Calling this
	 * again after setConfigHelper would reload all four values from the new helper.
	 */
	private void initValues()
	{
		int tmpIntValue;
		
		tmpIntValue = configHelper.getIntValue(MAX_POOL_SIZE,DEFAULT_MAX_POOL_SIZE);
		setMaxPoolSize(tmpIntValue);
		
		tmpIntValue = configHelper.getIntValue(MIN_POOL_SIZE,DEFAULT_MIN_POOL_SIZE);
		setMinPoolSize(tmpIntValue);

		tmpIntValue = configHelper.getIntValue(MAX_QUEUED_TASKS,DEFAULT_MAX_QUEUED_TASKS);
		setMaxQueuedTasks(tmpIntValue);
		
		tmpIntValue = configHelper.getIntValue(KEEP_ALIVE_TIME,DEFAULT_KEEP_ALIVE_TIME);
		// The int is widened to long by the setter's parameter type.
		setKeepAliveTime(tmpIntValue);
	}
	
	public long getKeepAliveTime() {
		return keepAliveTime;
	}

	public void setKeepAliveTime(long keepAliveTime) {
		this.keepAliveTime = keepAliveTime;
	}
	
	public int getMaxPoolSize() {
		return maxPoolSize;
	}

	public void setMaxPoolSize(int maxPoolSize) {
		this.maxPoolSize = maxPoolSize;
	}

	public int getMaxQueuedTasks() {
		return maxQueuedTasks;
	}

	public void setMaxQueuedTasks(int maxQueuedTasks) {
		this.maxQueuedTasks = maxQueuedTasks;
	}

	public int getMinPoolSize() {
		return minPoolSize;
	}

	public void setMinPoolSize(int minPoolSize) {
		this.minPoolSize = minPoolSize;
	}

	public ConfigHelper getConfigHelper() {
		return configHelper;
	}

	public void setConfigHelper(ConfigHelper configHelper) {
		this.configHelper = configHelper;
	}	
}
