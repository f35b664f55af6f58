// Stand-in for the portal platform's PTTaxonomistManager (the platform is absent).
package com.lansadex.server.impl.directory;

public class PTTaxonomistManager
{
}
