// Stand-in for the portal platform's PTExternalOperationManager (the platform is absent).
package com.lansadex.server.impl.jobs;

public class PTExternalOperationManager
{
}
