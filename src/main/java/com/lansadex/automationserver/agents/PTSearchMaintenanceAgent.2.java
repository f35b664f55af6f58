package com.lansadex.automationserver.agents;
import com.lansadex.automationserver.shell.PTAbstractOperation;
import com.lansadex.openfoundation.util.XPArrayList;
import com.lansadex.openfoundation.util.XPConvert;
import com.lansadex.openfoundation.util.XPException;
import com.lansadex.openfoundation.util.XPHashtable;
import com.lansadex.openkernel.db.IOKDBCursor;
import com.lansadex.openkernel.db.IOKDBResultSet;
import com.lansadex.openkernel.db.IOKDBRow;
import com.lansadex.openkernel.db.IOKDBTransaction;
import com.lansadex.openkernel.log.IOKLogger;
import com.lansadex.openkernel.util.OpenCode;
import com.lansadex.server.IPTCard;
import com.lansadex.server.IPTCatalog;
import com.lansadex.server.IPTIndexer;
import com.lansadex.server.impl.core.Global;
import com.lansadex.server.impl.core.InternalSession;
import com.lansadex.server.impl.core.PTBaseObjectManager;
import com.lansadex.server.impl.directory.PTCatalog;
import com.lansadex.server.impl.directory.utils.PTBulkOpenCardsResult;
import com.lansadex.server.impl.directory.utils.PTBulkOpenFoldersResult;
import com.lansadex.server.impl.directory.utils.PTCrawlUtils;
import com.lansadex.server.impl.jobs.PTSearchMaintenance;
import com.lansadex.server.impl.search.PTIndexer;
import com.lansadex.server.marshalers.PTException;

/**
 * Search maintenance agent that updates objects in the search collections.
 */
public class PTSearchMaintenanceAgent extends PTAbstractOperation {

	private PTCrawlUtils m_crawlUtils;

	private IOKLogger logger;

	// Objects
	private InternalSession m_InternalSession = null;

	// Caches and Members
	private XPHashtable m_mapClassDescriptions = null;	//class-descriptions cache
	/**
	 * The lock is static, so all agents serialize tally and range updates, even though each agent
	 * has its own maps.
	 */
	private static Object m_csSUATally = new Object();	//critical section for modifying suatallies 
	/**
	 * This is the byte limit for one docset. Once it is reached or exceeded, the docset is
	 * submitted.
	 */
	private int m_lMaxBytesInDocSet = 1000000; 			//The maximum number of bytes allowed in a document batch before we submit to index service  
	private XPHashtable m_mapSUARanges;
	private XPHashtable m_mapSUATallies;

	/**
	 * Per-class tally of deleted, updated and manually submitted objects.
	 */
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
					for (int i = 0; i < arObjectIDsInThisBatch.GetSize(); i+= 20) {
						int lSubBatchSize = (lBatchSize > 20) ? (20) : (lBatchSize);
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
					for (int i = 0; i < arObjectIDsInThisBatch.GetSize(); i+= 20) {
						int lSubBatchSize = (lBatchSize > 20) ? (20) : (lBatchSize);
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
						int objid = XPConvert.ToInteger((Object) arObjectIDsInThisBatch.GetElement(i));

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
					int nToIndexObjectID = XPConvert.ToInteger((Object) arObjectIDsInThisBatch.GetElement(i));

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
					if ((lNumBytesInDocSet >= m_lMaxBytesInDocSet) || (lNumItemsInDocSet >= 100) || (i == (nObjectCount - 1))) {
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
							PTCatalog.UpdateIndexingStatus(m_InternalSession, 17, ((PTBulkOpenFoldersResult) xpAllOpenFolders.GetElement(i)).folderID, 0, vTransContext);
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
								PTCatalog.UpdateIndexingStatus(m_InternalSession, 18, ((PTBulkOpenCardsResult) xpAllOpenCards.GetElement(i)).cardID, 0, vTransContext);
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
}
