// Stand-in for the portal platform's PTCardBulkSubmitResult (the platform is absent).
package com.lansadex.server.impl.directory.utils;

public class PTCardBulkSubmitResult
{
}
