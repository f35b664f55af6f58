// Stand-in for the portal platform's crawl settings (the platform is absent): the one row of
// PTCRAWLERCONFIG (times in milliseconds).
package com.lansadex.server.impl.directory;

import com.lansadex.openkernel.impl.db.OKDBRow;
import com.lansadex.server.crawlers.IPTCrawlerConfig;
import com.lansadex.server.impl.core.PTDatabase;
import com.lansadex.server.marshalers.PTException;

public class PTCrawlerConfig implements IPTCrawlerConfig
{
	private final OKDBRow m_Row;

	PTCrawlerConfig()
	{
		m_Row = PTDatabase.QueryRow("SELECT * FROM PTCRAWLERCONFIG");
		if (m_Row == null)
			throw new PTException("The crawl settings (PTCRAWLERCONFIG) are missing.", -2147204093);
	}

	public int getDefaultPullingThreads()
	{
		return m_Row.GetInt("DEFAULTPULLINGTHREADS");
	}

	public int getDefaultProcessingThreads()
	{
		return m_Row.GetInt("DEFAULTPROCESSINGTHREADS");
	}

	public int getMinFetchPoolSize()
	{
		return m_Row.GetInt("MINFETCHPOOLSIZE");
	}

	public int getMaxFetchPoolSize()
	{
		return m_Row.GetInt("MAXFETCHPOOLSIZE");
	}

	public int getMaxProcessPoolSize()
	{
		return m_Row.GetInt("MAXPROCESSPOOLSIZE");
	}

	public int getMaxFetchQueuedTasks()
	{
		return m_Row.GetInt("MAXFETCHQUEUEDTASKS");
	}

	public long getKeepAliveTimeFetch()
	{
		return m_Row.GetInt("KEEPALIVETIMEFETCH");
	}

	public int getMaxBatchSize()
	{
		return m_Row.GetInt("MAXBATCHSIZE");
	}

	public long getMaxEmptyBatchTimeout()
	{
		return m_Row.GetInt("MAXEMPTYBATCHTIMEOUT");
	}
}
