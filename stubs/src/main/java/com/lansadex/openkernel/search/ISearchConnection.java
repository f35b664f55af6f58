// Stand-in for the portal platform's ISearchConnection (the platform is absent).
package com.lansadex.openkernel.search;

public interface ISearchConnection
{
}
