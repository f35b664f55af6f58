// Stand-in for the portal platform's ProvidersFactory (the platform is absent).
package com.lansadex.server.impl.core;

public class ProvidersFactory
{
}
