package com.lansadex.automationserver.agents;

import com.lansadex.automationserver.server.PTAutomationServer;
import com.lansadex.automationserver.shell.PTAbstractOperation;
import com.lansadex.automationserver.util.ASLogComponents;
import com.lansadex.openfoundation.util.IXPEnumerator;
import com.lansadex.openfoundation.util.IXPPropertyBag;
import com.lansadex.openfoundation.util.XPArrayList;
import com.lansadex.openfoundation.util.XPConvert;
import com.lansadex.openfoundation.util.XPDateTime;
import com.lansadex.openfoundation.util.XPException;
import com.lansadex.openfoundation.util.XPHashtable;
import com.lansadex.openfoundation.util.XPIllegalArgumentException;
import com.lansadex.openfoundation.util.XPStringBuilder;
import com.lansadex.openkernel.cache.IOKCache;
import com.lansadex.openkernel.db.IOKDBCommand;
import com.lansadex.openkernel.db.IOKDBCursor;
import com.lansadex.openkernel.db.IOKDBResultSet;
import com.lansadex.openkernel.db.IOKDBRow;
import com.lansadex.openkernel.db.IOKDBTransaction;
import com.lansadex.openkernel.log.IOKLogger;
import com.lansadex.openkernel.search.ISearchBestBetDoc;
import com.lansadex.openkernel.search.ISearchConnection;
import com.lansadex.openkernel.search.ISearchIndexResponse;
import com.lansadex.openkernel.search.ISearchMappingDoc;
import com.lansadex.openkernel.search.ISearchMappingDocSet;
import com.lansadex.openkernel.search.ISearchMappingIndexRequest;
import com.lansadex.openkernel.search.ISearchMappingQueryRequest;
import com.lansadex.openkernel.search.ISearchQueryResponse;
import com.lansadex.openkernel.search.ISearchService;
import com.lansadex.openkernel.util.OpenCode;
import com.lansadex.server.IPTAccessList;
import com.lansadex.server.IPTCard;
import com.lansadex.server.IPTCardRefreshAgent;
import com.lansadex.server.IPTCatalog;
import com.lansadex.server.IPTDataSource;
import com.lansadex.server.IPTDataSourceProvider;
import com.lansadex.server.IPTDocumentType;
import com.lansadex.server.IPTFolder;
import com.lansadex.server.IPTIndexer;
import com.lansadex.server.IPTLockManager;
import com.lansadex.server.IPTObjectLock;
import com.lansadex.server.IPTObjectManager;
import com.lansadex.server.IPTPersist;
import com.lansadex.server.IPTSearchMaintenance;
import com.lansadex.server.IPTServerContext;
import com.lansadex.server.IPTSession;
import com.lansadex.server.PortalObjectsFactory;
import com.lansadex.server.impl.core.Global;
import com.lansadex.server.impl.core.InternalSession;
import com.lansadex.server.impl.core.PTBaseObjectManager;
import com.lansadex.server.impl.core.PTObjectLock;
import com.lansadex.server.impl.directory.PTCatalog;
import com.lansadex.server.impl.directory.utils.IPTCardBulkSubmit;
import com.lansadex.server.impl.directory.utils.PTBulkOpenCardsResult;
import com.lansadex.server.impl.directory.utils.PTBulkOpenFoldersResult;
import com.lansadex.server.impl.directory.utils.PTCrawlUtils;
import com.lansadex.server.impl.jobs.PTCardRefreshAgent;
import com.lansadex.server.impl.jobs.PTSearchMaintenance;
import com.lansadex.server.impl.search.BestBetMaintenance;
import com.lansadex.server.impl.search.PTIndexer;
import com.lansadex.server.impl.search.SearchPkgSQL;
import com.lansadex.server.impl.users.PTUser;
import com.lansadex.server.marshalers.PTException;
import com.lansadex.server.search.IPTSearchFactory;
import com.lansadex.server.search.admin.IPTSAdmin;

/**
 * Agent operation for the search update job. It checks rights and index server status, releases
 * expired locks, runs the repair pass when CheckAndCommitRepair allows, then runs the update and
 * best-bet passes, and reports one result state.
 */
public class PTSearchMaintenanceAgent extends PTAbstractOperation {
	/**
	 * Per-agent cache of document types keyed by id, created once in the constructor, so entries
	 * live as long as this agent. Capacity is 500 entries.
	 */
	private class PTSUAIncrementalDocTypeCache {
		private IOKCache m_cDocTypeCache;
		private static final int DEFAULT_CACHE_SIZE = 500;
		private IPTObjectManager m_ptDocTypes = null;

		public PTSUAIncrementalDocTypeCache(IPTSession ptSession) {
			m_ptDocTypes = ptSession.GetDocumentTypes();

			m_cDocTypeCache = PTAutomationServer.getCachingService()
					.CreateCache(DEFAULT_CACHE_SIZE,
							"IncrementalSUA DocTypeCache");
		}

		/**
		 * A cache hit skips Open on the object manager. A miss opens the type and stores it under
		 * the same id, so later calls for that id reuse the same instance.
		 */
		public IPTDocumentType FindOrCreateDocType(int nDocTypeID) {
			Object objFound = m_cDocTypeCache.Find(nDocTypeID);
			if (null != objFound) {
				return (IPTDocumentType) objFound;
			}

			IPTDocumentType ptDocType = (IPTDocumentType) m_ptDocTypes.Open(
					nDocTypeID, false);

			m_cDocTypeCache.InsertNew(nDocTypeID, ptDocType);
			return ptDocType;
		}
	}

	/**
	 * Per-agent cache of data sources keyed by id, built the same way as the document type cache,
	 * with the same 500-entry capacity.
	 */
	private class PTSUAIncrementalDataSourceCache {
		private IOKCache m_cDataSourceCache;
		private static final int DEFAULT_CACHE_SIZE = 500;
		private IPTObjectManager m_ptDataSources = null;

		public PTSUAIncrementalDataSourceCache(IPTSession ptSession) {
			m_ptDataSources = ptSession.GetDataSources();

			m_cDataSourceCache = PTAutomationServer.getCachingService()
					.CreateCache(DEFAULT_CACHE_SIZE,
							"IncrementalSUA DataSourceCache");
		}

		/**
		 * A cache hit skips Open. A miss opens the data source and stores it, so repeated ids cost
		 * one open while the entry stays cached.
		 */
		public IPTDataSource FindOrCreateDataSource(int nDataSourceID) {
			Object objFound = m_cDataSourceCache.Find(nDataSourceID);
			if (null != objFound) {
				return (IPTDataSource) objFound;
			}

			IPTDataSource ptDataSource = (IPTDataSource) m_ptDataSources.Open(
					nDataSourceID, false);

			m_cDataSourceCache.InsertNew(nDataSourceID, ptDataSource);
			return ptDataSource;
		}
	}

	private PTCrawlUtils m_crawlUtils;
	private IPTCardBulkSubmit m_cardBulk;

	private IOKLogger logger;

	private IPTSearchMaintenance m_SearchMaintenance = null;
	private InternalSession m_InternalSession = null;
	private IPTIndexer m_spIndexer;

  /*
    Time stamps used by search update and the summaries.
  */
	private XPDateTime m_dateBeginTimeStamp;
  /**
   * Setting 2, passed to every GetNextSearchUpdateRange call of a run.
   */
	private XPDateTime m_dateSUA;

	// class descriptions
	private XPHashtable m_mapClassDescriptions = null;

	// critical section object for protecting the WHATally hash
	private static Object m_csWHATally = new Object();

	// critical section object for protecting the SUATally hash
	/**
	 * The lock is static, so all agents serialize tally and range updates, even though each agent
	 * has its own maps.
	 */
	private static Object m_csSUATally = new Object();

	// metabase configuration settings
	private int m_lIndexBatchSize = 1;

	/**
	 * This is the byte limit for one docset. Once it is reached or exceeded, the docset is
	 * submitted.
	 */
	private int m_lMaxBytesInDocSet = 1000000;

	// performance cache objects
	PTSUAIncrementalDataSourceCache m_DataSourceCache;
	PTSUAIncrementalDocTypeCache m_DocTypeCache;

	// number of folders to bulk open at a time
	private static final int g_nFoldersToBulkOpen = 20;

	// interval for updating modify time of rangelock when updating objects
	// (number of objects between each lock modify)
	private static final int PT_MAINTENANCE_OBJECTID_CHUNK = 500;

	// number of updates in a docset to the repository at one time
	private static final int PT_MAINTENANCE_UPDATEOBJECTS_DOCSET_LIMIT = 100;

	private static final int PT_MAX_REPAIR_THREADS = 4;
	private PTSUAWorkerThreadPool m_suaThreadPool = null;

	// timeout value for waiting on threads to finish
	private static final int PT_MAX_REPAIR_TIMEOUT = 45;

	// number of cards to bulk open at a time
	private static final int PT_CARDS_TO_BULKOPEN = 20;

	// size of batch query to the database for IDs to repair
	private static final int PT_QUERY_BATCH_SIZE = 10000;

	private static final int MAX_SEARCH_RESULTS = 10000;

	// size of batches to index
	private static final int PT_INDEX_BATCH_SIZE_DEFAULT = 20;

	// lower bound to avoid misconfiguring
	private static final int PT_INDEX_BATCH_SIZE_MIN = 1;

	// upper bound to avoid misconfiguring
	private static final int PT_INDEX_BATCH_SIZE_MAX = 10000;

	// maximum number of admin objects we will index at once
	private static final int PT_INDEX_BATCH_SIZE_ADMINOBJECT = 500;

	// status to indicate that the search marker is clean
	private static final int PT_SUA_STATUS_CLEAN = 0;

	// status to indicate that the search marker is dirty (implying we should
	// update it)
	private static final int PT_SUA_STATUS_DIRTY = 1;

	// status to indicate that the search marker is marked for deletion
	private static final int PT_SUA_STATUS_DELETE = 3;

	// status to indicate that the search marker represents a "manually
	// imported" document
	private static final int PT_SUA_STATUS_MANUALLYIMPORTED = 4;

	private static final int PT_MAINTENANCE_DEFAULT_BATCHSIZE = 500;

	// special app specific error constants
	private static final int PT_SUA_INVALID_CONSTANT = -2;

	// special non-objectid for the object id. legal object ids all numerically
	// greater than this value.
	private static final int PT_SUA_OBJECTID_NONE = PT_SUA_INVALID_CONSTANT;

	private static final int PT_SEARCHMAINTENANCE_CLASSID_NONE = PT_SUA_INVALID_CONSTANT;

	/**
	 * This has the same value as PT_SEARCHMAINTENANCE_CLASSID_NONE. Passing the "none" id to
	 * GetNextClassID is how the first class id is requested.
	 */
	private static final int PT_SEARCHMAINTENANCE_GETFIRSTCLASSID = PT_SUA_INVALID_CONSTANT;

	// special non-objectid for the start value
	private static final int PT_SUA_START_NONE = PT_SUA_INVALID_CONSTANT;

	// special non-objectid for the end value
	private static final int PT_SUA_END_NONE = PT_SUA_INVALID_CONSTANT;

	// number of lock attempts to make
	private static final int PT_SUA_LOCK_NUMTRIES = 25;

	// milliseconds to sleep while waiting for lock
	private static final int PT_SUA_LOCK_SLEEPTIME = 20;

	// time to expire the range lock
	private static final int PT_SUA_RANGELOCK_EXPIRATION = 120;

	// returned when we fail to lock a range
	private static final int PT_SUA_NOLOCK = -4;

	// returned by GetNextIndexableMarker when all objects have been processed
	// for this pass
	private static final int PT_SUA_DONEWITHPASS = -5;

	// returned by GetNextIndexableMarker when a valid range is found
	private static final int PT_SUA_VALIDRANGE = -6;

	// return values from InternalUpdateCollection
	private static final int PT_SUA_UPDATE_SUCCESS = -1;

	/**
	 * This has the same value as PT_SUA_INVALID_CONSTANT, so compare it only against
	 * InternalUpdateCollection return codes.
	 */
	private static final int PT_SUA_JOBKILLED = -2;

	private static final int PT_SUA_UPDATE_FAILED = -3;

	// maximum objectID for search
	private static final int MAX_SEARCH_OBJECTID = 8388608;

	// number of items to retrieve at a time when GC'ing orphaned cards
	private static final int PT_ORPHANEDCARDS_BATCHSIZE = 1000;

	// table and column names for database queries

	private static final String g_szDBColumnObjectID = "OBJECTID";

	private static final String g_szDBColumnCardID = "CARDID";

	// Progress Bar
	public int m_nProgressTotal = 0;

	// the size of batch for updating
	// (similar to m_nProgress but also is used by PTCatalog to display NNN
	// Items so far...
	public int m_nProgress = 0;

	// start and stop objectids for each range (as passed in search setting)
	private XPHashtable m_mapSUARanges;

	// dirty/clean/new/delete tallies for each range (as summarized by the SUA
	// Operation) [ThreadSafe]
  /**
   * Keyed by Integer class ID, with CPTSUATally values. Reading happens under m_csSUATally.
   */
	private XPHashtable m_mapSUATallies;

	// dirty/clean/new/delete tallies for each class (as summarized by the Repair
	// Operation) will be protected
  /**
   * Keyed by Integer class ID, with CPTWHATally values. Writing and reading happen under
   * m_csWHATally.
   */
	private XPHashtable m_mapWHATallies;

	public PTSearchMaintenanceAgent(InternalSession is,
			IPTSearchMaintenance searchMaintenance) {
		super("Search Maintenance Agent", is);
		m_InternalSession = is;
		m_SearchMaintenance = searchMaintenance;

		m_DataSourceCache = new PTSUAIncrementalDataSourceCache(is
				.GetSession());
		m_DocTypeCache = new PTSUAIncrementalDocTypeCache(is.GetSession());

		logger = PTAutomationServer.getLogService().GetLogger(
				ASLogComponents.Agent,
				PTSearchMaintenanceAgent.class);

		// This runs before the configuration is read, so at this point m_lIndexBatchSize still
		// holds its initial 1.
		this.ClearAndCreateNewIndexer();

		m_lIndexBatchSize = XPConvert
				.ToInteger(m_InternalSession
						.GetServerConfigParameter(53));
		// The zero check must stay ahead of the minimum check. Otherwise an unset value of 0 would
		// be raised to 1 rather than getting the default of 20.
		if (0 == m_lIndexBatchSize) {
			m_lIndexBatchSize = PT_INDEX_BATCH_SIZE_DEFAULT;
		}

		// This clamps into 1..10000. For example, -5 becomes 1, 25000 becomes 10000 and 0 becomes
		// 20; each clamp is logged.
		if (PT_INDEX_BATCH_SIZE_MIN > m_lIndexBatchSize) {
			logger.Info("CPTSearchMaintenance::Init Value of "
					+ m_lIndexBatchSize
					+ " for search maintenance too low.  Setting to minimum value "
					+ PT_INDEX_BATCH_SIZE_MIN);
			m_lIndexBatchSize = PT_INDEX_BATCH_SIZE_MIN;
		} else if (PT_INDEX_BATCH_SIZE_MAX < m_lIndexBatchSize) {
			logger.Info("CPTSearchMaintenance::Init Value of "
					+ m_lIndexBatchSize
					+ " for search maintenance too high.  Setting to maximum value "
					+ PT_INDEX_BATCH_SIZE_MAX);
			m_lIndexBatchSize = PT_INDEX_BATCH_SIZE_MAX;
		}

		// This replaces the 1000000 field default with no range check. It must be read before
		// CreateCardBulkSubmit below, which takes it as its limit.
		m_lMaxBytesInDocSet = XPConvert
				.ToInteger(m_InternalSession
						.GetServerConfigParameter(36));

		m_crawlUtils = new PTCrawlUtils(m_InternalSession);
		m_cardBulk = m_crawlUtils.CreateCardBulkSubmit(m_lMaxBytesInDocSet);

		m_nProgress = 0;
		this.SetProgress(0.0);
	}

	public void PerformOperation() {
		// The whole operation holds this agent's monitor, so two PerformOperation calls on one
		// agent never overlap.
		synchronized (this) {

			IPTSession spJobSession;
			int lReturnCode;

			spJobSession = this.GetSession();

			// Get the internal operation
			InternalSession spOpInternalSession = this.GetInternalSession();
			OpenCode.Assert(null != spOpInternalSession);

			// if the user is not a member of the administrators group, need to error out
			if (false == PTUser.IsUserInGroupHierarchical(spOpInternalSession,
					spOpInternalSession.GetSessionInfo().GetCurrentUserID(),
					1)) {
				this.SetResultState(
						282610,
						"Access Denied: Not a member of administrators group.");
				return;
			}

			// check index server status
			// this does several events & logging on failure (logging to Server
			// log & Job log
			if (false == PTCatalog
					.VerifyIndexServerStatusAndLogErrors(spJobSession)) {
				String strMsg = "The index Server is inaccessible.  Search Update cannot continue and will terminate.";
				logger.Error(strMsg);
				spOpInternalSession
						.JobLogMsg(2,
								strMsg);
				this.SetResultState(
						-2147204351, strMsg);
				return;
			}

			String strWorkSoFar = "";
			String strSummary = "";
			String strCardStatus = PTCatalog
					.GenerateCardStatusReportLog(spOpInternalSession);
			logger.Info(strCardStatus);
			spOpInternalSession.JobLogMsg(
					2, strCardStatus);

			// call function to unlock all expired objects
			IPTLockManager spLockMgr = (IPTLockManager) spJobSession
					.OpenGlobalObject(
							102,
							false);
			// Expired locks are released before repair and update, so those passes do not meet
			// locks left behind by earlier work.
			spLockMgr.ClearAllExpiredLocks();
			String strMsg = "System Maintenance: All locks held beyond their expiration date have been released.";
			logger.Info(strMsg);
			spOpInternalSession
					.JobLogMsg(2,
							strMsg);

			// quit cleanly if a shutdown was requested
			if (this.IsShutdownRequested()) {
				// No work has been done yet at this point, so strWorkSoFar is still empty.
				strMsg = "Search Update Agent interrupted while processing. Work done -. "
						+ strWorkSoFar;
				this.SetResultState(
						282611, strMsg);
				return;
			}

			// Only do a search repair when CheckAndCommitRepair says one is due
			int nNumSearchableClasses = PTSearchMaintenance.searchableClasses.length;
			if (true == this.CheckAndCommitRepair()) {
				// This reserves one pulse for the lock release, one per searchable class for
				// repair and one per class for the update. With 5 classes that is 11 steps, and 6
				// without repair.
				m_nProgressTotal = 1 + 2 * nNumSearchableClasses;
				this.PulseProgress("Released expired locks");

				strMsg = "Search Update Agent is repairing the directories...";
				logger.Info(strMsg);
				spOpInternalSession
						.JobLogMsg(2,
								strMsg);

				try {
					// ReconcileSearch wraps every failure in an XPException, so this catch sees
					// all repair failures. The summary then holds the tallies gathered before the
					// failure.
					this.ReconcileSearch();
				} catch (XPException xpe) {
					strSummary = strSummary + this.createWHASummary();
					strMsg = "Fatal Error halted Search Repair: "
							+ xpe.GetStackTrace() + "Work so far - "
							+ strSummary;

					logger.Error(strMsg);

					this.SetResultState(
							282611, strMsg);
					return;
				}

				strSummary = strSummary + this.createWHASummary();
				// The setting is written only after the repair pass ends without an exception. A
				// failed or interrupted-by-exception repair returns before reaching it.
				XPDateTime dateNow = this.GetDatabaseTime();
				m_SearchMaintenance.SetSetting(
						4, dateNow);

				// quit cleanly if a shutdown was requested
				if (true == this.IsShutdownRequested()) {
					strMsg = "Maintenance job interrupted while processing. Work so far - "
							+ strSummary;
					this.SetResultState(
							282611,
							strMsg);
					return;
				}
			} else {
				m_nProgressTotal = 1 + nNumSearchableClasses;
				this.PulseProgress("Released expired locks");
			}

			// call the function which performs the search update
			strMsg = "Search Update Agent is updating the directories...";
			logger.Info(strMsg);
			spOpInternalSession
					.JobLogMsg(2,
							strMsg);
			// Only PT_SUA_UPDATE_SUCCESS and PT_SUA_UPDATE_FAILED are handled below. Any other
			// code, PT_SUA_JOBKILLED included, logs nothing and goes on to best bets.
			lReturnCode = this.InternalUpdateCollection(spOpInternalSession);

			strSummary = strSummary + this.createSUASummary();

			strMsg = "";

			// we did finish the updating... go on to show the success
			if (PT_SUA_UPDATE_SUCCESS == lReturnCode) {
				strMsg = "Search Update Agent has successfully updated the directories.";
				logger.Info(strMsg);
				spOpInternalSession
						.JobLogMsg(2,
								strMsg);
			} else if (PT_SUA_UPDATE_FAILED == lReturnCode) {
				strMsg = "Search Update Agent failed and did not finish updating the directories.";
				logger.Info(strMsg);
				spOpInternalSession
						.JobLogMsg(2,
								strMsg);
				strMsg = "Maintenance job failed while processing. Work so far -. "
						+ strSummary;
				this.SetResultState(
						282610, strMsg);
				return;
			}

			// Build bestbet tables for all new objects.
			strMsg = "Search Update Agent is updating best bets...";
			logger.Info(strMsg);
			spOpInternalSession
					.JobLogMsg(2,
							strMsg);
			// Best bets run only after the update did not report failure. The same two return
			// codes are checked, and other codes fall through to the shutdown check.
			lReturnCode = this.ReconcileBestBets(spOpInternalSession);

			strMsg = "";

			// we did finish the updating... go on to show the success
			if (PT_SUA_UPDATE_SUCCESS == lReturnCode) {
				strMsg = "Search Update Agent has successfully updated the best bets.";
				logger.Info(strMsg);
				spOpInternalSession
						.JobLogMsg(2,
								strMsg);
			} else if (PT_SUA_UPDATE_FAILED == lReturnCode) {
				strMsg = "Search Update Agent failed and did not finish updating the best bets.";
				logger.Info(strMsg);
				spOpInternalSession
						.JobLogMsg(2,
								strMsg);
				strMsg = "Maintenance job failed while processing. Work so far -. "
						+ strSummary;
				this.SetResultState(
						282610, strMsg);
				return;
			}

			// quit cleanly before we exit the Search Update Agent job
			if (true == this.IsShutdownRequested()) {
				strMsg = "Maintenance job interrupted while processing. Work so far -. "
						+ strSummary;
				this.SetResultState(
						282611, strMsg);
				return;
			}

			strMsg = "Search Update Agent has completed successfully.  Work performed: "
					+ strSummary;

			logger.Info(strMsg);

			this.SetResultState(
					282609, strMsg);
			return;
		}
	}

	// Summary:
	// Checks the search indexes against the database, to check for missing
	// index entries
	// and removing deleted objects from the index.

	public void ReconcileSearch() {

		try {

			int rval;
			int nClassID;

			// This marks the start of this repair pass. It is taken from the local clock, unlike
			// the database time stored after repair.
			m_dateBeginTimeStamp = new XPDateTime();

			// create search status report
			String strCardStatus = PTCatalog
					.GenerateCardStatusReportLog(m_InternalSession);
			logger.Info(strCardStatus);
			m_InternalSession.JobLogMsg(
					2, strCardStatus);

			logger.Info("CPTSearchMaintenance::ReconcileSearch Beginning reconciliation of search indices with database entries");

			// First, update the directory status tables to accurately reflect
			// the contents of the object tables
			logger.Info("CPTSearchMaintenance::ReconcileSearch updating status tables to match object tables");
			this.FixupStatusTablesForObjects();

			// clean up orphaned rows in the Card Tables
			logger.Info("CPTSearchMaintenance::ReconcileSearch cleaning up orphaned rows in the Card Tables");
			this.CleanUpOrphanedCardTables();

			// set the status tables for all portlets to dirty if templates
			// have changed
			logger.Info("CPTSearchMaintenance::ReconcileSearch checking whether gadgets need to be reindexed to fix community associations");
			this.DirtyPortletStatusIfTemplatesChanged();

			// Now make the rounds through all of the repository classes
			// to check the class tables against the index.
			rval = PT_SEARCHMAINTENANCE_GETFIRSTCLASSID;

			// create thread pool for reindexing
			m_suaThreadPool = new PTSUAWorkerThreadPool(PT_MAX_REPAIR_THREADS);

			// create hash for storing WHA tallies for each element class
			m_mapWHATallies = new XPHashtable();

			// The loop starts from the "none" id and ends when GetNextClassID returns it again.
			// Unsearchable classes are skipped and do not pulse progress.
			while (PT_SEARCHMAINTENANCE_CLASSID_NONE != (rval = this
					.GetNextClassID(rval))) {

				nClassID = rval;

				if (false == this.CheckIfClassIsSearchable(nClassID)) {
					continue;
				}

				// report on new class of records being analyzed
				String strClassDescription = this
						.RetrieveSingleClassDescription(nClassID);
				logger.Info("CPTSearchMaintenance::ReconcileSearch Analyzing records ("
						+ strClassDescription + ")");

				// check the objects in this class against the search index
				// and correct any discrepancies.
				this.ReconcileSearchIndex(nClassID, m_InternalSession);

				// pulse progress bar to show this class has been analyzed
				this.PulseProgress("Performed Search Repair on classID "
						+ nClassID + "(" + strClassDescription + ")");
			}

			// wait for indexing threads to finish
			this.WaitForIndexingThreads();

			logger.Info("CPTSearchMaintenance::ReconcileSearch Finished!");

		} catch (Exception ex) {
			String description = Global
					.DescribeFuncForError(
							ex,
							new Object[] { "PTSearchMaintenanceAgent.ReconcileSearch" });
			
			logger.Warn(ex, description);
			throw XPException.GetInstance(description, ex);
		}
	}

