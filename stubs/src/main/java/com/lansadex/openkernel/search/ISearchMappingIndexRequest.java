// Stand-in for the portal platform's ISearchMappingIndexRequest (the platform is absent).
package com.lansadex.openkernel.search;

public interface ISearchMappingIndexRequest
{
}
