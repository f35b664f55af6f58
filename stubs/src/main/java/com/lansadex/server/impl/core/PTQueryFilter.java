// Stand-in for the portal platform's PTQueryFilter (the platform is absent).
package com.lansadex.server.impl.core;

public class PTQueryFilter
{
}