	// Summary:
	// Removes the specified object for search.
	// Parameters:
	// nClassID
	// [in]
	// The classID of the object to remove from search.
	// lObjectID
	// [in]
	// The object id of the object to remove.
	// Remarks:
	// This is useful for purging from search when you know an object has been
	// deleted from the ObjectRef table but have not removed it properly from
	// search.
	public void RemoveObject(int nClassID, int lObjectID) {

		try {

			if (false == this.CheckIfClassIsSearchable(nClassID)) {
				// an unsearchable class error
				PTException e = new PTException(
						"SearchMaintenance::RemoveObject Unsearchable class of objects: "
								+ nClassID,
						-2147024809);
				throw e;
			}

			// reject objectids outside the user objects range (100 to 2147483632)
			if (100 > lObjectID
					|| 2147483632 < lObjectID) {
				PTException e = new PTException(
						"SearchMaintenance::RemoveObject: objectid is out of range. this method can be used only " 
						+ "with objectids in the user objects range.",
						-2147024891);
				throw e;
			}

			// call the appropriate indexer method depending on whether or not
			// the object is a card or a folder, otherwise use the object method
			if (18 == nClassID) {
				// unindex this card
				m_spIndexer.UnindexCards(new Integer(lObjectID));
			} else if (17 == nClassID) {
				// unindex this folder
				m_spIndexer.UnindexFolders(new Integer(lObjectID));
			} else {
				// remove this object from the index by its class, and then its
				// object
				int[] arObjectIDs = new int[] { lObjectID };

				m_spIndexer.RemoveAdminObjects(nClassID, arObjectIDs);
			}
		} catch (Exception ex) {
			String description = Global.DescribeFuncForError(ex, new Object[] {
					"PTSearchMaintenanceAgent.RemoveObject", "nClassID",
					nClassID, "lObjectID", lObjectID });
			
			logger.Warn(ex, description);
			throw XPException.GetInstance(description, ex);
		}
	}

	// Summary:
	// Removes the specified objects for search.
	// Parameters:
	// nClassID
	// [in]
	// The classID of the objects to remove from search.
	// vsaObjectIDs
	// [in]
	// An array of object ids.
	// Remarks:
	// This is useful for purging from search when you know an object has been
	// deleted from the ObjectRef table but have not removed it properly from
	// search.
	public void RemoveObjects(int nClassID, int[] vsaObjectIDs) {

		try {

			Object commitResults;
			int iGoodUnindex;
			int iBadUnindex;
			int failureCode;
			int iCounter;

			// create an indexer object
			IPTIndexer spIndexer = new PTIndexer(
					m_InternalSession);

			// test the engine before starting
			if (false == PTCatalog
					.VerifyIndexServerStatusAndLogErrors(m_InternalSession.GetSession())) {
				String strMsg = "*** RemoveObjects: The search server is not accessible.  This thread will now be gracefully terminated.";

				logger.Error(strMsg);
				m_InternalSession.JobLogMsg(
						2, strMsg);

				// This exception is thrown outside the inner try, so it goes straight to the outer
				// catch and is wrapped there.
				PTException e = new PTException(
						"*** RemoveObjects: The search server is not accessible.  This thread will now be gracefully terminated.",
						-2147204351);
				throw e;

			}

			try {

				if (17 == nClassID) {
					// remove the folders from the index
					spIndexer.UnindexFolders(vsaObjectIDs);
				} else if (18 == nClassID) {
					// remove the card from the index
					spIndexer.UnindexCards(vsaObjectIDs);
				} else {
					// remove this group from the index by its class, then by its
					// object
					spIndexer.RemoveAdminObjects(nClassID, vsaObjectIDs);
				}

				// commit the changes
				commitResults = spIndexer.CommitAll();

				iGoodUnindex = 0;
				iBadUnindex = 0;

				// Each result row holds its failure code in column 0, and 0 counts as a good
				// unindex. For example, codes 0, 0 and 5 give 2 good and 1 bad.
				Object[][] saResultMatrix = (Object[][]) commitResults;
				for (iCounter = 0; iCounter < saResultMatrix.length; iCounter++) {
					failureCode = XPConvert
							.ToInteger(saResultMatrix[iCounter][0]);
					if (0 == failureCode) {
						iGoodUnindex++;
					} else {
						iBadUnindex++;
					}
				}

				// Only the last two tally slots are filled here, with unindex successes and
				// failures; all other counts are zero.
				this.RecordWHATally(nClassID, 0, 0, 0, 0, 0, iGoodUnindex,
						iBadUnindex);

			} catch (PTException e) {
				String strMsg = "*** RemoveObjects: Error encountered while Unindexing cards: "
						+ e.getMessage() + ": " + e.GetErrorCode();
				logger.Error(strMsg);
				m_InternalSession.JobLogMsg(
						2, strMsg);

				// test the engine
				if (false == PTCatalog
						.VerifyIndexServerStatusAndLogErrors(m_InternalSession
								.GetSession())) {
					strMsg = "*** RemoveObjects: The search server is not accessible.  This thread will now be gracefully terminated.";

					logger.Error(strMsg);
					m_InternalSession
							.JobLogMsg(
									2,
									strMsg);
					
					throw e;
				}
			}

		} catch (Exception ex) {
			String description = Global.DescribeFuncForError(ex, new Object[] {
					"PTSearchMaintenanceAgent.RemoveObjects", "nClassID",
					nClassID, "vsaObjectIDs", vsaObjectIDs });
			
			logger.Warn(ex, description);
			throw XPException.GetInstance(description, ex);
		}
	}

	/**
	 * Indexes/Updates one folder or card in the search collection.
	 */

	public void UpdateObject(int lClassID, int lObjectID) {
		try {
			// Validate ClassID and ObjectID
			if ((18 != lClassID) && (17 != lClassID)) {
				PTException e = new PTException("SearchMaintenance::UpdateObject can be used only to update folders and cards", -2147024809);

				throw e;
			}

			// The valid range is 100 to 2147483632 inclusive.
			if ((lObjectID < 100) || (lObjectID > 2147483632)) {
				PTException e = new PTException("SearchMaintenance::UpdateObject: objectid is out of range. this method can be used only with objectids in the user objects range.", -2147024891);

				throw e;
			}

			// Fire Update Call
			boolean bRetVal = InternalUpdateObject(lClassID, lObjectID, m_InternalSession.GetSession().GetCatalog(), true);

			if (!bRetVal) {
				PTException e = new PTException("SearchMaintenance::UpdateObject failed to update object.", -2147467259);

				throw e;
			}
		} catch (Exception ex) {
			// Every failure, including the PTExceptions thrown above, is logged and rethrown
			// wrapped in an XPException.
			String errorText = Global.DescribeFuncForError(ex, new Object[] { "PTSearchMaintenanceAgent.UpdateObject", "lClassID", new java.lang.Integer(lClassID), "lObjectID", new java.lang.Integer(lObjectID) });

			logger.Warn(ex, errorText);

			throw XPException.GetInstance(errorText, ex);
		}
	}

	/**
	 * Indexes a specified collection of objects on behalf of a worker thread.
	 */
	public void UpdateObjects(int lClassID, int[] vsaObjectIDs, PTSUAWorkerThread suaWorkerThread) {
		try {

			String	strMsg;

			// Verify SS status in the beginning and if it fails, log out error and exit immediately 

			if (!PTCatalog.VerifyIndexServerStatusAndLogErrors(m_InternalSession.GetSession())) {

				strMsg = "*** CPTSearchMaintenance::RemoveObjects: The search server is not accessible.  This thread will now be gracefully terminated.";
				logger.Error(strMsg);
				m_InternalSession.JobLogMsg(2, strMsg);

				PTException e = new PTException("*** CPTSearchMaintenance::RemoveObjects: The search server is not accessible.  This thread will now be gracefully terminated.", -2147204351);

				throw e;
			}


			// Local Variables
			XPArrayList arObjectIDsToUpdate;

			// Create Indexer object for the duration of Update()
			final IPTIndexer spIndexer = new PTIndexer(m_InternalSession);

			// Create Search collection name
			final String strCollectionName = RetrieveSingleClassDescription(lClassID) + " Search";

			// Verify class is searchable
			if (false == CheckIfClassIsSearchable(lClassID)) {
				final PTException e = new PTException("SearchMaintenance::UpdateObjects: Invalid collection type (type: " + lClassID + ", name: " + strCollectionName + "). " + "This operation can be used only with searchable Lansadex objects.", -2147024809);

				throw e;
			}

			// Handle folders as a special case.
			if (17 == lClassID) {
				// Filter out System Objects
				arObjectIDsToUpdate = PTSearchMaintenance.GetNonSystemObjectIDs(vsaObjectIDs);
			}
			else {
				arObjectIDsToUpdate = Global.ConvertToXPArrayList(vsaObjectIDs);
			}

			logger.Info("UpdateObjects: Call to update " + arObjectIDsToUpdate.GetSize() + " objects.");

			// With nothing to update, this returns before the worker thread is read.
			if (0 == arObjectIDsToUpdate.GetSize()) {
				strMsg = "SearchMaintenance::UpdateObjects: Call to update 0 objects in the " + strCollectionName + " collection. Nothing to do.";
				logger.Info(strMsg);
				m_InternalSession.JobLogMsg(2, strMsg);

				return;
			}

			strMsg = "SearchMaintenance::UpdateObjects: (Thread: " + suaWorkerThread.getName() + ") BEGINNING UPDATE of " + arObjectIDsToUpdate.GetSize() + " objects in the " + strCollectionName + " collection.";
			logger.Info(strMsg);
			m_InternalSession.JobLogMsg(2, strMsg);

			// The following section of code prepares the DocSets for indexing
			// and submits them in batches to the indexing service. A batch is
			// submitted at 100 items, at m_lMaxBytesInDocSet bytes, or at the
			// last object, whichever comes first.
			int lNumItemsInDocSet = 0;
			int lNumBytesInDocSet = 0;
			int lNumRemaining = arObjectIDsToUpdate.GetSize();
			int lBatchSize = (lNumRemaining > 500) ? (500) : (lNumRemaining);
			int lStartIndex = 0;

			while (lNumRemaining > 0) {
				// The timeout is checked before each batch and before each object. Returning here
				// skips the status reset for the current batch and the ending log message.
				if (suaWorkerThread.m_bRepairThreadTimedOut) {
					logger.Info("UpdateObjects(): RepairThread timed out.  Exiting...");

					return;
				}

				// Get object IDs
				XPArrayList arObjectIDsInThisBatch = PTSearchMaintenance.GetObjectIDsBatch(arObjectIDsToUpdate, lStartIndex, lBatchSize);

				// Catalog/Card/Folder/Object vars
				IPTCatalog pCat = new PTCatalog(m_InternalSession);

				// Folders and cards opened in this batch
				XPArrayList xpAllOpenFolders = new XPArrayList();
				XPArrayList xpAllOpenCards = new XPArrayList();

				XPArrayList arObjectIDsToUnindex = new XPArrayList();

				// Pre-open all the folders in the batch
				if (17 == lClassID) {
					// Objects are bulk-opened in sub-batches of 20 IDs.
					for (int i = 0; i < arObjectIDsInThisBatch.GetSize(); i+= g_nFoldersToBulkOpen) {
						int lSubBatchSize = (lBatchSize > g_nFoldersToBulkOpen) ? (g_nFoldersToBulkOpen) : (lBatchSize);
						XPArrayList xpArFolderIDs = PTSearchMaintenance.GetObjectIDsBatch(arObjectIDsInThisBatch, i, lSubBatchSize);
						int[] arFolderIDs = m_crawlUtils.XPArrayListToIntArray(xpArFolderIDs);
						PTBulkOpenFoldersResult[] arOpenFolders = m_crawlUtils.BulkOpenFolders((PTCatalog) pCat, arFolderIDs);
						int nOpenFoldersBatchCount = arOpenFolders.length;

						if (0 != nOpenFoldersBatchCount) {
							for (int j = 0; j < nOpenFoldersBatchCount; j++) {
								xpAllOpenFolders.Add(arOpenFolders[j]);
							}
						}
						else {
							logger.Info("BulkOpenFolders did not return any indexable folders in this batch");
						}
					}
				}
				// Pre-open all the cards in the batch
				else if (18 == lClassID) {
					for (int i = 0; i < arObjectIDsInThisBatch.GetSize(); i+= PT_CARDS_TO_BULKOPEN) {
						int lSubBatchSize = (lBatchSize > PT_CARDS_TO_BULKOPEN) ? (PT_CARDS_TO_BULKOPEN) : (lBatchSize);
						XPArrayList xpArCardIDs = PTSearchMaintenance.GetObjectIDsBatch(arObjectIDsInThisBatch, i, lSubBatchSize);
						int[] arCardIDs = m_crawlUtils.XPArrayListToIntArray(xpArCardIDs);
						PTBulkOpenCardsResult[] arOpenCards = m_crawlUtils.BulkOpenCards(pCat, arCardIDs, false);

						// Each sub-batch's cards go through QueryAndSetApprovalState before they
						// are kept. This is what sets approvedInAtLeastOneFolder, which the status
						// reset below depends on.
						QueryAndSetApprovalState(m_InternalSession, arOpenCards);

						int nOpenCardsBatchCount = arOpenCards.length;

						if (arOpenCards.length != 0) {
							for (int j = 0; j < nOpenCardsBatchCount; j++) {
								xpAllOpenCards.Add(arOpenCards[j]);
							}
						}
						else {
							logger.Info("BulkOpenCards did not return any indexable cards in this batch");
						}
					}

					// The IDs that were opened are collected so that the batch IDs that failed to
					// open can be found in the next loop.
					XPHashtable mapObjectsOpened = new XPHashtable();

					for (int i = 0; i < xpAllOpenCards.GetSize(); i++) {
						int val = ((PTBulkOpenCardsResult) xpAllOpenCards.GetElement(i)).cardID;

						mapObjectsOpened.PutElement(new java.lang.Integer(val), new java.lang.Integer(val));
					}

					// Collect the objectIDs of this batch that could not be opened

					for (int i = 0; i < arObjectIDsInThisBatch.GetSize(); i++) {
						int objid = XPConvert.ToInteger(arObjectIDsInThisBatch.GetElement(i));

						if (!mapObjectsOpened.ContainsKey(new java.lang.Integer(objid))) {
							arObjectIDsToUnindex.Add(new java.lang.Integer(objid));
						}
					}
				}
				// Pre-caching operations complete 

				// Walk through all objects in this batch
				int nObjectCount;

				// Folders and cards are walked by how many were actually opened, which can be
				// fewer than the batch's requested IDs.
				if ((17 == lClassID) || (18 == lClassID)) {
					if (17 == lClassID) {
						nObjectCount = xpAllOpenFolders.GetSize();
					}
					else {
						nObjectCount = xpAllOpenCards.GetSize();
					}
				}
				else {
					nObjectCount = arObjectIDsInThisBatch.GetSize();
				}

				for (int i = 0; i < nObjectCount; i++) {
					if (suaWorkerThread.m_bRepairThreadTimedOut) {
						logger.Info("UpdateObjects(): RepairThread timed out.  Exiting...");

						return;
					}

					// Cache for later use in exception handlers
					int nToIndexObjectID = XPConvert.ToInteger(arObjectIDsInThisBatch.GetElement(i));

					if (17 == lClassID) {
						try {
							IndexFolder(m_InternalSession, (PTCatalog) pCat, (PTBulkOpenFoldersResult) xpAllOpenFolders.GetElement(i), spIndexer);
						}
						catch(Exception e) {
							// If error, log error and go to next document.
							String strErrMsg = "Exception occurred while attempting to index Folder with objectID " + nToIndexObjectID + ": " + e.getMessage();
							logger.Error(strErrMsg);
							m_InternalSession.JobLogMsg(2, strErrMsg);
						}
					}
					else if (18 == lClassID) {
						try {
							if (!IndexCard(m_InternalSession, (PTCatalog) pCat, (PTBulkOpenCardsResult) xpAllOpenCards.GetElement(i), spIndexer)) {
								// Record fulltext extraction failure
								RecordWHATally(lClassID, 0, 0, 0, 0, 1, 0, 0);
								((PTBulkOpenCardsResult) xpAllOpenCards.GetElement(i)).approvedInAtLeastOneFolder = false;
							}
							else {
								// Only successfully indexed cards count toward the docset byte
								// limit.
								int lNumBytes = ((PTBulkOpenCardsResult) xpAllOpenCards.GetElement(i)).card.GetIndexFile().GetFileSize();
								lNumBytesInDocSet += lNumBytes;
							}
						}
						catch(Exception e)
						{
							// If error, log error and go to next document.
							String strErrMsg = "Exception occurred while attempting to index Document with objectID " + nToIndexObjectID + ": " + e.getMessage();
							logger.Error(strErrMsg);
							m_InternalSession.JobLogMsg(2, strErrMsg);
						}
					}
					else {
						// Admin object
						try {
							spIndexer.IndexAdminObject(lClassID, nToIndexObjectID);
						}
						catch(Exception e) {
							// Error, log error.
							String strErrMsg = "Exception occurred while attempting to index admin object with classID " + lClassID + " and objectID " + nToIndexObjectID + ": " + e.getMessage();
							logger.Error(strErrMsg);
							m_InternalSession.JobLogMsg(2, strErrMsg);
						}
					}

					lNumItemsInDocSet++;

					// Check to see if we've hit a limit on document items
					if ((lNumBytesInDocSet >= m_lMaxBytesInDocSet) || (lNumItemsInDocSet >= PT_MAINTENANCE_UPDATEOBJECTS_DOCSET_LIMIT) || (i == (nObjectCount - 1))) {
						try {
							strMsg = "Submitting prepared batch for Indexing (Thread: " + suaWorkerThread.getName() + ")";
							logger.Info(strMsg);
							m_InternalSession.JobLogMsg(2, strMsg);

							Object oCommitRet = spIndexer.CommitAll();

							// Reset the batch docset data
							lNumBytesInDocSet = 0;
							lNumItemsInDocSet = 0;

							// Array of arrays: 0-failure code 2-objectID
							int iGoodIndex = 0;
							int iBadIndex = 0;

							// Check results
							Object[][] saResultMatrix = (Object[][]) oCommitRet;

							for (int lCounter = 0; lCounter < saResultMatrix.length; lCounter++) {
								int nFailure = XPConvert.ToInteger(saResultMatrix[lCounter][0]);
								String strID = (String) saResultMatrix[lCounter][2];

								if (0 == nFailure) {
									// successfully indexed
									iGoodIndex++;
								}
								else {
									// failed to index
									iBadIndex++;

									// handle failed cards by logging extra info
									if (18 == lClassID) {
										// The numeric ID is the text after the first '.'. If there
										// is no '.', indexOf gives -1 and the whole string is
										// parsed.
										int lID = XPConvert.ToInteger(strID.substring(strID.indexOf('.') + 1));

										// Only positive IDs are reopened to log the card name and
										// PTC_UNIQUE location. This logging does not change any
										// tally.
										if (lID > 0) {
											IPTCard spCard = m_InternalSession.GetSession().GetCatalog().OpenCard(lID, false);

											// Get the docUnique location
											String bstrDocLocation = spCard.GetDocumentLocation().ReadAsString("PTC_UNIQUE");

											// Log an error
											strMsg = "CPTHCardBulkIndex: Fulltext extraction failed for card " + spCard.GetName() + " [id: " + lID + "], from location: " + bstrDocLocation;
											logger.Error(strMsg);
											m_InternalSession.JobLogMsg(1, strMsg);
										}
									}
								}
							}

							// Record result
							RecordWHATally(lClassID, 0, 0, iGoodIndex, iBadIndex, 0, 0, 0);

							strMsg = "Successfully completed indexing for batch. (Thread: " + suaWorkerThread.getName() + ")";
							logger.Info(strMsg);
							m_InternalSession.JobLogMsg(2, strMsg);
						}
						catch (com.lansadex.server.marshalers.PTException e) {
							// At this point the entire batch submission has failed
							strMsg = "SearchMaintenance: UpdateObjects encountered a _com_error (error=" + e.GetErrorCode() + " errormessage=" + e.GetMessage() + ") while updating a batch of objects in the " + strCollectionName + " collection. " + "If there are objects remaining to be updated processing will continue.";
							logger.Error(strMsg);
							m_InternalSession.JobLogMsg(2, strMsg);

							if (!PTCatalog.VerifyIndexServerStatusAndLogErrors(m_InternalSession.GetSession())) {
								strMsg = "*** CPTSearchMaintenance::UpdateObjects: The search server is not accessible.  This thread will now be gracefully terminated.";
								logger.Error(strMsg);
								m_InternalSession.JobLogMsg(2, strMsg);

								throw e;
							}
						}
						catch(Exception e) {
							strMsg = "SearchMaintenance::UpdateObjects encountered a fatal error while processing.";
							logger.Error(strMsg);
							m_InternalSession.JobLogMsg(2, strMsg);

							PTException pte = new PTException(strMsg, -2147467259);

							throw pte;
						}
					}
				}

				// Walk through objects in batch (again)
				if (17 == lClassID) {
					for (int i = 0; i < xpAllOpenFolders.GetSize(); i++) {
						final IOKDBTransaction vTransContext = m_InternalSession.BeginTrans();

						try {
							// Reset the indexing status of the folder
							PTCatalog.UpdateIndexingStatus(m_InternalSession, 17, ((PTBulkOpenFoldersResult) xpAllOpenFolders.GetElement(i)).folderID, PT_SUA_STATUS_CLEAN, vTransContext);
						}
						catch(Throwable e) {
							m_InternalSession.RollbackTrans(vTransContext);

							throw XPException.GetInstance(e);
						}
						m_InternalSession.CommitTrans(vTransContext);
					}
				} else {
					// For admin classes xpAllOpenCards is empty, so no status is reset.
					for (int i = 0; i < xpAllOpenCards.GetSize(); i++) {
						if (((PTBulkOpenCardsResult) xpAllOpenCards.GetElement(i)).approvedInAtLeastOneFolder == true) {
							final IOKDBTransaction vTransContext = m_InternalSession.BeginTrans();

							try {
								// Reset the indexing status of the card
								PTCatalog.UpdateIndexingStatus(m_InternalSession, 18, ((PTBulkOpenCardsResult) xpAllOpenCards.GetElement(i)).cardID, PT_SUA_STATUS_CLEAN, vTransContext);
							}
							catch(Throwable e) {
								m_InternalSession.RollbackTrans(vTransContext);

								throw XPException.GetInstance(e);
							}
							m_InternalSession.CommitTrans(vTransContext);
						}
					}
				}

				// Each pass moves lStartIndex forward by the batch size (at most 500) and lowers
				// lNumRemaining, and the loop ends at zero. For example, 1200 IDs give three
				// passes starting at 0, 500 and 1000.
				lBatchSize = (lNumRemaining > 500) ? (500) : (lNumRemaining);

				lNumRemaining -= lBatchSize;
				lStartIndex += lBatchSize;
			}

			strMsg = "SearchMaintenance::UpdateObjects: (Thread " + suaWorkerThread.getName() + ") " + "ENDING UPDATE of " + arObjectIDsToUpdate.GetSize() + " objects in the " + strCollectionName + " collection.";
			logger.Info(strMsg);
			m_InternalSession.JobLogMsg(2, strMsg);
		} catch (Exception ex) {
			// Every failure, including ones already logged inside, is logged again and rethrown
			// wrapped in an XPException.
			String errorText = Global.DescribeFuncForError(ex, new Object[] { "PTSearchMaintenanceAgent.UpdateObjects", "lClassID", new java.lang.Integer(lClassID), "vsaObjectIDs", vsaObjectIDs, "suaWorkerThread", suaWorkerThread });

			logger.Warn(ex, errorText);

			throw XPException.GetInstance(errorText, ex);
		}
	} // UpdateObjects()

