// Stand-in for the portal platform's IPTPageTemplate (the platform is absent).
package com.lansadex.server;

public interface IPTPageTemplate
{
}
