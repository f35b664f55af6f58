// Stand-in for the portal platform's PTInvitation (the platform is absent).
package com.lansadex.server.impl.community;

public class PTInvitation
{
}