	/**
	 * Utility function to verify that we can mark as searchable the classID in
	 * vsaObjectIDs
	 */
	private boolean CheckIfClassIsSearchable(int nClassID) {
		// Folders and cards are always searchable. Other classes defer to PTBaseObjectManager.
		if ((17 == nClassID) || (18 == nClassID)) {
			return true;
		}
		else {
			return PTBaseObjectManager.IsSearchableClassID(nClassID);
		}
	}

	/**
	 * Helper routine to get a single class description
	 */
	private String RetrieveSingleClassDescription(int nClassID) {
		// Descriptions are loaded once, on first use, and kept for the life of this agent.
		if (null == m_mapClassDescriptions) {
			RetrieveAllClassDescriptions();
		}

		// An unknown class gives "No Description", so its collection name becomes "No Description
		// Search".
		if (false == m_mapClassDescriptions.ContainsKey(new java.lang.Integer(nClassID))) {
			return "No Description";
		}

		return (String) m_mapClassDescriptions.GetElement(new java.lang.Integer(nClassID));
	}

	/**
	 * Utility function to cache class descriptions
	 */
	private void RetrieveAllClassDescriptions() {
		final String strQuery = AgentsPkgSQL.GetQuery("SELECT_CLASS_DESCRIPTIONS");
		final IOKDBCursor spCursor = m_InternalSession.CreateCursor(strQuery);
		final IOKDBResultSet results = spCursor.Open(-1);

		// The description query is expected to return at least one row.
		OpenCode.Assert(results.GetNumRows() > 0);

		m_mapClassDescriptions = new XPHashtable();

		for (int i = 0; i < results.GetNumRows(); i++) {
			final IOKDBRow row = results.GetRow(i);
			final int nClassID = row.GetInt(0);
			final String strDescription = row.GetString(1);

			m_mapClassDescriptions.PutElement(new java.lang.Integer(nClassID), strDescription);
		}
	}

	// RecordSUATally()
	/**
	 * Record SUA Tally into member var m_mapSUATallies.
	 */
	private void RecordSUATally(int nClassID, 
								int nDeleted,
								int nUpdated,
								int nManuallySubmitted) 
	{
		final CPTSUATally suaTally;

		// The first call for a class stores a new tally, and later calls add to it. Counts are
		// added as given, with no checks on sign or overflow.
		synchronized (m_csSUATally) {
			if (true == m_mapSUATallies.ContainsKey(new java.lang.Integer(nClassID))) {
				suaTally = (CPTSUATally) m_mapSUATallies.GetElement(new java.lang.Integer(nClassID));

				suaTally.nDeleted += nDeleted;
				suaTally.nUpdated += nUpdated;
				suaTally.nManuallySubmitted += nManuallySubmitted;
			}
			else {
				suaTally = new CPTSUATally(nDeleted, nUpdated, nManuallySubmitted);

				m_mapSUATallies.PutElement(new java.lang.Integer(nClassID), suaTally);
			}
		}
	}

	// RecordSUARange()
	/**
	 * Record an SUA range into member var m_mapSUARanges.
	 */
	private void RecordSUARange(int nClassID, int nStartID, int nEndID) {
		synchronized (m_csSUATally) {
			final CPTSUARange suaSingleRange = new CPTSUARange(nStartID, nEndID);
			XPArrayList mapRanges;

			// Ranges are only appended per class. They are never merged or deduplicated.
			if (!m_mapSUARanges.ContainsKey(new java.lang.Integer(nClassID))) {
				mapRanges = new XPArrayList();

				mapRanges.Add(suaSingleRange);

				m_mapSUARanges.PutElement(new java.lang.Integer(nClassID), mapRanges);
			}
			else {
				mapRanges = (XPArrayList) m_mapSUARanges.GetElement(new java.lang.Integer(nClassID));

				mapRanges.Add(suaSingleRange);
			}
		}
	}

  /**
   * Reads the maps filled during InternalUpdateCollection. When the server was unreachable at the
   * start, no range was recorded, so this returns early, before m_dateBeginTimeStamp (still unset
   * then) is used.
   */
  private String createSUASummary()
  {
    synchronized (m_csSUATally)
    {
      XPStringBuilder sb = new XPStringBuilder(500);
      sb.Append("\nSearch Update Summary:\n");
      if (0 == m_mapSUARanges.GetSize())
      {
        sb.Append("  Search Update had no work to do...");
        return sb.ToString();
      }

      int nDeleted = 0;
      int nUpdated = 0;
      int nManuallySubmitted = 0;
      int nTotalDeleted = 0;
      int nTotalUpdated = 0;
      int nTotalManuallySubmitted = 0;

      boolean bNoWorkDone = false;
      CPTSUATally suaTally;

      int nClassID = PT_SEARCHMAINTENANCE_GETFIRSTCLASSID;
      // GetNextClassID is walked from -2 until it returns -2 again, which visits each class once.
      while (PT_SEARCHMAINTENANCE_CLASSID_NONE != (nClassID = GetNextClassID(nClassID)))
      {
        if (false == m_mapSUARanges.ContainsKey(new Integer(nClassID)))
          continue; // skip it - no ranges to be done

        XPArrayList arMapRanges = (XPArrayList)(m_mapSUARanges.GetElement(new Integer(nClassID)));
        // By here, nClassID contains the class we're working on.
        String strClassDescription = RetrieveSingleClassDescription(nClassID);

        sb.Append("ClassID " + nClassID + " (" + strClassDescription + "): ");
        // go through, printing the ranges.
        boolean bFirstRange = true;
        int lNumRanges = arMapRanges.GetSize();
        for (int i = 0; i < lNumRanges; i++)
        {
          CPTSUARange suaSingleRange = (CPTSUARange)(arMapRanges.GetElement(i));

          if (true == bFirstRange)
            bFirstRange = false;
          else
            sb.Append(", ");

          sb.Append(XPConvert.ToString(suaSingleRange.nStartID) + " - " + XPConvert.ToString(suaSingleRange.nEndID));
        }
        sb.Append("\n");

        // Classes that had ranges but no tally stop here without adding to the totals.
        if (false == m_mapSUATallies.ContainsKey(new Integer(nClassID)))
        {
          sb.Append("No work needed to be done on objects of this class");
          continue;
        }
        else
        {
          suaTally = (CPTSUATally)(m_mapSUATallies.GetElement(new Integer(nClassID)));

          nDeleted = suaTally.nDeleted;
          nUpdated = suaTally.nUpdated;

          nTotalDeleted += nDeleted;
          nTotalUpdated += nUpdated;

          sb.Append("  " + suaTally.nUpdated + " objects were updated\n");
          sb.Append("  " + suaTally.nDeleted + " objects were deleted\n");

          bNoWorkDone = ((0 == nDeleted) && (0 == nUpdated));
          // Only class 18 contributes manually submitted cards, so the third total counts that
          // class alone.
          if (18 == nClassID)
          {
            nManuallySubmitted = suaTally.nManuallySubmitted;
            nTotalManuallySubmitted += nManuallySubmitted;
            bNoWorkDone = (((0 == nTotalManuallySubmitted)) && bNoWorkDone);

            sb.Append("  " + suaTally.nManuallySubmitted + " manually submitted cards were indexed\n");
          }

          if (bNoWorkDone)
            sb.Append("  Search Update was unable to process some of the objects in this class\n");
        }
      }


      // The summary.
      sb.Append("In Total: \n");

      sb.Append("  " + nTotalUpdated + " objects were updated.\n");
      sb.Append("  " + nTotalDeleted + " objects were deleted.\n");
      sb.Append("  " + nTotalManuallySubmitted + " manually submitted cards were indexed\n");

      XPDateTime dateNow = new XPDateTime();

      sb.Append("Search Update began at " + m_dateBeginTimeStamp.ToString() + " and ended at " + dateNow.ToString() + ".\n");

      return sb.ToString();
    }
  }

  /**
   * The first call for a class creates its entry, and later calls add to every counter. This runs
   * under the same lock as createWHASummary, so a summary never sees a half-updated tally.
   */
  private void RecordWHATally(int nClassID, int nStatusOneOrZeroInDB, int nAlreadyIndexed, int nAddSuccess, int nAddFailed, int nAddFailedToStream, int nDeleteSuccess, int nDeleteFailed)
  {
    synchronized (m_csWHATally)
    {
      CPTWHATally whaTally;
      if (null == m_mapWHATallies) // UpdateObjects or RemoveObjects called outside a repair
        m_mapWHATallies = new XPHashtable();
      if (true == m_mapWHATallies.ContainsKey(new Integer(nClassID)))
      {
        whaTally = (CPTWHATally)(m_mapWHATallies.GetElement(new Integer(nClassID)));

        whaTally.nStatusOneOrZeroInDB += nStatusOneOrZeroInDB;
        whaTally.nAlreadyIndexed += nAlreadyIndexed;
        whaTally.nAddSuccess += nAddSuccess;
        whaTally.nAddFailed += nAddFailed;
        whaTally.nAddFailedToStream += nAddFailedToStream;
        whaTally.nDeleteSuccess += nDeleteSuccess;
        whaTally.nDeleteFailed += nDeleteFailed;
      }
      else
      {
        whaTally = new CPTWHATally(nStatusOneOrZeroInDB, nAlreadyIndexed, nAddSuccess, nAddFailed, nAddFailedToStream, nDeleteSuccess, nDeleteFailed);
        m_mapWHATallies.PutElement(new Integer(nClassID), whaTally);
      }
    }
  }

  private String createWHASummary()
  {
    synchronized (m_csWHATally)
    {
      // The summary.
      XPStringBuilder sb = new XPStringBuilder(1000);
      sb.Append("\nSearch Repair Summary:\n");

      int lTotalStatusOneOrZeroInDB = 0;
      int lTotalAlreadyIndexed = 0;
      int lTotalAddSuccess = 0;
      int lTotalAddFailed = 0;
      int lTotalAddFailedToStream = 0;
      int lTotalDeleteSuccess = 0;
      int lTotalDeleteFailed = 0;

      int nClassID = PT_SEARCHMAINTENANCE_GETFIRSTCLASSID;

      // A null map means no tally was ever recorded, and the summary stops before the per-class
      // walk.
      if (null == m_mapWHATallies) // no tallies were ever recorded
      {
        sb.Append("Search Repair failed.  Breakdown by class is not available.\n");
        return sb.ToString();
      }

      while (PT_SEARCHMAINTENANCE_CLASSID_NONE != (nClassID = GetNextClassID(nClassID)))
      {
        // By here, nClassID contains the class we're working on.
        String strClassDescription = RetrieveSingleClassDescription(nClassID);

        sb.Append("ClassID " + nClassID + " (" + strClassDescription + "): \n");

        if (false == m_mapWHATallies.ContainsKey(new Integer(nClassID)))
        {
          sb.Append("  WHA did not examine this class of objects.\n");
          continue;
        }
        else
        {
          CPTWHATally whaTally = (CPTWHATally)(m_mapWHATallies.GetElement(new Integer(nClassID)));

          int lStatusOneOrZeroInDB = whaTally.nStatusOneOrZeroInDB;
          int lAlreadyIndexed = whaTally.nAlreadyIndexed;
          int lAddSuccess = whaTally.nAddSuccess;
          int lAddFailed = whaTally.nAddFailed;
          int lAddFailedToStream = whaTally.nAddFailedToStream;
          int lDeleteSuccess = whaTally.nDeleteSuccess;
          int lDeleteFailed = whaTally.nDeleteFailed;

          if (17 == nClassID)
            lStatusOneOrZeroInDB -= 2; // two rows of this class are left out of the count

          // Totals use the adjusted class 17 count, so the grand total carries the same reduction.
          lTotalStatusOneOrZeroInDB += lStatusOneOrZeroInDB;
          lTotalAlreadyIndexed += lAlreadyIndexed;
          lTotalAddSuccess += lAddSuccess;
          lTotalAddFailed += lAddFailed;
          lTotalAddFailedToStream += lAddFailedToStream;
          lTotalDeleteSuccess += lDeleteSuccess;
          lTotalDeleteFailed += lDeleteFailed;

          sb.Append(createWHAClassSummary(strClassDescription, lStatusOneOrZeroInDB, lAlreadyIndexed, lAddSuccess, lAddFailed, lAddFailedToStream, lDeleteSuccess, lDeleteFailed));
        }
      }

      sb.Append("In Total: \n");
      sb.Append(createWHAClassSummary("objects", lTotalStatusOneOrZeroInDB, lTotalAlreadyIndexed, lTotalAddSuccess, lTotalAddFailed, lTotalAddFailedToStream, lTotalDeleteSuccess, lTotalDeleteFailed));

      XPDateTime dateNow = new XPDateTime();

      sb.Append("Search Repair began at " + m_dateBeginTimeStamp.ToString() + " and ended at " + dateNow.ToString() + ".\n");

      return sb.ToString();
    }
  }

  /**
   * Builds the breakdown for one class, or for the totals. Lines whose count is zero are left out,
   * while the two attempt lines always appear.
   */
  private String createWHAClassSummary(String strClassDescription, int lStatusOneOrZeroInDB, int lAlreadyIndexed, int lAddSuccess, int lAddFailed, int lAddFailedToStream, int lDeleteSuccess, int lDeleteFailed)
  {
    XPStringBuilder sb = new XPStringBuilder(300);

    int lAddAttempts, lDeleteAttempts;

    lAddAttempts = lAddSuccess + lAddFailed;
    lDeleteAttempts = lDeleteSuccess + lDeleteFailed;

    sb.Append("  Database contained " + lStatusOneOrZeroInDB + " objects which should be searchable, " + lAlreadyIndexed + " of these were found to exist in the search index.\n");
    sb.Append("  " + lAddAttempts + " objects needed to be added to the search index, " + lDeleteAttempts + " objects needed to be deleted from the search index.\n");

    // Successful adds include those that lost their full text to streaming errors, so those are
    // subtracted to get clean adds. With 10 successes, 3 failures and 2 stream failures, this
    // reports 13 attempts, 8 clean, 2 without full text and 3 failed.
    if (0 != (lAddSuccess - lAddFailedToStream))
    {
      sb.Append("    " + (lAddSuccess - lAddFailedToStream) + " of the " + lAddAttempts + " objects were successfully added to the search index without error.\n");
    }
    if (0 != lAddFailedToStream)
    {
      sb.Append("    " + lAddFailedToStream + " of the " + lAddAttempts + " objects were added without searchable full-text (due to document streaming errors).\n");
    }
    if (0 != lAddFailed)
    {
      sb.Append("    " + lAddFailed + " of the " + lAddAttempts + " objects failed to be added to the search index due to indexing problems.\n");
    }
    if (0 != lDeleteSuccess)
    {
      sb.Append("    " + lDeleteSuccess + " of the " + lDeleteAttempts + " objects were successfully deleted from the search index.\n");
    }
    if (0 != lDeleteFailed)
    {
      sb.Append("    " + lDeleteFailed + " of the " + lDeleteAttempts + " objects failed to be deleted from the search index.\n");
    }

    return sb.ToString();
  }


  /*
    ClearAndCreateNewIndexer - internal
  */
  private void ClearAndCreateNewIndexer()
  {
      m_spIndexer = null;
      m_spIndexer = new PTIndexer(m_InternalSession);
  }


  /**
   * Returns true only when the stored next repair date (setting 3) has passed, and then moves that
   * date to the first interval step after now. Lock 4097 is held throughout so the date is read
   * and written under one lock, and it is released on both return paths. Returns false when the
   * lock cannot be taken.
   */
  private boolean CheckAndCommitRepair()
  {
    IPTObjectLock spLock = GetObjectLock(4097);
    if (null == spLock)
      return false; // the lock could not be taken

    UpdateObjectLockExpiration(spLock);

    XPDateTime dateNextRepairDate = m_SearchMaintenance.GetSettingAsXPDateTime(3);
    XPDateTime dateNow = GetDatabaseTime();

    if (dateNow.After(dateNextRepairDate))
    {
      int lNumDaysBetweenRepairs = m_SearchMaintenance.GetSettingAsInt(5);

      long nMilliInterval; // interval in milliseconds between LastRepairDate and Next Repair Date
      // Steps forward in whole intervals, so the schedule keeps its phase instead of restarting
      // from now. With the next date on day 1, a 7-day interval and now on day 20, it moves to day
      // 8, 15, then 22.
      while (dateNextRepairDate.Before(dateNow))
      {
          // The long literal keeps the product from overflowing int. 30 days is 2,592,000,000 ms,
          // above the int maximum of 2,147,483,647.
          nMilliInterval = 86400000L * lNumDaysBetweenRepairs; // 24 hours * 60 min/hr * 60 sec/min * 1000 milliseconds / second
          dateNextRepairDate = new XPDateTime(dateNextRepairDate.GetTimeInMilliSeconds() + nMilliInterval);
      }

      m_SearchMaintenance.SetSetting(3, dateNextRepairDate);

      spLock.UnlockObject();

      return true;
    }
    spLock.UnlockObject();
    return false;
  }

  /*
    InternalUpdateCollection

    returns -1 once all ranges are processed, -2 when the search server becomes
    unreachable during the update, -3 when it is unreachable at the start or a
    shutdown is requested, otherwise the code returned by GetNextSearchUpdateRange.
  */
  private int InternalUpdateCollection(InternalSession spInternalSession)
  {
    m_mapSUARanges = new XPHashtable();
    m_mapSUATallies = new XPHashtable();

      /*
        verify the server is up and ready
      */
    if (!PTCatalog.VerifyIndexServerStatusAndLogErrors(m_InternalSession.GetSession()))
    {
      String strMsg =
        "*** CPTSearchMaintenance::InternalUpdateCollection: The search server is not accessible.  Search Update will now terminate.";
      logger.Error(strMsg);
      m_InternalSession.JobLogMsg(2,strMsg);
      return PT_SUA_UPDATE_FAILED;
    }

    m_dateBeginTimeStamp = new XPDateTime();
    m_dateSUA = m_SearchMaintenance.GetSettingAsXPDateTime(2);

    int lReturnCode = -1;
    // Reused on every pass, and GetNextSearchUpdateRange overwrites its fields.
    SearchUpdateRangeParams rangeParams = new SearchUpdateRangeParams(0, 0, 0);
    int nClassID, nStartID, nEndID;

    while (PT_SUA_VALIDRANGE == (lReturnCode = GetNextSearchUpdateRange(spInternalSession, m_dateSUA, rangeParams)))
    {
      nClassID = rangeParams.nClassID;
      nStartID = rangeParams.nStartID;
      nEndID = rangeParams.nEndID;

      // Check for shutdown.
      if (IsShutdownRequested())
      {
        // The range was already handed out, so its lock is released before leaving, or it would
        // stay held.
        RemoveSUARangeLock(nClassID, nStartID, nEndID);
        return PT_SUA_UPDATE_FAILED;
      }

        // Check to see if the search server is up by calling VerifyIndexServerStatus
      if (!PTCatalog.VerifyIndexServerStatusAndLogErrors(m_InternalSession.GetSession()))
      {
        String strMsg =
          "*** CPTSearchMaintenance::InternalUpdateCollection: The search server is not accessible.  Search Update will now terminate.";
        logger.Error(strMsg);
        m_InternalSession.JobLogMsg(2,strMsg);
        RemoveSUARangeLock(nClassID, nStartID, nEndID);
        return PT_SUA_JOBKILLED;
      }

      SearchUpdateRange(spInternalSession, nClassID, nStartID, nEndID);
    }

    if (PT_SUA_DONEWITHPASS != lReturnCode)
      return lReturnCode;

    return PT_SUA_UPDATE_SUCCESS; // all ranges were processed
  }

  /* SearchUpdateRange
    Updates the searchable objects of class nClassID whose IDs lie between
    lStartID and lEndID, then releases the lock on the range.
  */
  private void SearchUpdateRange(InternalSession spInternalSession, int nClassID, int lStartID, int lEndID)
  {
    // Exceptions from the update are logged and do not propagate, so one bad range does not end
    // the loop in InternalUpdateCollection.
    if ( IsShutdownRequested() ) return;

    try
    {
      SearchUpdateRangeSearchableObjects(spInternalSession, nClassID, lStartID, lEndID);
    }
    catch ( Exception e )
    {
      String strMsg =
          "SearchMaintenance::SearchUpdateRange, error updating range of objects.  ClassID " + nClassID + ", StartID " + lStartID + ", EndID " + lEndID;
        logger.Error(strMsg);
      m_InternalSession.JobLogMsg(2,strMsg);
      RemoveSUARangeLock(nClassID, lStartID, lEndID);
      // After a failure the indexer is replaced, so the next range does not reuse the failed one.
      ClearAndCreateNewIndexer();
      return;
    }

      RemoveSUARangeLock(nClassID, lStartID, lEndID);
  }

