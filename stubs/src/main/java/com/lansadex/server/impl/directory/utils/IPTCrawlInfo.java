// Stand-in for the portal platform's IPTCrawlInfo (the platform is absent).
package com.lansadex.server.impl.directory.utils;

public interface IPTCrawlInfo
{
}
