// Stand-in for the portal platform's CommPkgSQL (the platform is absent).
package com.lansadex.server.impl.community;

public class CommPkgSQL
{
}
