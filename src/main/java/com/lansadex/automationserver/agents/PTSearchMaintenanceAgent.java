package com.lansadex.automationserver.agents;

import com.lansadex.automationserver.server.PTAutomationServer;
import com.lansadex.automationserver.shell.PTAbstractOperation;
import com.lansadex.automationserver.util.ASLogComponents;
import com.lansadex.openfoundation.util.XPConvert;
import com.lansadex.openfoundation.util.XPDateTime;
import com.lansadex.openfoundation.util.XPException;
import com.lansadex.openfoundation.util.XPHashtable;
import com.lansadex.openkernel.cache.IOKCache;
import com.lansadex.openkernel.log.IOKLogger;
import com.lansadex.openkernel.util.OpenCode;
import com.lansadex.server.IPTDataSource;
import com.lansadex.server.IPTDocumentType;
import com.lansadex.server.IPTIndexer;
import com.lansadex.server.IPTLockManager;
import com.lansadex.server.IPTObjectManager;
import com.lansadex.server.IPTSearchMaintenance;
import com.lansadex.server.IPTSession;
import com.lansadex.server.impl.core.Global;
import com.lansadex.server.impl.core.InternalSession;
import com.lansadex.server.impl.directory.PTCatalog;
import com.lansadex.server.impl.directory.utils.IPTCardBulkSubmit;
import com.lansadex.server.impl.directory.utils.PTCrawlUtils;
import com.lansadex.server.impl.jobs.PTSearchMaintenance;
import com.lansadex.server.impl.search.PTIndexer;
import com.lansadex.server.impl.users.PTUser;
import com.lansadex.server.marshalers.PTException;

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

	static Class class$com$lansadex$automationserver$agents$PTSearchMaintenanceAgent;

	private PTCrawlUtils m_crawlUtils;
	private IPTCardBulkSubmit m_cardBulk;

	private IOKLogger logger;

	private IPTSearchMaintenance m_SearchMaintenance = null;
	private InternalSession m_InternalSession = null;
	private IPTIndexer m_spIndexer;

	private XPDateTime m_dateBeginTimeStamp;
	private XPDateTime m_dateSUA;

	// class descriptions
	private XPHashtable m_mapClassDescriptions = null;

	// critical section object for protecting the WHATally hash
	private static Object m_csWHATally = new Object();

	// critical section object for protecting the SUATally hash
	private static Object m_csSUATally = new Object();

	// metabase configuration settings
	private int m_lIndexBatchSize = 1;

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
	private XPHashtable m_mapSUATallies;

	// dirty/clean/new/delete tallies for each class (as summarized by the Repair
	// Operation) will be protected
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
				(class$com$lansadex$automationserver$agents$PTSearchMaintenanceAgent == null) ? (class$com$lansadex$automationserver$agents$PTSearchMaintenanceAgent = class$("com.lansadex.automationserver.agents.PTSearchMaintenanceAgent"))
						: class$com$lansadex$automationserver$agents$PTSearchMaintenanceAgent);

		// This runs before the configuration is read, so at this point m_lIndexBatchSize still
		// holds its initial 1.
		this.ClearAndCreateNewIndexer();

		m_lIndexBatchSize = XPConvert
				.ToInteger((Object) m_InternalSession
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
				.ToInteger((Object) m_InternalSession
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

			// reject objectids at the top of the id range
			if (100 <= lObjectID
					&& 2147483632 <= lObjectID) {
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
					(Integer) nClassID, "lObjectID", (Integer) lObjectID });
			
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
			IPTIndexer spIndexer = (IPTIndexer) new PTIndexer(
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
					(Integer) nClassID, "vsaObjectIDs", (Object) vsaObjectIDs });
			
			logger.Warn(ex, description);
			throw XPException.GetInstance(description, ex);
		}
	}

}
