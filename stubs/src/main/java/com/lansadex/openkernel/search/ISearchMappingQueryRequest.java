// Stand-in for the portal platform's ISearchMappingQueryRequest (the platform is absent): a query
// for the mapping documents of a type, in a window of results.
package com.lansadex.openkernel.search;

public interface ISearchMappingQueryRequest
{
	/** The first result wanted, counted from 1. */
	void SetResultLowerBound(int lowerBound);

	/** The last result wanted, counted from 1. */
	void SetResultUpperBound(int upperBound);

	ISearchQueryResponse ListMappings(String mappingType);

	void Free();
}
