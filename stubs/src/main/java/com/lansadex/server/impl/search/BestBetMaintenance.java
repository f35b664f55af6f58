// Stand-in for the portal platform's BestBetMaintenance (the platform is absent).
package com.lansadex.server.impl.search;

public class BestBetMaintenance
{
}
