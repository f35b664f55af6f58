/*
 * Refreshes catalog cards against their source documents and deletes cards that have expired or
 * whose documents have gone missing, working in refresh groups keyed by crawler ID, where 0 is the
 * group of manually imported cards. PerformOperation walks every crawler, RefreshCardGroup handles
 * one group, and RefreshCards handles an explicit list of card IDs. Group work goes through
 * RefreshGroup, which locks the group, deletes expired cards and then calls the valid- or
 * deleted-crawler path; both paths read card rows into CPTInternalCardInfo lists and pass each
 * card to RefreshCard. Changed cards go to a bulk submitter, and their next-refresh data waits in
 * m_mapNextRefreshInfo until CommitCards stores them and writes their dates. Each entry point must
 * reset the counters and create the data source cache and the map before any refresh, and must end
 * with a CommitCards call.
 */
package com.lansadex.automationserver.agents;

import com.lansadex.automationserver.server.PTAutomationServer;
import com.lansadex.automationserver.shell.PTAbstractOperation;
import com.lansadex.automationserver.util.ASLogComponents;
import com.lansadex.automationserver.util.PTDataSourceIncrementalCache;
import com.lansadex.openfoundation.util.XPArrayList;
import com.lansadex.openfoundation.util.XPConvert;
import com.lansadex.openfoundation.util.XPDateTime;
import com.lansadex.openfoundation.util.XPException;
import com.lansadex.openfoundation.util.XPFormat;
import com.lansadex.openfoundation.util.XPHashtable;
import com.lansadex.openkernel.db.IOKDBCommand;
import com.lansadex.openkernel.db.IOKDBCursor;
import com.lansadex.openkernel.db.IOKDBResultSet;
import com.lansadex.openkernel.db.IOKDBRow;
import com.lansadex.openkernel.log.IOKLogger;
import com.lansadex.server.IPTCard;
import com.lansadex.server.IPTCardRefreshAgent;
import com.lansadex.server.IPTCatalog;
import com.lansadex.server.IPTCrawler;
import com.lansadex.server.IPTDataSource;
import com.lansadex.server.IPTDataSourceProvider;
import com.lansadex.server.IPTObjectLock;
import com.lansadex.server.IPTPersist;
import com.lansadex.server.IPTServerContext;
import com.lansadex.server.IPTSession;
import com.lansadex.server.impl.core.Global;
import com.lansadex.server.impl.core.IInternalPTSession;
import com.lansadex.server.impl.core.InternalSession;
import com.lansadex.server.impl.core.PTObjectLock;
import com.lansadex.server.impl.directory.PTCatalog;
import com.lansadex.server.impl.directory.PTCrawlerManager;
import com.lansadex.server.impl.directory.utils.IPTCardBulkSubmit;
import com.lansadex.server.impl.directory.utils.PTCardBulkSubmitResult;
import com.lansadex.server.impl.directory.utils.PTCrawlUtils;
import com.lansadex.server.impl.users.PTUser;
import com.lansadex.server.marshalers.PTException;

/**
 * Runs as an automation operation whose result is reported through SetResultState or the job log;
 * the counters and the map below are instance state that every entry point resets and then shares
 * with the helper methods.
 */
public class PTCardRefreshAgentImpl extends PTAbstractOperation {

	private IOKLogger logger;
	/**
	 * Set by the constructor; PerformOperation replaces it with the operation's internal session,
	 * and each entry point refuses to run when it is null.
	 */
	private InternalSession m_InternalSession;
	private IPTCardRefreshAgent m_CardRefreshAgent = null;
	/**
	 * Maps an Integer card ID to a CPTNextRefreshInfo for cards submitted to the bulk store but
	 * not yet committed; RefreshCard fills it, CommitCards reads and then clears it, and each
	 * entry point recreates it with initial capacity 101.
	 */
	private XPHashtable m_mapNextRefreshInfo = null;
	private IPTCatalog m_spCatalog;
	/**
	 * Recreated at the start of each run; the refresh paths ask it for data sources by ID, so a
	 * data source used by many cards is looked up through one object per run.
	 */
	private PTDataSourceIncrementalCache m_DataSourceCache;
	/**
	 * Cumulative count of bulk submissions in this run, never reset by a commit, so RefreshCard's
	 * modulo test fires once per full batch: with a batch size of 25, commits happen after the
	 * 25th, 50th and 75th submissions.
	 */
	private int m_lNumCardsSubmitted = 0;
	/**
	 * Incremented by each CommitCards call and reset by each entry point.
	 */
	private int m_lNumCommits = 0;
	/**
	 * Summed across all groups of a run; a card counts here once RefreshCard returns true, even
	 * when its bulk store is still pending.
	 */
	private int m_lRefreshedCardCount = 0;
	private int m_lExpiredCardCount = 0;
	/**
	 * Created once in the constructor and kept across runs of this instance; RefreshCard submits
	 * cards to it and CommitCards commits them.
	 */
	private IPTCardBulkSubmit m_cardBulk;
	/**
	 * Besides creating the bulk submitter, PerformOperation uses it to override the indexing
	 * language for each crawler's cards.
	 */
	private PTCrawlUtils m_crawlUtils;

	/**
	 * Caches the session, its catalog and a bulk submitter, and clears the inherited shutdown flag
	 * so the loops that check IsShutdownRequested start out running.
	 */
	public PTCardRefreshAgentImpl(InternalSession is, IPTCardRefreshAgent cardRefreshAgent) {
		super("Card Refresh Agent", is);
		m_InternalSession = is;
		m_CardRefreshAgent = cardRefreshAgent;
		m_spCatalog = is.GetSession().GetCatalog();
		m_crawlUtils = new PTCrawlUtils(m_InternalSession);
		m_cardBulk = m_crawlUtils.CreateCardBulkSubmit(0);
		m_ShutdownRequested = false;
		logger = PTAutomationServer.getLogService().GetLogger(ASLogComponents.Agent,
				PTCardRefreshAgentImpl.class);
	}

