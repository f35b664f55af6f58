// Stand-in for the portal platform's card bulk submit (the platform is absent): stores the cards
// of a crawl or a refresh with their places in folders.
package com.lansadex.server.impl.directory.utils;

import com.lansadex.server.IPTCard;

public class PTCardBulkSubmit implements IPTCardBulkSubmit
{
	private final PTCrawlUtils m_CrawlUtils;

	PTCardBulkSubmit(PTCrawlUtils crawlUtils)
	{
		m_CrawlUtils = crawlUtils;
	}

	public boolean Submit(IPTCard card)
	{
		throw new UnsupportedOperationException("Submitting cards is not available yet (Submit)");
	}

	public PTCardBulkSubmitResult Commit()
	{
		throw new UnsupportedOperationException("Storing submitted cards is not available yet (Commit)");
	}
}
