// Stand-in for the portal platform's IPTCardBulkSubmit (the platform is absent).
package com.lansadex.server.impl.directory.utils;

public interface IPTCardBulkSubmit
{
}
