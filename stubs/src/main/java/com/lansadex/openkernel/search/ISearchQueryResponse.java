// Stand-in for the portal platform's ISearchQueryResponse (the platform is absent).
package com.lansadex.openkernel.search;

public interface ISearchQueryResponse
{
}
