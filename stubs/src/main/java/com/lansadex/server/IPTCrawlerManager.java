// Stand-in for the portal platform's IPTCrawlerManager (the platform is absent).
package com.lansadex.server;

import com.lansadex.server.crawlers.IPTCrawlerConfig;

public interface IPTCrawlerManager
{
	IPTCrawlerConfig GetCrawlerConfig();
}
