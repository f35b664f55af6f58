// Stand-in for the portal platform's IPTCard (the platform is absent): a card of the catalog,
// the portal's record of one document of a content source.
package com.lansadex.server;

import com.lansadex.openfoundation.util.IXPPropertyBag;

public interface IPTCard extends IPTServerContext, IPTObject
{
	String GetName();

	String GetDocumentURL();

	int GetCardSettingsAsInt(int setting);

	void SetCardSettings(int setting, int value);

	void SetCardSettings(int setting, int[] values);

	void SetCrawlerID(int crawlerID);

	void SetContentLanguage(String language);

	void SetCrawlerTag(String tag);

	IPTTempfile GetIndexFile();

	/** The document's location; PTC_UNIQUE is its URL. */
	IXPPropertyBag GetDocumentLocation();

	int GetDocumentTypeID();

	int GetDataSourceID();

	/** The card's properties, by name. */
	IXPPropertyBag GetPropertyValues();
}
