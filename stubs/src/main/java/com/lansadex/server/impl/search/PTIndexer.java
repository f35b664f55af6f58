// Stand-in for the portal platform's PTIndexer (the platform is absent).
package com.lansadex.server.impl.search;

public class PTIndexer
{
}
