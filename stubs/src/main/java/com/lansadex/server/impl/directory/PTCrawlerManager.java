// Stand-in for the portal platform's PTCrawlerManager (the platform is absent).
package com.lansadex.server.impl.directory;

public class PTCrawlerManager
{
}