	/**
	 * Checks run in order (session present, index server reachable, user in the administrators
	 * hierarchy); any failure sets a failure result and returns before anything is changed in the
	 * database.
	 */
	public void PerformOperation() {
		IPTSession spJobSession = GetSession();
		m_InternalSession = GetInternalSession();

		// One timestamp for the whole run, so every group's expiry and due-date queries and every
		// date update compare against the same moment.
		final XPDateTime vCurrentTime = new XPDateTime();
		// Counters are reset here because the same instance may have run an earlier operation.
		m_lRefreshedCardCount = 0;
		m_lExpiredCardCount = 0;
		m_lNumCardsSubmitted = 0;
		m_lNumCommits = 0;

		String cstrMsg;

		if (null == m_InternalSession) {
			SetResultState(282610,
					"ERROR: Card Refresh Agent has not been initialized properly.");
			return;
		}

		// Raise an error and exit if the index server is not available.
		if (!PTCatalog.VerifyIndexServerStatusAndLogErrors(spJobSession)) {
			SetResultState(
					282610,
					"PerformOperation: Indexing Server"
							+ "is not available");
			return;
		}

		// Make sure the current user is a member of the Administrators group.
		if (!(PTUser.IsUserInGroupHierarchical(m_InternalSession,
				m_InternalSession.GetSessionInfo().GetCurrentUserID(),
				1))) {
			SetResultState(
					282610,
					"Error in CPTCardRefreshAgent::PerformOperation. The Card Refresh Agent is restricted to members of the"
							+ " Administrators group.");
			return;
		}

		// have the first entry in the job log be something useful.
		String strCardStatus = PTCatalog
				.GenerateCardStatusReportLog(m_InternalSession);
		// This is what will show up at the beginning of your job log.
		m_InternalSession.JobLogMsg(2, strCardStatus);

		// some minor fixups to get rid of bad dates that may be in the
		// database.
		FixInvalidDatesInDatabase(m_InternalSession);

		// The cache and the map must exist before RefreshGroup runs, since RefreshCard and
		// CommitCards use them without null checks.
		m_DataSourceCache = new PTDataSourceIncrementalCache(spJobSession);
		m_mapNextRefreshInfo = new XPHashtable(101);

		// refresh all cards in groups
		String strQuery = AgentsPkgSQL.GetQuery("QUERY_ALL_CRAWLERS");
		// The crawler list is read once up front; its row count bounds the loop below.
		IOKDBCursor spAllCrawlers = m_InternalSession.CreateCursor(strQuery);
		IOKDBResultSet results = spAllCrawlers.Open(-1);
		int nNumCrawlers = results.GetNumRows();

		// A shutdown request stops the loop between groups; the groups not yet reached are
		// skipped, but the final commit below still runs for cards already submitted.
		for (int i = 0; i < nNumCrawlers && !IsShutdownRequested(); i++) {

			// Retrieve the embedded row
			IOKDBRow spCrawlerRow = results.GetRow(i);

			// Stays 0 when the CrawlerID column is null, and RefreshGroup then treats the row as
			// the manually imported group.
			int lCrawlerID = 0;
			Object oCrawlerID = spCrawlerRow.GetColumn("CrawlerID");
			if (null != oCrawlerID) {
				lCrawlerID = XPConvert.ToInteger(oCrawlerID);
				// for crawlers, set the content language to override
				// the default one.
				try {
					// The override is applied only when the crawler has a non-empty content
					// language; otherwise whatever language m_crawlUtils already holds stays in
					// effect for this group.
					PTCrawlerManager spOM = new PTCrawlerManager(m_InternalSession);
					IPTCrawler spCrawler = (IPTCrawler) spOM.Open(lCrawlerID, false);
					String bstrLang = spCrawler.GetContentLanguage();
					if (bstrLang.length() > 0)
						m_crawlUtils.OverrideDefaultIndexingLanguage(bstrLang);
				} catch (PTException e) {
					// Only a PTException from opening the crawler is absorbed; the group is still
					// refreshed below, because RefreshGroup re-queries the crawler and falls back
					// to the deleted-crawler path.
					logger.Warn("*** Server exception, " + e.GetMessage() + " (" + e.GetErrorCode() + ")");
					logger.Warn("CPTCardRefreshAgent::PerformOperation, error attempting to load crawler...may have been deleted");

				}
			}
			// With bForce and bRefreshAll both false, only cards whose refresh is due at
			// vCurrentTime are selected, and check-link-only cards are not locked or reimported.
			RefreshGroup(spJobSession, lCrawlerID, vCurrentTime,
					false /* bForce */, false /* bRefreshAll */);
		}

		// Flushes submissions left over after the last full batch and writes their refresh dates;
		// without it those cards would stay submitted but uncommitted.
		CommitCards(spJobSession, vCurrentTime);

		int nStatus;
		String strFinalMsg = "";

		// Only the message prefix and status differ between a full run and an interrupted one; the
		// counts reported cover whatever was done before the interruption.
		if (!IsShutdownRequested()) {
			cstrMsg = "The Card Refresh Agent successfully ";
			strFinalMsg += cstrMsg;
			nStatus = 282609;
		} else {
			cstrMsg = "Before the Card Refresh Agent was interrupted, it ";
			strFinalMsg += cstrMsg;
			nStatus = 282611;
		}

		// For example, 12 refreshed and 3 expired cards give "refreshed 12 cards and deleted 3
		// expired cards." appended to the prefix.
		cstrMsg = "refreshed " + m_lRefreshedCardCount + " cards and deleted "
				+ m_lExpiredCardCount + " expired cards.";
		strFinalMsg += cstrMsg;

		SetResultState(nStatus, strFinalMsg);
	}

	/*---------------------------------------------------------------------------------------
	* Purpose:    Replaces invalid (zero) refresh and expiration dates in the database with null.
	*---------------------------------------------------------------------------------------*/

	private void FixInvalidDatesInDatabase(InternalSession spIS) {
		// Runs before the crawler loop in PerformOperation, so the refresh and expiry queries see
		// the rewritten dates.
		logger.Info("CPTCardRefreshAgent::FixInvalidDatesInDatabase: changing dates of 0 in PTInternalCardInfo to null.");

		String strQuery = AgentsPkgSQL.GetQuery("FIX_REFRESH_DATE");

		IOKDBCommand spCommand = spIS.CreateCommand(strQuery);
		// Each of the two commands binds the invalid-date constant as its only parameter; the
		// refresh date and the expiration date are fixed by separate statements.
		spCommand.SetDate(0, Global.INVALID_DATE);

		// ignore status, as we do not expect any returned rows.
		spCommand.Execute();
		strQuery = AgentsPkgSQL.GetQuery("FIX_EXPIRATION_DATE");
		spCommand = spIS.CreateCommand(strQuery);
		spCommand.SetDate(0, Global.INVALID_DATE);
		// ignore status, as we do not expect any returned rows.
		spCommand.Execute();

	}

	/*---------------------------------------------------------------------------------------
	* Purpose:    Worker function for PerformOperation.  Refreshes the Card Refresh Group specified
	*             by lCrawlerID
	*---------------------------------------------------------------------------------------*/
	private void RefreshGroup(IPTSession spJobSession, int lCrawlerID,
			XPDateTime vCurrentTime, boolean bForce, boolean bRefreshAll) {

		// Looks up this crawler; an empty result means the ID is 0 or belongs to a deleted
		// crawler, and that choice decides both the log message and which refresh path runs.
		String strQuery = AgentsPkgSQL.GetQuery("QUERY_CRAWLER");
		IOKDBCursor spCrawler = m_InternalSession.CreateCursor(strQuery);

		spCrawler.SetInt(0, lCrawlerID);
		IOKDBResultSet results = spCrawler.Open(1);
		String cstrMsg;

		// The job session must implement IInternalPTSession; the cast throws ClassCastException
		// otherwise.
		IInternalPTSession spJobIntSession = (IInternalPTSession) spJobSession;
		InternalSession spJobIntSession1 = spJobIntSession.GetInternalSession();

		int nNumRows = results.GetNumRows();

		if (0 != nNumRows) // Valid Crawler!
		{
			// Retrieve the embedded row
			IOKDBRow spCrawlerRow = results.GetRow(0);
			String bstrCrawlerName = spCrawlerRow.GetString("Name");
			String cstrCrawlerName = bstrCrawlerName;
			cstrMsg = "Card Refresh Agent attempting to refresh/expire cards "
					+ "created by crawler \"" + cstrCrawlerName + "\"";
			spJobIntSession1.JobLogMsg(1, cstrMsg);
		} else // Invalid crawler
		{
			if (0 == lCrawlerID) // Manually Imported Cards
				cstrMsg = "Card Refresh Agent attempting to refresh/expire manually imported cards.";
			else
				// Cards imported using a deleted crawler
				cstrMsg = "Card Refresh Agent attempting to refresh/expire "
						+ "cards originally imported by a crawler (ID: "
						+ lCrawlerID + ") which has been deleted.";

			spJobIntSession1.JobLogMsg(1, cstrMsg);
		}

		//Lock the crawler group.
		IPTObjectLock spLock = PTObjectLock.LockObject(m_InternalSession,
				65536, lCrawlerID);

		// A null lock means the group could not be locked, and the whole group is skipped, expiry
		// deletion included, with only a job-log note.
		if (null != spLock) {
			try {
				// first delete all cards that have expired.
				int lNumExpiredCards = DeleteExpiredCards(lCrawlerID,
						vCurrentTime);
				m_lExpiredCardCount += lNumExpiredCards;

				cstrMsg = XPConvert.ToString(lNumExpiredCards)
						+ " cards in this group have expired and are no longer in the system.";

				spJobIntSession1.JobLogMsg(1, cstrMsg);

				if (0 != nNumRows) // Valid Crawler!
				{
					// Re-reads the crawler row from the result set fetched at the top, so the
					// crawler is not queried twice.
					IOKDBRow spCrawlerRow = results.GetRow(0);
					RefreshValidCrawlerGroup(spJobSession, lCrawlerID,
							spCrawlerRow, vCurrentTime, bForce, bRefreshAll);
				} else // Invalid crawler
					RefreshInvalidCrawlerGroup(spJobSession, lCrawlerID,
							vCurrentTime, bForce, bRefreshAll);

			} catch (Exception e) {
				throw new XPException(e);
			} finally {
				// Unlocking in finally keeps the group lockable by later runs even when the
				// refresh throws.
				spLock.UnlockObject();
			}
		} else {
			cstrMsg = "These cards are being refreshed by another Card Refresh Agent.";

			spJobIntSession1.JobLogMsg(1, cstrMsg);
		}

	}

