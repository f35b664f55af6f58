// Stand-in for the portal platform's PTTaxonomist (the platform is absent).
package com.lansadex.server.impl.directory;

public class PTTaxonomist
{
}
