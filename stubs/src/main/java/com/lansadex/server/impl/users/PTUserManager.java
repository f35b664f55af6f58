// Stand-in for the portal platform's PTUserManager (the platform is absent).
package com.lansadex.server.impl.users;

public class PTUserManager
{
}
