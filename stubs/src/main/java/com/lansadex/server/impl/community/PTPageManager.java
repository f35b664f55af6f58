// Stand-in for the portal platform's PTPageManager (the platform is absent).
package com.lansadex.server.impl.community;

public class PTPageManager
{
}
