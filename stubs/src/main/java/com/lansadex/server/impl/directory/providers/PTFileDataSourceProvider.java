// Stand-in for a portal data source provider (the platform is absent): the documents of a data
// source are files of the local file system.
package com.lansadex.server.impl.directory.providers;

import com.lansadex.server.IPTDataSource;
import com.lansadex.server.IPTDataSourceProvider;

public class PTFileDataSourceProvider implements IPTDataSourceProvider
{
	/** The DSPROVIDERCLSID of a data source of local files. */
	public static final String CLSID = "LocalFiles";

	private final IPTDataSource m_DataSource;

	public PTFileDataSourceProvider(IPTDataSource dataSource)
	{
		m_DataSource = dataSource;
	}

	public String GetDataSourceCrawlProviderCLSID()
	{
		return PTFileCrawlProvider.CLSID;
	}
}
