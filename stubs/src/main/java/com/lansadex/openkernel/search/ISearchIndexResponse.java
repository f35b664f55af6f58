// Stand-in for the portal platform's ISearchIndexResponse (the platform is absent).
package com.lansadex.openkernel.search;

public interface ISearchIndexResponse
{
	/** The number of documents the request wrote or removed. */
	int GetNumDocsReplaced();
}
