// Stand-in for the portal platform's PTBulkOpenCardsResult (the platform is absent).
package com.lansadex.server.impl.directory.utils;

public class PTBulkOpenCardsResult
{
}
