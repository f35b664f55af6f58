// Stand-in for the portal platform's ISearchMappingDoc (the platform is absent).
package com.lansadex.openkernel.search;

public interface ISearchMappingDoc
{
}