	/*---------------------------------------------------------------------------------------
	* Purpose:    Refresh valid CrawlerGroup worker function for RefreshGroup
	*---------------------------------------------------------------------------------------*/
	private void RefreshValidCrawlerGroup(IPTSession spJobSession,
			int lCrawlerID, IOKDBRow spCrawlerRow, XPDateTime vCurrentTime,
			boolean bForce, boolean bRefreshAll) {
		String cstrMsg;
		// Every card in a valid crawler's group shares this one data source and provider, unlike
		// the deleted-crawler path, which resolves a data source per card.
		int lDataSourceID = spCrawlerRow.GetInt("DataSourceID");

		IInternalPTSession spJobIntSession = (IInternalPTSession) spJobSession;
		InternalSession spJobIntSession1 = spJobIntSession.GetInternalSession();

		// Use the DataSourceCache to create the proper DataSource for the
		// PTCrawler
		IPTDataSource spDataSource = m_DataSourceCache
				.FindOrCreateDataSource(lDataSourceID);

		// With no data source, no card in the group is refreshed; the expired cards were already
		// deleted by RefreshGroup.
		if (null != spDataSource) {
			// Use the DataSource interface to create the appropriate
			// DataSourceProvider
			IPTDataSourceProvider spProvider = spDataSource
					.GetDataSourceProvider();

			IOKDBCursor spCardsToBeRefreshed;
			// bRefreshAll selects every card of the crawler; otherwise only cards due at
			// vCurrentTime, which is bound as the second parameter after the crawler ID.
			if (bRefreshAll) {
				String strQuery = AgentsPkgSQL
						.GetQuery("QUERY_ALL_CARDS_TO_BE_REFRESHED");
				spCardsToBeRefreshed = m_InternalSession
						.CreateCursor(strQuery);

				spCardsToBeRefreshed.SetInt(0, lCrawlerID);
			} else {
				String strQuery = AgentsPkgSQL
						.GetQuery("QUERY_CARDS_TO_BE_REFRESHED");
				spCardsToBeRefreshed = m_InternalSession
						.CreateCursor(strQuery);

				spCardsToBeRefreshed.SetInt(0, lCrawlerID);
				spCardsToBeRefreshed.SetDate(1, vCurrentTime);
			}

			// First retrieve ALL the cards and store them into a list
			// before refreshing any of them.
			final XPArrayList listInternalCardInfo = new XPArrayList();

			// Snapshot of the running total, so the per-group count is a difference: 40 before and
			// 55 after reports 15 for this group.
			int lCardsRefreshedUpToThisPoint = m_lRefreshedCardCount;

			int nRowCount;
			IOKDBResultSet results = spCardsToBeRefreshed.Open(-1);
			nRowCount = results.GetNumRows();
			// Rows are all read into the list before any refresh starts; a shutdown request stops
			// the reading early and leaves a partial list.
			for (int i = 0; i < nRowCount && !IsShutdownRequested(); i++) {
				// Retrieve the embedded column
				IOKDBRow spCardRow = results.GetRow(i);

				final CPTInternalCardInfo cardInfo = new CPTInternalCardInfo();
				cardInfo.lCardID = spCardRow.GetInt("CardID");

				// Only a stored value of 1 marks the card as check-link-only; any other value
				// means a full refresh.
				cardInfo.bCheckLinkOnly = (1 == spCardRow.GetInt("CheckLinkOnly"));

				// Assume the refresh info is valid; it is marked invalid
				// if it can't be read below.
				cardInfo.bValidRefreshInfo = true;

				// If any column read throws, fields read before it keep their values and the flag
				// turns false; RefreshCard then refreshes the card but writes no refresh dates and
				// never runs the missing-document handling.
				try {
					cardInfo.dateRefreshDate = spCardRow
							.GetDate("RefreshDate");
					cardInfo.lRefreshRateUnits = spCardRow
							.GetInt("RefreshRateUnits");
					cardInfo.lRefreshRateNum = spCardRow
							.GetInt("RefreshRateNum");
					cardInfo.dateLastRefreshed = spCardRow
							.GetDate("LastRefreshed");
					cardInfo.lDeletionDelayUnits = spCardRow
							.GetInt("MissingDeleteUnits");
					cardInfo.lDeletionDelayNum = spCardRow
							.GetInt("MissingDeleteNum");
				} catch (Exception e) {
					spJobIntSession1.JobLogMsg(0,
							"Not able to retrieve refresh information for this card ("
									+ cardInfo.lCardID
									+ ").  It will still be refreshed, but the refresh "
									+ "information, such as last refreshed date and next refresh date, will not be updated.");
					cardInfo.bValidRefreshInfo = false;
				}

				listInternalCardInfo.Add(cardInfo);
			}

			spJobIntSession1.JobLogMsg(0,
					"Number of cards in this Refresh Group: "
							+ listInternalCardInfo.GetSize()
							+ ".  (Refresh Group = " + lCrawlerID + ")");

			// RefreshCard returns true both for cards updated in place and for cards only
			// submitted to the bulk store, so this count can include cards whose store later
			// fails.
			for (int i = 0; i < listInternalCardInfo.GetSize()
					&& !IsShutdownRequested(); i++) {
				final CPTInternalCardInfo cardInfo = (CPTInternalCardInfo) listInternalCardInfo
						.GetElement(i);
				if (RefreshCard(spJobSession, cardInfo, spDataSource, spProvider,
						vCurrentTime, bForce)) {
					m_lRefreshedCardCount++;
				}
			}

			// Computed from the snapshot above.
			int lNumCardsRefreshedInGroup = m_lRefreshedCardCount
					- lCardsRefreshedUpToThisPoint;
			logger.Info("CPTCardRefreshAgent::RefreshValidCrawlerGroup, refreshed "
							+ lNumCardsRefreshedInGroup
							+ " Cards in Refresh Group: "
							+ lCrawlerID
							+ ".");

			cstrMsg = "Refreshed " + lNumCardsRefreshedInGroup
					+ " cards which were originally imported by this crawler.";
			spJobIntSession1.JobLogMsg(1, cstrMsg);
		} // endif non-null DataSource
		else {
			cstrMsg = "Not able to refresh any cards in this Refresh Group because the Data Source can not be restored.";
			spJobIntSession1.JobLogMsg(1, cstrMsg);
		}
	}

