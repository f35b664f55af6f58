// Stand-in for the portal platform's ISearchMappingIndexRequest (the platform is absent): defines
// or deletes mapping documents on the search server.
package com.lansadex.openkernel.search;

public interface ISearchMappingIndexRequest
{
	ISearchIndexResponse Define(ISearchMappingDocSet docSet);

	ISearchIndexResponse Delete(ISearchMappingDocSet docSet);
}
