// Stand-in for the portal platform's crawler (the platform is absent): a row of PTCRAWLERS
// (class 38). The start location is the folder STARTLOCATION crawled to CRAWLDEPTH levels (-1
// every level); the taxonomist TAXONOMISTID names the destination folders; the access list its
// cards get is kept in PTCRAWLERCARDSECURITY.
package com.lansadex.server.impl.directory;

import com.lansadex.openfoundation.util.IXPPropertyBag;
import com.lansadex.openfoundation.util.XPPropertyBag;
import com.lansadex.server.IPTAccessList;
import com.lansadex.server.IPTCrawler;
import com.lansadex.server.IPTTaxonomist;
import com.lansadex.server.impl.core.PTServerObject;
import com.lansadex.server.impl.core.PTSession;

public class PTCrawler extends PTServerObject implements IPTCrawler
{
	PTCrawler(PTSession session, int crawlerID)
	{
		super(session, 38, "PTCRAWLERS", crawlerID);
	}

	public String GetLocalizedName()
	{
		return GetName();
	}

	public int GetSettings()
	{
		return Int("SETTINGS");
	}

	public int GetDataSourceID()
	{
		return Int("DATASOURCEID");
	}

	public IXPPropertyBag GetStartLocation()
	{
		XPPropertyBag bag = new XPPropertyBag();
		bag.Write("PTC_UNIQUE", Str("STARTLOCATION"));
		bag.Write("PTC_CRAWL_DEPTH", Int("CRAWLDEPTH"));
		return bag;
	}

	public IXPPropertyBag GetCrawlerRuntimeConfiguration()
	{
		XPPropertyBag bag = new XPPropertyBag();
		bag.Write("MAX_NUMBER_PULLING_THREADS", Int("PULLINGTHREADS"));
		bag.Write("MAX_NUMBER_PROCESSING_THREADS", Int("PROCESSINGTHREADS"));
		return bag;
	}

	public String GetContentLanguage()
	{
		return Str("CONTENTLANGUAGE");
	}

	public String GetCrawlerTag()
	{
		return Str("CRAWLERTAG");
	}

	public IPTTaxonomist GetTaxonomist()
	{
		return new PTTaxonomist(m_Session, Int("TAXONOMISTID"));
	}

	public PTDocumentTypeMap GetDocumentTypeMap()
	{
		return new PTDocumentTypeMap();
	}

	public IPTAccessList GetCardACL()
	{
		return new PTAccessList("PTCRAWLERCARDSECURITY", 38, GetObjectID());
	}
}
