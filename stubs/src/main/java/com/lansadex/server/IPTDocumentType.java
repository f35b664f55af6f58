// Stand-in for the portal platform's IPTDocumentType (the platform is absent).
package com.lansadex.server;

public interface IPTDocumentType
{
}
