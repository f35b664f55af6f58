// Stand-in for the portal platform's PTMyPages (the platform is absent).
package com.lansadex.server.impl.community;

public class PTMyPages
{
}
