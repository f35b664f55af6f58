// Stand-in for the portal platform's ISearchConnection (the platform is absent): a connection to
// the search server.
package com.lansadex.openkernel.search;

public interface ISearchConnection
{
}