    /**
     * Processes one ID range of one class in a fixed order: unindex deleted objects, refresh
     * manually submitted cards, reindex dirty objects, handle invalids, update the folder ExistRR
     * field, then reset the status of every collected ID. Every exit path records the tally first.
     */
    void SearchUpdateRangeSearchableObjects(InternalSession spInternalSession, int nClassID, int lStartID, int lEndID) {

        int lStatDeleted = 0;                // statistics to keep how many, were deleted
        int lStatManuallySubmitted = 0;      // statistics to keep how many, were manually indexed
        int lStatPropertyUpdated = 0;        // statistics to keep how many, were dirty

        
        XPArrayList xpCleanIDs = new XPArrayList();

        String strClassDescription;
        strClassDescription = RetrieveSingleClassDescription(nClassID);

    
        // The status table name differs between cards, folders and other objects
        // We will replace the token in this query with the appropriate status table name

        String strQuery = AgentsPkgSQL.GetQuery("SELECT_SUA_STATUS"); 
         
       
        String strSQL = Global.ReplaceTokens(strQuery, GetStatusTable(nClassID));

        // class 18 is cards, class 17 is folders;
        // if there are other objects of different types we must have a classid constraint
        if (18 != nClassID &&
           17 != nClassID)
        {
           // This clause is appended after the tokens are replaced. All stages share this SQL and
           // bind parameter 0 to the start ID, 1 to the end ID and 2 to the status.
           strSQL = strSQL + " AND CLASSID = "+ nClassID +" ";
        }

        String strMsg;
    
        try {
                          //if the columns in this query are changed or reordered, the readers in the individual methods should be updated too
    
    
            ////////////////////////////// SEARCH_UPDATE_STATE_DELETE //////////////////////////////
            strMsg = "*** UNINDEX DELETED OBJECTS (status 3) ("+ strClassDescription +") "+ lStartID +"-"+lEndID;
            
            logger.Info(strMsg);
            
            m_InternalSession.JobLogMsg(0, strMsg);
              lStatDeleted = SearchUpdateRangeSearchableObjectsDELETE(spInternalSession, nClassID, lStartID,  lEndID, strSQL);
    
                // On shutdown the partial tallies are still recorded, but the clean marking at the
                // end is skipped. Cards already refreshed in this call keep their status and are
                // processed again next time.
                if (IsShutdownRequested()) {
                    RecordSUATally(nClassID, lStatDeleted, lStatPropertyUpdated, lStatManuallySubmitted);
                    return;
                }
    
    
            ////////////////////////////// SEARCH_UPDATE_STATE_REFRESH /////////////////////////////
    
            // Only execute this code for cards
            if (18 == nClassID) {
        
                strMsg = "*** INDEXING MANUALLY SUBMITTED CARDS (status 4) ("+ strClassDescription +") "+ lStartID +"-"+lEndID;
                logger.Info(strMsg);
                
                m_InternalSession.JobLogMsg(0, strMsg);
                                    
            lStatManuallySubmitted = SearchUpdateRangeSearchableObjectsREFRESH(spInternalSession, nClassID, lStartID, lEndID, strSQL, xpCleanIDs);
                
    
                if (IsShutdownRequested()) {
                    RecordSUATally(nClassID, lStatDeleted, lStatPropertyUpdated, lStatManuallySubmitted);
                    return;
                }
            }
    
    
            ////////////////////////////// SEARCH_UPDATE_STATE_UPDATE //////////////////////////////
          
            strMsg = "*** REINDEXING DIRTY OBJECTS (status 1) ("+ strClassDescription +") "+ lStartID +"-"+lEndID;
                logger.Info(strMsg);
                
                m_InternalSession.JobLogMsg(0, strMsg);
            lStatPropertyUpdated= SearchUpdateRangeSearchableObjectsUPDATE(spInternalSession, nClassID, lStartID, lEndID, strSQL, xpCleanIDs);
    
            if (IsShutdownRequested()) {
                RecordSUATally(nClassID, lStatDeleted, lStatPropertyUpdated, lStatManuallySubmitted);
                return;
            }

            ////////////////////////////// SEARCH_INVALID_INQUERY //////////////////////////////
                 
            SearchUpdateRangeSearchableObjectsINVALIDS(spInternalSession, nClassID, lStartID, lEndID);

    
            // For folders, also update the ExistRR field
            
            if (17 == nClassID) {
          
                logger.Info("CPTSearchMaintenance::SearchUpdateRangeSearchableObjects Updating ExistRR Field for Folders");
                strQuery = AgentsPkgSQL.GetQuery("UPDATE_FOLDER_EXISTRR");
              
    
                IOKDBCommand spCommand;
                spCommand=m_InternalSession.CreateCommand(strQuery); 
                
                spCommand.Execute();
            
         
            }
    
            // Whatever cards (or folders) or other objects we haven't re-indexed, after they were removed
            // or reindexed, mark them as clean (unless they are reindexed next time)
            int nNumCleanIDs = xpCleanIDs.GetSize();
            // The status update runs only when some ID was collected, so an empty ID list is never
            // substituted into the query. It sits at the end of the try, so any exception or
            // shutdown return skips it and leaves every status unchanged.
            if (0 < nNumCleanIDs) {
                // Cards and folders have their own status tables, so they don't need a class id constraint.
                // The constraint is built here but only used for other classes.
        
  
                String strClassIDConstraint = " AND CLASSID = "+ nClassID +" ";
            
    
                // convert the clean IDs from the ArrayList into a list for the SQL IN clause
                XPStringBuilder xpSB = new XPStringBuilder(nNumCleanIDs*2);
               
                
                for (int i = 0; i < nNumCleanIDs; i++) {
                    int nCleanID = XPConvert.ToInteger(xpCleanIDs.GetElement(i));
                    xpSB.Append(nCleanID);
          
                         
                   // The separator is skipped after the last ID. For example, IDs 5, 12 and 40
                   // give "5,12,40".
                   if (i != nNumCleanIDs - 1) {
                        xpSB.Append(",");
                    }
                }
                String strObjectIDConstraint = xpSB.ToString();                  
   
                               
                // The tokens are, in order: the status table, the ID list, and the class
                // constraint, which is empty for cards and folders.
                String[] objectsUpdate ={GetStatusTable(nClassID),strObjectIDConstraint,(18 != nClassID &&
                         17 != nClassID)?strClassIDConstraint:""};
             
              
                strQuery = AgentsPkgSQL.GetQuery("SELECT_SUA_UPDATE_STATUS");
                
                
            IOKDBCommand spUpdateCommand = m_InternalSession.CreateCommand(Global.ReplaceTokens(strQuery,objectsUpdate));
           
                  XPDateTime dtNow = new XPDateTime();
               // The same timestamp is bound here and written to the log below, so both show the
               // same value.
               spUpdateCommand.SetDate(0, dtNow);
               spUpdateCommand.Execute();
               
               logger.Info("SearchUpdateRangeSearchableObjects: updated indexing status to 0 and IndexLastUpdated to "+ dtNow.ToString() +" ");
              
            }
        } catch (PTException e) {
                strMsg = "SearchUpdateRangeSearchableObjects encountered an error while trying to update ClassID "+
                    nClassID +" with ObjectIDs "+ lStartID +" to "+ lEndID +" "+
                    e.GetMessage() +" ("+ e.GetErrorCode() +"): .  Continuing processing.";
                logger.Error(strMsg);
                
                m_InternalSession.JobLogMsg(2, strMsg);
            
                RecordSUATally(nClassID, lStatDeleted, lStatPropertyUpdated, lStatManuallySubmitted);
                
                // Only fail the job if the index server has gone down. Till
                // now we have been talking to the index, it could be that now we cannot
                if (!PTCatalog.VerifyIndexServerStatusAndLogErrors(m_InternalSession.GetSession())) {
                    strMsg = "SearchUpdateRangeSearchableObjects Error: The search server is not accessible.  Shutting down the job";
                    logger.Error(strMsg);
                    m_InternalSession.JobLogMsg(2, strMsg);
                   NotifyAboutTermination();
                }
                return;
    
        } catch (Exception e) {
                strMsg = "SearchUpdateRangeSearchableObjects encountered an unknown error while trying to update ClassID "+
                    nClassID +" with ObjectIDs "+ lStartID +" to "+ lEndID +".  Returning immediately";
          
                logger.Error(strMsg);
             
                m_InternalSession.JobLogMsg(2, strMsg);
             
                RecordSUATally(nClassID, lStatDeleted, lStatPropertyUpdated, lStatManuallySubmitted);
                ClearAndCreateNewIndexer();
                return;
            
        }
        RecordSUATally(nClassID, lStatDeleted, lStatPropertyUpdated, lStatManuallySubmitted);
        strMsg = "SearchMaintenance finished processing a batch with classID "+
               nClassID +" between ids "+ lStartID +" and "+ lEndID +".  Deleted "+ lStatDeleted +
                " objects, updated "+ lStatPropertyUpdated +" objects, and indexed "+ lStatManuallySubmitted +" manually imported objects";
       
        SetProgressMessage(strMsg);
           
        logger.Info(strMsg);
           
        m_InternalSession.JobLogMsg(2, strMsg);
          
    
        return;
    }
/**
 * Unindexes every object in the range with status 3 and returns how many there were, or 0 when
 * none are found. Folders, cards and all other classes each use a different indexer call.
 */
private int SearchUpdateRangeSearchableObjectsDELETE(InternalSession spInternalSession, int nClassID, int lStartID, int lEndID, String strSQL) {
 int lStatDeleted = 0;     
IOKDBCursor spCursor =m_InternalSession.CreateCursor(strSQL);
    
spCursor.SetInt(0, lStartID);
spCursor.SetInt(1, lEndID);
spCursor.SetInt(2,  PT_SUA_STATUS_DELETE);
 
    IOKDBResultSet results = spCursor.Open(-1);
       
      XPArrayList arObjectIDs;   
      
     int nRowCount = results.GetNumRows();
     if (0 < nRowCount) {
             
             arObjectIDs = new XPArrayList(nRowCount);  

            for (int nRowID = 0; nRowID < results.GetNumRows(); nRowID++) {
    IOKDBRow row=results.GetRow(nRowID);
            
         
            
        // Column 0 must be the object ID. Reordering the query's columns breaks this read.
        arObjectIDs.Add(new Integer(row.GetInt(0)));
     }
        String strMsg  =  "SearchMaintenance: "+ arObjectIDs.GetSize() +" "+  ((17 == nClassID)?"folders":"cards") +
            " were found that need to be removed from the collections";

        logger.Info(strMsg);       
            
        spInternalSession.JobLogMsg(2, strMsg);
                                            
     if (17 == nClassID) {
                m_spIndexer.UnindexFolders(Global.ConvertToIntArray(arObjectIDs));
               
                   
     } else if (18 == nClassID) {
               
                m_spIndexer.UnindexCards(Global.ConvertToIntArray(arObjectIDs));
     } else {
            m_spIndexer.RemoveAdminObjects(nClassID,  Global.ConvertToIntArray(arObjectIDs));
     }
      lStatDeleted = arObjectIDs.GetSize();
      strMsg ="Search Maintenance Agent calling CommitAll() to delete a batch of "+ lStatDeleted +" objects.";

       logger.Info(strMsg);      
        
       m_InternalSession.JobLogMsg(2, strMsg);
          
         
       // make the change permanent
       m_spIndexer.CommitAll();
                             
       // if we got this far and didn't throw an exception, delete the entry from indexing status
       for (int i = 0; i < arObjectIDs.GetSize(); i++) {
                                    
              // Status rows are removed only after CommitAll has succeeded. If unindexing or the
              // commit throws, the rows stay at status 3 and the objects are retried on a later
              // run. Deleted IDs are never added to the clean list.
              PTCatalog.DeleteIndexingStatusRow(spInternalSession, nClassID, XPConvert.ToInteger(arObjectIDs.GetElement(i)),null);

              strMsg ="SearchMaintenance: completed full delete of "+ ((17 == nClassID)?"folder":"card") +
                                " with objectid "+ XPConvert.ToString(arObjectIDs.GetElement(i));

              logger.Info(strMsg);         
                   
                m_InternalSession.JobLogMsg(0, strMsg);
       }
           
     }

    
  return lStatDeleted;
}
/**
 * Acts only for cards (class 18); for any other class it returns 0. Its exceptions are caught
 * here, so the caller still moves on to the dirty-object stage. The count and the clean list then
 * hold only the batches that finished before the failure.
 */
private int SearchUpdateRangeSearchableObjectsREFRESH(InternalSession spInternalSession, int nClassID, int lStartID, int lEndID, String strSQL, XPArrayList xpCleanIDs) {
  int lStatManuallySubmitted = 0; 
  if (18 == nClassID) {
     logger.Info("*** Starting Asynchronous card indexing for manually submitted cards");
      // if the columns in this query are changed or reordered, the readers in the individual methods should be updated too
      IOKDBCursor spCursor = m_InternalSession.CreateCursor(strSQL);
    		  
      spCursor.SetInt(0, lStartID);
      spCursor.SetInt(1, lEndID);
      spCursor.SetInt(2,  PT_SUA_STATUS_MANUALLYIMPORTED);
      
    
  IOKDBResultSet results = spCursor.Open(-1);
 

  XPArrayList     arObjectIDs;
  // collect the IDs that need to be refreshed
     int nRowCount = results.GetNumRows();
   
     if (0 < nRowCount) {
         arObjectIDs= new XPArrayList(nRowCount);  

         for (int nRowID = 0; nRowID < nRowCount; nRowID++) {
     IOKDBRow row=results.GetRow(nRowID);

           
         
             arObjectIDs.Add(new Integer(row.GetInt(0)));
          
		} 
      
       IPTCardRefreshAgent spRefreshAgent = new PTCardRefreshAgent(m_InternalSession);
       
        PTCardRefreshAgentImpl spRefreshAgentImpl = new PTCardRefreshAgentImpl(m_InternalSession, spRefreshAgent);
      
       String strMsg;
       try {
    	   // For example, 130 rows are refreshed in batches of 60, 60 and 10.
    	   int REFRESH_CARDS_BATCH_SIZE=60;
    	   XPArrayList arCurrentBatch=new XPArrayList();
    	   int nCurrentBatchCount=0;
    	   
    	   int nRefreshIndex=0;
    	   
      	   // refresh the cards in batches, the last batch may be smaller
           while(nRefreshIndex<nRowCount){
        	   arCurrentBatch.Add(arObjectIDs.GetElement(nRefreshIndex));
        	   nCurrentBatchCount++;
        	   nRefreshIndex++;
        	   // A batch is flushed when it is full or when the last ID has been taken, so a short
        	   // final batch is never lost.
        	   if (nCurrentBatchCount==REFRESH_CARDS_BATCH_SIZE||nRefreshIndex==nRowCount){
        		   Pulse();
        		   
        		   int[] arObjectsToRefresh=Global.ConvertToIntArray(arCurrentBatch);
                   spRefreshAgentImpl.RefreshCards(arObjectsToRefresh, true);
                   
                   lStatManuallySubmitted=lStatManuallySubmitted+nCurrentBatchCount;
                   
                   // IDs are added only after RefreshCards returns for the whole batch, so a batch
                   // that throws never has its IDs marked clean and keeps status 4 for the next
                   // run.
                   for (int i = 0; i < nCurrentBatchCount; i++) {
                	   int nCleanID=arObjectsToRefresh[i];
                       xpCleanIDs.Add(new Integer(nCleanID));
                  }
                   // Clearing the batch and resetting the count together keeps nCurrentBatchCount
                   // equal to the batch size, which the loop above relies on.
                   arCurrentBatch.Clear();
                   nCurrentBatchCount=0;
                       
                   
        	   }
            }
          
           strMsg = "SearchMaintenance indexed "+lStatManuallySubmitted +" manually imported cards";
           	logger.Info(strMsg);
      		m_InternalSession.JobLogMsg(2, strMsg);
       } catch (PTException e) {
              strMsg = "SearchMaintenance got a PTException (hr=" + e.GetErrorCode() + ", desc=" + e.GetMessage() +
                                 ") trying to refresh manually submitted cards with IDs in range " +
                                 lStartID + "-" + lEndID + ".";
              
           logger.Error(e,strMsg);
           m_InternalSession.JobLogMsg(2, strMsg);
                    // The indexer is replaced after a failed refresh so that the dirty-object
                    // stage starts with a new one.
                    ClearAndCreateNewIndexer();
     
        } catch (Exception e) {
              strMsg = "SearchMaintenance got an unknown error trying to refresh manually submitted cards with IDs in range " +
                             lStartID + "-" + lEndID + " : " +e.getMessage();
            
               
              logger.Error(e, strMsg);
          
              m_InternalSession.JobLogMsg(2, strMsg);
            
                ClearAndCreateNewIndexer();
      }
  
		}

}

  return lStatManuallySubmitted;
}

    /**
     * Indexes every object of class nClassID in [lStartID, lEndID] found by strSQL, branching for
     * cards (18), folders (17) and all other classes (admin objects). Returns the number indexed,
     * or 0 when a shutdown is requested. Committed IDs are appended to xpCleanIDs.
     */
    int     SearchUpdateRangeSearchableObjectsUPDATE( InternalSession   spInternalSession,
            int 				nClassID,
                                      		int 				lStartID,
                                      		int		        	lEndID,
                                      		String       		strSQL,
                                      		XPArrayList     	xpCleanIDs)
    {
        int         	lStatPropertyUpdated = 0;

        // Read all object IDs of the range up front.
        IOKDBCursor     spCursor = m_InternalSession.CreateCursor(strSQL);
        spCursor.SetInt(0,lStartID);
        spCursor.SetInt(1,lEndID);
        spCursor.SetInt(2,PT_SUA_STATUS_DIRTY);
        IOKDBResultSet results = spCursor.Open(-1);

        XPArrayList arObjectIDs = new XPArrayList();
        for(int i = 0; i < results.GetNumRows();i++)
        {
            IOKDBRow row = results.GetRow(i);
            arObjectIDs.Add(new Integer(row.GetInt("ObjectID")));
        }

        XPArrayList xpCleanBatch = new XPArrayList();

        IPTCatalog spCat = new PTCatalog(m_InternalSession);
        int lBatchSize = 0;
        int lNumItemsInDocSet = 0;
        String strMsg;
        if(nClassID == 18) // cards
        {
            // 45 IDs are opened in groups of 20, 20 and 5.
            final int BATCH_SIZE = 20;
            PTBulkOpenCardsResult[] arCardData = {};
            for(int i=0; i < arObjectIDs.GetSize(); i += BATCH_SIZE)
            { //divide into groups of 20 items to bulk open.
                XPArrayList xpArCardIDs = new XPArrayList(BATCH_SIZE);
                for(int j = i; j < arObjectIDs.GetSize() && j < i+BATCH_SIZE; j++)
                {
                    xpArCardIDs.Add(arObjectIDs.GetElement(j));
                }
                int[] arCardIDs = m_crawlUtils.XPArrayListToIntArray(xpArCardIDs);
                PTBulkOpenCardsResult[] arBatchData = m_crawlUtils.BulkOpenCards(spCat, arCardIDs, false);
                // Approval state is queried per group of 20, before the group is merged into
                // arCardData.
                QueryAndSetApprovalState(spInternalSession, arBatchData);
                // keep the cards of every group, not only of the last one
                if (null != arBatchData)
                {
                    // The groups are concatenated, so a null group adds nothing. For example,
                    // groups of 20, 20 and 5 give 45 entries.
                    PTBulkOpenCardsResult[] arAllData = new PTBulkOpenCardsResult[arCardData.length + arBatchData.length];
                    System.arraycopy(arCardData, 0, arAllData, 0, arCardData.length);
                    System.arraycopy(arBatchData, 0, arAllData, arCardData.length, arBatchData.length);
                    arCardData = arAllData;
                }
				// A shutdown during bulk opening returns 0 before any card has been indexed.
				if (IsShutdownRequested())
					return 0;     
            }
            
            XPHashtable mapUpdatedCardIDs= new XPHashtable();
            for(int i = 0 ; i < arCardData.length; i++) 
            {
				XPArrayList vsaAncestors = new XPArrayList();
				PTCatalog.QueryCardAncestors(spInternalSession, arCardData[i].cardID, vsaAncestors);
        
                strMsg = new StringBuffer().append("SearchMaintenance is property indexing card ").append(arCardData[i].card.GetName()).toString();
				logger.Info(strMsg);
                m_InternalSession.JobLogMsg( 1, strMsg);
				
				// An unapproved card is indexed with an emptied ACL. The flag must therefore be
				// set on every group by QueryAndSetApprovalState before this loop runs.
				if(false==arCardData[i].approvedInAtLeastOneFolder) //if the card isnt approved in any folder
					arCardData[i].cardACL.Clear();//clear its ACL
                m_spIndexer.UpdateCard(arCardData[i].cardID, arCardData[i].propertyValues, arCardData[i].cardACL, arCardData[i].catalogACL, Global.ConvertToIntArray(vsaAncestors));
                xpCleanBatch.Add(new Integer(arCardData[i].cardID));
                lNumItemsInDocSet++;
                // A commit happens when the batch reaches m_lIndexBatchSize or at the last card.
                // With the default size of 1, every card is committed on its own. IDs reach
                // xpCleanIDs only after their commit.
                if((lNumItemsInDocSet >= m_lIndexBatchSize) ||
                   (i == arCardData.length - 1))
                { 
                    strMsg = new StringBuffer().append("Search Maintenance Agent calling CommitAll() on batch of ").append(lNumItemsInDocSet).append(" objects.").toString();
					logger.Info(strMsg);
                    m_InternalSession.JobLogMsg( 2, strMsg);
                    m_spIndexer.CommitAll();
                    for(int j = 0; j < lNumItemsInDocSet;j++)
                        xpCleanIDs.Add(xpCleanBatch.GetElement(j));

                    xpCleanBatch.Clear();              
                    lNumItemsInDocSet = 0;
                    Pulse();
                }
                lBatchSize++;
                lStatPropertyUpdated++;
                mapUpdatedCardIDs.PutElement(new Integer(arCardData[i].cardID), new Integer(1));
            }
            IXPEnumerator xpEnum = mapUpdatedCardIDs.GetKeys();
            while(xpEnum.MoveNext())
                xpCleanIDs.Add(xpEnum.GetCurrent());

            return lStatPropertyUpdated;
        }
        else if(nClassID == 17) // folders
        {
			for(int i=0; i < arObjectIDs.GetSize(); i++)  
            {
                // Shutdown is checked before each folder. IDs committed earlier stay in xpCleanIDs
                // even though 0 is returned.
                if (IsShutdownRequested())
					return 0;

                int lObjectID = XPConvert.ToInteger(arObjectIDs.GetElement(i));
                // IDs below 100 are skipped and not counted.
                if(lObjectID < 100) // if is a virtual or seeded folder
                    continue;
                IPTFolder spFolder = null;
                try		
                {
                    spFolder = spCat.OpenFolder(lObjectID, false);
                }
                catch(PTException e)
                {
                    strMsg = new StringBuffer().append("SearchMaintenance got a PTException (hr=").append(e.GetErrorCode()).append(", desc=").append(e.GetMessage()).append(") trying to open the folder with objectid=").append(lObjectID).append(", it will not be updated in the property search.").toString();
					logger.Error(strMsg);
                    m_InternalSession.JobLogMsg( 2, strMsg);
                    // A folder that fails to open is skipped, because spFolder stays null, and the
                    // indexer is replaced before the next folder.
                    ClearAndCreateNewIndexer();
                }
                catch(Exception e)
                {
                    strMsg = new StringBuffer().append("SearchMaintenance got an unknown error trying to open folder with objectid=").append(lObjectID).append(", it will not be updated in the property search.").toString();
					logger.Error(strMsg);
                    m_InternalSession.JobLogMsg( 2, strMsg);
                    ClearAndCreateNewIndexer();
                }
                if(null != spFolder)
                {
                    IXPPropertyBag spPropertyBag = PortalObjectsFactory.CreatePropertyBag();
    		        IPTPersist spPersistFolder = (IPTPersist) spFolder;
    		        IPTServerContext spSCFolder = (IPTServerContext) spFolder;
    		        // Save fills the bag with the folder's properties first. PATH is then written
    		        // on top of them.
    		        spPersistFolder.Save(spPropertyBag);
    		        //get folder's path
    		        String bstrFolderPath = spFolder.GetPath();
    		        spPropertyBag.Write("PATH", bstrFolderPath);
    		        //get folder's ancestorLIDs.
    		        XPArrayList arParentFolders = new XPArrayList();
                    PTCatalog.GetFolderAncestors(m_InternalSession, lObjectID, arParentFolders);
                    //do the index
                    m_spIndexer.IndexFolder(lObjectID, spPropertyBag, spSCFolder.GetACL(), Global.ConvertToIntArray(arParentFolders));
                    xpCleanBatch.Add(new Integer(lObjectID));
                    strMsg = new StringBuffer().append("SearchMaintenance::InternalUpdateObject updated folder ").append(spFolder.GetName()).append(" (objectid=").append(lObjectID).append(") in the property search.").toString();
					logger.Info(strMsg);
                    m_InternalSession.JobLogMsg( 2, strMsg);
                    lNumItemsInDocSet++;
                    if((lNumItemsInDocSet >= m_lIndexBatchSize) ||
                       (i == arObjectIDs.GetSize() - 1))
                    { 
                        strMsg = new StringBuffer().append("Search Maintenance Agent calling CommitAll() on batch of ").append(lNumItemsInDocSet).append(" folders.").toString();
						logger.Info(strMsg);
                        m_InternalSession.JobLogMsg( 2, strMsg);
                        m_spIndexer.CommitAll();
                        for(int j = 0; j < xpCleanBatch.GetSize();j++)
                        {
                            xpCleanIDs.Add(xpCleanBatch.GetElement(j));
                        }
                        xpCleanBatch.Clear();              
                        lNumItemsInDocSet = 0;
                        Pulse();

                    }
                    lBatchSize++;
                    lStatPropertyUpdated++;
                }
			  
            }
            return lStatPropertyUpdated;
            
        }
        else // Admin object
        {
            // A 1-based counter makes i % 500 mark every 500th object. For example, 1200 IDs
            // commit after 500, 1000 and 1200.
            for(int i = 1; i <= arObjectIDs.GetSize();i++)
            {
            
                m_spIndexer.IndexAdminObject(nClassID, XPConvert.ToInteger(arObjectIDs.GetElement(i-1)));
                xpCleanBatch.Add(arObjectIDs.GetElement(i-1));

                if((0 == i % 500) || 
                   (i == arObjectIDs.GetSize()))
                {
                    int lDocSetSize = (500 > arObjectIDs.GetSize()) ?
                                                    arObjectIDs.GetSize() :
                                                    500;
                    strMsg = new StringBuffer().append("Search Maintenance Agent calling CommitAll() on batch of ").append(lDocSetSize).append(" admin objects.").toString();
					logger.Info(strMsg);
                    m_InternalSession.JobLogMsg( 2, strMsg);
                    m_spIndexer.CommitAll();
                    for(int j = 0; j < xpCleanBatch.GetSize();j++)
                    {
                        xpCleanIDs.Add(xpCleanBatch.GetElement(j));
                    }
                    xpCleanBatch.Clear();              
                    strMsg = "Done commiting admin objects";
					logger.Info(strMsg);
                    m_InternalSession.JobLogMsg( 2, strMsg);
                    // After the final commit the count equals the number of IDs. With no IDs it
                    // stays 0.
                    lStatPropertyUpdated = arObjectIDs.GetSize();
                    Pulse();
                }
            }
            return lStatPropertyUpdated;
        }
    }

