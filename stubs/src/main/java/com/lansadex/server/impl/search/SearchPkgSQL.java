// Stand-in for the portal platform's SearchPkgSQL (the platform is absent).
package com.lansadex.server.impl.search;

public class SearchPkgSQL
{
}
