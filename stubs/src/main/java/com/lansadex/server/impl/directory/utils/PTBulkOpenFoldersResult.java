// Stand-in for the portal platform's PTBulkOpenFoldersResult (the platform is absent).
package com.lansadex.server.impl.directory.utils;

public class PTBulkOpenFoldersResult
{
}