	/*---------------------------------------------------------------------------------------
	* Purpose:    Refresh Invalid CrawlerGroup worker function for RefreshGroup
	*---------------------------------------------------------------------------------------*/
	private void RefreshInvalidCrawlerGroup(IPTSession spJobSession,
			int lCrawlerID, XPDateTime vCurrentTime, boolean bForce,
			boolean bRefreshAll) {
		IOKDBCursor spCardsToBeRefreshed;
		// Four queries cover the manual and deleted-crawler groups, each as "all" or "due"; note
		// the differing bind positions: the manual "due" query takes the date at index 0, while
		// the deleted-crawler queries take the crawler ID at 0 and the date at 1.
		if (0 == lCrawlerID) // Manually Imported Cards
		{
			if (bRefreshAll) {
				String strQuery = AgentsPkgSQL
						.GetQuery("QUERY_ALL_NOT_CRAWLED_CARDS_TO_BE_REFRESHED");
				spCardsToBeRefreshed = m_InternalSession
						.CreateCursor(strQuery);
			} else {
				String strQuery = AgentsPkgSQL
						.GetQuery("QUERY_NOT_CRAWLED_CARDS_TO_BE_REFRESHED");
				spCardsToBeRefreshed = m_InternalSession
						.CreateCursor(strQuery);

				spCardsToBeRefreshed.SetDate(0, vCurrentTime);
			}
		} else // Cards imported using a deleted crawler
		{
			if (bRefreshAll) {
				String strQuery = AgentsPkgSQL
						.GetQuery("QUERY_ALL_DELETED_CRAWLER_CARDS_TO_BE_REFRESHED");
				spCardsToBeRefreshed = m_InternalSession
						.CreateCursor(strQuery);

				spCardsToBeRefreshed.SetInt(0, lCrawlerID);
			} else {
				String strQuery = AgentsPkgSQL
						.GetQuery("QUERY_DELETED_CRAWLER_CARDS_TO_BE_REFRESHED");
				spCardsToBeRefreshed = m_InternalSession
						.CreateCursor(strQuery);

				spCardsToBeRefreshed.SetInt(0, lCrawlerID);
				spCardsToBeRefreshed.SetDate(1, vCurrentTime);
			}
		}

		int nNumCards ;
		// The rows must carry a DataSourceID, since these cards have no crawler row to supply one.
		final IOKDBResultSet results = spCardsToBeRefreshed.Open(-1);
		IInternalPTSession spJobIntSession = (IInternalPTSession) spJobSession;
		InternalSession spJobIntSession1 = spJobIntSession.GetInternalSession();

		// First retrieve ALL the cards and store them into a list
		// before refreshing any of them.
		final XPArrayList listInternalCardInfo = new XPArrayList();

		int lCardsRefreshedUpToThisPoint = m_lRefreshedCardCount;

		nNumCards = results.GetNumRows();

		// Same two-phase approach as the valid-crawler path: read every row first, then refresh.
		for (int i = 0; i < nNumCards && !IsShutdownRequested(); i++) {
			// Retrieve the embedded column
			IOKDBRow spCardRow = results.GetRow(i);

			final CPTInternalCardInfo cardInfo = new CPTInternalCardInfo();
			cardInfo.lCardID = spCardRow.GetInt("CardID");
			// Read per card because cards from a deleted or absent crawler can come from different
			// data sources.
			cardInfo.lDataSourceID = spCardRow.GetInt("DataSourceID");

			cardInfo.bCheckLinkOnly = (1 == spCardRow.GetInt("CheckLinkOnly"));

			// Assume the refresh info is valid; it is marked invalid if it
			// can't be read below.

			cardInfo.bValidRefreshInfo = true;
			// A failed read marks the refresh info invalid, so RefreshCard skips date updates and
			// missing-document handling for this card.
			try {
				cardInfo.dateRefreshDate = spCardRow.GetDate("RefreshDate");
				cardInfo.lRefreshRateUnits = spCardRow
						.GetInt("RefreshRateUnits");
				cardInfo.lRefreshRateNum = spCardRow.GetInt("RefreshRateNum");
				cardInfo.dateLastRefreshed = spCardRow
						.GetDate("LastRefreshed");
				cardInfo.lDeletionDelayUnits = spCardRow
						.GetInt("MissingDeleteUnits");
				cardInfo.lDeletionDelayNum = spCardRow
						.GetInt("MissingDeleteNum");
			} catch (Exception e) {
				spJobIntSession1
						.JobLogMsg(
								0,
								"Not able to retrieve refresh information for this card ("
										+ cardInfo.lCardID
										+ ").  It will still be refreshed, but the refresh"
										+ " information, such as last refreshed date and next refresh date, will not be updated.");
				cardInfo.bValidRefreshInfo = false;
			}
			listInternalCardInfo.Add(cardInfo);
		}

		spJobIntSession1.JobLogMsg(0,
				"Number of cards in this Refresh Group: "
						+ listInternalCardInfo.GetSize()
						+ ".  (Refresh Group ID = " + lCrawlerID + ")");

		// The cache returns the same data source for repeated IDs; a card whose data source cannot
		// be created is skipped without a log entry and is not counted.
		for (int i = 0; i < nNumCards && !IsShutdownRequested(); i++) {
			final CPTInternalCardInfo cardInfo = (CPTInternalCardInfo) listInternalCardInfo
					.GetElement(i);
			int lDataSourceID = cardInfo.lDataSourceID;
			// Use the DataSourceCache to create the proper DataSource for
			// the PTCrawler
			IPTDataSource spDataSource = m_DataSourceCache
					.FindOrCreateDataSource(lDataSourceID);
			if (null != spDataSource) {
				// Use the DataSource interface to create the appropriate
				// DataSourceProvider
				IPTDataSourceProvider spProvider = spDataSource
						.GetDataSourceProvider();
				if (RefreshCard(spJobSession, cardInfo, spDataSource, spProvider,
						vCurrentTime, bForce)) {
					m_lRefreshedCardCount++;
				}
			}
		}

		String cstrMsg;
		int lNumCardsRefreshedInGroup = m_lRefreshedCardCount
				- lCardsRefreshedUpToThisPoint;

		// The counts and messages differ only in wording between manually imported cards and cards
		// of a deleted crawler.
		if (0 == lCrawlerID) // Manually Imported Cards
		{
			logger
					.Info("CPTCardRefreshAgent::RefreshInvalidCrawlerGroup, refreshed "
							+ lNumCardsRefreshedInGroup
							+ " Cards in Refresh Group of manually imported cards.");

			cstrMsg = "Refreshed " + lNumCardsRefreshedInGroup
					+ " cards which were originally imported by hand.";
		} else // Cards imported using a deleted crawler
		{
			logger
					.Info("CPTCardRefreshAgent::RefreshInvalidCrawlerGroup, refreshed "
							+ lNumCardsRefreshedInGroup
							+ " Cards in Refresh Group: " + lCrawlerID + ".");

			cstrMsg = "Refreshed " + lNumCardsRefreshedInGroup
					+ " cards which were originally imported by a crawler ("
					+ lCrawlerID + ") which has been deleted.";
		}
		spJobIntSession1.JobLogMsg(1, cstrMsg);
	}

	/**
	 * Returns how many expired card IDs the query found, all of which are handed to the catalog in
	 * a single DeleteCards call.
	 */
	private int DeleteExpiredCards(int lCrawlerID, XPDateTime vCurrentTime) {
		IOKDBCursor spExpiredCards;
		// Any nonzero ID, whether its crawler still exists or not, uses the crawled-cards query
		// bound with the crawler ID and the run time.
		if (0 == lCrawlerID) // Manually Imported Cards
		{
			String strQuery = AgentsPkgSQL
					.GetQuery("DELETE_EXPIRED_NONCRAWLER_CARDS");
			spExpiredCards = m_InternalSession.CreateCursor(strQuery);
			spExpiredCards.SetDate(0, vCurrentTime);
		} else // Crawler group (possibly valid or invalid crawler ID)
		{
			String strQuery = AgentsPkgSQL
					.GetQuery("DELETE_EXPIRED_CRAWLED_CARDS");
			spExpiredCards = m_InternalSession.CreateCursor(strQuery);
			spExpiredCards.SetInt(0, lCrawlerID);
			spExpiredCards.SetDate(1, vCurrentTime);
		}

		// store IDs of cards we are deleting
		final IOKDBResultSet results = spExpiredCards.Open(-1);

		int nNumRows = results.GetNumRows();
		// With nothing expired, 0 is returned and the catalog is not called.
		if (0 == nNumRows)
			return 0;

		int lNumCardsToBeDeleted = nNumRows;
		int[] saCardsToBeDeleted = new int[lNumCardsToBeDeleted];

		for (int i = 0; i < nNumRows; i++) {
			IOKDBRow row = results.GetRow(i);
			// The card ID is taken from the first column by position, not by name.
			int vCardID = row.GetInt(0);
			saCardsToBeDeleted[i] = vCardID;
		}

		// All cards fetched.  Now delete
		m_spCatalog.DeleteCards(saCardsToBeDeleted);
		// The count is the number of IDs found, not a figure returned by DeleteCards.
		return lNumCardsToBeDeleted;
	}

