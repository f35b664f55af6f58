// Stand-in for the portal platform's IPTCrawlerManager (the platform is absent).
package com.lansadex.server;

public interface IPTCrawlerManager
{
}
