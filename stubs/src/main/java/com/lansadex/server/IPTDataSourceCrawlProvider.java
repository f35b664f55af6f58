// Stand-in for the portal platform's IPTDataSourceCrawlProvider (the platform is absent).
package com.lansadex.server;

public interface IPTDataSourceCrawlProvider
{
}
