// Stand-in for the portal platform's provider pool (the platform is absent): lends providers of
// one data source, each to one thread at a time, and keeps returned ones for the next borrower;
// at most the pool size are lent at once.
package com.lansadex.server.impl.directory.utils;

import com.lansadex.server.IPTDataSource;
import com.lansadex.server.IPTDataSourceCrawlProvider;
import com.lansadex.server.IPTDataSourceProvider;
import com.lansadex.server.IPTSession;
import com.lansadex.server.impl.core.ProvidersFactory;
import com.lansadex.server.impl.directory.PTDocumentTypeMap;
import com.lansadex.server.marshalers.PTException;

import java.util.ArrayList;
import java.util.List;

public class PTProviderPool implements IPTProviderPool
{
	private final IPTDataSource m_DataSource;
	private final List m_IdleCrawlProviders = new ArrayList();
	private final List m_IdleProviders = new ArrayList();
	private int m_MaxPoolSize = Integer.MAX_VALUE;
	private int m_Lent = 0;
	private boolean m_Shutdown = false;

	public PTProviderPool(IPTSession session, IPTDataSource dataSource, PTDocumentTypeMap documentTypeMap)
	{
		m_DataSource = dataSource;
	}

	public synchronized void setMaxPoolSize(int maxPoolSize)
	{
		m_MaxPoolSize = maxPoolSize;
		notifyAll();
	}

	/** Waits while the pool's providers are all lent. */
	private void Lend()
	{
		while (!m_Shutdown && m_Lent >= m_MaxPoolSize)
		{
			try
			{
				wait();
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				throw new PTException(e, "Interrupted while waiting for a provider.", -2147467259);
			}
		}
		if (m_Shutdown)
			throw new PTException("The provider pool is shut down.", -2147467259);
		m_Lent++;
	}

	public synchronized IPTDataSourceCrawlProvider BorrowCrawlProvider()
	{
		Lend();
		if (!m_IdleCrawlProviders.isEmpty())
			return (IPTDataSourceCrawlProvider) m_IdleCrawlProviders.remove(m_IdleCrawlProviders.size() - 1);
		return ProvidersFactory.CreateDataSourceCrawlProvider(m_DataSource.GetDataSourceProvider().GetDataSourceCrawlProviderCLSID());
	}

	public synchronized IPTDataSourceProvider BorrowDataSourceProvider()
	{
		Lend();
		if (!m_IdleProviders.isEmpty())
			return (IPTDataSourceProvider) m_IdleProviders.remove(m_IdleProviders.size() - 1);
		return m_DataSource.GetDataSourceProvider();
	}

	public synchronized void ReturnProvider(IPTDataSourceCrawlProvider provider)
	{
		if (provider == null)
			return;
		m_Lent--;
		m_IdleCrawlProviders.add(provider);
		notifyAll();
	}

	public synchronized void ReturnProvider(IPTDataSourceProvider provider)
	{
		if (provider == null)
			return;
		m_Lent--;
		m_IdleProviders.add(provider);
		notifyAll();
	}

	public synchronized void ShutdownPool()
	{
		m_Shutdown = true;
		m_IdleCrawlProviders.clear();
		m_IdleProviders.clear();
		notifyAll();
	}
}
