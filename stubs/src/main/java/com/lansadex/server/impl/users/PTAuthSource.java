// Stand-in for the portal platform's PTAuthSource (the platform is absent).
package com.lansadex.server.impl.users;

public class PTAuthSource
{
}
