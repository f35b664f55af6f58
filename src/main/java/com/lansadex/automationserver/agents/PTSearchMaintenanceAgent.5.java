package com.lansadex.automationserver.agents;

import com.lansadex.automationserver.shell.PTAbstractOperation;
import com.lansadex.openfoundation.util.IXPEnumerator;
import com.lansadex.openfoundation.util.IXPPropertyBag;
import com.lansadex.openfoundation.util.XPArrayList;
import com.lansadex.openfoundation.util.XPConvert;
import com.lansadex.openfoundation.util.XPDateTime;
import com.lansadex.openfoundation.util.XPHashtable;
import com.lansadex.openfoundation.util.XPStringBuilder;
import com.lansadex.openkernel.db.IOKDBCommand;
import com.lansadex.openkernel.db.IOKDBCursor;
import com.lansadex.openkernel.db.IOKDBResultSet;
import com.lansadex.openkernel.db.IOKDBRow;
import com.lansadex.openkernel.log.IOKLogger;
import com.lansadex.openkernel.util.OpenCode;
import com.lansadex.server.IPTCatalog;
import com.lansadex.server.IPTFolder;
import com.lansadex.server.IPTIndexer;
import com.lansadex.server.IPTObjectLock;
import com.lansadex.server.IPTPersist;
import com.lansadex.server.IPTSearchMaintenance;
import com.lansadex.server.IPTServerContext;
import com.lansadex.server.PortalObjectsFactory;
import com.lansadex.server.impl.core.Global;
import com.lansadex.server.impl.core.InternalSession;
import com.lansadex.server.impl.core.PTObjectLock;
import com.lansadex.server.impl.directory.PTCatalog;
import com.lansadex.server.impl.directory.utils.PTBulkOpenCardsResult;
import com.lansadex.server.impl.directory.utils.PTCrawlUtils;
import com.lansadex.server.marshalers.PTException;

public class PTSearchMaintenanceAgent extends PTAbstractOperation
{
	private IPTSearchMaintenance	m_SearchMaintenance = null;
	private InternalSession 		m_InternalSession = null;
	private IPTIndexer 				m_spIndexer;
	private int 					m_lIndexBatchSize = 1;
	private PTCrawlUtils 			m_crawlUtils;
    private IOKLogger logger ;
    
    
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
        spCursor.SetInt(2,1);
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
		return -4;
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
		return -5;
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
		if(-2 != rangeParams.nStartID) // We have a valid start ID?
		{
			rangeParams.nEndID = GetSafeEndBound(rangeParams.nClassID, rangeParams.nStartID);
			if(-2 != rangeParams.nEndID) // We have a valid end ID?
				break;
		}

		rangeParams.nClassID = GetNextClassID(rangeParams.nClassID);
		if(-2 == rangeParams.nClassID) // And we know that the entire db has been scanned.
		{ 
			/*
			* Reset the class and object settings and store a new time stamp.
			*/
			m_SearchMaintenance.SetSetting(0, -2);
			// Class -2 and object 0, stored together with a new time stamp, make every reader that
			// compares time stamps start over from the beginning.
			m_SearchMaintenance.SetSetting(1, 0); // alert anyone reading to start from the beg.
			m_SearchMaintenance.SetSetting(2, GetDatabaseTime());
			spLock.UnlockObject();
			return -5;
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
	return -6;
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
		return -2; // class is not searchable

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
		return -2;

	IOKDBRow row = results.GetRow(0);
	Object oID = (Object)row.GetColumn("MinID");
	// A null MinID means no object qualifies, which is treated like no row.
	if(null == oID)
		return -2;

	int nID = XPConvert.ToInteger(oID);
	return nID;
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
		return -2; // class is not searchable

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
		return -2;
	}
	IOKDBRow row = results.GetRow(0);
	int nID = row.GetInt("MaxID");
	return nID;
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
        XPDateTime dateTimeStamp = row.GetDate(0);
        return dateTimeStamp;
    }
    

}