	/*---------------------------------------------------------------------------------------
	* Purpose:    A refresh was successful, so update the refresh date for that card
	*---------------------------------------------------------------------------------------*/
	private void CardSuccessfullyRefreshed(int lCardID,
			final CPTNextRefreshInfo pCardNextRefreshInfo, XPDateTime vCurrentTime) {
		// A refresh-units value of 0 means the card has no refresh schedule, so only its
		// last-refreshed date is written; otherwise the next refresh date is advanced as well.
		if (0 != pCardNextRefreshInfo.lRefreshUnits) {
			// Uses the wall-clock time, not vCurrentTime, so a long run does not schedule cards in
			// the past.
			XPDateTime dateCurrentTime = new XPDateTime();
			XPDateTime dateNextRefreshTime = pCardNextRefreshInfo.dateRefreshDate;

			// Advance the next refresh time past the current time, in case
			// the stored refresh date has fallen behind.
			while (dateNextRefreshTime.Before(dateCurrentTime)) {
				dateNextRefreshTime = Global.CalculateNextTime(
						pCardNextRefreshInfo.lRefreshUnits,
						pCardNextRefreshInfo.lRefreshRateNum,
						dateNextRefreshTime);
			}
			// update the last refreshed and next refresh dates.
			String strQuery = AgentsPkgSQL.GetQuery("SUCCESSFULLY_REFRESHED");

			IOKDBCommand spCommand = m_InternalSession.CreateCommand(strQuery);
			// The last-refreshed date is the run's start time, while the next refresh date comes
			// from the loop above.
			spCommand.SetDate(0, vCurrentTime);
			spCommand.SetDate(1, dateNextRefreshTime);
			spCommand.SetInt(2, lCardID);
			// ignore status, as we do not expect any returned rows.
			spCommand.Execute();
		} else {
			// easy update. Just update the lastrefreshed field.
			String strQuery = AgentsPkgSQL
					.GetQuery("SUCCESSFULLY_REFRESHED_NEVER_REFRESH");

			IOKDBCommand spCommand = m_InternalSession.CreateCommand(strQuery);
			spCommand.SetDate(0, vCurrentTime);
			spCommand.SetInt(1, lCardID);
			// ignore status, as we do not expect any returned rows.
			spCommand.Execute();
		}
	}

	/*---------------------------------------------------------------------------------------
	* Purpose:    Refresh information about the given CardID
	*---------------------------------------------------------------------------------------*/

	private boolean RefreshCard(IPTSession spJobSession, final CPTInternalCardInfo pCardInfo,
			IPTDataSource spDataSource, IPTDataSourceProvider spProvider,
			XPDateTime vCurrentTime, boolean bForce) {
		// Returns true only when the card was reimported and submitted, confirmed unchanged, or
		// link-checked; every failure path logs the error and returns false.
		int lCardID = pCardInfo.lCardID;
		IPTServerContext spCardSC = null;
		IPTPersist spCardPersist = null;
		IPTCard spCard = null;
		String cstrMsg;
		String strName = "";

		boolean bSuccessfullyRefreshed = false;
		boolean bCheckLinkOnly = pCardInfo.bCheckLinkOnly;
		logger.Debug("(DEBUG) Refresh Card called on " + lCardID + ".");

		// Retrieve DocumentURL by itself- some of the refresh objects
		// can be retrieved, but not this one, and we still want to
		// log which card was affected
		String bstrDocumentURL = "";
		String strDocumentURL = "";
		IInternalPTSession spJobIntSession = (IInternalPTSession) spJobSession;
		InternalSession spJobIntSession1 = spJobIntSession.GetInternalSession();

		try {
			// OpenCard performs a lock. If we were only checking
			// status, don't do a lock.
			boolean bNeedToLockCard = true;
			boolean bReallyNeedToRefreshTheCard = true;

			// only if the card was asked to CheckLinkOnly
			// that these changes apply.

			if (bCheckLinkOnly && !bForce) {
				bNeedToLockCard = false;
				bReallyNeedToRefreshTheCard = false;
			}
			// Validate the card.
			spCard = m_spCatalog.OpenCard(lCardID, bNeedToLockCard);
			// This setting only changes which log line is written; the refresh itself does not
			// depend on it here.
			if (1 == spCard.GetCardSettingsAsInt(8)) {
				logger.Info("CPTCardRefreshAgent::RefreshCard Card ID " + lCardID + " will have its summary overwritten");
			}

			else
				logger.Info("CPTCardRefreshAgent::RefreshCard Card ID " + lCardID + " will NOT have its summary overwritten");

			bstrDocumentURL = spCard.GetDocumentURL();
			strDocumentURL = bstrDocumentURL;
			strName = spCard.GetName();
			// The same card object is used through its persistence and server-context interfaces
			// for the dirty flag and locking.
			spCardPersist = (IPTPersist) spCard;
			spCardSC = spCard;

			// Gather the information from the card in order to set the next
			// refresh date
			CPTNextRefreshInfo refreshinfo = new CPTNextRefreshInfo(pCardInfo);

			// Reimport the card if it is locked and a full refresh is needed;
			// otherwise, for check-link-only cards, just verify the link.
			if (1 == spCardSC.GetLockState() && bReallyNeedToRefreshTheCard) {
				try {
					// Reloads the card in memory from its source; the dirty flag afterwards tells
					// whether anything changed.
					spDataSource.RefreshCardInMemory(spCard, false, bForce,
							spProvider);

					// Changed cards are only submitted here; their refresh dates are written in
					// CommitCards once the store confirms them, since writing them now could mark
					// a card refreshed that never got stored.
					if (spCardPersist.GetDirty()) {
						spJobIntSession1
								.JobLogMsg(
										0,
										"The source document for card \""
												+ strName
												+ "\" (with id "
												+ lCardID
												+ ", and document URL "
												+ strDocumentURL
												+ ") has changed and "
												+ "the card has been reimported.  It will be submitted for bulk storage and marked as having "
												+ "been successfully refreshed.  (Cards Refreshed count: " + m_lRefreshedCardCount + ".)");

						// Update the card setting before bulk submission.
						spCard.SetCardSettings(100, 1);

						// Submit the card
						m_cardBulk.Submit(spCard);
						// Save the next refresh info for this card
						m_mapNextRefreshInfo.PutElement(new Integer(lCardID),
								refreshinfo);

						// dont' set that refresh was successful here- you
						// only want to
						// do that when you are sure you committed the card.
						// Add the card to the list of cards submitted, and do
						// a commit if
						// this list is big enough.
						m_lNumCardsSubmitted++;
						// The batch size is read from server configuration on each submission;
						// leftovers below a full batch are committed by the entry point's final
						// CommitCards.
						int bulkImportSize = XPConvert.ToInteger(m_InternalSession
								.GetServerConfigParameter(32));
						if (0 == (m_lNumCardsSubmitted % bulkImportSize)) {
							CommitCards(spJobSession, vCurrentTime);
						}

					} // endif Dirty
					else {
						// Unchanged cards need no store, so their dates are written at once, but
						// only when the row's refresh info was read without error.
						if (pCardInfo.bValidRefreshInfo)
							CardSuccessfullyRefreshed(lCardID, refreshinfo,
									vCurrentTime);

						logger
								.Info("CPTCardRefreshAgent::RefreshCard, "
										+ "successfully refreshed card "
										+ lCardID
										+ ".  The source Document hasn't changed.");

						spJobIntSession1
								.JobLogMsg(
										0,
										"The source document for card \""
												+ strName
												+ "\" (with id "
												+ lCardID
												+ ", and document URL "
												+ strDocumentURL
												+ ") has not changed so the card does not need to be "
												+ "reimported.  It will, however, be marked as having been successfully refreshed.  "
												+ "(Cards Refreshed count: " + m_lRefreshedCardCount + ".)");
					}
					// Reached only if nothing above threw; the finally block unlocks the card
					// whether or not the refresh succeeded.
					bSuccessfullyRefreshed = true;
				} finally {
					spCardSC.UnlockObject();
				}
			} // endif verify we need to
			else if (bCheckLinkOnly) {
				// Attaching the provider is the only link check done here; if it throws a
				// PTException, the missing-document handling below applies.
				spDataSource.AttachDataSourceProvider(spCard, spProvider);
				spJobIntSession1
						.JobLogMsg(
								0,
								"Link validity verified for card \""
										+ strName
										+ "\" (with id "
										+ lCardID
										+ ", and document URL "
										+ strDocumentURL
										+ ").  As specified by the Card Refresh Settigs, the card will not be reimported.  "
										+ "It will, however, be marked as having been successfully refreshed.  "
										+ "(Cards Refreshed count: " + m_lRefreshedCardCount + ".)");
				// Called even when the refresh info was invalid; in that case the info holds zero
				// units, so only the last-refreshed date is written.
				CardSuccessfullyRefreshed(lCardID, refreshinfo, vCurrentTime);
				bSuccessfullyRefreshed = true;
			}

		} catch (final PTException e) {

			// Every PTException is logged to the job log with the card's name, ID and URL where
			// they were read before the failure.
			spJobIntSession1.JobLogMsg(2,
					"Error refreshing card \"" + strName + "\" (with id "
							+ lCardID + ", and document URL " + strDocumentURL
							+ ") " + "Server exception: " + e.GetMessage()
							+ " (" + e.GetErrorCode() + ")");
			logger.Warn("CPTCardRefreshAgent::RefreshCard, "
					+ "caught exception (" + e.GetErrorCode() + ") in"
					+ " refreshing card " + lCardID + ".");
			// Only this error code is treated as a missing source document; any other PTException
			// is just logged and the card counts as not refreshed.
			if (-2147203840 == e.GetErrorCode()) {
				logger
						.Info("CPTCardRefreshAgent::RefreshCard, couldn't refresh card because the document not found!");

				// Deletion decisions rely on the delay and rate fields, so they are made only when
				// those fields were read successfully.
				if (pCardInfo.bValidRefreshInfo) {
					// unlock card if locked
					if (1 == spCardSC.GetLockState()) {
						spCardSC.UnlockObject();
					}
					DocumentMissing(spJobSession, spCard, pCardInfo, vCurrentTime);
				} else {
					logger.Warn("CPTCardRefreshAgent::RefreshCard, refresh information on the card not valid.");
				}
			}
		} catch (final Exception e) {
			// Non-PTException failures are logged to both the job log and the logger, with no
			// missing-document handling.
			String strErrMsg = "Error refreshing card \"" + strName
					+ "\" (with id " + lCardID + ", and document URL "
					+ strDocumentURL + ") " + "Server exception: "
					+ e.getMessage();
			spJobIntSession1.JobLogMsg(2, strErrMsg);
			logger.Error(strErrMsg);
		}

		return bSuccessfullyRefreshed;
	}

