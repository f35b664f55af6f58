// Stand-in for the portal platform's PTCatalog (the platform is absent).
package com.lansadex.server.impl.directory;

public class PTCatalog
{
}
