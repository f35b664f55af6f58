// Stand-in for the portal platform's PTBulkOpenCardsResult (the platform is absent): a card opened
// by PTCrawlUtils.BulkOpenCards, with what indexing it needs.
package com.lansadex.server.impl.directory.utils;

import com.lansadex.openfoundation.util.IXPPropertyBag;
import com.lansadex.server.IPTAccessList;
import com.lansadex.server.IPTCard;

public class PTBulkOpenCardsResult
{
	public int cardID;

	public IPTCard card;

	public IXPPropertyBag propertyValues;

	public IPTAccessList cardACL;

	/** The access list of the folders the card is in. */
	public IPTAccessList catalogACL;

	/** Set by the caller. */
	public boolean approvedInAtLeastOneFolder;
}
