// Stand-in for the portal platform's PTObjectPropertyMap (the platform is absent).
package com.lansadex.server.impl.properties;

public class PTObjectPropertyMap
{
}
