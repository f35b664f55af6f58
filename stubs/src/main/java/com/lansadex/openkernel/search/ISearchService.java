// Stand-in for the portal platform's search service interface (the platform is absent).
package com.lansadex.openkernel.search;

public interface ISearchService
{
}
