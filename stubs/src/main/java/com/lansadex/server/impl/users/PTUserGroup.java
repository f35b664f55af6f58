// Stand-in for the portal platform's PTUserGroup (the platform is absent).
package com.lansadex.server.impl.users;

public class PTUserGroup
{
}
