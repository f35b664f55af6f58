// Stand-in for the portal platform's IPTTaxonomist (the platform is absent).
package com.lansadex.server;

public interface IPTTaxonomist
{
}
