// Stand-in for the portal platform's crawler manager (the platform is absent): the crawlers are
// rows of PTCRAWLERS; the crawl settings are the row of PTCRAWLERCONFIG.
package com.lansadex.server.impl.directory;

import com.lansadex.server.IPTCrawlerManager;
import com.lansadex.server.crawlers.IPTCrawlerConfig;
import com.lansadex.server.impl.core.InternalSession;
import com.lansadex.server.impl.core.PTBaseObjectManager;
import com.lansadex.server.impl.core.PTServerObject;
import com.lansadex.server.impl.core.PTSession;

public class PTCrawlerManager extends PTBaseObjectManager implements IPTCrawlerManager
{
	public PTCrawlerManager(InternalSession is)
	{
		super((PTSession) is.GetSession(), "PTCRAWLERS");
	}

	protected PTServerObject OpenObject(int objectID)
	{
		return new PTCrawler(m_Session, objectID);
	}

	public IPTCrawlerConfig GetCrawlerConfig()
	{
		return new PTCrawlerConfig();
	}
}