    /**
     * Only reports objects in the range whose status is not 0, 1, 3 or 4. Nothing is changed.
     */
    public void     SearchUpdateRangeSearchableObjectsINVALIDS(InternalSession   spInternalSession,
            int 				nClassID,
                                        int 				lStartID,
                                        int         		lEndID)
    {
        String strQuery = AgentsPkgSQL.GetQuery("SELECT_SEARCHREPAIR_INVALID_STATUSES");
        String strSQL = Global.ReplaceTokens(strQuery, GetStatusTable(nClassID));

        // Classes other than 18 and 17 are narrowed with a CLASSID condition appended to the query
        // text.
        if(18 != nClassID &&
           17 != nClassID)
           strSQL = new StringBuffer().append(strSQL).append(" AND CLASSID = ").append(nClassID).append(" ").toString();

        IOKDBCursor		spCursor = m_InternalSession.CreateCursor(strSQL);
        spCursor.SetInt(0,lStartID);
        spCursor.SetInt(1,lEndID);
        IOKDBResultSet results = spCursor.Open(-1);

        // Entries that are not status 0, 1, 3 or 4 are reported.
        int      nNumRows = results.GetNumRows();
        if(0 < nNumRows)
        {
        //lets put in a warning message in the log.    
            XPStringBuilder xpSB = new XPStringBuilder(nNumRows * 2);
            // IDs are joined with commas and no trailing comma, for example "12,15,40".
            for(int i = 0; i < nNumRows; i++)
            {
                IOKDBRow row = results.GetRow(i);
                xpSB.Append(XPConvert.ToString(row.GetInt("ObjectID")));
                if(i != nNumRows-1)
                    xpSB.Append(",");
            }    
            String strObjectIDs = xpSB.ToString();
            String strMsg = new StringBuffer().append("Warning: The following objectIDs of classID ")
                                .append(nClassID)
                                .append(" have a status that is not 0, 1, 3, or 4:").append("\n")
                                .append(strObjectIDs).toString();
            
	    	logger.Warn(strMsg);
            spInternalSession.JobLogMsg( 2, strMsg);
            return;
        }
    }

/*
 * Determine the next range of object IDs to work on, store it in rangeParams
 * and lock it. Returns -6 when a range was locked, -5 when the caller must
 * start over and -4 when the search maintenance lock could not be obtained.
 */
private int GetNextSearchUpdateRange(InternalSession			spInternalSession,
									 XPDateTime			dateSUATimeStamp,
									 SearchUpdateRangeParams rangeParams)	                 
{
	// The stored time stamp is only read while holding the search maintenance lock.
	IPTObjectLock spLock = null;
	// With null, no settings are read or written.
	spLock = GetObjectLock(4096);

	if(null == spLock)
	{
		String strMsg = "GetNextSearchUpdateRange(): Search Update is unable to determine next range of ids to work on due to contention with other concurrent Search Update instances.  It will now exit gracefully.";
		logger.Error(strMsg);
		m_InternalSession.JobLogMsg(2, strMsg);
		return PT_SUA_NOLOCK;
	}
	// The lock's expiry is renewed and expired range locks are removed before any range is chosen,
	// so ranges left by instances that stopped can be handed out again.
	UpdateObjectLockExpiration(spLock);
	ClearAllExpiredRangeLocks();

	XPDateTime dateStoredTimeStamp = m_SearchMaintenance.GetSettingAsXPDateTime(2); // time stamp
	// A different stored time stamp means the settings were reset after a full scan since the
	// caller read its time stamp. Returning -5 makes the caller start over with the new one.
	if(0 != dateStoredTimeStamp.CompareTo(dateSUATimeStamp)) 
	{ // the time stamp has changed, so start over
		spLock.UnlockObject();
		return PT_SUA_DONEWITHPASS;
	}

	/*
	* Start from the stored class ID and keep looking, class by class,
	* until a valid range is found or the whole database has been scanned.
	*/
	rangeParams.nClassID = m_SearchMaintenance.GetSettingAsInt(0); // current class ID
	// The loop ends in only two ways: with a break once both bounds are valid, or with -5 when
	// GetNextClassID reports that every class has been scanned.
	while(true)
	{
		rangeParams.nStartID = GetSafeStartBound(rangeParams.nClassID);
		if(PT_SUA_START_NONE != rangeParams.nStartID) // We have a valid start ID?
		{
			rangeParams.nEndID = GetSafeEndBound(rangeParams.nClassID, rangeParams.nStartID);
			if(PT_SUA_END_NONE != rangeParams.nEndID) // We have a valid end ID?
				break;
		}

		rangeParams.nClassID = GetNextClassID(rangeParams.nClassID);
		if(PT_SEARCHMAINTENANCE_CLASSID_NONE == rangeParams.nClassID) // And we know that the entire db has been scanned.
		{ 
			/*
			* Reset the class and object settings and store a new time stamp.
			*/
			m_SearchMaintenance.SetSetting(0, PT_SEARCHMAINTENANCE_CLASSID_NONE);
			// Class -2 and object 0, stored together with a new time stamp, make every reader that
			// compares time stamps start over from the beginning.
			m_SearchMaintenance.SetSetting(1, 0); // alert anyone reading to start from the beg.
			m_SearchMaintenance.SetSetting(2, GetDatabaseTime());
			spLock.UnlockObject();
			return PT_SUA_DONEWITHPASS;
		}
		
		String strClassDescription = RetrieveSingleClassDescription(rangeParams.nClassID);
		PulseProgress(new StringBuffer().append("Performed Search Update on classID ").append(rangeParams.nClassID).append("(").append(strClassDescription).append(")").toString());

		// The class is stored with object 0 before the next attempt, so progress survives even if
		// no range is found in this call.
		m_SearchMaintenance.SetSetting(0, rangeParams.nClassID);
		m_SearchMaintenance.SetSetting(1, 0);
	}

	/*
	* Advance the stored object ID past the range, then lock and record the range.
	*/
	m_SearchMaintenance.SetSetting(1, rangeParams.nEndID + 1); // current object ID
	// The range lock is inserted while the search maintenance lock is still held, so no other
	// instance can pick an overlapping range in between. It expires two hours after database time.
	AddSUARangeLock(rangeParams.nClassID, rangeParams.nStartID, rangeParams.nEndID);
	
	RecordSUARange(rangeParams.nClassID, rangeParams.nStartID, rangeParams.nEndID);
	
	spLock.UnlockObject();
	return PT_SUA_VALIDRANGE;
}
    
/*
* Lock the object of the given class, sleeping between attempts.
* Returns null if all attempts fail.
*/
private IPTObjectLock GetObjectLock(int nClassID)
{
	final int kSleepTimer = 20; // number of milliseconds to sleep
	final int kMaxIterations = 25; // number of times we're allowed to sleep before giving up
	// At most 25 attempts with 20 ms sleeps, about half a second of waiting, before null is
	// returned.
	for(int iTries = 0; iTries < kMaxIterations; iTries++)
	{
		IPTObjectLock spLock = PTObjectLock.LockObject(m_InternalSession, nClassID, 0);
		if(null != spLock)
			return spLock;

		try
		{
			Thread.sleep(kSleepTimer);
		}
		catch(Exception e)
		{
			// An interrupted sleep ends the wait with a PTException instead of another attempt.
			PTException pte = new PTException("PTSearchMaintenance,GetObjectLock:: Interrupted Exception occurred while sleeping.", -2147467259);
			throw pte;
		}
	}
	return null;
}

/*
* Set the lock to expire one hour after it was acquired.
*/
private void UpdateObjectLockExpiration(IPTObjectLock spLock)
{
	int nClassID = spLock.GetClassID();
	XPDateTime dateAcquiredAt = spLock.GetAcquiredDate();

	// 3,600,000 ms. It is counted from the time the lock was acquired, not from now.
	final int nMilliInterval = (1000 * 60 * 60); // 1 hr
	XPDateTime dateExpiresAt = new XPDateTime(dateAcquiredAt.GetTimeInMilliSeconds() + nMilliInterval);

	String strQuery = AgentsPkgSQL.GetQuery("RENEW_LOCK");
	IOKDBCommand spCommand = m_InternalSession.CreateCommand(strQuery);
	spCommand.SetDate(0, dateExpiresAt);
	spCommand.SetInt(1, nClassID);
	spCommand.Execute();
}

/*
* Clear all expired locks.
*/
private void ClearAllExpiredRangeLocks()
{
	// Database time is used, the same clock AddSUARangeLock uses when it stores expiry dates.
	XPDateTime dateExpiresAt = GetDatabaseTime();
	String strQuery = AgentsPkgSQL.GetQuery("REMOVE_EXPIRED_RANGE_LOCKS");
	IOKDBCommand   spCommand = m_InternalSession.CreateCommand(strQuery);
	spCommand.SetDate(0,dateExpiresAt);
	spCommand.Execute();
}

/*
* Get the smallest object ID to start search repair on for the class,
* or -2 if there is none.
*/
private int GetSafeStartBound(int nClassID)
{
	if(false == CheckIfClassIsSearchable(nClassID))
		return PT_SUA_START_NONE; // class is not searchable

	// The search resumes at the stored current object ID.
	int nStartID = m_SearchMaintenance.GetSettingAsInt(1);

	String strQuery = AgentsPkgSQL.GetQuery("SELECT_START_BOUND_MAIN_QUERY");
	String strSubQuery = AgentsPkgSQL.GetQuery("SELECT_START_BOUND_SUBQUERY_OBJECTID_NOT_IN_RANGE"); 
	String strSQL = Global.ReplaceTokens(strQuery, GetStatusTable(nClassID), strSubQuery);

	if(18 != nClassID &&
	   17 != nClassID)
		strSQL = new StringBuffer().append(strSQL).append(" AND PTS.CLASSID = ").append(nClassID).append(" ").toString();

	IOKDBCursor spCursor = m_InternalSession.CreateCursor(strSQL);
	// The bind order must match the placeholders of the combined query text.
	spCursor.SetInt(0, nStartID);
	spCursor.SetInt(1, nClassID);
	IOKDBResultSet results = spCursor.Open(1);
	if(0 == results.GetNumRows())
		return PT_SUA_START_NONE;

	IOKDBRow row = results.GetRow(0);
	Object oID = row.GetColumn("MinID");
	// A null MinID means no object qualifies, which is treated like no row.
	if(null == oID)
		return PT_SUA_START_NONE;

	return XPConvert.ToInteger(oID);
}

/*
* Get the greatest ID for the given Start ID, bound
*	a) by the max size of a range
*	b) by no other range in between [nStartID, nEndID]
*
* If there is no valid end, a -2 will be returned.
*/
private int GetSafeEndBound(int  nClassID,
                                int			nStartID)
{
	if(false == CheckIfClassIsSearchable(nClassID))
		return PT_SUA_END_NONE; // class is not searchable

	// A range spans at most 500 IDs past its start. For example, a start of 1000 allows an end up
	// to 1500.
	final int kMaxLengthOfAnObject = 500;

	String strQuery = AgentsPkgSQL.GetQuery("SELECT_END_BOUND_MAIN_QUERY");
	String strSubQueryNotInRange = AgentsPkgSQL.GetQuery("SELECT_END_BOUND_SUBQUERY_OBJECTID_NOT_IN_RANGE");
	String strSubQueryNoRange = AgentsPkgSQL.GetQuery("SELECT_END_BOUND_SUBQUERY_NO_RANGE_IN_BETWEEN");

	String strSQL = Global.ReplaceTokens(strQuery, GetStatusTable(nClassID), strSubQueryNotInRange, strSubQueryNoRange);
	if(18 != nClassID &&
	   17 != nClassID)
		strSQL = new StringBuffer().append(strSQL).append(" AND PTS.CLASSID = ").append(nClassID).toString();

	IOKDBCursor spCursor = m_InternalSession.CreateCursor(strSQL);	
	// Five parameters: the class ID and the start ID are each bound twice. The order must match
	// the placeholders.
	spCursor.SetInt(0, nStartID);
	spCursor.SetInt(1, nStartID + kMaxLengthOfAnObject);
	spCursor.SetInt(2, nClassID);
	spCursor.SetInt(3, nClassID);
	spCursor.SetInt(4, nStartID);
	IOKDBResultSet results = spCursor.Open(1);
	if(0 == results.GetNumRows()) // There exists no safe end bound?
	{	
		// Log message.
		logger.Info(new StringBuffer().append("CPTSearchMaintenance::GetSafeEndBound() Unable to find valid EndID.  nStartID ").append(nStartID).append(" must be invalid.").toString());
		return PT_SUA_END_NONE;
	}
	IOKDBRow row = results.GetRow(0);
	return row.GetInt("MaxID");
}

/*
* Insert a lock for the given range that expires two hours from now.
*/
private void AddSUARangeLock(int nClassID, int nStartID, int nEndID)
{
	// 7,200,000 ms, added to database time.
	final int nMilliInterval = (1000 * 60 * 60 * 2); // 2 hrs
	XPDateTime dateExpiresAt = new XPDateTime(GetDatabaseTime().GetTimeInMilliSeconds() + nMilliInterval);

	String strQuery = AgentsPkgSQL.GetQuery("INSERT_RANGE_LOCK");
	IOKDBCommand spCommand = m_InternalSession.CreateCommand(strQuery);
	spCommand.SetInt(0, nClassID);
	spCommand.SetInt(1, nStartID);
	spCommand.SetInt(2, nEndID);
	spCommand.SetDate(3, dateExpiresAt);
	spCommand.Execute();
}

/*
* Remove the range lock identified by the <classid, start, end> triple.
*/
private void RemoveSUARangeLock(int  nClassID,
								int	nStartID,
                                int	nEndID)
{
	// The triple must be exactly the one that was given to AddSUARangeLock.
	String strQuery = AgentsPkgSQL.GetQuery("REMOVE_RANGE_LOCK");
	IOKDBCommand   spCommand = m_InternalSession.CreateCommand(strQuery);
	spCommand.SetInt(0,nClassID);
	spCommand.SetInt(1,nStartID);
	spCommand.SetInt(2,nEndID);
	spCommand.Execute();
}  

    public XPDateTime GetDatabaseTime()
    {
        String strQuery = AgentsPkgSQL.GetQuery("GET_CURRENT_TIMESTAMP");
        IOKDBCursor spCursor = m_InternalSession.CreateCursor(strQuery);
        IOKDBResultSet results = spCursor.Open(1);
        // The time stamp query must return exactly one row.
        OpenCode.Assert(1 == results.GetNumRows());
        IOKDBRow row = results.GetRow(0);
        return row.GetDate(0);
    }

	/**
	 * Given a ClassID, returns the name of the status table for that class.
	 */
	private String GetStatusTable(int nClassID)
	{
		int lNumSearchableClasses = PTSearchMaintenance.searchableClasses.length;
		for (int i=0; i<lNumSearchableClasses; i++)
		{
			PTSearchMaintenance.SearchableClass pSearchInfo = PTSearchMaintenance.searchableClasses[i];
			if (pSearchInfo.nClassID == nClassID)
			{
				return pSearchInfo.strStatusTable;
			}
		}
		// Classes that are not listed as searchable use the generic status table.
		return "PTSEARCHSTATUS";
	}
	
	/**
	 * Returns the class ID that follows nClassID in the searchable classes.
	 * -2 yields the first searchable class; -2 is returned when there is
	 * no following class.
	 */
	private int GetNextClassID(int nClassID)
	{
		int lNumSearchableClasses = PTSearchMaintenance.searchableClasses.length;
		// -2 marks both start and end: it yields the first class, while the last class or any
		// unlisted ID yields -2. With no searchable classes, -2 yields -2.
		if (PT_SEARCHMAINTENANCE_GETFIRSTCLASSID == nClassID && lNumSearchableClasses > 0)
		{
			return PTSearchMaintenance.searchableClasses[0].nClassID;
		}
		// The loop stops one short of the end because the last class has no successor.
		for (int i=0; i<lNumSearchableClasses -1; i++)
		{
			PTSearchMaintenance.SearchableClass pSearchInfo = PTSearchMaintenance.searchableClasses[i];
			if (pSearchInfo.nClassID == nClassID)
			{
				PTSearchMaintenance.SearchableClass pNext = PTSearchMaintenance.searchableClasses[i+1];
				return pNext.nClassID;
			}
		}
		return PT_SEARCHMAINTENANCE_CLASSID_NONE;
	}
	
	
	
	/**
	 * Takes an array of PTBulkOpenCardsResults and queries the database to see
	 * whether the contained cards are approved in at least one folder. Each item
	 * in arOpenCards is then updated with the result.
	 */
	private void QueryAndSetApprovalState(
		InternalSession spInternalSession,
		PTBulkOpenCardsResult[] arOpenCards)
	{
		// An empty array would produce an IN list with no placeholders, so no query is built for
		// it.
		if (0 == arOpenCards.length)
		{
			return;
		}

		// Build the IN list with one parameter placeholder per card
		XPStringBuilder sbINList = new XPStringBuilder();
		sbINList.Append("?");
		for (int i=1; i<arOpenCards.length; i++)
		{
			sbINList.Append(",?");
		}
		
		
		String strQuery = AgentsPkgSQL.GetQuery("CHECK_IF_APPROVED_IN_AT_LEAST_ONE_FOLDER");
		String strSQL = Global.ReplaceTokens(strQuery, sbINList.ToString());
		
		IOKDBCursor spCursor =
			spInternalSession.CreateCursor(strSQL);
		
		for (int i=0; i<arOpenCards.length; i++)
		{
			spCursor.SetInt(i,arOpenCards[i].cardID);
		}
		IOKDBResultSet spResults = spCursor.Open(-1);
		
		// Only presence of a key matters. Cards whose ID does not come back are set to false, and
		// duplicate card IDs in the array all receive the same result.
		XPHashtable mapApprovedCardIDs = new XPHashtable();
		for (int i=0; i<spResults.GetNumRows(); i++)
		{
			IOKDBRow spRow = spResults.GetRow(i);
			mapApprovedCardIDs.PutElement(
				new Integer(spRow.GetInt(0)),
				new Integer(1)); // value is not important here
		}
		
		for (int i=0; i<arOpenCards.length; i++)
		{
			arOpenCards[i].approvedInAtLeastOneFolder =
				mapApprovedCardIDs.ContainsKey(new Integer(arOpenCards[i].cardID));
		}

	}
		

	/**
	 * Insert objects into the status table that are not in there and
	 * delete entries from the status table that are no longer associated
	 * with objects.
	 *
	 */
	private boolean FixupStatusTablesForObjects()
	{
		String sAddlAddConstraint;
		String sAddlDeleteConstraint;

		int lNumSearchableClasses = PTSearchMaintenance.searchableClasses.length;
		for (int i=0; i<lNumSearchableClasses; i++)
		{
			PTSearchMaintenance.SearchableClass pSearchInfo = PTSearchMaintenance.searchableClasses[i];

			sAddlAddConstraint = "";
			sAddlDeleteConstraint = "";

			// Classes 43 and 61 split the same rows by GADGETTYPE: 43 takes everything but type 3
			// and 61 takes type 3, so each row belongs to exactly one class. The add constraint
			// extends a condition already in its template while the delete constraint opens one,
			// so keep the two in step when adding a class.
			if (20 == pSearchInfo.nClassID)
			{
				sAddlAddConstraint = " AND FOLDERTYPE != 1";
				sAddlDeleteConstraint = " WHERE FOLDERTYPE != 1";
			}
			else if (43 == pSearchInfo.nClassID)
			{
				sAddlAddConstraint = " AND GADGETTYPE != 3";
				sAddlDeleteConstraint = " WHERE GADGETTYPE != 3";
			}
			else if (61 == pSearchInfo.nClassID)
			{
				sAddlAddConstraint = " AND GADGETTYPE = 3";
				sAddlDeleteConstraint = " WHERE GADGETTYPE = 3";
			}
			
			int lStatus = 1;

			// Objects of class 18 are added with status 4
			if (pSearchInfo.nClassID == 18)
			{
				lStatus = 4;
			}

			String sAddSQL;
			if (pSearchInfo.bStatusTableHasClassIDCol)
			{
				// Token order must match the positions in the template, where the status table and
				// class ID each appear twice. The NO_CLASSID list below is this same list with
				// both class ID entries removed.
				String[] objects = new String[]
				{GetStatusTable(pSearchInfo.nClassID),
				 (XPConvert.ToString(pSearchInfo.nClassID)),
				 pSearchInfo.strObjectIDColName,
				 (XPConvert.ToString(lStatus)),
				 pSearchInfo.strTableName,
				 pSearchInfo.strObjectIDColName,
				 GetStatusTable(pSearchInfo.nClassID),
				 (XPConvert.ToString(pSearchInfo.nClassID)),
				 sAddlAddConstraint};
				 
				String strQuery = AgentsPkgSQL.GetQuery("ADD_MISSING_OBJECTS_TO_STATUS");
				sAddSQL = Global.ReplaceTokens(strQuery, objects);				 
				
			}
			else
			{
				String[] objects = new String[]
				{GetStatusTable(pSearchInfo.nClassID),
				 pSearchInfo.strObjectIDColName,
				 XPConvert.ToString(lStatus),
				 pSearchInfo.strTableName,
				 pSearchInfo.strObjectIDColName,
				 GetStatusTable(pSearchInfo.nClassID),
				 sAddlAddConstraint};

				String strQuery = AgentsPkgSQL.GetQuery("ADD_MISSING_OBJECTS_TO_STATUS_NO_CLASSID");
				sAddSQL = Global.ReplaceTokens(strQuery, objects);
			}

			// Missing objects are added before deleted ones are marked, one class at a time. An
			// exception here stops the remaining classes and the unclassified cleanup below.
			IOKDBCommand spAddCommand =
				m_InternalSession.CreateCommand(sAddSQL);
			spAddCommand.Execute();

			String sDeleteSQL;
			if (pSearchInfo.bStatusTableHasClassIDCol)
			{
				// Status 3 is passed for entries whose object is gone; as above, token order must
				// match the template.
				String[] objects = new String[]
				{GetStatusTable(pSearchInfo.nClassID),
				 XPConvert.ToString(3),
				 XPConvert.ToString(pSearchInfo.nClassID),
				 pSearchInfo.strObjectIDColName,
				 pSearchInfo.strTableName,
				 sAddlDeleteConstraint};

				 String strQuery = AgentsPkgSQL.GetQuery("MARK_DELETED_OBJECTS_IN_STATUS");
				sDeleteSQL = Global.ReplaceTokens(strQuery, objects);
			}
			else
			{
				String[] objects = new String[]
				{GetStatusTable(pSearchInfo.nClassID),
				 XPConvert.ToString(3),
				 pSearchInfo.strObjectIDColName,
				 pSearchInfo.strTableName,
				 sAddlDeleteConstraint};

				String strQuery = AgentsPkgSQL.GetQuery("MARK_DELETED_OBJECTS_IN_STATUS_NO_CLASSID");
				 sDeleteSQL = Global.ReplaceTokens(strQuery, objects);
			}

			IOKDBCommand spDeleteCommand = m_InternalSession.CreateCommand(sDeleteSQL);
			
			spDeleteCommand.Execute();
		}

		// Remove the search status of unclassified objects and unclassified folders.
		logger.Info(
			"CPTSearchMaintenance::FixupStatusTableForObjects removing search status for " +
			"unclassified objects");
		String strQuery = AgentsPkgSQL.GetQuery("DELETE_UNCLASSIFIED_OBJECTS_FROM_PTSEARCHSTATUS");
		String sDeleteUnclassifiedObjectsSQL = Global.ReplaceTokens(strQuery, 2);
		
		IOKDBCommand spDeleteUnclassifiedObjectsCmd = m_InternalSession.CreateCommand(sDeleteUnclassifiedObjectsSQL);
		spDeleteUnclassifiedObjectsCmd.Execute();
		strQuery = AgentsPkgSQL.GetQuery("DELETE_UNCLASSIFIED_FOLDERS_FROM_PTSEARCHSTATUS");
		// Class 20 is the folder class that the loop above also restricts by FOLDERTYPE.
		String sDeleteUnclassifiedFoldersSQL = Global.ReplaceTokens(strQuery, 20, 2);
		IOKDBCommand spDeleteUnclassifiedFoldersCmd = m_InternalSession.CreateCommand(sDeleteUnclassifiedFoldersSQL);
		spDeleteUnclassifiedFoldersCmd.Execute();

		// The result is always true; failures surface only as exceptions.
		return true; 
	}
	
	/**
	 * Produces the query that counts rows in strDBTargetTableName
	 * which have no matching row in strDBRefTableName.
	 */
	private String BuildOrphanedCardCountQuery(String strDBTargetTableName,
	                                           String szDBTargetColumn,
	                                           String strDBRefTableName,
	                                           String szDBRefColumn)
	{		
		String strQuery = AgentsPkgSQL.GetQuery("COUNT_ORPHANED_ROWS");
		// The target column fills two positions in the template; the select builder uses the same
		// order.
		String[] objects = new String[] {szDBTargetColumn, strDBTargetTableName, strDBRefTableName, szDBTargetColumn, szDBRefColumn};
		String strCountQuery = Global.ReplaceTokens(strQuery, objects);		
		
		logger.Info("BuildOrphanedCardCountQuery: Query = " + strCountQuery);

		return strCountQuery;
	}
	
	/**
	 * Formats the query that deletes rows from strDBTargetTableName
	 * which have no matching row in strDBRefTableName.
	 */
	private String BuildOrphanedCardDeleteQuery(String strDBTargetTableName,
	                                            String szDBTargetColumn,
	                                            String strDBRefTableName,
	                                            String szDBRefColumn)
	{
		String strQuery = AgentsPkgSQL.GetQuery("DELETE_ORPHANED_ROWS");
		// Unlike in the count and select queries, the target column is qualified with its table
		// name, so it stays distinct from a reference column of the same name, such as OBJECTID in
		// PTCARDS.
		String[] objects = new String[] {strDBTargetTableName, strDBRefTableName, strDBTargetTableName + "." + szDBTargetColumn, szDBRefColumn};
		String strDeleteQuery = Global.ReplaceTokens(strQuery, objects);		

		logger.Info("BuildOrphanedCardDeleteQuery: Query = " + strDeleteQuery);

		return strDeleteQuery;
	}
	
