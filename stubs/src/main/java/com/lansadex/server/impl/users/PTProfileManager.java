// Stand-in for the portal platform's PTProfileManager (the platform is absent).
package com.lansadex.server.impl.users;

public class PTProfileManager
{
}
