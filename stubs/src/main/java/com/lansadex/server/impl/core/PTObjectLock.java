// Stand-in for the portal platform's PTObjectLock (the platform is absent).
package com.lansadex.server.impl.core;

public class PTObjectLock
{
}