	/**
	 * Formats the query to return rows from the strDBTargetTableName
	 * which have no matching row in strDBRefTableName.
	 */
	private String BuildOrphanedCardSelectQuery(String strDBTargetTableName,
	                                            String szDBTargetColumn,
	                                            String strDBRefTableName,
	                                            String szDBRefColumn)
	{
		String strQuery = AgentsPkgSQL.GetQuery("SELECT_ORPHANED_ROWS");
		String[] objects = new String[] {szDBTargetColumn, strDBTargetTableName, strDBRefTableName, szDBTargetColumn, szDBRefColumn};
		String strSelectQuery = Global.ReplaceTokens(strQuery, objects);

		logger.Info("BuildOrphanedCardSelectQuery: Query = " + strSelectQuery);

		return strSelectQuery;
	}
	
	/**
	 * Delete any rows in the card tables whose corresponding
	 * row no longer exists.
	 */
	private void CleanUpOrphanedCardTables()
	{
		try
		{
			// clean up any orphaned rows in PTCARDS table
			String strDBTargetTable = "PTCARDS";
			String strDBReferenceTable = "PTFOLDERCARDS";
			CleanUpSingleOrphanedCardTable(strDBTargetTable, "OBJECTID", strDBReferenceTable, "CARDID");

			// clean up any orphaned rows in PTFOLDERCARDS table
			strDBTargetTable = "PTFOLDERCARDS";
			strDBReferenceTable =    "PTCARDS";
			CleanUpSingleOrphanedCardTable(strDBTargetTable, "CARDID", strDBReferenceTable, "OBJECTID");

			// clean up any orphaned rows in PTCARDSECURITY table
			strDBTargetTable = "PTCARDSECURITY";
			strDBReferenceTable =    "PTCARDS";
			CleanUpSingleOrphanedCardTable(strDBTargetTable, "OBJECTID", strDBReferenceTable, "OBJECTID");

			// clean up any orphaned rows in PTCARDPROPERTIES table
			strDBTargetTable = "PTCARDPROPERTIES";
			strDBReferenceTable =    "PTCARDS";
			CleanUpSingleOrphanedCardTable(strDBTargetTable, "OBJECTID", strDBReferenceTable, "OBJECTID");

			// clean up any orphaned rows in PTCARDSTATUS table
			strDBTargetTable = "PTCARDSTATUS";
			strDBReferenceTable =    "PTCARDS";
			CleanUpSingleOrphanedCardTable(strDBTargetTable, "OBJECTID", strDBReferenceTable, "OBJECTID");

			// clean up any orphaned rows in PTCARDSTATISTICS table
			strDBTargetTable = "PTCARDSTATISTICS";
			strDBReferenceTable =    "PTCARDS";
			CleanUpSingleOrphanedCardTable(strDBTargetTable, "CARDID", strDBReferenceTable, "OBJECTID");
		}
		catch (Exception e) // catches all types of exceptions (including PTExceptions)
		{
			String strMsg =	"CPTSearchMaintenance::CleanUpOrphanedCardTables An generic error occurred while cleaning up orphaned card rows.";
			logger.Error(strMsg);
			
			m_InternalSession.JobLogMsg(2, strMsg);
		}
	}
	
	/**
	 * Deletes any rows in strDBTargetTableName whose corresponding row
	 * in strDBRefTableName no longer exists.
	 */
	private void CleanUpSingleOrphanedCardTable(
		String strDBTargetTableName,
		String szDBTargetColumn,
		String strDBRefTableName,
		String szDBRefColumn)
	{
		
		String strCountQuery =
			BuildOrphanedCardCountQuery(strDBTargetTableName, szDBTargetColumn, strDBRefTableName, szDBRefColumn);
		IOKDBCursor spCursor =
			m_InternalSession.CreateCursor(strCountQuery);
		// count the orphaned rows
		IOKDBResultSet spResults = spCursor.Open(1);
		// first check to see how many orphaned rows were found

		OpenCode.Assert(1 == spResults.GetNumRows());
		// The count query must return exactly one row with a column named N, and the select query
		// below must name its ID column "ID".
		int lOrphanedRowCount = spResults.GetRow(0).GetInt("N");
		String strMsg;
		if (0 == lOrphanedRowCount )
		{
			// no orphaned rows were found
			strMsg = "CPTSearchMaintenance::CleanUpSingleOrphanedCardTable There are no orphaned rows in the " + strDBTargetTableName + " table."; 
			logger.Info(strMsg);
			m_InternalSession.JobLogMsg(0, strMsg);
			return;
		}

		// if there are more than 1000 orphaned items to delete, then delete one batch of 1000 at a time until all rows in the
		// table have been delete, else delete all rows in a single query with a subquery
		if (PT_ORPHANEDCARDS_BATCHSIZE < lOrphanedRowCount)
		{
			strMsg = "CPTSearchMaintenance::CleanUpSingleOrphanedCardTable There are " 
				+ lOrphanedRowCount + " orphaned rows to be deleted from the " 
				+ strDBTargetTableName + " table in batches of " + PT_ORPHANEDCARDS_BATCHSIZE;
			logger.Info(strMsg);
			m_InternalSession.JobLogMsg(2, strMsg);
			logger.Warn(
				"CPTSearchMaintenance::CleanUpSingleOrphanedCardTable There are " + lOrphanedRowCount + " orphaned rows to be deleted from the " + strDBTargetTableName +
				" table in batches of " + PT_ORPHANEDCARDS_BATCHSIZE);
			
			// get a recordset that contains all the IDs of the items to delete
			String strSelectQuery =
				BuildOrphanedCardSelectQuery(
                    strDBTargetTableName,
                    szDBTargetColumn,
                    strDBRefTableName,
                    szDBRefColumn);
			spCursor = m_InternalSession.CreateCursor(strSelectQuery);
			spResults = spCursor.Open(-1);
			String strIDs = "";
			int lBatchSizeCount = 0;
			int lCardID;
			for(int i = 0; i < spResults.GetNumRows(); i++)
			{
				IOKDBRow rsRow = spResults.GetRow(i);
				lCardID = rsRow.GetInt("ID");
				++lBatchSizeCount;
				strIDs += XPConvert.ToString(lCardID);
				if (PT_ORPHANEDCARDS_BATCHSIZE == lBatchSizeCount)
				{
					// this is the maximum number of items per batch so delete them now and start a new batch
					DeleteOrphanedRowsBatch(strDBTargetTableName, szDBTargetColumn, strIDs);
					strIDs = "";
					lBatchSizeCount = 0;
				}
				else
				{
					strIDs += ",";
				}
			}
			
			// When the selected row count is an exact multiple of 1000, the counter is zero here
			// and no empty batch is sent.
			if (lBatchSizeCount > 0)
			{
				// we have some left over items to delete
				// remove the last comma from the list of delete items
				strIDs = strIDs.substring(0, strIDs.length() - 1);
				DeleteOrphanedRowsBatch(strDBTargetTableName, szDBTargetColumn, strIDs);
			}
		}
		else
		{
			strMsg = "CPTSearchMaintenance::CleanUpSingleOrphanedCardTable There are " + lOrphanedRowCount
				+ " orphaned rows to be deleted from the " + strDBTargetTableName + " table in a single delete query.";
			logger.Warn(strMsg);
			m_InternalSession.JobLogMsg(2, strMsg);

			// delete all the orphaned rows in a single query
			String strDeleteQuery =
				BuildOrphanedCardDeleteQuery(strDBTargetTableName, szDBTargetColumn, strDBRefTableName, szDBRefColumn);
			IOKDBCommand spDeleteCommand =
					m_InternalSession.CreateCommand(strDeleteQuery);
			
			spDeleteCommand.Execute();
		}
		
		strMsg = "CPTSearchMaintenance::CleanUpSingleOrphanedCardTable Orphaned rows were successfully deleted from the " + strDBTargetTableName + " table.";
		logger.Warn(strMsg);
		m_InternalSession.JobLogMsg(2, strMsg);
	}
	
	/**
	 * Executes a delete query on the orphaned IDs stored in strIDs.
	 */
	private void DeleteOrphanedRowsBatch( String strDBTableName,
	                                      String szDBColumnName,
	                                      String strIDs)
	{
		logger.Info(
			"DeleteOrphanedRowsBatch: strDBTableName= " + strDBTableName
			+ " szDBColumnName = " + szDBColumnName
			+ " strIDs = " + strIDs);
		

		String strQuery = AgentsPkgSQL.GetQuery("DELETE_ORPHANED_ROWS_BATCH");
		String strAssembledQuery = Global.ReplaceTokens(strQuery, strDBTableName, szDBColumnName, strIDs);

		IOKDBCommand spDeleteCommand = m_InternalSession.CreateCommand(strAssembledQuery);
		spDeleteCommand.Execute();
	}
	
	/**
	 * Marks all portlets for reindexing when a page template, community template
	 * or community changed since the last repair run.
	 */
	private void DirtyPortletStatusIfTemplatesChanged()
	{
		XPDateTime dateLastRepairDate =
			m_SearchMaintenance.GetSettingAsXPDateTime(4);
        // A null last-repair setting means there is no date to compare against, so nothing is
        // dirtied on that run.
        if (null == dateLastRepairDate)
        {
            logger.Info(
	                    "CPTSearchMaintenance::DirtyPortletStatusIfTemplatesChanged:  Appears to be first Search Repair run.  Not dirtying portlets.");
            return;
        }

        boolean bNeedToDirtyPortlets = false;
        String strQuery = AgentsPkgSQL.GetQuery("GET_RECENTLY_UPDATED_PAGE_TEMPLATES_COUNT");
		IOKDBCursor spCursor =
			m_InternalSession.CreateCursor(strQuery);
		spCursor.SetDate(0, dateLastRepairDate);
		IOKDBResultSet spResults = spCursor.Open(1);
		OpenCode.Assert(0 < spResults.GetNumRows());
		int count = spResults.GetRow(0).GetInt("N");
		if (0 < count)
		{
			logger
				.Info(
				"CPTSearchMaintenance::DirtyPortletStatusIfTemplatesChanged:  At least one page template has changed; " +
				"reindexing all portlets.");
			bNeedToDirtyPortlets = true;
		}

		// Each later count runs only if the earlier ones found nothing, since a single change is
		// enough to dirty all portlets.
		if (false == bNeedToDirtyPortlets)
		{
			strQuery = AgentsPkgSQL.GetQuery("GET_RECENTLY_UPDATED_COMM_TEMPLATES_COUNT");
			spCursor =
				m_InternalSession.CreateCursor(strQuery);
			spCursor.SetDate(0, dateLastRepairDate);
			spResults = spCursor.Open(1);
			OpenCode.Assert(0 < spResults.GetNumRows());
			count = spResults.GetRow(0).GetInt("N");
			if (0 < count)
			{
				logger
					.Info(
					"CPTSearchMaintenance::DirtyPortletStatusIfTemplatesChanged:  At least one community template has changed; " +
					"reindexing all portlets.");
				bNeedToDirtyPortlets = true;
			}
		}

		if (false == bNeedToDirtyPortlets)
		{
			strQuery = AgentsPkgSQL.GetQuery("GET_RECENTLY_UPDATED_COMMUNITIES_COUNT");
			spCursor =
				m_InternalSession.CreateCursor(strQuery);
			spCursor.SetDate(0, dateLastRepairDate);
			spResults = spCursor.Open(1);
			OpenCode.Assert(0 < spResults.GetNumRows());
			count = spResults.GetRow(0).GetInt("N");
			if (0 < count)
			{
				logger
					.Info(
					"CPTSearchMaintenance::DirtyPortletStatusIfTemplatesChanged:  At least one community has changed; " +
					"reindexing all portlets.");
				bNeedToDirtyPortlets = true;
			}
		}

		if (true == bNeedToDirtyPortlets)
		{
			try
			{
				strQuery = AgentsPkgSQL.GetQuery("DIRTY_ALL_OBJECTS_BY_CLASS");
				IOKDBCommand spCommand =
					m_InternalSession.CreateCommand(strQuery);
				// Class 43 is the only class dirtied here.
				spCommand.SetInt(0, 43);
				spCommand.Execute();
			}
			catch (PTException e)
			{
				PTException pte =
					new PTException(
						"Error in CPTSearchMaintenance::DirtyPortletStatusIfTemplatesChanged. Could not update " +
						"ptsearchstatus table. (" + e.GetErrorCode() + "): " + e.GetMessage(),
						e.GetErrorCode());
				throw pte;
			}
		}
		else
		{
			logger.Info(
				"CPTSearchMaintenance::DirtyPortletStatusIfTemplatesChanged:  No need to " +
				"dirty portlets.");
		}
	}

    private void ReconcileSearchIndex(int nClassID, InternalSession spInternalSession) {
        // Get the absolute minimum and maximum objectids for a class.
    	SearchRepairMinMax minMax = new SearchRepairMinMax();
    	GetMinMaxObjectIDs(nClassID, minMax);

        // The object IDs are compared in chunks:
        // A) Get up to 10000 objectids at a time that exist in the database.
        // B) Get the objectids in the same range that exist in the search index.
        // C) Once more than 40 items are pending, add them in batches of 500 per thread and delete the rest in one thread.
        XPArrayList arDeleteFromIndex = new XPArrayList();
        // Adds and deletes accumulate across chunks until they are launched.
        XPArrayList arAddToIndex = new XPArrayList();
        // Shared empty list passed as the unused side of a launch. Nothing is ever added to it.
        XPArrayList arEmpty = new XPArrayList();
        int lChunkLast = 0;
        int lCountItemsAlreadyIndexed = 0;
        int lCountItemsToBeAddedToIndex = 0;
        int lCountItemsToBeDeletedFromIndex = 0;

        SearchRepairNextObjectIDs nextObjectIDs = new SearchRepairNextObjectIDs();

        nextObjectIDs.nNextID = minMax.nMinObjectID;
        while (GetNextObjectIDs(nClassID, PT_QUERY_BATCH_SIZE, nextObjectIDs) == true) {
            String strMsg = "ReconcileSearchIndex Examining ID range: (" + nextObjectIDs.nNextID + " - " + (nextObjectIDs.nNextID + PT_QUERY_BATCH_SIZE - 1)
                            + ") for classID: " + nClassID
                            + ", Found in Database: " + nextObjectIDs.arDB_IDs.GetSize()
                            + ", Found in Search Index: " + nextObjectIDs.arSI_IDs.GetSize();

            logger.Info(strMsg);
            m_InternalSession.JobLogMsg(2, strMsg);

            // Tally found items.
            RecordWHATally(nClassID, nextObjectIDs.arDB_IDs.GetSize(), 0, 0, 0, 0, 0, 0);

            // Find the search engine's items between lastChunk and this new chunk; they have no database object
            // and are collected for removal from the index.
            GetSearchIDsWithinRange(lChunkLast + 1, nextObjectIDs.nNextID - 1, nClassID, arDeleteFromIndex, false);
            // End of the window just examined, so the next gap query starts right after it, e.g.
            // window 25000 to 34999 gives 34999.
            lChunkLast = nextObjectIDs.nNextID + PT_QUERY_BATCH_SIZE - 1;

            // Perform full equality comparison with the two arrays.
            if (PT_QUERY_BATCH_SIZE == nextObjectIDs.arDB_IDs.GetSize() && PT_QUERY_BATCH_SIZE == nextObjectIDs.arSI_IDs.GetSize()) {
                RecordWHATally(nClassID, PT_QUERY_BATCH_SIZE, PT_QUERY_BATCH_SIZE, 0, 0, 0, 0, 0);
            } else {
                int lDBCounter = 0;
                int lSICounter = 0;

                if (0 == nextObjectIDs.arSI_IDs.GetSize()) {
                    // The search engine stored no matching objects, so every database object in this range is added.
                    for (int i = 0; i < nextObjectIDs.arDB_IDs.GetSize(); ++i) {
                        arAddToIndex.Add(nextObjectIDs.arDB_IDs.GetElement(i));
                    }
                } else {
                    boolean bDB_Finished = false;
                    boolean bSI_Finished = false;
                    int lDBMaxIndex = nextObjectIDs.arDB_IDs.GetSize() - 1;
                    int lSIMaxIndex = nextObjectIDs.arSI_IDs.GetSize() - 1;

                    // Merge walk over two ascending lists. The index list is non-empty here, and
                    // the database list is expected to hold at least the starting ID found by
                    // GetNextObjectIDs. Counters never pass the last index, so reads stay in
                    // bounds after a list is finished.
                    while (false == bDB_Finished || false == bSI_Finished) {
                        // If the search index object is greater than db object, the db object is missing from the index.
                        int nCurrentSIValue = XPConvert.ToInteger(nextObjectIDs.arSI_IDs.GetElement(lSICounter));
                        int nCurrentDBValue = XPConvert.ToInteger(nextObjectIDs.arDB_IDs.GetElement(lDBCounter));
                        // Once the index list is finished, every remaining database ID is queued
                        // for adding.
                        while (bSI_Finished || nCurrentSIValue > nCurrentDBValue) {
                            if (false == bDB_Finished) {
                                arAddToIndex.Add(nextObjectIDs.arDB_IDs.GetElement(lDBCounter));
                            }

                            // Breaking without advancing leaves the counter on the last element,
                            // which the reads below still use.
                            if (lDBCounter >= lDBMaxIndex) {
                                // End of DB List.
                                bDB_Finished = true;
                                break;
                            }

                            ++lDBCounter;
                            nCurrentDBValue = XPConvert.ToInteger(nextObjectIDs.arDB_IDs.GetElement(lDBCounter));
                        }

                        // If the search index object is less than the db object, remove the search object.
                        nCurrentSIValue = XPConvert.ToInteger(nextObjectIDs.arSI_IDs.GetElement(lSICounter));
                        nCurrentDBValue = XPConvert.ToInteger(nextObjectIDs.arDB_IDs.GetElement(lDBCounter));

                        // Once the database list is finished, every remaining index ID is queued
                        // for deletion.
                        while (bDB_Finished || nCurrentSIValue < nCurrentDBValue) {
                            if (false == bSI_Finished)
                                arDeleteFromIndex.Add(nextObjectIDs.arSI_IDs.GetElement(lSICounter));

                            if (lSICounter >= lSIMaxIndex) {
                                // End of search index List.
                                bSI_Finished = true;
                                break;
                            }

                            ++lSICounter;
                            nCurrentSIValue = XPConvert.ToInteger(nextObjectIDs.arSI_IDs.GetElement(lSICounter));
                        }

                        // Skip past IDs present in both lists, counting them as already indexed.
                        nCurrentSIValue = XPConvert.ToInteger(nextObjectIDs.arSI_IDs.GetElement(lSICounter));
                        nCurrentDBValue = XPConvert.ToInteger(nextObjectIDs.arDB_IDs.GetElement(lDBCounter));

                        // Matching IDs are counted and both counters advance. A list that reaches
                        // its end is marked finished instead of advancing.
                        do {
                            if (nCurrentSIValue != nCurrentDBValue)
                                break;
                            ++lCountItemsAlreadyIndexed;
                            if (lDBCounter < lDBMaxIndex) {
                                ++lDBCounter;
                                nCurrentDBValue = XPConvert.ToInteger(nextObjectIDs.arDB_IDs.GetElement(lDBCounter));
                            } else {
                                bDB_Finished = true;
                            }

                            if (lSICounter < lSIMaxIndex) {
                                ++lSICounter;
                                nCurrentSIValue = XPConvert.ToInteger(nextObjectIDs.arSI_IDs.GetElement(lSICounter));
                            } else {
                                bSI_Finished = true;
                            }
                        } while (bDB_Finished == false && bSI_Finished == false);
                    }
                }

                // At this point we've done the comparisons, if we've found anything to add or remove we should do it now.
                if (arAddToIndex.GetSize() + arDeleteFromIndex.GetSize() > 40) {
                    // Add in batches of at most 500 objects per thread.
                    XPArrayList arSmallAdd;

                    // Example: 1234 pending adds give threads of 500, 500 and 234, followed by one
                    // more thread for all the deletes.
                    int lNumRemaining = arAddToIndex.GetSize();
                    int lStartIndex = 0;
                    while (lNumRemaining > 0) {
                        int lBatchSize = lNumRemaining > 500 ? 500 : lNumRemaining;

                        // A new list is built for every batch, so no launched batch shares its
                        // list with another.
                        arSmallAdd = new XPArrayList(lBatchSize);
                        for (int j = 0; j < lBatchSize; ++j) {
                            arSmallAdd.Add(arAddToIndex.GetElement(lStartIndex + j));
                        }

                        // Using the thread pool, with an empty set for deletion.
                        LaunchIndexRepairThread(arSmallAdd, arEmpty, nClassID);
                        lNumRemaining -= lBatchSize;
                        lStartIndex += lBatchSize;
                    }

                    // Lastly launch one thread to delete stray objects out of the index.
                    // Those are object ids that are in the index but don't have a corresponding
                    // object in the database.
                    LaunchIndexRepairThread(arEmpty, arDeleteFromIndex, nClassID);
                    lCountItemsToBeAddedToIndex += arAddToIndex.GetSize();
                    lCountItemsToBeDeletedFromIndex += arDeleteFromIndex.GetSize();
                    arAddToIndex.Clear();
                    arDeleteFromIndex.Clear();
                }
            }
            nextObjectIDs.nNextID += PT_QUERY_BATCH_SIZE;
        }

        // Finally look for anything in the search index beyond the last database chunk by passing a true flag.
        GetSearchIDsWithinRange(lChunkLast + 1, lChunkLast + 2, nClassID, arDeleteFromIndex, true);

        // At this point we've done the comparisons, if we've found anything to add or remove we should do it now.
        if (arAddToIndex.GetSize() + arDeleteFromIndex.GetSize() > 0) {
            // Delegate entire (small) list to the thread pool threads for processing.
            LaunchIndexRepairThread(arAddToIndex, arDeleteFromIndex, nClassID);
            lCountItemsToBeAddedToIndex += arAddToIndex.GetSize();
            lCountItemsToBeDeletedFromIndex += arDeleteFromIndex.GetSize();
        }

        RecordWHATally(nClassID, 0, lCountItemsAlreadyIndexed, 0, 0, 0, 0, 0);
    }

    /**
     * Returns false when the class is not searchable or no database object exists at or after
     * nNextID, and both lists are then left empty. On true, nNextID is moved to the first existing
     * ID. The lists then hold the database and index IDs from that ID to nNextID + lBatchSize - 1.
     */
    private boolean GetNextObjectIDs(int lClassID, int lBatchSize, SearchRepairNextObjectIDs nextObjectIDs) {
        nextObjectIDs.arDB_IDs.Clear();
        nextObjectIDs.arSI_IDs.Clear();

        // First test to see if this classID is a legitimate searchable class
        if (false == CheckIfClassIsSearchable(lClassID))
			return false;

			int lStartingID = 0;

            // Find the next existing object id at or after the starting point.
            lStartingID = nextObjectIDs.nNextID;
            String strQuery = AgentsPkgSQL.GetQuery("SELECT_NEXT_MIN_OBJECTID");
			String[] objects = { GetStatusTable(lClassID)};
            String strSQL = Global.ReplaceTokens(strQuery, objects);

            // Cards (18) and folders (17) are not filtered by class ID.
            if (18 != lClassID && 17 != lClassID)
                strSQL = strSQL + " AND CLASSID = " + lClassID + " ";

            IOKDBCursor spCursor = m_InternalSession.CreateCursor(strSQL);
            spCursor.SetInt(0, lStartingID);
            spCursor.SetInt(1, PT_SUA_STATUS_CLEAN);
            spCursor.SetInt(2, PT_SUA_STATUS_DIRTY);
            IOKDBResultSet results = spCursor.Open(1);

            // Exactly one aggregate row is expected.
            OpenCode.Assert(1 == results.GetNumRows());
            IOKDBRow row = results.GetRow(0);

            Object oMinID = row.GetColumn("MinID");
			// A null MinID means no object remains at or after the starting point, which ends the
			// caller's loop.
			if (null != oMinID) {
				// We got a min value.
                lStartingID = XPConvert.ToInteger(oMinID);

                nextObjectIDs.nNextID = lStartingID;
                strQuery = AgentsPkgSQL.GetQuery("SELECT_NEXT_BATCH_IDS");

                // Cards (18) and folders (17) are not filtered by class ID.
                if (18 != lClassID && 17 != lClassID)
                    strSQL = Global.ReplaceTokens(strQuery, GetStatusTable(lClassID), " AND CLASSID = " + lClassID + " ");
				else
                    strSQL = Global.ReplaceTokens(strQuery, GetStatusTable(lClassID), "");

                spCursor = m_InternalSession.CreateCursor(strSQL);
                spCursor.SetInt(0, lStartingID);
                // Inclusive upper bound: a start of 25000 with a batch of 10000 gives 34999.
                spCursor.SetInt(1, lStartingID + (lBatchSize - 1));
                spCursor.SetInt(2, PT_SUA_STATUS_CLEAN);
                spCursor.SetInt(3, PT_SUA_STATUS_DIRTY);
                // Rows are capped at the batch size, the number of IDs in the inclusive window.
                results = spCursor.Open(lBatchSize);

				for (int i = 0; i < results.GetNumRows(); i++) {
                	row = results.GetRow(i);
					nextObjectIDs.arDB_IDs.Add(new Integer(row.GetInt("ObjectID")));
                }

                // Now collect the items in the search engine pertaining to the same batch range.
                GetSearchIDsWithinRange(lStartingID, lStartingID + lBatchSize - 1, lClassID, nextObjectIDs.arSI_IDs, false);
                return true;
            }

        return false;
    }

