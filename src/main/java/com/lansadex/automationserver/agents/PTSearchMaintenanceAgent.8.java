package com.lansadex.automationserver.agents;
import com.lansadex.automationserver.shell.PTAbstractOperation;
import com.lansadex.openfoundation.util.IXPEnumerator;
import com.lansadex.openfoundation.util.IXPPropertyBag;
import com.lansadex.openfoundation.util.XPArrayList;
import com.lansadex.openfoundation.util.XPConvert;
import com.lansadex.openfoundation.util.XPException;
import com.lansadex.openfoundation.util.XPIllegalArgumentException;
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
import com.lansadex.server.IPTCard;
import com.lansadex.server.IPTDataSource;
import com.lansadex.server.IPTDataSourceProvider;
import com.lansadex.server.IPTDocumentType;
import com.lansadex.server.IPTIndexer;
import com.lansadex.server.IPTPersist;
import com.lansadex.server.PortalObjectsFactory;
import com.lansadex.server.impl.core.Global;
import com.lansadex.server.impl.core.InternalSession;
import com.lansadex.server.impl.directory.PTCatalog;
import com.lansadex.server.impl.directory.utils.PTBulkOpenCardsResult;
import com.lansadex.server.impl.directory.utils.PTBulkOpenFoldersResult;
import com.lansadex.server.impl.search.BestBetMaintenance;
import com.lansadex.server.impl.search.SearchPkgSQL;
import com.lansadex.server.marshalers.PTException;

/**
 * Performs routine maintenance on the internal search index, such as re-indexing
 * folders and cards and reconciling the best bets on the search server with the database.
 */

public class PTSearchMaintenanceAgent extends PTAbstractOperation
{
	
    /** the logger object */
    private IOKLogger logger;
     
    /** The internal session */
    private InternalSession    		m_InternalSession = null;
    
	PTSUAIncrementalDataSourceCache m_DataSourceCache;
	PTSUAIncrementalDocTypeCache    m_DocTypeCache;
    
    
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
    
    public int  m_nProgressTotal = 0;	// total number of progress steps
    public int  m_nProgress = 0;		// current progress step
	
    
   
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
                    
                    // The index file path is used only when setting 7 is nonzero. Otherwise the
                    // download still happens, but bstrDocPath stays empty.
                    if (0 != spCard.GetCardSettingsAsInt(7))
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
    		return -3;
    	}
    	
    	if (null == okSearch || null == connection)
    	{
    		spOpInternalSession.JobLogMsg(2, "Failed to initialize OpenKernelSearch");
    		return -3;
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
    	    			return -1;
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
	        	   return -1;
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
		return -1;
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
