// Stand-in for the portal platform's IPTCardBulkSubmit (the platform is absent): stores cards in
// batches.
package com.lansadex.server.impl.directory.utils;

import com.lansadex.server.IPTCard;

public interface IPTCardBulkSubmit
{
	/** Queues the card; true when the batch is to be committed now. */
	boolean Submit(IPTCard card);

	PTCardBulkSubmitResult Commit();
}
