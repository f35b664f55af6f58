// Stand-in for the portal platform's PTUserGroupManager (the platform is absent).
package com.lansadex.server.impl.users;

public class PTUserGroupManager
{
}
