// Stand-in for the portal platform's PTCrawlUtils (the platform is absent).
package com.lansadex.server.impl.directory.utils;

public class PTCrawlUtils
{
}
