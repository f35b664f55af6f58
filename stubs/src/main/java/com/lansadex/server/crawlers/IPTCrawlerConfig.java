// Stand-in for the portal platform's IPTCrawlerConfig (the platform is absent): the thread pool
// and batch settings of crawls.
package com.lansadex.server.crawlers;

public interface IPTCrawlerConfig
{
	int getDefaultPullingThreads();

	int getDefaultProcessingThreads();

	int getMinFetchPoolSize();

	int getMaxFetchPoolSize();

	int getMaxProcessPoolSize();

	int getMaxFetchQueuedTasks();

	long getKeepAliveTimeFetch();

	int getMaxBatchSize();

	long getMaxEmptyBatchTimeout();
}
