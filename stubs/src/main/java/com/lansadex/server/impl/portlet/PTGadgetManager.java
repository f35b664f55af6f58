// Stand-in for the portal platform's PTGadgetManager (the platform is absent).
package com.lansadex.server.impl.portlet;

public class PTGadgetManager
{
}
