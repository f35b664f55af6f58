// Stand-in for the portal platform's ISearchMappingQueryRequest (the platform is absent).
package com.lansadex.openkernel.search;

public interface ISearchMappingQueryRequest
{
}
