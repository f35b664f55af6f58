// Stand-in for the portal platform's IPTCrawler (the platform is absent).
package com.lansadex.server;

public interface IPTCrawler
{
}