    // Adds the search index objectids in the range lLowest-lHighest to the input ArrayList, sorted ascending.
    // With bOnlyApplyGreaterThan set, the range starts at lLowest and keeps moving upward in windows of 10000.
    private void GetSearchIDsWithinRange(int lLowest, int lHighest, int lClassID, XPArrayList arIDs, boolean bOnlyApplyGreaterThan) {
        if (bOnlyApplyGreaterThan)
            lHighest = lLowest + 10000 - 1;

        // Object IDs of 8388608 (2^23) and above are not queried.
        if (MAX_SEARCH_OBJECTID <= lLowest)
            return;

        if (MAX_SEARCH_OBJECTID <= lHighest)
            lHighest = MAX_SEARCH_OBJECTID - 1;

        // Empty ranges return without querying.
        if (lLowest > lHighest)
            return;

        // Starts at -1 so the loop runs at least once. It ends when a call returns no IDs or the
        // lower bound passes the upper.
        int lMatches = -1;

        IPTSearchFactory sf = m_InternalSession.GetSession().GetSearchFactory();
		// Prepare search object.
        IPTSAdmin	searchAdmin = sf.createAdmin();
		int[] objIDs;

        while (0 != lMatches && lLowest <= lHighest) {
            objIDs = searchAdmin.getSearchableObjectIDsInRange(lClassID, lLowest, false, lHighest, false, bOnlyApplyGreaterThan);
			if (null != objIDs) {
                lMatches = objIDs.length;
				for (int i = 0; i < lMatches; ++i)
					arIDs.Add(new Integer(objIDs[i]));

                // The whole list is re-sorted after each call, including anything the caller had
                // already put in it.
                SortAscending(arIDs);
            } else
                lMatches = 0;

            logger.Info("CPTSearchMaintenance::GetSearchIDsWithinRange returned " + lMatches + " results");
            if (0 != lMatches) {
                // Get the highest returned value.
                int lHighestReturned = XPConvert.ToInteger(arIDs.GetElement(arIDs.GetSize() - 1));

                // A value outside the requested range was not stored correctly in the search server.
                if (lHighestReturned < lLowest || lHighestReturned > lHighest) {
                    String strMsg = "GetSearchIDsWithinRange() has encountered cardid " + lHighestReturned
                                + " that has not been properly stored in the search server due to loss of precision.";
                    logger.Info(strMsg);
                    m_InternalSession.JobLogMsg(2, strMsg);
                    return;
                }

                // Increment our object id range test to exclude the previously retrieved returned value.
                lLowest = lHighestReturned + 1;
            }
            // Sliding window used when scanning past the last chunk, e.g. lLowest 50121 gives an
            // upper bound of 60121.
            if (bOnlyApplyGreaterThan)
                lHighest = lLowest + 10000;
        } // End of while loop.
    }

    /**
     * Selection sort, quadratic in list size: a 10000-entry list takes about 50 million
     * comparisons, and it runs after every search call.
     */
    private static void SortAscending(XPArrayList xpList) {
        int nArraySize = xpList.GetSize();

        // Selection sort: move the smallest remaining objectID to position i.
        int nTempValue = 0;
        for (int i = 0; i < nArraySize; ++i) {
            int iSmallestValue = Integer.MAX_VALUE - 15; // We set this so that at least one value will be smaller than this.
            int iSmallestPos = 0;
            for (int j = i; j < nArraySize; ++j) {
                nTempValue = XPConvert.ToInteger(xpList.GetElement(j));
                if (nTempValue < iSmallestValue) {
                    // Smallest number.
                    iSmallestValue = nTempValue;
                    iSmallestPos = j;
                }
            }
            if (iSmallestPos != i) {
                // Swap the smallest element with the current element.
                nTempValue = XPConvert.ToInteger(xpList.GetElement(iSmallestPos));
                xpList.SetElement(iSmallestPos, xpList.GetElement(i));
                xpList.SetElement(i, new Integer(nTempValue));
            }
        }
    }

    // Gets the smallest and largest object ids in the status table of the class.
    private void GetMinMaxObjectIDs(int lClassID, SearchRepairMinMax minMax) {
        // Throws a PTException instead of returning when the class is not searchable.
        if (false == CheckIfClassIsSearchable(lClassID)) {
            PTException pte = new PTException("CPTSearchMaintenance::GetMinMaxObjectID "
                                    + "ClassID " + lClassID + " is not searchable.", -2147024809);

            throw pte;
        }

		// Both stay 0 when no matching rows exist and the aggregates come back null.
		minMax.nMaxObjectID = 0;
		minMax.nMinObjectID = 0;

        String strQuery = AgentsPkgSQL.GetQuery("SELECT_MIN_MAX_OBJECTIDS");
		String strSQL = Global.ReplaceTokens(strQuery, GetStatusTable(lClassID));

        // Cards (18) and folders (17) are not filtered by class ID.
        if (18 != lClassID && 17 != lClassID)
            strSQL = strSQL + " WHERE CLASSID = " + lClassID + " ";

        IOKDBCursor spCursor = m_InternalSession.CreateCursor(strSQL);
        IOKDBResultSet results = spCursor.Open(1);

        // The min/max aggregate is expected to return a row even when no objects match.
        OpenCode.Assert(0 < results.GetNumRows());
        IOKDBRow row = results.GetRow(0);

		Object oMinObjectID = row.GetColumn("MinID");
		Object oMaxObjectID = row.GetColumn("MaxID");

		if (null != oMinObjectID)
			minMax.nMinObjectID = XPConvert.ToInteger(oMinObjectID);

		if (null != oMaxObjectID)
			minMax.nMaxObjectID = XPConvert.ToInteger(oMaxObjectID);

    }

    /**
     * Polls every 2 seconds until the pool reports no active threads, with no time limit. Five
     * counted passes make the 10 seconds in the log message. An interrupted sleep is not counted,
     * and polling continues.
     */
    private void WaitForIndexingThreads() {
        int lWaitCount = 0;
        while (m_suaThreadPool.ActiveThreadCount() > 0) {
            // Clean up thread pool in case any thread counting weirdness or incomplete task execution occurred.
            m_suaThreadPool.CleanUpExpiredThreads();

            try {
                Thread.sleep(2 * 1000);
                ++lWaitCount;
            }
            catch(InterruptedException ie) {
            }

            // Report the wait every fifth pass.
            if (0 == (lWaitCount % 5))
                logger.Info("CPTSearchMaintenance::WaitForIndexingThreads Waited 10 seconds on thread pool");
        }
    }

    /**
     * Each call starts one pool task for the given add and delete lists, after expired threads are
     * cleaned up. The call is timed in the performance log.
     */
    private void LaunchIndexRepairThread(XPArrayList arAddToIndex, XPArrayList arDeleteFromIndex, int nClassID) {
        long fnLaunch = logger.PerformanceBegin();

        // Clean up thread pool, as required.
        m_suaThreadPool.CleanUpExpiredThreads();
        m_suaThreadPool.Start(arAddToIndex, arDeleteFromIndex, nClassID);
        logger.PerformanceEnd("LaunchIndexRepairThread", fnLaunch);
		return;
    }

    // Returns the data source provider CLSID of a card, or an empty string if none is found.
    private String GetProviderCLSIDForCardID(int lCardID) {
        String bstrProvCLSID = "";

        String strQuery = AgentsPkgSQL.GetQuery("GET_CLSID");
        IOKDBCursor spCursor = m_InternalSession.CreateCursor(strQuery);
        spCursor.SetInt(0, lCardID);
        IOKDBResultSet results = spCursor.Open(1);
        // Only the first row is used. With no row, the empty string is returned.
        if (0 < results.GetNumRows()) {
            IOKDBRow row = results.GetRow(0);
            bstrProvCLSID = row.GetString("DSPROVIDERCLSID");
        }

		return bstrProvCLSID;
    }

    /**
     * Handles only folders (17) and cards (18). Returns true for every card and for folders with
     * ID 100 or more, even when opening failed. Folders below 100 fall through to false without
     * touching the index or the indexing status.
     */
    private boolean InternalUpdateObject(int lClassID, int lObjectID, IPTCatalog spCatalog, boolean bUpdateIndexingStatus) {
        OpenCode.Assert(17 == lClassID || 18 == lClassID);

        // Update a single object in the index.
        if(17 == lClassID) {
            if(lObjectID >= 100) {
                String strMsg = "Updating folder " + lObjectID + " the folder property search collection";
                logger.Info(strMsg);
                m_InternalSession.JobLogMsg(2, strMsg);

                IPTFolder spFolder = null;
                try {
                    spFolder = (IPTFolder) (spCatalog.OpenFolder(lObjectID, false));
                }
                catch(Exception excep) {
                    strMsg = "SearchMaintenance::InternalUpdateObject, error opening folder " + lObjectID + ", it will not be updated in the property search.";

                    logger.Error(strMsg);
                    m_InternalSession.JobLogMsg(2, strMsg);
                }

                if(null != spFolder) {
                    IXPPropertyBag spPropertyBag = (IXPPropertyBag) PortalObjectsFactory.CreatePropertyBag();
                    IPTPersist spPersistFolder = (IPTPersist) spFolder;

                    IPTServerContext spSCFolder = spFolder;

                    // The folder's own properties are saved first, then PATH is written into the
                    // same bag.
                    spPersistFolder.Save(spPropertyBag);

                    // Set the path in the container for folder searching
                    String bstrFolderPath = spFolder.GetPath();

                    spPropertyBag.Write("PATH", bstrFolderPath);

                    XPArrayList arParentFolders = new XPArrayList();

					PTCatalog.GetFolderAncestors(m_InternalSession, lObjectID, arParentFolders);

                    m_spIndexer.IndexFolder(lObjectID, spPropertyBag, spSCFolder.GetACL(), arParentFolders);

                    strMsg = "SearchMaintenance::InternalUpdateObject updated folder " + spFolder.GetName() + " (objectid=" + lObjectID + ") in the property search.";

                    logger.Info(strMsg);
                    m_InternalSession.JobLogMsg(2, strMsg);
                }

                // The status is reset even when the folder could not be opened.
                if(bUpdateIndexingStatus) {
                    // Reset the folder's indexing status.
					PTCatalog.UpdateIndexingStatus(m_InternalSession, 17, lObjectID, PT_SUA_STATUS_CLEAN, null);
                }

                return true;
            }
        } else // Must be 18 here, cards.
        {
            OpenCode.Assert(18 == lClassID);

            // Update a single object in the index.
            String strMsg = "Updating card " + lObjectID + " in the card property search collection";

            logger.Info(strMsg);
            m_InternalSession.JobLogMsg(2, strMsg);

            IPTCard spCard = null;
            try {
                spCard = spCatalog.OpenCard(lObjectID,false);
            }
            catch(Exception excep) {
                strMsg = "CPTSearchMaintenance::InternalUpdateObject, error opening card " + lObjectID + ", it will not be updated in the property search.";
                logger.Error(strMsg);
                m_InternalSession.JobLogMsg(2, strMsg);
            }

            if (null != spCard) {
                IPTServerContext spSCCard = spCard;
                XPArrayList vsaAncestors = new XPArrayList();

				PTCatalog.QueryCardAncestors(m_InternalSession, lObjectID, vsaAncestors);
				IPTAccessList spBrowseACL = PTCatalog.QueryBrowseACL(m_InternalSession, lObjectID);

                // Cards with an empty browse ACL are not indexed, though their indexing status is
                // still reset below.
                if(spBrowseACL.GetCount() > 0) {
                    String bstrDocumentPath = "";

                    // The index file path is passed only when card setting 7 is zero.
                    if (0 == spCard.GetCardSettingsAsInt(7)) {
                        bstrDocumentPath = spCard.GetIndexFile().GetFullPath();
					}

                    m_spIndexer.IndexCard(lObjectID, spCard.GetPropertyValues(), spSCCard.GetACL(), spBrowseACL, Global.ConvertToIntArray(vsaAncestors), bstrDocumentPath, GetProviderCLSIDForCardID(lObjectID), false);

                    strMsg = "CPTSearchMaintenance::InternalUpdateObject, updated card " + spCard.GetName() + " (objectid=" + lObjectID + ") in the property search.";
                    logger.Info(strMsg);
                    m_InternalSession.JobLogMsg(2, strMsg);
                }
            }
            if(bUpdateIndexingStatus) {
                // Reset the card's indexing status.
				PTCatalog.UpdateIndexingStatus(m_InternalSession, 18, lObjectID, PT_SUA_STATUS_CLEAN, null);
            }

            return true;
        }
		return false;
    }

    // Sends a heartbeat and advances the progress.
    public void PulseProgress(String strMessage)
    {
    	Pulse();
    	// m_nProgressTotal must be nonzero before the first call. The step count is
    	// post-incremented, so the first call reports the old value: with a total of 4, calls
    	// report 0, 25, 50 and 75 percent.
    	SetProgress( m_nProgress++ * 100 / m_nProgressTotal );
    	SetProgressMessage( strMessage );
    }

    /** Index a single folder */
    private void  IndexFolder(
                        InternalSession       spInternalSession,
                        PTCatalog			  pCat,
                        PTBulkOpenFoldersResult oFolder,
                        IPTIndexer            spIndexer)
    {    	
    	IXPPropertyBag		spPropertyBag = PortalObjectsFactory.CreatePropertyBag();
		IPTPersist    spPersistFolder =   (IPTPersist) oFolder.folder;
		// The folder's own properties are written into the bag first. PATH is written afterwards
		// so it overrides any PATH value the Save produced.
		spPersistFolder.Save(spPropertyBag);

        String bstrFolderPath =  oFolder.folder.GetPath();
    	
		spPropertyBag.Write("PATH", bstrFolderPath);
		
		
		XPArrayList arParentFolders = new XPArrayList();
		// retrieve all ancestor folders from the catalog
        PTCatalog.GetFolderAncestors(spInternalSession, oFolder.folderID, arParentFolders);
        
		// Ancestor folder IDs are passed as a plain int array, in the order GetFolderAncestors
		// filled the list.
		spIndexer.IndexFolder(oFolder.folderID, spPropertyBag , oFolder.folderACL, 
                               Global.ConvertToIntArray(arParentFolders));
		
		String strMsg =  "InternalIndexFolder : updated " + oFolder.folder.GetName() +
			" (objectid=" + oFolder.folderID + ") in the property search index.";
		logger.Info(strMsg);
		spInternalSession.JobLogMsg(2, strMsg);
    }

    /** Index a single card */
    private boolean IndexCard
                      (
                        InternalSession         spInternalSession,
                        PTCatalog				pCat,
                        PTBulkOpenCardsResult   oCard,
                        IPTIndexer              spIndexer)
    {
        String    bstrDocPath="";
        XPArrayList vsaAncestors = new XPArrayList();
        
        //get ancestors
        PTCatalog.QueryCardAncestors(spInternalSession, oCard.cardID, vsaAncestors);
		
		String strMsg = "";
		
		IPTCard spCard = oCard.card;

		strMsg = "CPTSearchMaintenance::IndexCard is attempting to index card " + spCard.GetName();
		logger.Info(strMsg);
		spInternalSession.JobLogMsg(1, strMsg);

        boolean bDocumentSuccessfullyDownloaded = true;
        
        // Retrieve document if it is indexable and its document type is indexable
        if( 1 ==  spCard.GetCardSettingsAsInt(7) )
        {
             strMsg = "InternalRepairCollection: document for card '" + spCard.GetName() +
                                        "' won't be indexed because the document is not indexable.";
             logger.Info(strMsg);
            spInternalSession.JobLogMsg(1, strMsg);
        }
        else
        {
            int  lDocTypeID = spCard.GetDocumentTypeID();
            IPTDocumentType spDocumentType = m_DocTypeCache.FindOrCreateDocType(lDocTypeID);

            // Even when the card allows indexing, its document type must also allow full-text
            // indexing before any download is attempted.
            if(spDocumentType.GetFullTextIndex() == false)
            {
                strMsg = "InternalRepairCollection: document for card '" + spCard.GetName() +
                                            "' won't be indexed because the document is not indexable.";
                logger.Info(strMsg);
                spInternalSession.JobLogMsg(1, strMsg);
            }
            else
            {
                try
                {
                	strMsg = "SearchMaintenance: (Thread " + Thread.currentThread().getName() + ") " +
                                    "IndexCard Attaching to data source for card name " + spCard.GetName();
                    logger.Info(strMsg);
                    m_InternalSession.JobLogMsg(0, strMsg);
                    
                    int  lDataSourceID = spCard.GetDataSourceID();
                    IPTDataSource spDataSource = m_DataSourceCache.FindOrCreateDataSource(lDataSourceID);

                    IPTDataSourceProvider spDataSourceProvider = spDataSource.GetDataSourceProvider();

                    spDataSource.AttachDataSourceProvider(spCard, spDataSourceProvider);

                    strMsg = "SearchMaintenance: (Thread " + Thread.currentThread().getName() + ") " +
                                        "IndexCard downloading document for card name " + spCard.GetName();
                    logger.Info(strMsg);
                    m_InternalSession.JobLogMsg(0, strMsg);
                    
                    spDataSource.DownloadDocument(spDocumentType, spCard, spDataSourceProvider);
                    
                    strMsg = "SearchMaintenance: (Thread " + Thread.currentThread().getName() + ") " +
                                        "IndexCard Successfully completed downloading for card name " + spCard.GetName();
                    logger.Info(strMsg);
                    m_InternalSession.JobLogMsg(0, strMsg);
                    
                    // The index file path is passed when setting 7 is zero, as in InternalUpdateObject.
                    if (0 == spCard.GetCardSettingsAsInt(7))
                    {
                        bstrDocPath = spCard.GetIndexFile().GetFullPath();
                    }
                }
                catch(PTException e)
                {
                	strMsg = "SearchMaintenance: (Thread " + Thread.currentThread().getName() + ") " +
                                            "IndexCard encountered a _com_error (error=" +
                                            e.GetErrorCode() + " errormessage=" + e.GetMessage() +
                                            ") while downloading source document, will index properties only.";
                    logger.Error(strMsg);
                    m_InternalSession.JobLogMsg(2, strMsg);
                    
                    // A failed download is recorded in the card's indexing status in its own
                    // transaction. If that update throws, the transaction is rolled back and the
                    // error propagates, so the card is not indexed at all.
                    IOKDBTransaction vTransContext = spInternalSession.BeginTrans();

                    // Record the download failure in the card's indexing status
                    try
                    {
                        PTCatalog.UpdateIndexingStatus (spInternalSession, 18,
                                                           oCard.cardID,
                                                           4, vTransContext);
                    }
                    catch(Throwable t)
                    {
                        m_InternalSession.RollbackTrans(vTransContext);
                        throw XPException.GetInstance(t);
                    }

                    spInternalSession.CommitTrans(vTransContext);

                    // After a download failure, indexing continues with properties only and the
                    // method reports false to its caller.
                    bstrDocPath = ""; // so the path does not point to a document that failed to download
                    bDocumentSuccessfullyDownloaded = false;
                }
            }
        }

		// if the card is not approvedInAtLeastOneFolder, we should not
		// give 'everyone' read permission
        if (false == oCard.approvedInAtLeastOneFolder)
		{
			// Clearing the card ACL here changes oCard itself, so the cleared ACL is what gets
			// indexed and what any later user of oCard sees.
			oCard.cardACL.Clear();
		}
        
        // Cards are indexed in every branch, including skipped or failed downloads. Only the
        // document path differs between branches.
        spIndexer.IndexCard(oCard.cardID, oCard.propertyValues, oCard.cardACL, oCard.catalogACL, 
                             Global.ConvertToIntArray(vsaAncestors), bstrDocPath, GetProviderCLSIDForCardID(oCard.cardID),
                             false);

		strMsg = "InternalIndexCard is updating " + oCard.card.GetName() +
			" (objectid=" + oCard.cardID + ") in the property search index.";
		logger.Info(strMsg);
		spInternalSession.JobLogMsg(2, strMsg);        
		
		return bDocumentSuccessfullyDownloaded;
	}

    public boolean	   SupportsHeartbeat()
    {
        return true;
    }
    