	/*---------------------------------------------------------------------------------------
	* Purpose:    Helper function for committing cards
	*---------------------------------------------------------------------------------------*/

	private void CommitCards(IPTSession spJobSession, XPDateTime vCurrentTime) {
		// Commits everything submitted since the last commit; the result code selects one of three
		// log paths.
		m_lNumCommits++;
		PTCardBulkSubmitResult result = m_cardBulk.Commit();
		IInternalPTSession spJobIntSession = (IInternalPTSession) spJobSession;
		InternalSession spJobIntSession1 = spJobIntSession.GetInternalSession();

		String strMsg;
		String strErrMsg;
		// A code of 1 is the path where stored card IDs are reported and their refresh dates
		// written; a code of 2 logs a search-engine error and any other code a general error.
		if (1 == result.Code()) {
			int lNumCardsStored = result.numCardsSuccessfullyStored;
			int lNumCardsFailed = result.numCardsWithFullTextIndexingFailure;

			strMsg = "";
			strErrMsg = "";
			if (lNumCardsFailed > 0)
				strErrMsg = ", and failure for " + lNumCardsFailed + " cards";

			strMsg = "Bulk store completed, resulting in the successful update of "
					+ lNumCardsStored + " new cards" + strErrMsg + ".";
			spJobIntSession1.JobLogMsg(1, strMsg);

			// keep the refresh information up to date.
			int lNumCards = (result.cardIDsStored == null ? 0
					: result.cardIDsStored.length);
			for (int i = 0; i < lNumCards; i++) {
				int lCardID = result.cardIDsStored[i];
				// Looks up the info saved by RefreshCard under the same Integer key; cards without
				// valid refresh info are stored but get no date update.
				final CPTNextRefreshInfo refreshinfo = (CPTNextRefreshInfo) m_mapNextRefreshInfo
						.GetElement(new Integer(lCardID));
				if (refreshinfo.bValidRefreshInfo)
					CardSuccessfullyRefreshed(lCardID, refreshinfo,
							vCurrentTime);

				logger
						.Info("CPTCardRefreshAgent::RefreshCard, "
								+ "successfully refreshed and stored card "
								+ lCardID + ".");
			}
		} // endif OK
		else if (2 == result.Code()) {
			strMsg = "Bulk card storage has experienced a serious search engine error:  "
					+ result.Description();
			spJobIntSession1.JobLogMsg(2, strMsg);
		} else
		{
			spJobIntSession1.JobLogMsg(2,
					"Bulk card storage has experienced an error: "
							+ result.Description());
		}
		// Cleared on every outcome, so cards absent from the stored list lose their pending info
		// and get no refresh dates from this commit.
		m_mapNextRefreshInfo.Clear();
	}

	/*---------------------------------------------------------------------------------------
	* Purpose:    Worker method: Card document was not found
	*---------------------------------------------------------------------------------------*/
	private void DocumentMissing(IPTSession spJobSession, IPTCard spCard,
			final CPTInternalCardInfo pCardInfo, XPDateTime vCurrentTime) {
		String cstrMsg;
		IPTServerContext spCardSC = spCard;
		IInternalPTSession spJobIntSession = (IInternalPTSession) spJobSession;
		InternalSession spJobIntSession1 = spJobIntSession.GetInternalSession();
		// The ID comes from the card object rather than the row data, so log lines name the card
		// actually opened.
		int lCardID = spCardSC.GetObjectID();
		String strName = spCard.GetName();
		int lMissingDeleteUnits = pCardInfo.lDeletionDelayUnits;

		// A deletion-delay units value of 0 keeps the card, 1 deletes it at once, and any other
		// value waits for a delay computed from the last refresh.
		if (0 == lMissingDeleteUnits) {
			logger.Warn("CPTCardRefreshAgent::DocumentMissing, "
							+ "document is missing for card " + lCardID
							+ " but it won't be deleted.");

			cstrMsg = "The source document for card \""
					+ strName
					+ "\" is missing, but the card will not be deleted.";
			spJobIntSession1.JobLogMsg(1, cstrMsg);
		} else if (1 == lMissingDeleteUnits) {
			logger.Info("CPTCardRefreshAgent::DocumentMissing, " + "deleted card "
					+ lCardID + " because its document is missing.");

			cstrMsg = "The source document for card \""
					+ strName
					+ "\" is missing.  Because there is no deletion delay period for"
					+ " this card, it will be deleted immediately.";
			spJobIntSession1.JobLogMsg(1, cstrMsg);
			// The delete goes through the job session's catalog rather than the cached
			// m_spCatalog.
			IPTCatalog spCatalog = spJobSession.GetCatalog();
			spCatalog.DeleteCards(lCardID);
		} else {
			XPDateTime dtLastRefreshedDate = pCardInfo.dateLastRefreshed;
			int lRefreshRateUnits = pCardInfo.lRefreshRateUnits;
			int lRefreshRateNum = pCardInfo.lRefreshRateNum;
			int lMissingDeleteNum = pCardInfo.lDeletionDelayNum;
			String strTimeLeft;
			// A card with no refresh schedule has no base for the delay, so it is kept and only a
			// logger warning is written.
			if (0 == lRefreshRateUnits) {
				logger
						.Warn("CPTCardRefreshAgent::DocumentMissing, "
								+ "card "
								+ lCardID
								+ " won't be deleted as it isn't even supposed to be refeshed.");
				return;
			} else {
				// The deletion date is the last refresh plus one refresh interval plus the
				// deletion delay, each step computed by Global.CalculateNextTime from the previous
				// result.
				XPDateTime dtDeleteDate = Global.CalculateNextTime(
						lRefreshRateUnits, lRefreshRateNum,
						dtLastRefreshedDate);
				dtDeleteDate = Global.CalculateNextTime(lMissingDeleteUnits,
						lMissingDeleteNum, dtDeleteDate);

				// Deletion needs the run time to be strictly after the deletion date; an exact
				// match keeps the card one more run.
				if (vCurrentTime.After(dtDeleteDate)) {
					logger
							.Warn("CPTCardRefreshAgent::DocumentMissing, "
									+ "deleted card "
									+ lCardID
									+ " because its document is "
									+ "missing and the delay period has past.");

					cstrMsg = "The source document for card \""
							+ strName
							+ "\" is missing and " + "the card will be "
									+ "deleted because delay period has past.";
					spJobIntSession1.JobLogMsg(1, cstrMsg);
					spJobSession.GetCatalog().DeleteCards(lCardID);
				} else {
					// determine how much time is left
					long spanTimeLeft = (dtDeleteDate
							.GetTimeInMilliSeconds() - vCurrentTime
							.GetTimeInMilliSeconds());
					long nSpanTemp = spanTimeLeft;
					int nDays = (int) (nSpanTemp / (24 * 60 * 60 * 1000));
					nSpanTemp = nSpanTemp % (24 * 60 * 60 * 1000);
					int nHours = (int) (nSpanTemp / (60 * 60 * 1000));
					nSpanTemp = nSpanTemp % (60 * 60 * 1000);
					int nMinutes = (int) (nSpanTemp / (60 * 1000));
					nSpanTemp = nSpanTemp % (60 * 1000);
					int nSeconds = (int) (nSpanTemp / 1000);

					String[] spanObjects = { XPConvert.ToString(nDays),
							XPConvert.ToString(nHours),
							XPConvert.ToString(nMinutes),
							XPConvert.ToString(nSeconds) };

					// Positional tokens {0} to {3} are filled from the array in that order.
					strTimeLeft = Global
							.ReplaceTokens(
									"{0} days, {1} hours, {2} minutes, and {3} seconds",
									spanObjects);

					logger
							.Warn("CPTCardRefreshAgent::DocumentMissing, card "
									+ lCardID
									+ " won't be deleted (though its "
									+ "document is missing) because the delay period has not past yet.");

					cstrMsg = "The source document for card \""
							+ strName
							+ "\" is missing but the card won't be deleted yet because the delay "
							+ "period has not past.  There are "
							+ strTimeLeft
							+ " left in the delay period.";
					spJobIntSession1.JobLogMsg(1, cstrMsg);
				}
			}
		}
	}

