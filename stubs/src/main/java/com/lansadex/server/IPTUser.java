// Stand-in for the portal platform's user interface (the platform is absent).
package com.lansadex.server;

public interface IPTUser
{
}
