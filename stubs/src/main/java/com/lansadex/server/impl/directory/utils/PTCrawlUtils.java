// Stand-in for the portal platform's crawl helper (the platform is absent): the base of a crawl
// and the card refresh's access to the bulk submit, the job log and the access list helper.
package com.lansadex.server.impl.directory.utils;

import com.lansadex.server.IPTCard;
import com.lansadex.server.IPTDataSourceProvider;
import com.lansadex.server.IPTSession;
import com.lansadex.server.impl.core.InternalSession;

public class PTCrawlUtils
{
	protected IPTSession m_session;

	private final InternalSession m_InternalSession;
	private final Object m_SynchronizeLock = new Object();
	private String m_IndexingLanguage = null;

	public PTCrawlUtils(InternalSession is)
	{
		m_InternalSession = is;
		m_session = is.GetSession();
	}

	public InternalSession GetInternalSession()
	{
		return m_InternalSession;
	}

	public Object GetSynchronizeLock()
	{
		return m_SynchronizeLock;
	}

	/** A job log line of medium priority (a warning). */
	public void LogMed(String message)
	{
		m_InternalSession.JobLogMsg(1, message);
	}

	public void PrepareCardRefreshInfo()
	{
		throw new UnsupportedOperationException("The refresh settings of crawled cards are not available yet (PrepareCardRefreshInfo)");
	}

	/** The language the cards submitted from now on are indexed in. */
	public void OverrideDefaultIndexingLanguage(String language)
	{
		m_IndexingLanguage = language;
	}

	public IPTCardBulkSubmit CreateCardBulkSubmit(int flags)
	{
		return new PTCardBulkSubmit(this);
	}

	public PTACLUtils ACLUtils()
	{
		return new PTACLUtils();
	}

	public void AttachDataSourceProvider(IPTDataSourceProvider provider, IPTCard card)
	{
		throw new UnsupportedOperationException("Attaching a card to its document is not available yet (AttachDataSourceProvider)");
	}
}
