// Stand-in for the portal platform's search service (the platform is absent): the search index
// is a table of the portal database, so there is no connection to open or close.
package com.lansadex.openkernel.impl.search;

import com.lansadex.openkernel.search.ISearchService;

public class SearchService implements ISearchService
{
	private static final SearchService s_Instance = new SearchService();

	public static ISearchService GetInstance()
	{
		return s_Instance;
	}

	public static void ShutDown()
	{
	}
}
