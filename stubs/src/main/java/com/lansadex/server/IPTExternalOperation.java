// Stand-in for the portal platform's external operation interface (the platform is absent).
package com.lansadex.server;

public interface IPTExternalOperation
{
	String GetName();

	/** A quoted script path relative to the portal's scripts folder, then its arguments. */
	String GetCommandLine();

	/** Milliseconds; 0 or less: no timeout. */
	int GetTimeout();
}
