// Stand-in for the portal platform's IPTCrawlerConfig (the platform is absent).
package com.lansadex.server.crawlers;

public interface IPTCrawlerConfig
{
}
