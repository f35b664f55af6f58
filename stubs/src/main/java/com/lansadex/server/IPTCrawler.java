// Stand-in for the portal platform's IPTCrawler (the platform is absent): a crawler that imports
// the documents of a data source as cards.
package com.lansadex.server;

import com.lansadex.openfoundation.util.IXPPropertyBag;
import com.lansadex.server.impl.directory.PTDocumentTypeMap;

public interface IPTCrawler
{
	String GetName();

	String GetLocalizedName();

	int GetSettings();

	int GetDataSourceID();

	int GetAdminFolderID();

	/** PTC_UNIQUE the start location, PTC_CRAWL_DEPTH the depth (-1 unlimited). */
	IXPPropertyBag GetStartLocation();

	/** MAX_NUMBER_PULLING_THREADS and MAX_NUMBER_PROCESSING_THREADS; 0 means the default. */
	IXPPropertyBag GetCrawlerRuntimeConfiguration();

	String GetContentLanguage();

	String GetCrawlerTag();

	IPTTaxonomist GetTaxonomist();

	PTDocumentTypeMap GetDocumentTypeMap();

	IPTAccessList GetCardACL();
}
