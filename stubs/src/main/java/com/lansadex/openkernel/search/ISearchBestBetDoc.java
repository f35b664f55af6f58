// Stand-in for the portal platform's ISearchBestBetDoc (the platform is absent).
package com.lansadex.openkernel.search;

public interface ISearchBestBetDoc
{
}
