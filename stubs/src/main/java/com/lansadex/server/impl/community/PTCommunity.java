// Stand-in for the portal platform's PTCommunity (the platform is absent).
package com.lansadex.server.impl.community;

public class PTCommunity
{
}
