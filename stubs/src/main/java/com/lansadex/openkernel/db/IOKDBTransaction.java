// Stand-in for the portal platform's openkernel database transaction (the platform is absent).
package com.lansadex.openkernel.db;

public interface IOKDBTransaction
{
	/** Rolls the transaction back. */
	void Abort();
}