    /** 
    * Repairs the best bets on the SearchServer by comparing existing best bets to those in the 
    * OK database, and adding or deleting the representative mapping documents as necessary
    * 
    * @return status code
    */
    public int ReconcileBestBets(InternalSession spOpInternalSession)
    {
    	ISearchService okSearch = null;
    	ISearchConnection connection = null;
    	
    	try
    	{
	    	okSearch = InternalSession.GetSearchService();
	    	connection = BestBetMaintenance._GetSearchServerConnection(spOpInternalSession, 
	    			okSearch, BestBetMaintenance.USE_INDEX_SERVER);
    	}
    	catch (Exception e)
    	{
    		spOpInternalSession.JobLogMsg(2, "Cannot connect to search server: " + e.getMessage());
    		return PT_SUA_UPDATE_FAILED;
    	}
    	
    	if (null == okSearch || null == connection)
    	{
    		spOpInternalSession.JobLogMsg(2, "Failed to initialize OpenKernelSearch");
    		return PT_SUA_UPDATE_FAILED;
    	}
    	
    	//  The following is the work to be done:
    	
    	//	A.	Get all current best bets from the Search server, and for each best bet:
    	//		1. Get count from database
    	//		2. If record count == 0, add it to the list of best bets to delete.
    	//		3. When the delete batch size is reached, delete the listed entries from the search server.
    	//		4. Continue getting entries from the Search Server while all bb's have not been looped over and
    	//			the operation has not requested to shutdown.
    	
    	//	B. 	Add the best bet targets from the database to the search server in batches.
    	
    	boolean	 bDoneGettingAllItems = false;
		int 	 nSSNumBBsToGet = 100;		 	// # of BBs to get from SS per call 
		int		 nMaxSizeOfDeleteList = 1000;	// max # of items in list before deletion is performed
		int 	 nMaxSizeOfDocSet = 1000;		// max # of items in docset before adding is performed
		int		 nBestBetFirstTargetWeight = 100;
		int	 	 nSSIteration = 0;
		int		 nDeletedOffset = 0;
		
		XPArrayList arrBBsToDelete = new XPArrayList();
		
		while (!bDoneGettingAllItems)
		{
			ISearchMappingQueryRequest  spMappingQueryReq = 
	    	            okSearch.CreateMappingQueryRequest(connection);
	    	
			
	    	// get batch of best bets from search server
			int nLowerBound = nSSIteration * nSSNumBBsToGet + 1 - nDeletedOffset;
			// Deletions shift the remaining best bets toward the front of the server's list, so
			// the window is pulled back by the count already removed. With 100 per page, iteration
			// 2 and 150 deleted, the window starts at 2*100+1-150 = 51. The lower bound is clamped
			// to 1 because the offset can exceed the page start.
			if ( nLowerBound < 1)
				nLowerBound = 1;

			spMappingQueryReq.SetResultLowerBound(nLowerBound);
	    	
			// calculate new upper bound based on lower bound
			
			int nUpperBoundRequested = nLowerBound + nSSNumBBsToGet - 1;		
			spMappingQueryReq.SetResultUpperBound(nUpperBoundRequested);
			
			spOpInternalSession.JobLogMsg(0, 
    				XPConvert.ToString(nSSIteration) + ": Calling ListMappings for Best Bets [" +
    				XPConvert.ToString(nLowerBound) + " - " + XPConvert.ToString(nUpperBoundRequested) + "]");			
			
	    	ISearchQueryResponse spQueryResponse =  
    			spMappingQueryReq.ListMappings(BestBetMaintenance.BEST_BET_MAPPING_TYPE);
	    
	    	// Extract the document set for mapping documents
	    	
	    	ISearchMappingDocSet docSetBestBets = (ISearchMappingDocSet) 
	    	                spQueryResponse.GetDocSet();
	    	
	    	// Get the number of documents in the set.
	    	
	    	int nSizeOfDocSet = docSetBestBets.Size();
	    	
	    	if (nSizeOfDocSet == 0)
	    		bDoneGettingAllItems = true;	// true if no items returned.

	    	if (!bDoneGettingAllItems){
    	    	IXPEnumerator enumDocBestBets = docSetBestBets.GetEnumerator();
    	    	
    	    	// Go through each item in the mapping doc set
    	    	while (enumDocBestBets.MoveNext())
    	    	{
	    	    		ISearchMappingDoc bbDoc = (ISearchMappingDoc) enumDocBestBets.GetCurrent();
		    	    	
		    	    	String strTrigger = bbDoc.GetKeyField();
	    	    		String strNamespace = bbDoc.GetNameSpace();
	    	    		// Every entry marked for deletion gets the session's language, not a
	    	    		// language read from the mapping itself.
	    	    		String strExistingBBLanguage = BestBetMaintenance._GetLanguage(spOpInternalSession);
	    	    		
	    	    		// Mappings outside the best-bet namespace are left untouched on the
	    	    		// server.
	    	    		if (strNamespace.equals(BestBetMaintenance.BEST_BET_NAMESPACE))
	    	    		{
		    	    		// 1. Get count for record from the database

			    	    	IOKDBCursor cursorBestBetCounts = 
			    	    		spOpInternalSession.CreateCursor(SearchPkgSQL.GetQuery("QUERY_SEARCH_BEST_BET_LIST_COUNT"));

					    	cursorBestBetCounts.SetString(0, strTrigger);
					    	
							IOKDBResultSet dbrsBestBetCounts = cursorBestBetCounts.Open(-1);
							
							int nCountRows = dbrsBestBetCounts.GetNumRows();
							
							// If the count query returns no row, the trigger is kept on the
							// server. Only an explicit count of 0 marks it for deletion.
							if (nCountRows > 0)
							{
								IOKDBRow rowBestBetCount = dbrsBestBetCounts.GetRow(0);
						
								int nCount = rowBestBetCount.GetInt(0);					
							
			    	    		// 		2. If record count == 0, add it to the deletion list.
								
								if (nCount == 0)
								{
									// BB was deleted - mark for deletion from search server
									spOpInternalSession.JobLogMsg(0, 
											"Best Bet with trigger string: " + strTrigger + 
											" - marked for deletion");
									
									SearchRepairBestBet bbEntry = new SearchRepairBestBet();
									bbEntry.strLanguage = strExistingBBLanguage;
									bbEntry.strTrigger = strTrigger;
									arrBBsToDelete.Add(bbEntry);
								}
							}
		    	    	}

    	    		//  		3. When the delete batch size is reached, remove the listed entries.
    	    		
    	    		if (arrBBsToDelete.GetSize() >= nMaxSizeOfDeleteList)
    	    		{
    	    			spOpInternalSession.JobLogMsg(0, "BB Delete list size has reached max (" +
    	    					XPConvert.ToString(arrBBsToDelete.GetSize()) + ") - Deleting...");
    	    			
	    		         	int nNumRemoved = _DeleteFromSearchServer(spOpInternalSession, okSearch, 
	    		         			connection, arrBBsToDelete);
    		         		
	    		         	spOpInternalSession.JobLogMsg(0, "BB Deletion complete - " + 
	    		         			XPConvert.ToString(nNumRemoved) + " removed");
	    		         	
	    		         	// We removed some Best Bets which means our search range will change
	    		         	// so we need to make a note to allow for this
	    		         	//
	    		         	if (nNumRemoved > 0)
	    		         		nDeletedOffset += nNumRemoved;

    	    		}
    	    		
    	    		// 4. Stop if the operation has requested to shutdown.
    	    		
    	    		if (IsShutdownRequested())
    	    		{
    	    			spOpInternalSession.JobLogMsg(1, 
    	    					"Shutdown requested during delete step of Reconcile Best Bets - returning.");
    	    			// The query request is freed on this early return as well as at the bottom
    	    			// of the loop.
    	    			spMappingQueryReq.Free();
    	    			return PT_SUA_UPDATE_SUCCESS;
    	    		}
    	    	}
	    	    	
	    	    int nLastItemRetrieved = spQueryResponse.GetLast();
	    	    
	    	    spOpInternalSession.JobLogMsg(0, "Reconcile BBs - Index of last item retrieved: " +
	    	    		XPConvert.ToString(nLastItemRetrieved));
	    	    
	    	    // A short page means the server has no entries beyond it. An empty page ends the
	    	    // loop through the size check instead.
	    	    if (nLastItemRetrieved < nUpperBoundRequested)
	    	    	bDoneGettingAllItems = true;	// we're at the end of all best bets
	    	}
	    	
	    	nSSIteration++;	// increment the # of times we looked through # of get items from Search
	    	spMappingQueryReq.Free();
		}
		
		// if we haven't deleted all the BBs from the arrBBsToDelete then lets delete them all now
		//
		if (arrBBsToDelete.GetSize() > 0)
		{
			spOpInternalSession.JobLogMsg(0, "BB Delete list is not empty (" +
					XPConvert.ToString(arrBBsToDelete.GetSize()) + " items) - Deleting...");
			
			int nNumRemoved = _DeleteFromSearchServer(spOpInternalSession, okSearch, 
         			connection, arrBBsToDelete);
         	  	 		
			spOpInternalSession.JobLogMsg(0, "BB Deletion complete - " + 
         			XPConvert.ToString(nNumRemoved) + " removed");
		}
	
    	//  Now we must add
	    //  Get all the Best Bet targets from the database and add them to mapping docsets.
		//	Targets are added to the same mapping document while the trigger is the same,
		//	with a weight that starts at nBestBetFirstTargetWeight and decreases with each target.

		spOpInternalSession.JobLogMsg(0,
                "Now updating Search Server Best Bets from database");
		
		IOKDBCursor cursorBestBetTargets = 
    		spOpInternalSession.CreateCursor(SearchPkgSQL.GetQuery("QUERY_ALL_BEST_BET_TARGETS"));
		
		IOKDBResultSet dbrsBestBetTargets = cursorBestBetTargets.Open(-1);
		
		int nRows = dbrsBestBetTargets.GetNumRows();
		
		if (nRows > 0)
		{
			spOpInternalSession.JobLogMsg(0, 
					XPConvert.ToString(nRows) + " best bet target entries to process.");
			
	    	ISearchMappingDocSet docset = okSearch.CreateMappingDocSet();
	    	
	    	ISearchBestBetDoc doc = null;
	    	int  nWeight = 0;
	    	int	 nNumCurrDocSetSize = 0;
	    	
	    	String strLastTrigger = null;
	    	
	    	for (int i = 0; i < nRows; i++)
	    	{
	           IOKDBRow rowBestBetTarget = dbrsBestBetTargets.GetRow(i);

	           if (IsShutdownRequested())
	           {
	        	   spOpInternalSession.JobLogMsg(1, 
	   					"Shutdown requested during add step of Reconcile Best Bets - returning.");
	        	   // Returning here drops the partly filled docset without calling Define, so
	        	   // triggers gathered since the last flush are not sent.
	        	   return PT_SUA_UPDATE_SUCCESS;
	           }
	           
	           String strBBTrigger = rowBestBetTarget.GetString("searchstring");
	           String strBBLanguage = rowBestBetTarget.GetString("localelang");
	    	
	           // A new mapping document is started whenever the trigger differs from the previous
	           // row. Targets of one trigger are grouped only if their rows are consecutive; a
	           // repeated trigger after another one starts a second document.
	           if (strLastTrigger == null || !strLastTrigger.equals(strBBTrigger))
	           {
	        	 	// start a new trigger on a new mapping
		        	   
		        	   if (nNumCurrDocSetSize >= nMaxSizeOfDocSet)
		        	   {		        		   
		        		   spOpInternalSession.JobLogMsg(0, "BB add docset size has reached max (" +
		        				   XPConvert.ToString(nNumCurrDocSetSize) + ") - Adding...");
		        		   
		        		   ISearchMappingIndexRequest reqInt = okSearch.CreateMappingIndexRequest(connection);
		        		   ISearchIndexResponse respDefine = reqInt.Define(docset);
		        		   
		        		   int nNumReplaced = respDefine.GetNumDocsReplaced();
		        		   
		        		   spOpInternalSession.JobLogMsg(0, "BB addition complete - " +
		                			XPConvert.ToString(nNumReplaced) + " added.");
		        		   
		        		   docset = okSearch.CreateMappingDocSet();
		        		   nNumCurrDocSetSize = 0;
		        	   }
	        	   
		           spOpInternalSession.JobLogMsg(0, "Adding Best Bet with trigger:" + 
		        		   strBBTrigger + " to mapping docset.");
		           
			       doc = docset.AddBestBetDoc(strBBTrigger, BestBetMaintenance.BEST_BET_NAMESPACE, 
			    		                  strBBLanguage); 
			       
			       nNumCurrDocSetSize++;
			       
			       nWeight = nBestBetFirstTargetWeight;
			       
			       strLastTrigger = strBBTrigger;
	           }

	           String strId = rowBestBetTarget.GetString("id");
	           String strType = rowBestBetTarget.GetString("type");
	           
	           // Targets get descending weights in row order: the first target of a trigger gets
	           // 100, the next 99, then 98, and so on. The weight resets to 100 for each new
	           // trigger.
	           doc.AddBestBetTarget(strId, strType, nWeight--);
	    	}
	    
	    	//  once you reach this point, you have gathered all your bbs from the database; perform an update
	    	if (nNumCurrDocSetSize > 0)
	        {
	            spOpInternalSession.JobLogMsg(0, "BB add docset is not empty (" +
	            		XPConvert.ToString(nNumCurrDocSetSize) + ") - Adding...");
	            
	            ISearchMappingIndexRequest  req = okSearch.CreateMappingIndexRequest(connection);
	            ISearchIndexResponse response = req.Define(docset);
	            
	            int nNumReplaced = response.GetNumDocsReplaced();
	            
	            spOpInternalSession.JobLogMsg(0, "BB addition complete - " +
	            		XPConvert.ToString(nNumReplaced) + " added.");
	    	}
	    }
		else
		{
			spOpInternalSession.JobLogMsg(0, "No Best Bets in database to update from.");
		}
	
		// The method returns -3 when no search connection could be made and -1 on every other
		// path.
		return PT_SUA_UPDATE_SUCCESS;
	}
    
	private int _DeleteFromSearchServer(InternalSession spOpInternalSession, 
			ISearchService okSearch, ISearchConnection connection, XPArrayList arrBBsToDelete)
	{
		int nNumToDelete = 0;
		
		ISearchMappingDocSet docset = okSearch.CreateMappingDocSet();
		 
		IXPEnumerator enumDeleted = arrBBsToDelete.GetEnumerator();
		
		while (enumDeleted.MoveNext())
		{
			// On shutdown the list is not cleared and nothing is sent, so the caller sees 0
			// removed and leaves its offset unchanged.
			if (IsShutdownRequested())
			{
				spOpInternalSession.JobLogMsg(1, 
    					"Shutdown requested during Delete Best Bets from search server - returning without deleting.");
				
				return 0;
			}
			
			SearchRepairBestBet bbEntry = (SearchRepairBestBet) enumDeleted.GetCurrent();
		
			try {
				docset.AddBestBetDoc(bbEntry.strTrigger, BestBetMaintenance.BEST_BET_NAMESPACE, 
					bbEntry.strLanguage);
			}
			catch (XPIllegalArgumentException e)
			{
			    // the same trigger was already added to the docset
				spOpInternalSession.JobLogMsg(1, 
    					"Best Bet trigger was added to docset twice. trigger = " + bbEntry.strTrigger);
			}

			nNumToDelete++;

		}
	
		if (nNumToDelete > 0)
		{
			ISearchMappingIndexRequest delReq = okSearch.CreateMappingIndexRequest(connection);
		
			ISearchIndexResponse delResp = delReq.Delete(docset);
    		
			int nNumActuallyDeleted = delResp.GetNumDocsReplaced();
		
			if (nNumActuallyDeleted != nNumToDelete)
			{	// let's log error details for debug purposes
				spOpInternalSession.JobLogMsg(1, 
					"Expected to deleted " + 
					XPConvert.ToString(nNumToDelete) + 
					" BBs, but actually deleted " + 
					XPConvert.ToString(nNumActuallyDeleted) +
					" BBs!");
			}
			
			// The list is emptied only after a Delete call was made. The caller relies on this so
			// the same entries are not resent on the next flush.
			arrBBsToDelete.Clear();
			
			// The caller adds this count, not nNumToDelete, to its paging offset.
			return nNumActuallyDeleted;
		}
		
		return 0;
	
	}

	public class PTSUAWorkerThreadPool {
		public static final int MAX_POOL_SIZE = 20;

		private PTSUAWorkerThread[] m_threads;

		public PTSUAWorkerThreadPool(int size) {
			// Clamp the pool to between 1 and MAX_POOL_SIZE * 5 (100) slots. For example, 0
			// becomes 1 and 250 becomes 100.
			if (size <= 0) {
				size = 1;
			} else if (size > MAX_POOL_SIZE * 5) {
				size = MAX_POOL_SIZE * 5;
			}

			m_threads = new PTSUAWorkerThread[size];
			for (int i = 0; i < size; i++) {
				// Every slot is filled with an unstarted thread, so isAlive() is false and Start
				// can claim it. The array never holds a null entry.
				m_threads[i] = new PTSUAWorkerThread(PTSearchMaintenanceAgent.this);
				m_threads[i].setName("SUA Worker Thread " + i);
			}
		}

		/*---------------------------------------------------------------*
		 * searches through the pool for a slot whose thread is not *
		 * alive. a new worker thread is put in that slot, initialized *
		 * with the add|delete arrays given, and started. THE *
		 * BORROWING THREAD BLOCKS until a slot becomes available. *
		 *---------------------------------------------------------------*/
		public void Start(XPArrayList arAddToIndex, XPArrayList arDeleteFromIndex, int nClassID) {
			PTSUAWorkerThread worker = null;

			while (worker == null) {
				// Expired threads are flagged on every pass. The pass runs outside the lock below
				// because CleanUpExpiredThreads takes the same lock itself.
				CleanUpExpiredThreads();

				// The alive check and the slot replacement happen under one lock, so two borrowing
				// threads cannot claim the same free slot.
				synchronized (m_threads) {
					for (int i = 0; i < m_threads.length; i++) {
						if (m_threads[i].isAlive()) {
							continue; // The thread is in use, go to next thread
						}

						// A new thread object is created rather than reusing the dead one, because
						// a Java Thread can only be started once.
						worker = new PTSUAWorkerThread(PTSearchMaintenanceAgent.this);
						m_threads[i] = worker;
						// Init must come before start(): run() reads the cloned lists, the class
						// id and the flag that Init sets. The timestamp is therefore taken just
						// before the thread starts.
						worker.Init(arAddToIndex, arDeleteFromIndex, nClassID);
						worker.start();
						break;
					}
				}

				// No slot was free. Wait a second and scan again. An interrupt does not end the
				// wait.
				if (worker == null) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException ignored) {
					}
				}
			}
		}

		/*---------------------------------------------------------------*
		 * checks whether running threads have exceeded their allotted *
		 * number of minutes (45, hardcoded). if a thread has exceeded *
		 * that amount of time, an error is logged and the *
		 * m_bRepairThreadTimedOut for that thread is set to true, so *
		 * that it skips its UpdateObjects step. *
		 *---------------------------------------------------------------*/
		public void CleanUpExpiredThreads() {
			// Iterate over all threads and check how long each has been working
			synchronized (m_threads) {
				for (int i = 0; i < m_threads.length; i++) {
					// Threads that are already flagged are skipped, so each timeout is logged only
					// once.
					if (m_threads[i].isAlive() && !m_threads[i].m_bRepairThreadTimedOut) {
						PTSUAWorkerThread worker = m_threads[i];

						XPDateTime xpNow = new XPDateTime();
						long nSpanInMilli = xpNow.GetTimeInMilliSeconds()
								- worker.m_dateTimeStamp.GetTimeInMilliSeconds();
						long MILLIS_IN_MINUTES = 60 * 1000;
						// 45 minutes allotted per thread
						long nAllottedSpanInMilli = 45 * MILLIS_IN_MINUTES;

						// Verify that the thread didn't take too long
						if (nSpanInMilli >= nAllottedSpanInMilli) {
							// Integer division rounds down. For example, 2,874,000 ms / 60,000
							// gives 47 minutes.
							long nSpanRoundedInMinutes = nSpanInMilli / MILLIS_IN_MINUTES;
							logger.Error("Killing indexing thread, waited " + nSpanRoundedInMinutes + " minutes");
							// This only sets a flag and does not stop the thread. It stays alive
							// and keeps its slot until run() returns. The add step is skipped only
							// if run() has not reached it yet.
							worker.m_bRepairThreadTimedOut = true;
						}
					}
				}
			}
		}

		/**
		 * This is a snapshot. Threads may start or finish as soon as the lock is released.
		 */
		public int ActiveThreadCount() {
			int nCount = 0;

			synchronized (m_threads) {
				for (int i = 0; i < m_threads.length; i++) {
					if (m_threads[i].isAlive()) {
						nCount++;
					}
				}
			}

			return nCount;
		}
	}

	/*---------------------------------------------------------------*
	 * PTSUAWorkerThread *
	 *---------------------------------------------------------------*/
	public static class PTSUAWorkerThread extends Thread {
		// / <summary>
		// / The class id (Document, Data Source, Folder, etc.) of the IDs in
		// this batch
		// / </summary>
		public int m_nClassID;

		// / <summary>
		// / List of IDs to add to the index.
		// / </summary>
		public XPArrayList m_arAddToIndex;

		// / <summary>
		// / List of IDs to delete from the index.
		// / </summary>
		public XPArrayList m_arDeleteFromIndex;

		/*---------------------------------------------------------------*
		 * m_dateTimeStamp captures the datetime at which the thread was *
		 * initialized. CleanUpExpiredThreads uses it to detect threads *
		 * that have been running too long. *
		 *---------------------------------------------------------------*/
		public XPDateTime m_dateTimeStamp;

		// / <summary>
		// / Set to true by PTSUAWorkerThreadPool.CleanUpExpiredThreads when
		// / this thread has run too long; the thread then skips its
		// / UpdateObjects operation.
		// / </summary>
		public volatile boolean m_bRepairThreadTimedOut;

		/**
		 * The class is static, so it holds its agent explicitly. The agent's logger is used from
		 * this thread.
		 */
		private final PTSearchMaintenanceAgent agent;

		public PTSUAWorkerThread(PTSearchMaintenanceAgent agent) {
			this.agent = agent;
			m_bRepairThreadTimedOut = false;
		}

		public void Init(XPArrayList arAddToIndex, XPArrayList arDeleteFromIndex, int nClassID) {
			// Clear any timeout flag before this thread is put back to work.
			m_bRepairThreadTimedOut = false;

			// it's very important to clone m_arAddToIndex, m_arDeleteFromIndex,
			// because
			// the contents of the array could easily change while this worker
			// thread
			// is working at its own pace, because the caller can *immediately*
			// overwrite
			// the arrays passed in to Init().
			m_arAddToIndex = (XPArrayList) arAddToIndex.Clone();
			// The clones are taken at Init time. Later changes by the caller to its own lists do
			// not affect this batch.
			m_arDeleteFromIndex = (XPArrayList) arDeleteFromIndex.Clone();

			m_nClassID = nClassID;

			// capture current timestamp for later inspection by
			// PTSUAWorkerThreadPool.CleanUpExpiredThreads.
			m_dateTimeStamp = new XPDateTime();
		}

		@Override
		public void run() {
			long start = agent.logger.PerformanceBegin();
			agent.Pulse();
			try {
				// Deletions always run first. A timeout raised while they are in progress skips
				// only the additions that follow.
				if (m_arDeleteFromIndex.GetSize() > 0) {
					agent.logger.Info("CPTSearchMaintenance::UpdateIndex Deleting " + m_arDeleteFromIndex.GetSize()
							+ " IDs from Search Index");

					agent.RemoveObjects(m_nClassID, Global.ConvertToIntArray(m_arDeleteFromIndex));
				}

				if (m_bRepairThreadTimedOut) {
					agent.logger
							.Info("Search Repair Thread timed out.  RemoveObjects() was processed, but not UpdateObjects.");
					// This early return also skips the completion message and PerformanceEnd
					// below.
					return;
				}

				if (m_arAddToIndex.GetSize() > 0) {
					agent.logger.Info("CPTSearchMaintenance::UpdateIndex Adding " + m_arAddToIndex.GetSize()
							+ " IDs to Search Index");

					agent.UpdateObjects(m_nClassID, Global.ConvertToIntArray(m_arAddToIndex), this);
				}
			} catch (PTException pte) {
				// Errors are only logged. The thread still ends normally and frees its pool slot.
				agent.logger.Warn("*** PTException: " + pte.GetMessage() + " (" + pte.GetErrorCode());
			} catch (Exception e) {
				agent.logger.Warn("Generic error occurred while indexing cards on thread " + getName() + ": " + e.getMessage());
			}

			agent.logger.Info("Repair thread complete, updating status");
			agent.logger.PerformanceEnd("PTSUAWorkerThread.run", start);
		}
	}

    /**
     * Both fields are 0 when the class has no rows.
     */
    private static class SearchRepairMinMax {
        public int              nMinObjectID;
    	public int              nMaxObjectID;
    }

    // Holds one batch of object IDs: those found in the database (arDB_IDs) and those found in the
    // search index (arSI_IDs), both in ascending order, starting at nNextID.
    private static class SearchRepairNextObjectIDs {
        public int              nNextID = 0;
        public XPArrayList      arDB_IDs = new XPArrayList();
        public XPArrayList      arSI_IDs = new XPArrayList();

        public SearchRepairNextObjectIDs() {}
    }

    /**
     * Holds the class and range chosen by GetNextSearchUpdateRange, filled in place as an output.
     */
    private static class SearchUpdateRangeParams
	{
        public SearchUpdateRangeParams(int _nClassID,
                                           int _nStartID,
                                           int _nEndID)
        {
            nClassID = _nClassID;
            nStartID = _nStartID;
            nEndID   = _nEndID;
        }
        public int nClassID;
        public int nStartID;
         public int nEndID;
	};

  // Class for the search update summary tallies
  private static class CPTSUATally
  {
    public int nDeleted;
    public int nUpdated;
    /**
     * Read only for class 18.
     */
    public int nManuallySubmitted;

    public CPTSUATally(int _nDeleted, int _nUpdated, int _nManuallySubmitted)
    {
      nDeleted = _nDeleted;
      nUpdated = _nUpdated;
      nManuallySubmitted = _nManuallySubmitted;
    }
  }

	/*---------------------------------------------------------------*
	 * structure to keep internal counts *
	 *---------------------------------------------------------------*/
	private static class CPTWHATally {
		// / <summary>count of cards with status==1 or status==0 in database</summary>
		public int nStatusOneOrZeroInDB;

		// / <summary>count of cards with status==1 or status==0 but are
		// already indexed</summary>
		public int nAlreadyIndexed;

		// / <summary>successful adds to index of status==1 or status==0 that
		// aren't already in search index</summary>
		public int nAddSuccess;

		// / <summary>unsuccessful adds to index of status==1 or status==0 that
		// aren't already in search index</summary>
		public int nAddFailed;

		// / <summary>unsuccessful adds to index of status==1 or status==0 that
		// aren't already in search index because it could not be streamed
		// to the SIS</summary>
		public int nAddFailedToStream;

		// / <summary>successful deletes from index of objects that are in
		// index that have status!=1, status!=0</summary>
		public int nDeleteSuccess;

		// / <summary>unsuccessful deletes from index of objects that are in
		// index that have status!=1, status!=0</summary>
		public int nDeleteFailed;

		public CPTWHATally(int _nStatusOneOrZeroInDB, int _nAlreadyIndexed, int _nAddSuccess,
				int _nAddFailed, int _nAddFailedToStream, int _nDeleteSuccess, int _nDeleteFailed) {
			nStatusOneOrZeroInDB = _nStatusOneOrZeroInDB;
			nAlreadyIndexed = _nAlreadyIndexed;
			nAddSuccess = _nAddSuccess;
			nAddFailed = _nAddFailed;
			nAddFailedToStream = _nAddFailedToStream;
			nDeleteSuccess = _nDeleteSuccess;
			nDeleteFailed = _nDeleteFailed;
		}
	}

	/**
	 * Helper class to hold ObjectID ranges that have been updated.
	 */
	private static class CPTSUARange {
		public int nStartID;

		public int nEndID;

		public CPTSUARange(int _nStartID, int _nEndID) {
			nStartID = _nStartID;
			nEndID = _nEndID;
		}
	}

	/**
	 * Holds one trigger and its language until the pending deletions are sent to the search server
	 * in one docset.
	 */
	private static class SearchRepairBestBet
    {
		public String strTrigger;
	    public String strLanguage;
	
	};

}
