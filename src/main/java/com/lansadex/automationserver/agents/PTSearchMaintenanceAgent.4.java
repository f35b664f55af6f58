package com.lansadex.automationserver.agents;
import com.lansadex.automationserver.shell.PTAbstractOperation;
import com.lansadex.openfoundation.util.XPArrayList;
import com.lansadex.openfoundation.util.XPConvert;
import com.lansadex.openfoundation.util.XPDateTime;
import com.lansadex.openfoundation.util.XPStringBuilder;
import com.lansadex.openkernel.db.IOKDBCommand;
import com.lansadex.openkernel.db.IOKDBCursor;
import com.lansadex.openkernel.db.IOKDBResultSet;
import com.lansadex.openkernel.db.IOKDBRow;
import com.lansadex.openkernel.log.IOKLogger;
import com.lansadex.server.IPTCardRefreshAgent;
import com.lansadex.server.IPTIndexer;
import com.lansadex.server.impl.core.Global;
import com.lansadex.server.impl.core.InternalSession;
import com.lansadex.server.impl.directory.PTCatalog;
import com.lansadex.server.impl.jobs.PTCardRefreshAgent;
import com.lansadex.server.marshalers.PTException;

public class PTSearchMaintenanceAgent extends  PTAbstractOperation
{
    private IOKLogger logger;
	private  InternalSession m_InternalSession = null;
    private IPTIndexer m_spIndexer;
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
                    RecordSUATally((int)nClassID, lStatDeleted, lStatPropertyUpdated, lStatManuallySubmitted);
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
                    int nCleanID = XPConvert.ToInteger((Object) xpCleanIDs.GetElement(i));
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
             
                RecordSUATally((int)nClassID, lStatDeleted, lStatPropertyUpdated, lStatManuallySubmitted);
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
spCursor.SetInt(2,  3);
 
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
              PTCatalog.DeleteIndexingStatusRow(spInternalSession, (int)nClassID, XPConvert.ToInteger((Object) arObjectIDs.GetElement(i)),null);

              strMsg ="SearchMaintenance: completed full delete of "+ ((17 == nClassID)?"folder":"card") +
                                " with objectid "+ XPConvert.ToString((Object) arObjectIDs.GetElement(i));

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
      spCursor.SetInt(2,  4);
      
    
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
}
