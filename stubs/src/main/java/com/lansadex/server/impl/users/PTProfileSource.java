// Stand-in for the portal platform's PTProfileSource (the platform is absent).
package com.lansadex.server.impl.users;

public class PTProfileSource
{
}