	/*---------------------------------------------------------------------------------------
	* Purpose:    Refresh the given Refresh Group
	*---------------------------------------------------------------------------------------*/
	public void RefreshCardGroup(int lCardRefreshGroupID, boolean bForce) {
		// Refreshes every card of one group regardless of due dates (bRefreshAll is true), using
		// the session held by the agent rather than an operation job session.
		try {
			XPDateTime vCurrentTime = new XPDateTime();
			m_lRefreshedCardCount = 0;
			m_lExpiredCardCount = 0;
			m_lNumCardsSubmitted = 0;
			m_lNumCommits = 0;

			// This PTException is thrown inside the try block, so it also reaches the catch below
			// and is rethrown wrapped with the call's parameters.
			if (null == m_InternalSession) {
				PTException e = new PTException(
						"ERROR: Card Refresh Agent has not been intialized properly.",
						-2147205117);
				throw e;
			}

			IPTSession spSession = m_InternalSession.GetSession();
			m_DataSourceCache = new PTDataSourceIncrementalCache(spSession);
			m_mapNextRefreshInfo = new XPHashtable(101);

			// The group ID is used as the crawler ID, so 0 selects the manually imported cards.
			RefreshGroup(spSession, lCardRefreshGroupID, vCurrentTime, bForce, true);
			m_InternalSession.JobLogMsg(0,
					"Cards in this group have been refreshed, now call final commit." );
			//commit cards that have not been committed.
			CommitCards(spSession, vCurrentTime);

			String strFinalMsg = "The Card Refresh Agent successfully ";
			String strResults = "refreshed " + m_lRefreshedCardCount + " cards and deleted " + m_lExpiredCardCount + " expired cards.";
			strFinalMsg += strResults;

			m_InternalSession.JobLogMsg(2, strFinalMsg);
		} catch (Exception ex) {
			Object[] oParams = {"PTCardRefreshAgentImpl.RefreshCardGroup",
					"lCardRefreshGroupID",
					new Integer(lCardRefreshGroupID),
					"bForce",
					new Boolean(bForce)};
			String description = Global.DescribeFuncForError(ex, oParams);
			logger.Warn(ex, description);
			throw XPException.GetInstance(description, ex);
		}
	}

	/*---------------------------------------------------------------------------------------
	* Purpose:   Passed in an array of cardIDs, refresh the cards.
	*---------------------------------------------------------------------------------------*/

