// Stand-in for the portal platform's ISearchQueryResponse (the platform is absent).
package com.lansadex.openkernel.search;

public interface ISearchQueryResponse
{
	/** The documents returned (for a mapping query, an ISearchMappingDocSet). */
	Object GetDocSet();

	/** The number, counted from 1, of the last result returned. */
	int GetLast();
}
