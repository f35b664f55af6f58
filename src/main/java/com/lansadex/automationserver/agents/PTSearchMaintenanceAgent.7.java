package com.lansadex.automationserver.agents;
import com.lansadex.automationserver.shell.PTAbstractOperation;
import com.lansadex.openfoundation.util.IXPPropertyBag;
import com.lansadex.openfoundation.util.XPArrayList;
import com.lansadex.openfoundation.util.XPConvert;
import com.lansadex.openkernel.db.IOKDBCursor;
import com.lansadex.openkernel.db.IOKDBResultSet;
import com.lansadex.openkernel.db.IOKDBRow;
import com.lansadex.openkernel.log.IOKLogger;
import com.lansadex.openkernel.util.OpenCode;
import com.lansadex.server.IPTAccessList;
import com.lansadex.server.IPTCard;
import com.lansadex.server.IPTCatalog;
import com.lansadex.server.IPTFolder;
import com.lansadex.server.IPTIndexer;
import com.lansadex.server.IPTPersist;
import com.lansadex.server.IPTServerContext;
import com.lansadex.server.PortalObjectsFactory;
import com.lansadex.server.impl.core.Global;
import com.lansadex.server.impl.core.InternalSession;
import com.lansadex.server.impl.directory.PTCatalog;
import com.lansadex.server.marshalers.PTException;
import com.lansadex.server.search.IPTSearchFactory;
import com.lansadex.server.search.admin.IPTSAdmin;

/**
 * Agent that compares the object IDs in a class's status table with those in the search index, in
 * windows of 10000. It starts indexing threads to add missing objects and remove stray ones.
 */
public class PTSearchMaintenanceAgent extends PTAbstractOperation {

    private IOKLogger logger;
    private InternalSession m_InternalSession = null;
    private IPTIndexer m_spIndexer;
    private PTSUAWorkerThreadPool m_suaThreadPool = null;

    // Holds one batch of object IDs: those found in the database (arDB_IDs) and those found in the
    // search index (arSI_IDs), both in ascending order, starting at nNextID.
    private static class SearchRepairNextObjectIDs {
        public int              nNextID = 0;
        public XPArrayList      arDB_IDs = new XPArrayList();
        public XPArrayList      arSI_IDs = new XPArrayList();

        public SearchRepairNextObjectIDs() {}
    }

    /**
     * Both fields are 0 when the class has no rows.
     */
    private static class SearchRepairMinMax {
        public int              nMinObjectID;
    	public int              nMaxObjectID;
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
        while (GetNextObjectIDs(nClassID, 10000, nextObjectIDs) == true) {
            String strMsg = "ReconcileSearchIndex Examining ID range: (" + nextObjectIDs.nNextID + " - " + (nextObjectIDs.nNextID + 10000 - 1)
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
            lChunkLast = nextObjectIDs.nNextID + 10000 - 1;

            // Perform full equality comparison with the two arrays.
            if (10000 == nextObjectIDs.arDB_IDs.GetSize() && 10000 == nextObjectIDs.arSI_IDs.GetSize()) {
                RecordWHATally(nClassID, 10000, 10000, 0, 0, 0, 0, 0);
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
            nextObjectIDs.nNextID += 10000;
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
            spCursor.SetInt(1, 0);
            spCursor.SetInt(2, 1);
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
                spCursor.SetInt(2, 0);
                spCursor.SetInt(3, 1);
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
        if (8388608 <= lLowest)
            return;

        if (8388608 <= lHighest)
            lHighest = 8388607;

        // Empty or single-ID ranges return without querying.
        if (lLowest >= lHighest)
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
            }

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
					PTCatalog.UpdateIndexingStatus(m_InternalSession, 17, lObjectID, 0, null);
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
				PTCatalog.UpdateIndexingStatus(m_InternalSession, 18, lObjectID, 0, null);
            }

            return true;
        }
		return false;
    }
}