	public void RefreshCards(int[] vCardIDs, boolean bForce) {
		// Refreshes the given cards in batches, committing after each batch; it reports per-batch
		// counts and leaves m_lRefreshedCardCount at 0.
		String cstrMsg;
		XPDateTime vCurrentTime = new XPDateTime();
		m_lRefreshedCardCount = 0;
		m_lExpiredCardCount = 0;
		m_lNumCardsSubmitted = 0;
		m_lNumCommits = 0;


		// Unlike RefreshCardGroup, this exception is thrown unwrapped; a null vCardIDs array
		// throws NullPointerException at its length.
		if (null == m_InternalSession) {
			PTException e = new PTException(
					"ERROR: Card Refresh Agent has not been intialized properly.",
					-2147205117);
			throw e;
		}

		IPTSession spSession = m_InternalSession.GetSession();

		m_DataSourceCache = new PTDataSourceIncrementalCache(spSession);
		m_mapNextRefreshInfo = new XPHashtable(101);

		int lNumCardIDs = vCardIDs.length;
		int lNumRemaining = lNumCardIDs;
		m_InternalSession.JobLogMsg(2, "RefreshCards: total number of cards to be refreshed: "	+ lNumCardIDs + ".");

		// There weren't any cards that needed to be validated, so get out!
		if (0 == lNumCardIDs) {
			logger.Info("CPTCardRefreshAgent::RefreshCards, no Cards to be refreshed- variant array was empty.");
			cstrMsg = "Zero cards have been refreshed because no cards were specified.";
			m_InternalSession.JobLogMsg(1, cstrMsg);
			return;
		}

		// Query the cards in batches of 20 IDs per IN list.
		int lThisBatchStart = 0;
		// Batches hold up to 20 IDs: 45 IDs give batches of 20, 20 and 5, and lThisBatchStart
		// moves 0, 20, 40.
		while (lNumRemaining > 0) {
			int lBatchSize = 20;
			int lThisBatchSize = (lNumRemaining > lBatchSize ? lBatchSize
					: lNumRemaining);
			String strCardIDsToBeRefreshed = "";

			// Builds one placeholder per ID, so a batch of 3 yields "?, ?, ?".
			for (int i = 0; i < lThisBatchSize; i++) {
				if (0 == i) {
					strCardIDsToBeRefreshed += "?";
				} else {
					strCardIDsToBeRefreshed += ", ?";
				}
			}

			// reuse cards to be refreshed for this loop.
			String strQuery = AgentsPkgSQL.GetQuery("SELECT_CARDS_TO_BE_REFRESHED");
			final String[] strArgs = {strCardIDsToBeRefreshed};
			// The placeholder list is substituted into the query template, so the number of bind
			// positions equals the batch size bound below.
			String strCardsToBeRefreshed = XPFormat.Format(strQuery,
					strArgs);
			IOKDBCursor spCardsToBeRefreshed = m_InternalSession
					.CreateCursor(strCardsToBeRefreshed);

			// bind the card IDs of this batch to the placeholders
			int k = lThisBatchStart;

			// k walks vCardIDs from this batch's start, binding positions 0 to size minus 1.
			for (int j = 0; j < lThisBatchSize; j++) {
				spCardsToBeRefreshed.SetInt(j, vCardIDs[k]);
				k++;
			}

			// First retrieve ALL the cards and store them into a list
			// before refreshing any of them.
			final XPArrayList listInternalCardInfo = new XPArrayList();

			int lNumCardsRefreshed = 0;
			int lDataSourceID;
			IOKDBResultSet results = spCardsToBeRefreshed.Open(-1);
			// IDs with no matching row produce no entry, so the batch log can show fewer cards
			// than IDs were given.
			for (int i = 0; i < results.GetNumRows() && !IsShutdownRequested(); i++) {
				// Retrieve the embedded column
				IOKDBRow spCardRow = results.GetRow(i);

				final CPTInternalCardInfo cardInfo = new CPTInternalCardInfo();
				cardInfo.lCardID = spCardRow.GetInt("CardID");

				cardInfo.bCheckLinkOnly = (1 == spCardRow.GetInt("CheckLinkOnly"));
				cardInfo.lDataSourceID = spCardRow.GetInt("DataSourceID");

				// We will always do our best to fill out the refresh
				// information
				Object vRefreshDate = spCardRow.GetColumn("RefreshDate");
				// Refresh info is taken as valid only when a refresh date is stored; otherwise the
				// fields get neutral values and bValidRefreshInfo stays false.
				if (null != vRefreshDate) {
					cardInfo.bValidRefreshInfo = true;
					cardInfo.dateRefreshDate = spCardRow
							.GetDate("RefreshDate");
					cardInfo.lRefreshRateUnits = spCardRow
							.GetInt("RefreshRateUnits");
					cardInfo.lRefreshRateNum = spCardRow
							.GetInt("RefreshRateNum");
					cardInfo.dateLastRefreshed = spCardRow
							.GetDate("LastRefreshed");
					cardInfo.lDeletionDelayUnits = spCardRow
							.GetInt("MissingDeleteUnits");
					cardInfo.lDeletionDelayNum = spCardRow
							.GetInt("MissingDeleteNum");
				} else {
					// With zero units and zero delay, a check-link-only refresh writes only the
					// last-refreshed date, and the missing-document handling is skipped because
					// the info is not valid.
					cardInfo.dateRefreshDate = vCurrentTime;
					cardInfo.lRefreshRateUnits = 0;
					cardInfo.lRefreshRateNum = 0;
					cardInfo.dateLastRefreshed = vCurrentTime;
					cardInfo.lDeletionDelayUnits = 0;
					cardInfo.lDeletionDelayNum = 0;
				}

				listInternalCardInfo.Add(cardInfo);
			}

			m_InternalSession.JobLogMsg(1, "Number of cards to be Refreshed in this batch: " + listInternalCardInfo.GetSize() + ".");

			for (int i = 0; i < listInternalCardInfo.GetSize() && !IsShutdownRequested(); i++) {
				final CPTInternalCardInfo cardInfo = (CPTInternalCardInfo) listInternalCardInfo.GetElement(i);
				lDataSourceID = cardInfo.lDataSourceID;
				// Use the DataSourceCache to create the proper DataSource
				// for the PTCrawler
				IPTDataSource spDataSource = m_DataSourceCache.FindOrCreateDataSource(lDataSourceID);
				// A missing data source is logged as an error naming the card and data source, and
				// the card is skipped.
				if (null != spDataSource) {
					// Use the DataSource interface to create the
					// appropriate DataSourceProvider
					IPTDataSourceProvider spProvider = spDataSource.GetDataSourceProvider();
					if (RefreshCard(spSession, cardInfo, spDataSource,
							spProvider, vCurrentTime, bForce)) {
						lNumCardsRefreshed++;
					}
				} else {
					// Log information about what card is affected and what
					// data source is wrong
					String strMsg = "ERROR: Nonexistent DataSource " + lDataSourceID + " for Card " + cardInfo.lCardID;
					logger.Error(strMsg);
					m_InternalSession.JobLogMsg(2, strMsg);
				}
			} // endfor cards in the Cards vector
			// Committing per batch stores and dates each batch's submissions before the next
			// batch's query runs.
			CommitCards(spSession, vCurrentTime);
			logger
					.Info("CPTCardRefreshAgent::RefreshCards, refreshed "
							+ lNumCardsRefreshed + " Cards.");
			cstrMsg = "Refreshed " + lNumCardsRefreshed + " cards.";
			m_InternalSession.JobLogMsg(1, cstrMsg);
			// adjust loop variables
			lNumRemaining -= lThisBatchSize;
			lThisBatchStart += lThisBatchSize;
		}
	}

	/*---------------------------------------------------------------------------------------
	* Purpose:    Per Card, keep track of the following information for local card refreshes
	*---------------------------------------------------------------------------------------*/
	// When we store cards using bulk submit, keep the crawler settings of each
	// card in memory, as we have to wait to update their refresh date until
	// the commit
	static public class CPTNextRefreshInfo {
		/**
		 * Leaves every field at its default: zero units, null date, and invalid info.
		 */
		public CPTNextRefreshInfo() {
		}

		/**
		 * Sets only the rate and the date; bValidRefreshInfo keeps its default false.
		 */
		public CPTNextRefreshInfo(int lRefUnits, int lRefRateNum,
				XPDateTime dateRefDate) {
			lRefreshUnits = lRefUnits;
			lRefreshRateNum = lRefRateNum;
			dateRefreshDate = dateRefDate;
		}

		/**
		 * Copies the schedule only when the row was read without error; otherwise the units stay 0
		 * and the date null, which CardSuccessfullyRefreshed handles through its no-schedule
		 * branch.
		 */
		public CPTNextRefreshInfo(final CPTInternalCardInfo pCardInfo) {
			if (pCardInfo.bValidRefreshInfo) {
				bValidRefreshInfo = true;
				lRefreshUnits = pCardInfo.lRefreshRateUnits;
				lRefreshRateNum = pCardInfo.lRefreshRateNum;
				dateRefreshDate = pCardInfo.dateRefreshDate;
			} else {
				bValidRefreshInfo = false;
			}
		}

		/**
		 * Zero means no refresh schedule; a nonzero value sends CardSuccessfullyRefreshed into its
		 * date-advancing loop.
		 */
		public int lRefreshUnits;
		public int lRefreshRateNum;
		/**
		 * Starting point for the loop in CardSuccessfullyRefreshed, which moves it past the
		 * current time.
		 */
		public XPDateTime dateRefreshDate;
		public boolean bValidRefreshInfo;
	}

	/*---------------------------------------------------------------------------------------
	* Purpose:    Per Card, keep track of the following information for local card refreshes
	*---------------------------------------------------------------------------------------*/
	static public class CPTInternalCardInfo {
		/**
		 * One row's worth of refresh data, filled by the three row-reading loops and read by
		 * RefreshCard, CPTNextRefreshInfo and DocumentMissing.
		 */
		public CPTInternalCardInfo() {
		}

		public int lCardID;
		/**
		 * Set only by the deleted-crawler and RefreshCards paths; the valid-crawler path leaves it
		 * 0 and uses the crawler's data source instead.
		 */
		public int lDataSourceID;
		public XPDateTime dateRefreshDate;
		public int lRefreshRateUnits;
		public int lRefreshRateNum;
		/**
		 * Base date from which DocumentMissing adds one refresh interval and the deletion delay.
		 */
		public XPDateTime dateLastRefreshed;
		/**
		 * 0 keeps a card whose document is missing, 1 deletes it at once, and other values wait
		 * out the delay counted in lDeletionDelayNum.
		 */
		public int lDeletionDelayUnits;
		public int lDeletionDelayNum;
		/**
		 * True only when the stored CheckLinkOnly value is 1; without bForce such cards are
		 * link-checked rather than reimported.
		 */
		public boolean bCheckLinkOnly;
		public boolean bValidRefreshInfo; /* flag that identifies whether or not the information retrieved
			for this card relating to refresh rates is valid or not */

	}
}
