// Stand-in for the portal platform's IPTDataSourceProvider (the platform is absent).
package com.lansadex.server;

public interface IPTDataSourceProvider
{
	String GetDataSourceCrawlProviderCLSID();
}
