package com.lansadex.automationserver.agents;

import com.lansadex.automationserver.server.PTAutomationServer;
import com.lansadex.automationserver.shell.PTAbstractOperation;
import com.lansadex.openfoundation.util.XPArrayList;
import com.lansadex.openfoundation.util.XPDateTime;
import com.lansadex.openkernel.cache.IOKCache;
import com.lansadex.openkernel.log.IOKLogger;
import com.lansadex.server.IPTDataSource;
import com.lansadex.server.IPTDocumentType;
import com.lansadex.server.IPTObjectManager;
import com.lansadex.server.IPTSession;
import com.lansadex.server.impl.core.Global;
import com.lansadex.server.marshalers.PTException;

public class PTSearchMaintenanceAgent extends PTAbstractOperation {
	private IOKLogger logger;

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

	private class PTSUAIncrementalDocTypeCache {
		private IOKCache m_cDocTypeCache;
		private static final int DEFAULT_CACHE_SIZE = 500;
		private IPTObjectManager m_ptDocTypes = null;

		public PTSUAIncrementalDocTypeCache(IPTSession ptSession) {
			m_ptDocTypes = ptSession.GetDocumentTypes();
			// Each instance creates its own cache, bounded at DEFAULT_CACHE_SIZE (500) entries.
			m_cDocTypeCache = PTAutomationServer.getCachingService().CreateCache(DEFAULT_CACHE_SIZE,
					"IncrementalSUA DocTypeCache");
		}

		/*---------------------------------------------------------------*
		 * looks in the cache for a doc type referred to by nDocTypeID. if *
		 * found, the doc type is returned. *
		 * if not found, the doctype is looked up, stored in cache, then *
		 * returned. *
		 *---------------------------------------------------------------*/
		public IPTDocumentType FindOrCreateDocType(int nDocTypeID) {
			// A null result from Find is treated as a miss, which leads to a fresh Open and an
			// insert.
			Object objFound = m_cDocTypeCache.Find(nDocTypeID);
			if (null != objFound) {
				return (IPTDocumentType) objFound;
			} else {
				IPTDocumentType ptDocType = (IPTDocumentType) m_ptDocTypes.Open(nDocTypeID, false);
				m_cDocTypeCache.InsertNew(nDocTypeID, ptDocType);
				return ptDocType;
			}
		}
	}

	private class PTSUAIncrementalDataSourceCache {
		private IOKCache m_cDataSourceCache;
		private static final int DEFAULT_CACHE_SIZE = 500;
		private IPTObjectManager m_ptDataSources = null;

		public PTSUAIncrementalDataSourceCache(IPTSession ptSession) {
			m_ptDataSources = ptSession.GetDataSources();
			m_cDataSourceCache = PTAutomationServer.getCachingService().CreateCache(DEFAULT_CACHE_SIZE,
					"IncrementalSUA DataSourceCache");
		}

		/*---------------------------------------------------------------*
		 * looks in the cache for a data source referred to by *
		 * nDataSourceID. if found, it is returned. *
		 * if not found, the data source is looked up, stored in cache, *
		 * then returned. *
		 *---------------------------------------------------------------*/
		public IPTDataSource FindOrCreateDataSource(int nDataSourceID) {
			// A null result from Find is treated as a miss, which leads to a fresh Open and an
			// insert.
			Object objFound = m_cDataSourceCache.Find(nDataSourceID);
			if (null != objFound) {
				return (IPTDataSource) objFound;
			} else {
				IPTDataSource ptDataSource = (IPTDataSource) m_ptDataSources.Open(nDataSourceID, false);
				m_cDataSourceCache.InsertNew(nDataSourceID, ptDataSource);
				return ptDataSource;
			}
		}
	}

	/*---------------------------------------------------------------*
	 * data structures for search repair *
	 *---------------------------------------------------------------*/
	private static class SearchRepairMinMax {
		public int nMinObjectID;
		public int nMaxObjectID;
	}

	/*---------------------------------------------------------------*
	 * next object id with the database and search index id lists *
	 *---------------------------------------------------------------*/
	private static class SearchRepairNextObjectIDs {
		public int nNextID;
		public XPArrayList arDB_IDs;
		public XPArrayList arSI_IDs;

		public SearchRepairNextObjectIDs() {
			nNextID = 0;
			arDB_IDs = new XPArrayList();
			arSI_IDs = new XPArrayList();
		}
	}

	/*---------------------------------------------------------------*
	 * a class id with a range of object ids to update *
	 *---------------------------------------------------------------*/
	private static class SearchUpdateRangeParams {
		public int nClassID;
		public int nStartID;
		public int nEndID;

		public SearchUpdateRangeParams(int _nClassID, int _nStartID, int _nEndID) {
			nClassID = _nClassID;
			nStartID = _nStartID;
			nEndID = _nEndID;
		}
	}

	/*---------------------------------------------------------------*
	 * structure to keep internal counts *
	 *---------------------------------------------------------------*/
	private static class CPTSUATally {
		public int nDeleted;
		public int nUpdated;
		public int nManuallySubmitted;

		public CPTSUATally(int _nDeleted, int _nUpdated, int _nManuallySubmitted) {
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

	private static class CPTSUARange {
		public int nStartID;
		public int nEndID;

		public CPTSUARange(int _nStartID, int _nEndID) {
			nStartID = _nStartID;
			nEndID = _nEndID;
		}
	}

}
