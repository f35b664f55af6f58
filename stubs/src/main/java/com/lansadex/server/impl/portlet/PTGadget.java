// Stand-in for the portal platform's PTGadget (the platform is absent).
package com.lansadex.server.impl.portlet;

public class PTGadget
{
}
