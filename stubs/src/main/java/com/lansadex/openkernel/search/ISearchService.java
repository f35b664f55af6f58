// Stand-in for the portal platform's search service interface (the platform is absent): the
// requests and document sets of the search server.
package com.lansadex.openkernel.search;

public interface ISearchService
{
	ISearchMappingQueryRequest CreateMappingQueryRequest(ISearchConnection connection);

	ISearchMappingDocSet CreateMappingDocSet();

	ISearchMappingIndexRequest CreateMappingIndexRequest(ISearchConnection connection);
}
