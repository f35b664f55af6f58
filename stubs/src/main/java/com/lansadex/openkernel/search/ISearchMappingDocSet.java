// Stand-in for the portal platform's ISearchMappingDocSet (the platform is absent).
package com.lansadex.openkernel.search;

public interface ISearchMappingDocSet
{
}
