package com.lansadex.automationserver.agents;

import com.lansadex.automationserver.server.PTAutomationServer;
import com.lansadex.automationserver.shell.PTAbstractOperation;
import com.lansadex.automationserver.util.ASLogComponents;
import com.lansadex.automationserver.util.StringUtil;
import com.lansadex.openfoundation.util.IXPEnumerator;
import com.lansadex.openfoundation.util.IXPPropertyBag;
import com.lansadex.openfoundation.util.XPArrayList;
import com.lansadex.openfoundation.util.XPConvert;
import com.lansadex.openfoundation.util.XPException;
import com.lansadex.openfoundation.util.XPHashtable;
import com.lansadex.openfoundation.util.XPStringUtility;
import com.lansadex.openkernel.db.IOKDBCommand;
import com.lansadex.openkernel.db.IOKDBCursor;
import com.lansadex.openkernel.db.IOKDBResultSet;
import com.lansadex.openkernel.db.IOKDBRow;
import com.lansadex.openkernel.log.IOKLogger;
import com.lansadex.openkernel.util.OpenCode;
import com.lansadex.server.IPTAuthSource;
import com.lansadex.server.IPTObject;
import com.lansadex.server.IPTObjectManager;
import com.lansadex.server.IPTObjectProperties;
import com.lansadex.server.IPTProfileManager;
import com.lansadex.server.IPTProfileSource;
import com.lansadex.server.IPTServerContext;
import com.lansadex.server.impl.core.Global;
import com.lansadex.server.impl.core.InternalSession;
import com.lansadex.server.impl.core.PTBase;
import com.lansadex.server.impl.core.ProvidersFactory;
import com.lansadex.server.impl.users.PTProfileManager;
import com.lansadex.server.impl.users.PTProfileSource;
import com.lansadex.server.impl.users.PTUserGroup;
import com.lansadex.server.impl.users.providers.IProfileProvider;
import com.lansadex.server.marshalers.PTException;

/**
 * Automation job that copies user profile properties from a profile provider into the portal for
 * the members of one profile source. A global signature can skip a whole run, and per-user
 * signatures skip users whose data is unchanged.
 */
public class PTProfileSourceAgent extends PTAbstractOperation
{
	private IOKLogger logger;
	private int m_RefreshedUsers = 0;
	private int m_SkippedUsers = 0;
	private int m_ErrorUsers = 0;
	private int m_EmptyUsers = 0;
    private int m_nSoapErrors = 0;
    private int m_nProgress = 0;
    /**
     * Starts at 1 so the progress percentage never divides by zero. ProcessGroup adds each group's
     * member count as it goes.
     */
    private int m_nProgressTotal = 1;
    private int m_nGroupProgress = 0;
    /**
     * Starts at 1 and is replaced by the group-list length before the walk.
     */
    private int m_nGroupProgressTotal = 1;
    private int m_ProcGroups = 0;
    private int m_ProcUsers = 0;
    private PTProfileSource m_ProfileSource = null;
    /**
     * Keys are provider attribute names and values are lists of property IDs. It stays null when
     * the global signature is unchanged, and UpdateGroupPropMap relies on that.
     */
    private XPHashtable m_mapPropertyIDs = null; // map of user attributes->property IDs
    /**
     * The global signature lives in the same per-user signature table, under this user ID. That
     * row can therefore show up as a negative minimum user ID when signatures are cleared.
     */
    private static final int g_nGlobalSignatureID = -1; // special user to store global signature
    private boolean m_bCalledShutdown = false;
    /**
     * The provider's new global signature, stored once the user sync has run through; null when
     * there is none to store. m_bGlobalSignatureExists tells whether its row exists already.
     */
    private String m_strGlobalSignature = null;
    private boolean m_bGlobalSignatureExists = false;
    
    /**
     * Exceeding this count does not stop the sync. It only adds a warning to the result and
     * changes the result code.
     */
    private static final int SOAP_ERRORS_ALLOWED = 50;
    
    // When a Profile Source is set to erase all signatures, small numbers of rows (below
    // MAX_DB_ROWS_DELETE) are deleted in one statement.  When this is larger than
    // MAX_DB_ROWS_DELETE, the rows are instead chunked up and deleted in batches of
    // MAX_DB_ROWS_DELETE.
    private static final int MAX_DB_ROWS_DELETE = 5000;
	
	/**
	 * The interface must be backed by PTProfileSource, or the cast throws.
	 */
	public PTProfileSourceAgent(InternalSession session, IPTProfileSource profileSource)
	{
		// Call the base class constructor.
		super("Profile Source Agent", session);
		// Cast the interface to the object class.
		m_ProfileSource = (PTProfileSource)profileSource;
        logger = PTAutomationServer.getLogService().GetLogger(ASLogComponents.Agent, PTProfileSourceAgent.class); 
	}
	
	public void PerformOperation()
	{
        try
        {
            // Track the reason for exiting this kind of cleanly for setting the Job state.
            boolean bWasInterrupted = false;

            // Turn off group cache flushing while the sync runs.
            GetInternalSession().EditServerConfigParameter(73, new Integer(0));
            Global.PT_UPDATE_USERGROUPPROPMAP = false;

            // Initialize the XPUsers subsystem. This will provide a base for using the
            // IPTProfileManager interface to update properties for users.
            IPTProfileManager pProfileManager = new PTProfileManager(GetInternalSession());
            ((PTProfileManager)pProfileManager).SetEnableSecurity(false);

            // Overall try-finally block to make sure that groups cache flushing is enabled
            // again.
            IProfileProvider pProvider = null;
            try
            {
                // Initialize the provider in the Job context.
                pProvider = InitProvider();
                // InitProvider returns null only when the property map cannot be read. A provider
                // that cannot be created throws instead, which the catch below reports.
                if (null == pProvider)
                {
                    WriteToJobLog(2, "The Profile Source encountered an error during initialization. Please check the settings.");
                    SetResultState(-2147467259, "The Profile Source encountered an error during initialization. Please check the settings.");
                    return;
                }

                // This is a local variable despite the field-style name.
                int m_ProfileSourceID = ((IPTServerContext)m_ProfileSource).GetObjectID();
                String resultMessage = "";
                // Left at this value unless no members were selected or the SOAP error limit was
                // exceeded.
                int nResultCode = 282609;
                // Clearing runs before the global signature check and the group walk. Signatures
                // that ProcessGroup reads afterwards come back null and become "", so each user
                // processed is refreshed.
                if (m_ProfileSource.GetClearHistory())
                    ClearUserSignatures();

                // Check global signature and if necessary, apply to local cache.
                if (false == CheckGlobalSignature(pProvider, m_ProfileSourceID))
                {
                    // Obtain User Manager so that we can later open existing users for edit with their properties.
                    IPTObjectManager m_UserManager = GetSession().GetUsers();

                    // Get the hashtable map of user attributes to property IDs within the Portal.
                    m_mapPropertyIDs = m_ProfileSource.GetAttributesToPropertyIDsMap();

                    // Hashtable to maintain a list of users who have been seen yet in this sync routine.
                    XPHashtable mapUsers = new XPHashtable();

                    // The counters are reset only on this path. When the global signature is
                    // unchanged, m_RefreshedUsers keeps its value and UpdateGroupPropMap sees it.
                    m_ProcUsers = 0;
                    m_ProcGroups = 0;
                    m_EmptyUsers = 0;
                    m_ErrorUsers = 0;
                    m_SkippedUsers = 0;
                    m_RefreshedUsers = 0;

                    // Walk the list of groups, ask provider for users of each group and process each of the users.
                    Object[] arGroups = (Object[])m_ProfileSource.GetGroupList();  
                    // Estimate progress - a rough estimate, but can avoid that nasty early 100% exit ;)
                    m_nGroupProgressTotal = arGroups.length;
                    for (int i = 0; i < arGroups.length; i++)
                    {
                        // Negative entries in the group list are individual user IDs and are
                        // passed through as the group ID, as the counting below shows.
                        ProcessGroup(XPConvert.ToInteger(arGroups[i]), mapUsers, m_mapPropertyIDs, pProfileManager, pProvider, m_ProfileSourceID, m_UserManager);

                        // total up the group/user counts we processed.
                        // if the num is < 0, its a user id.  Otherwise it is an actual group id.
                        if (XPConvert.ToInteger(arGroups[i]) < 0) // User
                            m_ProcUsers++;
                        else  // Group
                            m_ProcGroups++;

                        // Check for interruptts at regular intervals.
                        m_nGroupProgress++;
                        String progressMsg = Global.ReplaceTokens("Finished processing {0} of {1} targeted groups or users.", 
                                                                m_nGroupProgress, m_nGroupProgressTotal); 
                        PulseProgress(progressMsg);

                        // When ProcessGroup returns early on an interrupt, it does not tell the
                        // caller. The interrupt is detected again here, which sets the interrupted
                        // state once more and ends the walk.
                        if (CheckForInterrupt(pProvider))
                        {
                            // CheckForInterrupt has already set the interrupted result state; this
                            // flag keeps the result written below from overwriting it.
                            bWasInterrupted = true;
                            break;
                        }
                    }

                    // The new global signature is stored only now, so a sync that was interrupted or
                    // went over the SOAP error limit reads the users again on the next run.
                    if (!bWasInterrupted && m_nSoapErrors <= SOAP_ERRORS_ALLOWED && null != m_strGlobalSignature)
                    {
                        XPArrayList pMsgList = new XPArrayList();
                        m_ProfileSource.UpdateUserSignature(g_nGlobalSignatureID, m_strGlobalSignature, m_bGlobalSignatureExists, pMsgList);
                        JobLogMsgList(pMsgList, 1);
                    }

                    // Can call shutdown now - all providers may choose to clean up memory in this call.
                    ShutdownProvider(pProvider);

                    // If the total of groups and users < 1, likely no one was selected for that particular
                    // source so return.
                    if ((m_ProcUsers + m_ProcGroups) == 0)
                    {
                        resultMessage += ("The Profile Source did not import profile information for any users " + 
                            "because no members were selected for this profile source. To import information, " +
                            "add users or groups to the Profile Source Membership section of the Profile Source editor.");
                        nResultCode = 282610;    
                    }
                    else  // Otherwise, construct the message indicating who has been processed.
                    {
                        String sEmpty = "";
                        String sError = "";

                        if (m_EmptyUsers > 0)
                            sEmpty = ", and " + m_EmptyUsers + " users were skipped because no valid attributes were found";

                        if (m_ErrorUsers > 0)
                            sError = "WARNING: " + m_ErrorUsers + " users were skipped due to errors. See the job log for details.  ";

                        // If soap errors we got were greater than the predetermined limit, state that in the
                        // results and proceed to let user know.
                        if (m_nSoapErrors > SOAP_ERRORS_ALLOWED)
                        {
                            sError += Global.ReplaceTokens("WARNING: The job completed with errors.  There were {0} SOAP errors incurred during " + 
                                "the sync.  This usually indicated high network utilization levels, intermittent network errors or a misconfigured PWS.  " +
                                "Errors were encountered while processing {1} total users - please check your settings.", 
                                    m_nSoapErrors, m_ErrorUsers);

                            nResultCode = 282610;
                        }

                        resultMessage += sError + "The Profile Source processed " + m_ProcGroups + " groups" + " and "
                            + m_ProcUsers + " individual users, " + mapUsers.GetSize() + " unique users in all."
                            + "  The profiles of " + m_RefreshedUsers + " users were updated.  "
                            + m_SkippedUsers + " users were skipped because their profiles were unchanged" + sEmpty + ".";
                    }
                    // The none-changed case - reset the success message correctly.
                } else
                    resultMessage = "The global signature for the Profile Source was unchanged.  No users were processed.";

                // Write the result message.
                WriteToJobLog(2, resultMessage);

                // If we were interrupted, the interrupted result state has already been set.
                if (!bWasInterrupted)
                    SetResultState(nResultCode, resultMessage);                
            }
            catch (Exception e)
            {
                // Returning here still runs the finally block, so the config parameter and flag
                // are restored and dirty properties are marked.
                SetResultState(282610, "An exception has occurred: " + e+". Current operation state: ");
                // the finally block will make sure the config parameter that stops group cache flushes get reset,
                // so we can just return out of here.
                return;
            }
            finally
            {
                // Set up so that group cache flushing is enabled again.
                GetInternalSession().EditServerConfigParameter(73, new Integer(1));
                Global.PT_UPDATE_USERGROUPPROPMAP = true;
                // Every way out, an unchanged global signature and an exception included, shuts
                // the provider down once.
                ShutdownProvider(pProvider);

                // Mark any properties we've updated as dirty (so that agents related to those properties can
                // be fired.
                UpdateGroupPropMap();
            }

            return;
        }
        catch (Exception exception) {
            // Catches failures in the setup steps and in the finally block, including
            // UpdateGroupPropMap. They are logged and rethrown wrapped.
            String description = Global.DescribeFuncForError(exception, new Object[]{"PTProfileSourceAgent.PerformOperation"});
            logger.Warn(exception, description);
            throw XPException.GetInstance(description, exception);
        }
	}

    /**
     * Runs the provider's Shutdown at most once per agent. CheckForInterrupt, the end of the group
     * walk and the finally block of PerformOperation call this, so it may be reached up to three
     * times.
     */
    private void ShutdownProvider(IProfileProvider pProvider)
    {
        try
        {
            if (null != pProvider)
                if (m_bCalledShutdown == false)
                {
                    // The flag is set only after Shutdown returns, so a Shutdown that throws is
                    // tried again on the next call. Only XPException is caught and logged; other
                    // exceptions propagate.
                    pProvider.Shutdown();
                    m_bCalledShutdown = true;
                }
        }
        catch (XPException shutdownException)
        {
            logger.Warn(shutdownException,
            "An exception was thrown while calling Shutdown() on the remote profile provider.");
        }
        return;
    }
	   
    
    private IProfileProvider InitProvider()
    {
        IProfileProvider spProvider;

        //create the Provider.
        //
        String clsidProviderID = m_ProfileSource.GetProviderCLSID();
        spProvider = ProvidersFactory.CreateProfileProvider(clsidProviderID);
        if (null == spProvider)
            PTBase.ThrowExceptionStatic(
                "The Profile Source was not able to instantiate the Provider.",
                -2147467259);
        
        //Get config for associated AuthSource
        //
        IXPPropertyBag pbagAuthConfig = null;
        // 0 means there is no partner auth source; the provider is then initialized with a null
        // auth config.
        if (0!=m_ProfileSource.GetAuthSourcePartner())
        {
            IPTObjectManager spManager = (IPTObjectManager)GetSession().GetAuthSources();
            IPTAuthSource spAuthSource = (IPTAuthSource)spManager.Open(m_ProfileSource.GetAuthSourcePartner(),XPConvert.ToBoolean(0));
            pbagAuthConfig = spAuthSource.GetProviderInfo();
        }

        // Create a hash-table map of the attibutes coming from the provider.
        XPHashtable mapAttributes = new XPHashtable();

        // Read in the pre-converted map of attributes to properties - what IDs
        // map to a specific user attribute.
        Object[][] saMap = m_ProfileSource.GetPropertyMap();
        
        // Iterate over the property map, grabbing the attribute and what property
        // it maps to within the portal.
        int i=0;
        try
        {
            if (null == saMap || saMap.length == 0 )
                saMap = new Object[2][0];
            // The count comes from row 0, but names are read from row 1. A map with fewer than two
            // rows, or a shorter row 1, throws here and InitProvider returns null.
            for (i = 0; i < saMap[0].length; i++)
            {
                // The attribute against which the mapping is occurring.
                String vAttribute = (String)saMap[1][i];
                // Check to see if we have yet collected the specific attribute
                Object element = mapAttributes.GetElement(vAttribute);
                // If we currently have not, add it.
                if (element == null)                    
                {
                        // Keys and values are the same name, so each attribute is requested from
                        // the provider only once, however many properties it maps to.
                        mapAttributes.PutElement(vAttribute, vAttribute);
                }
            }            
        }
        catch(Exception e)
        {
            String strMsg = Global.ReplaceTokens("The Profile Source was unable to access the property map. Please ensure that at least one property is selected for import.\n*** Exception: {0}", 
                    StringUtil.getStackTraceAsString(e));
            WriteToJobLog(1, strMsg);
            logger.Error(e,"");
        	return null;
        }
        
        // Convert the hashtable's set of individual attributes to a string array
        // so that it can be passed into the provider.
        String[] saAttributes = new String[mapAttributes.GetSize()];
        int nPos = 0;
        // The attribute order passed to the provider is the hashtable's enumeration order, not the
        // property map's order.
        IXPEnumerator mapAttrEnum = mapAttributes.GetElements();
        while (mapAttrEnum.MoveNext()) 
        {
        	saAttributes[nPos++] = (String)mapAttrEnum.GetCurrent();
        }
        
        //Call initialize
        spProvider.Initialize(GetSession(),
            saAttributes,
            m_ProfileSource.GetProviderInfo(),
            pbagAuthConfig, m_ProfileSource.GetWebServiceID());

        return spProvider;
    }


    // returns true if global signature is unchanged (so we can skip to next run job)
    private boolean CheckGlobalSignature(IProfileProvider pProvider, int nProfileSourceID)
    {
    	boolean bRetVal = false;
        
        String bstrSignature = pProvider.GetGlobalSignature();
        XPArrayList pMsgList = new XPArrayList();
        
        // If the global signature is not null and actually has a non-zero length, then
        // the signature of the Profile Source was obtained - process it appropriately so
        // we can see if the source is unchanged.  Otherwise, if there is no global sig,
        // just store a length 0 signature (to signal to the UpdateUserSignature
        // routine that it needs to delete any global signature).
        if (null != bstrSignature && 0 != bstrSignature.length() )
        {
	        // check to see if global signature is unchanged since last time
	        // select query for existing global signature
	        // user = g_nGlobalSignatureID
	        String strQuery = AgentsPkgSQL.GetQuery("QUERY_SIGNATURE");
	        IOKDBCursor spCursor = GetInternalSession().CreateCursor(strQuery);
	        spCursor.SetInt(0, nProfileSourceID);
	        spCursor.SetInt(1, g_nGlobalSignatureID); 
	        IOKDBResultSet results = spCursor.Open(1);
	        // No row for user -1 yet, so it is inserted after the sync (exists flag false) and the
	        // sync goes ahead.
	        if (true == results.IsEmpty())
	        {
	            // no existing signature - insert global signature (without updating) after the sync
	            m_strGlobalSignature = bstrSignature;
	        }
	        else
	        {
	            // get last signature, update new signature and compare
	            IOKDBRow spRow = results.GetRow(0);
	            // A null stored signature becomes "", which can never equal the non-empty new
	            // signature, so the sync goes ahead.
	            String bstrLastSig = spRow.GetString(0);
	            if(bstrLastSig == null)
	                bstrLastSig = "";
	            
	            // the signature row already exists, so the update after the sync is told so via the 3rd parameter
	            m_strGlobalSignature = bstrSignature;
	            m_bGlobalSignatureExists = true;
	            // The new signature is stored only after a user sync that was neither interrupted
	            // nor over the SOAP error limit. Only a non-empty signature equal to the stored one
	            // returns true.
	            bRetVal = bstrSignature.equals(bstrLastSig);
	        }
        }
        // Set signature of zero length but non-null.
        else
        {
    		// Set signature of non-null type.
    		if (null == bstrSignature)
    			bstrSignature = "";
        			
            // The exists flag is passed as true here even when no row may exist. bRetVal stays
            // false, so an empty or null provider signature always leads to a full sync.
            m_ProfileSource.UpdateUserSignature(g_nGlobalSignatureID, bstrSignature, true, pMsgList);
        }
        
        // Write any messages that the update method may have collected to the job log.
        JobLogMsgList(pMsgList, 1);

    	return bRetVal;
    }
    
    private void ClearUserSignatures(){
    
        WriteToJobLog(2, "Starting to clear the user history for this profile source.");        

        // Find out how many signatures are associated with this Profile Source.
        String strMinMaxSQL = AgentsPkgSQL.GetQuery("QUERY_MINMAX_USERID_IN_SIGNATURE");
        // The same template serves both count and min/max queries. The token is replaced by the
        // aggregate name, and the result is read from the "agglim" column in both cases.
        String strSQL = Global.ReplaceTokens(strMinMaxSQL, "count");
        IOKDBCursor dbCursor = GetInternalSession().CreateCursor(strSQL);
        dbCursor.SetInt(0, m_ProfileSource.GetObjectID());
         // Open cursor and execute.
         IOKDBResultSet dbRs = dbCursor.Open(1);
         // If the rowset is empty, log it and skip deleting the signatures.
         if(dbRs.IsEmpty()){
             logger.Info("PTProfileSourceAgent.ClearUserSignatures(): Got empty result set for "+
                     "check on count of usersid's in PTUSERSIGNATURES. Skipping delete of " +
                     "signatures for Profile Source id={0}.", m_ProfileSource.GetObjectID());
             // Returning here skips ResetClearHistory, so the clear-history flag stays set and the
             // clear is tried again on the next run.
             return;
         }
         // Get the count of signatures associated with this profile source.
         int nNumSignatures = dbRs.GetRow(0).GetInt("agglim");
         // See if we need to chunk up or can delete all at once.  If there are more 
         // than MAX_DB rows, then need to chunk it up - delete the users in chunks
         if(nNumSignatures > MAX_DB_ROWS_DELETE) 
        	 ChunkClearUserSignatures(nNumSignatures);
        	 
         else {
	        // At or below MAX_DB_ROWS_DELETE signatures, one statement deletes them all.
	        strSQL = AgentsPkgSQL.GetQuery("DELETE_ALL_SIGNATURES");
	        IOKDBCommand dbCommand = GetInternalSession().CreateCommand(strSQL);
	        dbCommand.SetInt(0, m_ProfileSource.GetObjectID());
	
	        // Execute the delete SQL.
	        int nRowsDeleted = dbCommand.Execute();
	        logger.Info("PTProfileSourceAgent.ClearUserSignatures(): Deleted {0} total rows from " +
	        		"PTUSERSIGNATURES for profile source id={1}.", nRowsDeleted, m_ProfileSource.GetObjectID());
         }
        // Reset the clear history flag.
        m_ProfileSource.ResetClearHistory();
        WriteToJobLog(2, "Successfully cleared the user history for this " + 
        			"profile source.  All users will be updated from the remote repository.");
    	return;
    }    
    
    private int QueryLimitingUserIDInSignatures(boolean bMax){
        String strMinMaxSQL = AgentsPkgSQL.GetQuery("QUERY_MINMAX_USERID_IN_SIGNATURE");
    	String strSQL = Global.ReplaceTokens(strMinMaxSQL, bMax?"max":"min");
        IOKDBCursor dbCursor = GetInternalSession().CreateCursor(strSQL);
        dbCursor.SetInt(0, m_ProfileSource.GetObjectID());
    	// Open cursor and execute.
        IOKDBResultSet dbRs = dbCursor.Open(1);    	
        // An empty result yields 0, not an error.
        return dbRs.IsEmpty()?0:dbRs.GetRow(0).GetInt("agglim");
    }
    
    
    private void ChunkClearUserSignatures(int nTotalNumSignatures){
   	    // Query limiting userIDs to a specific profile source.
    	int nMaxDirectUserID = QueryLimitingUserIDInSignatures(true);
        int nMinDirectUserID = QueryLimitingUserIDInSignatures(false);
        // Counts IDs, not rows, in the range from min to max. For example, min 100 and max 12000
        // give 11901 IDs, deleted in the ranges 100-5100, 5101-10101 and 10102-15102: three
        // passes.
        int nTotalNumIDsToProcess = nMaxDirectUserID-nMinDirectUserID+1; 

        // Handle special case of no min and max (error)
        if(nMaxDirectUserID < 0 || nMinDirectUserID < 0){
	        String strSQL = AgentsPkgSQL.GetQuery("DELETE_ALL_SIGNATURES");
	        IOKDBCommand dbCommand = GetInternalSession().CreateCommand(strSQL);
	        dbCommand.SetInt(0, m_ProfileSource.GetObjectID());
	
	        // Execute the delete SQL.
	        int nRowsDeleted = dbCommand.Execute();
	        logger.Info("PTProfileSourceAgent.ChunkClearUserSignatures(): Deleted {0} total rows " +
	        		"from PTUSERSIGNATURES for profile source id={1}.", 
	        		nRowsDeleted, m_ProfileSource.GetObjectID());
        }
    	logger.Debug("PTProfileSourceAgent.ChunkClearUserSignatures(): Total num users is {0} " +
    			"for profile source {1}.", nTotalNumSignatures, m_ProfileSource.GetObjectID());
    	logger.Debug("PTProfileSourceAgent.ChunkClearUserSignatures(): Max UserID is {0} " +
    			"for profile source {1}.", nMaxDirectUserID, m_ProfileSource.GetObjectID());
    	logger.Debug("PTProfileSourceAgent.ChunkClearUserSignatures(): Min UserID is {0} " +
				"for profile source {1}.", nMinDirectUserID, m_ProfileSource.GetObjectID());
    	int nNumIDsProcessed = 0;
 
    	// Signatures are deleted in ranges of user IDs, walking from the minimum to the
    	// maximum user ID, each range covering MAX_DB_ROWS_DELETE+1 IDs.  A range may hold
    	// fewer signatures than that if the user IDs are spread out.
    	String sDeleteInRange = AgentsPkgSQL.GetQuery("DELETE_SIGNATURES_IN_RANGE");
    	// nNumIDsProcessed moves in steps of MAX_DB_ROWS_DELETE+1, so the last range may run past
    	// the max user ID. The loop stops once the step sum reaches nTotalNumIDsToProcess.
    	while(nNumIDsProcessed < nTotalNumIDsToProcess){
    		int nMinInRange = nNumIDsProcessed + nMinDirectUserID;
    		int nMaxInRange = nMinInRange+MAX_DB_ROWS_DELETE;
    		nNumIDsProcessed += MAX_DB_ROWS_DELETE+1;
            logger.Debug("PTProfileSourceAgent.ChunkClearUserSignatures(): Deleting user " +
            		"signatures from profile source {0} with IDs between {1} and {2}", 
            		m_ProfileSource.GetObjectID(), nMinInRange, nMaxInRange);
            
            IOKDBCommand dbCommand = GetInternalSession().CreateCommand(sDeleteInRange);
            dbCommand.SetInt(0, m_ProfileSource.GetObjectID());
            dbCommand.SetInt(1, nMinInRange);
            dbCommand.SetInt(2, nMaxInRange);
            int nRowsDeleted = dbCommand.Execute();
            logger.Debug("PTProfileSourceAgent.ChunkClearUserSignatures(): Deleted {0} rows " +
            		"from PTUSERSIGNATURES for profile source id={1}.", nRowsDeleted, 
            		m_ProfileSource.GetObjectID());        		
    	}
    	return;
    }
    
	private void ProcessGroup( int nGroupID, 
                                XPHashtable pmapUsers,
                                XPHashtable pmapPropertyIDs,
                                IPTProfileManager pProfileManager, 
                                IProfileProvider pProvider, 
                                int nProfileSourceID,
                                IPTObjectManager pUserManager)
    {
        // if this is a real group, find users
        String strMsg = Global.ReplaceTokens("The Profile Source is processing the members of group id {0}.", nGroupID);
        WriteToJobLog(1, strMsg);

        String strQuery;

        // Get all members of this group who map to this profile source.
        // Storage routine differs depending on whether the Unique Key is
        // set to login name, SSO name, or a property.
        int nPortalUniqueKey = m_ProfileSource.GetPortalUniqueKey();

        IOKDBCursor spCursor;
        if (nPortalUniqueKey == -1)
        {
            strQuery = AgentsPkgSQL.GetQuery("SELECT_GROUP_MEMBERS");
            spCursor = GetInternalSession().CreateCursor(strQuery);
            spCursor.SetInt(0, nProfileSourceID);
            spCursor.SetInt(1, nGroupID);
        }
        else if (nPortalUniqueKey == -2)
        {
            strQuery = AgentsPkgSQL.GetQuery("SELECT_GROUP_MEMBERS_AUTHNAME");
            spCursor = GetInternalSession().CreateCursor(strQuery);
            spCursor.SetInt(0, nProfileSourceID);
            spCursor.SetInt(1, nGroupID);
        }
        // Otherwise the unique key is a property ID, which must be greater than 0.
        else if (nPortalUniqueKey > 0)
        {
            strQuery = AgentsPkgSQL.GetQuery("SELECT_GROUP_MEMBERS_PROPERTY_VALUE");
            spCursor = GetInternalSession().CreateCursor(strQuery);
            spCursor.SetInt(0, nProfileSourceID);
            spCursor.SetInt(1, nPortalUniqueKey);
            spCursor.SetInt(2, nGroupID);
        }
        else
        {
            // A unique key of 0, or below -2, matches no query shape. The group is logged and
            // skipped, but the caller still counts it as processed.
            strMsg = Global.ReplaceTokens("The Profile Source is unable to process the members of group id {0}.  "
                + "The unique key specified is {1} - which is invalid.", nGroupID, nPortalUniqueKey);
            WriteToJobLog(2, strMsg);
            return;
        }


        IOKDBResultSet results = spCursor.Open(-1);
        if (false == results.IsEmpty())
        {
            // Get inline array of <user ID, login name, unique key, currSignature>
            Object[][] saData = Global.InvertToPortalResultSet(results);
            // Columns are user ID, login name, unique key value and current signature, in that
            // order.
            OpenCode.Assert(saData.length == 4);
            int nRows = saData[0].length;
            
            // Update the progress total running
            m_nProgressTotal += nRows;
            
            for (int i=0; i<nRows; i++)
            {
                int nUserID = XPConvert.ToInteger(saData[0][i]);
                // check if this user has been processed previously
                Integer oUserID = new Integer(nUserID);
                // A user who belongs to several targeted groups is processed only once per run.
                // mapUsers.GetSize() is the unique-user count in the result message.
                Object nTmp = pmapUsers.GetElement(oUserID);
                if( null != nTmp)
                {
                    // Seen members still count toward progress and still allow an interrupt check.
                    m_nProgress++;
                    
                    String progressMessageSkip = Global.ReplaceTokens("Skipping previously seen member {0} of {1} in the current group.", i, nRows); 
                    PulseProgress(progressMessageSkip);
                    
                    if (CheckForInterrupt(pProvider))
                        return;
                }
                else
                {

                    // store this user in our map
                    pmapUsers.PutElement(oUserID, oUserID);
                    // get loginName, unique name and currSignature
                    String bstrLoginName = XPConvert.ToString(saData[1][i]);
                    String bstrUniqueName = XPConvert.ToString(saData[2][i]);
                    String bstrSignature = XPConvert.ToString(saData[3][i]);

                    // Make sure that there was a value present to generate the unique key.  If the
                    // unique key was specified as a property, then complain if this unique key was not 
                    // present.  Otherwise, set it to "" so that it isn't null.
                    if (null == bstrUniqueName)
                    {
                        // Only when the unique key is a property does a missing value skip the
                        // user. The skip counts as an error and bypasses the progress pulse and
                        // interrupt check for this row.
                        if(nPortalUniqueKey > 0)
                        {
                            strMsg = Global.ReplaceTokens("The Profile Source is skipping user '{0}', id {1}.  "
                                + "This user did not have a valid property value for property id {2}.  This "
                                + "property is specified as the unique key for this profile source.", bstrLoginName, nUserID, nPortalUniqueKey);
                            WriteToJobLog(1, strMsg);
                            m_ErrorUsers++;
                            continue;
                        }
                        else
                            bstrUniqueName = "";
                    }

                    // The current signature may be null if the user has never been attached to this profile
                    // source.  Do not skip in this case, but make the signature non-null to ensure that
                    // the user's profile is refreshed.
                    if (bstrSignature == null)
                    {
                        // An empty last signature never matches in ProcessUser, because it skips
                        // only on a non-empty equal signature, so this user is refreshed.
                        bstrSignature = "";
                    }

                    // process the user
                    if (false == ProcessUser(nUserID, bstrLoginName, bstrUniqueName, bstrSignature, pmapPropertyIDs, pProfileManager, pProvider, pUserManager, nProfileSourceID))
                        m_ErrorUsers++;

                    m_nProgress++;
                    // Check for interruptts at regular intervals.
                    String progressMessage = Global.ReplaceTokens("Updated member {0} of {1} in the current group.", i, nRows); 
                    PulseProgress(progressMessage);
                    if (CheckForInterrupt(pProvider))
                        return;
                }
            }
        }
    }

    // returns true if user was processed (possibly no changes for various reasons)
    private boolean ProcessUser(
          int nUserID,
          String bstrLoginName,
          String bstrUniqueKey,
          String bstrLastSignature,
          XPHashtable pmapPropertyIDs,
          IPTProfileManager pProfileManager,
          IProfileProvider pProvider,
          IPTObjectManager pUserManager,
          int nProfileSourceID )
    {
        String strMsg = Global.ReplaceTokens("The Profile Source is processing user '{0}', id {1}.", bstrLoginName, nUserID);
        WriteToJobLog(0, strMsg);

        try
        {
            // get new data for user
            String strMsg2;
            String strProviderMsg = "";
            try
            {
                // PTExceptions from AttachToUser are reported with a code-specific message and
                // return false, which the caller counts as an error user.
                strProviderMsg = pProvider.AttachToUser(nUserID, bstrLoginName, bstrUniqueKey, bstrLastSignature);   
            }
            catch (PTException pte)
            {
               int nErrorCode = pte.GetErrorCode();
               
               strProviderMsg = pte.GetMessage();
               switch (nErrorCode)
               {
                    case -2147467259:
                        strMsg2 =  Global.ReplaceTokens("The Profile Source Provider encountered an error when processing the user '{0}'.\n The error description was: {1}", bstrLoginName, strProviderMsg);
                        break;
                    case -2147203837:
                        strMsg2 =  Global.ReplaceTokens("The user '{0}' was not found on the Profile Source.\n The error description was: {1}", bstrLoginName, strProviderMsg);
                        break;
                    case -2147203836:
                        strMsg2 =  Global.ReplaceTokens("The user '{0}' was unavailable from the Profile Source.\n The error description was: {1}", bstrLoginName, strProviderMsg);
                        break;
                    case -2147201112:
                    	// SOAP errors are only counted; the run goes on. The count is compared
                    	// with SOAP_ERRORS_ALLOWED only when the result message is built.
                    	m_nSoapErrors++;
                        strMsg2 =  Global.ReplaceTokens("An error occurred connecting to the remote web service.  The error was '{0}'.  This was error number {1} of {2} allowable failures.", strProviderMsg, m_nSoapErrors, SOAP_ERRORS_ALLOWED);
                        break;
                    default:
                        strMsg2 =  Global.ReplaceTokens("The Profile Source Provider returned error code {0} for the user '{1}'.\n The error description was: {2}", nErrorCode, bstrLoginName, strProviderMsg);
                        break;
               }
               WriteToJobLog(2, strMsg2);               
               logger.Warn( pte, strMsg2);
               return false;
            }

            strMsg2 =  Global.ReplaceTokens("Profile Source Provider message: {0}", strProviderMsg);
            WriteToJobLog(0, strMsg2);

            // AttachToUser may have caused a change in UniqueKey (opening by LoginName) - fetch new signature
            String bstrSignature = pProvider.GetUserSignature();
            // A null provider signature becomes "". Because only a non-empty match is skipped,
            // such a user is refreshed on every run.
            if (bstrSignature == null)
            {
                bstrSignature = "";
            }

            // If the signatures are the same, skip any further (property) processing of this user
            if (bstrSignature.length()>0 && bstrSignature.equals(bstrLastSignature))
            {
                strMsg = Global.ReplaceTokens("Profile Source is skipping user '{0}' because their signature is unchanged.", bstrLoginName);
                WriteToJobLog(0, strMsg);
                m_SkippedUsers++;
                return true;
            }

            // something is different - process the new user properties
            boolean bIsValid = false;
            int nRows = 0;

            // retrieve properties from the Provider for this user. The result is an array of name-value pairs
            Object[][] saValues = pProvider.GetUserProperties();
                

            // validate property name-value pairs
            if (null == saValues)
                saValues = new Object[2][0];
            // Valid shapes are zero rows, or two rows: row 0 holds attribute names and row 1 their
            // values. A null result was turned into two empty rows above, so it is valid with no
            // properties.
            if (saValues.length == 0)
                bIsValid = true;
            else if (saValues.length == 2)
            {
                bIsValid = true;
                nRows = saValues[0].length;
            }

            if (false == bIsValid)
            {
                strMsg = Global.ReplaceTokens("The Provider returned an invalid set of properties for the user '{0}'; must be a 2-column array.", bstrLoginName);
                WriteToJobLog(2, strMsg);
                return false;
            }
            
            // Check for special properties - we want to set the name and description
            // of the PT Portal user object if the Profile Source specifies those.
            String vbstrName = null;
            String vbstrDescription = null;

            // nRows only counts the rows the provider returned and still unhandled. Rows appended
            // below for extra property IDs land past that count, so this loop never revisits them;
            // deleting a row shifts them down by one, and nRows drops by one too, so they stay
            // past it.
            for (int i=0; i < nRows; i++)
            {
                // Get property key.  This has been converted by the provider to be
                // a string.
                String bstrAttribute = XPConvert.ToString(saValues[0][i]);
                boolean bDeleteRow = true;
                // The map value is a list of property IDs, so one attribute may feed several
                // portal properties.
                XPArrayList parrProps = (XPArrayList)pmapPropertyIDs.GetElement(bstrAttribute);
                if (parrProps != null)
                {
                	logger.Debug("PTProfileSourceAgent::ProcessUser, found {0} properties for attribute.", parrProps.GetSize(), bstrAttribute);
                    for (int j = 0; j < parrProps.GetSize(); j++) {
                        
                        int nPropID = XPConvert.ToInteger(parrProps.GetElement(j));
                        logger.Debug("PTProfileSourceAgent::ProcessUser, found prop id {0} for attribute {1}.", nPropID, bstrAttribute);
                        
                        // IDs 1 and 2 never go into the property array. An attribute mapped only
                        // to them leaves bDeleteRow true, so its row is removed below.
                        switch (nPropID)
                        {
                        // The name or description properties do not need their own entries in the property
                        // map - just set a local var to the value we've received from the profile source;
                        // name and desc are set on the user object after all rows are processed.
                        case 1:
                            vbstrName = XPConvert.ToString(saValues[1][i]);
                            break;

                        case 2:
                            vbstrDescription = XPConvert.ToString(saValues[1][i]);
                            break;

                        // If other than these special properties, just do regular mapping business.
                        default:
                            // We haven't yet overridden the property ID of the first such value in
                            // the row so do so here.
                            if (bDeleteRow) {
                                // The attribute name in row 0 is replaced in place by the first
                                // ordinary property ID, so row 0 holds Integer IDs when it reaches
                                // SetPropertyData.
                                saValues[0][i] = new Integer(nPropID);
                                bDeleteRow = false;
                                break;
                            }
                            
                            // Append a row for this additional property ID with the same value.
                            // Create a temporary array that is one entry larger than the current values array.
                            Object[][] tmp_saValues = new Object[saValues.length][saValues[0].length + 1];

                            // Copy over all the existing values.
                            for (int k = 0; k < saValues[0].length; k++) {
                                tmp_saValues[0][k] = saValues[0][k];
                                tmp_saValues[1][k] = saValues[1][k];
                            }

                            // Set the new last row to the property ID and the current row's value.
                            saValues = tmp_saValues;
                            int nRow = (saValues[0].length - 1);
                            saValues[0][nRow] = new Integer(nPropID);
                            // Reads column i after saValues was swapped for the larger copy; the
                            // copy holds the same value objects, so this is still the current
                            // row's value.
                            saValues[1][nRow] = saValues[1][i];
                            break;  
                        }
                     }
                }  else { 
                   logger.Info("PTProfileSourceAgent::ProcessUser, provider returned "
                	   +"an unknown attribute '{0}'; ignoring this attribute.", bstrAttribute);
                }
                
                // If the row is empty, i.e., there was no property mapping found for 
                // the attribute, then remove the row. If we don't do this, then properties will
                // have mappings that don't point to a real property in the portal.
                if(bDeleteRow) {
                    // Create a temporary array one entry smaller than the current values array.
                    Object[][] tmp_saValues = new Object[saValues.length][saValues[0].length - 1];

                    // Copy over all the existing values minus the row we want to delete. 
                    for (int j = 0; j < i; j++) {
                        tmp_saValues[0][j] = saValues[0][j];
                        tmp_saValues[1][j] = saValues[1][j];
                    }
                    for (int j = i + 1; j < saValues[0].length; j++) {
                        tmp_saValues[0][j - 1] = saValues[0][j];
                        tmp_saValues[1][j - 1] = saValues[1][j];
                    }

                    // Replace the original values map in with its trimmed down version.  Decrement
                    // i so we don't skip any rows, then remove the row from the set.
                    i--;
                    // i was decremented above, so the next pass reads the same index, which now
                    // holds the following row. For example, with rows A, B, C and B unmapped at
                    // i=1, the array becomes A, C, i goes back to 0 and then on to 1, and C is
                    // handled there.
                    nRows--;
                    saValues = tmp_saValues;
                }
            }

            // Open the user object only if a name or description needs to be set.
            IPTObject spUser = null;
            
            // An empty name or description is ignored, like a missing one.
            if (null != vbstrName && !vbstrName.equals(""))
            {
            	logger.Debug("PTProfileSourceAgent::ProcessUser, setting name of user {0} to '{1}'.", nUserID, vbstrName);
                // Opening with true is paired with the Store and UnlockObject below. The user is
                // opened at most once even when both name and description are set.
                spUser = (IPTObject)pUserManager.Open(nUserID, true);
                spUser.SetName(vbstrName);
            }

            if (null != vbstrDescription && !vbstrDescription.equals(""))
            {
            	logger.Debug("PTProfileSourceAgent::ProcessUser, setting description of user {0} to '{1}'.", nUserID, vbstrDescription);
            	
            	if (null == spUser)
                    spUser = (IPTObject)pUserManager.Open(nUserID, true);
                
                // Make sure we don't try and set desc with more characters
                // than will fit in the DB.  Drop extras.
                if(vbstrDescription.length()>255)                    
                    vbstrDescription = XPStringUtility.Substring(vbstrDescription, 0, 255); 
                spUser.SetDescription(vbstrDescription);
            }

            // If we found a name/desc and need to store the result, save it and unlock the object.
            if (null != spUser)
            {
                // Store runs before UnlockObject so the edits are saved while the object is still
                // held.
                IPTServerContext spSC = (IPTServerContext)spUser;
                spSC.Store();
                spSC.UnlockObject();
            }

            // A user with only a name or description still falls through to the signature update
            // and is counted as refreshed.
            if ((nRows > 0) && (saValues[0].length > 0) )
            {
                // now that we have a properties array, transfer it into the portal
                IPTObjectProperties spProperties = pProfileManager.GetUserProperties(nUserID, true);
                spProperties.SetPropertyData(saValues);
            }
            else if (null == spUser)
            {
                // No signature is stored for such a user, so the next run asks the provider again.
                strMsg = Global.ReplaceTokens("Profile Source is skipping user '{0}' because the Profile Source Provider returned no valid attributes.", bstrLoginName);
                WriteToJobLog(1, strMsg);
                m_EmptyUsers++;
                return true;
            }

            // Update signature in map so that the update method can insert or update as necessary.
            XPArrayList pMsgList = new XPArrayList();  // for collecting log messages
            // A last signature of "" is read as "no stored row", so the update method is told to
            // insert rather than update.
            m_ProfileSource.UpdateUserSignature(nUserID, bstrSignature,  bstrLastSignature.length()>0, pMsgList);

            // Log any messages received from the UpdateUserSignature call.
            JobLogMsgList(pMsgList, 1);

            strMsg = Global.ReplaceTokens("The Profile Source updated properties for the user '{0}', id {1}.", bstrLoginName, nUserID);
            WriteToJobLog(1, strMsg);
            m_RefreshedUsers++;
            return true;
        }
        catch (PTException pte)
        {
            // Catches PTExceptions from the later provider and store calls. SOAP failures are
            // counted here as well; every path out of these handlers returns false.
            int nErrorCode = pte.GetErrorCode();
            String strProviderMsg = pte.GetMessage();
            if (nErrorCode == -2147201112)
            {
            	m_nSoapErrors++;
                strMsg = Global.ReplaceTokens("An error occurred connecting to the remote web service.  The error was '{0}'.  This was error number {1} of {2} allowable failures.", strProviderMsg, m_nSoapErrors, SOAP_ERRORS_ALLOWED);
            }
            else
            	strMsg = Global.ReplaceTokens("The Profile Source Provider encountered an error when processing the user '{0}'.\n*** Exception: {1}", bstrLoginName, StringUtil.getStackTraceAsString(pte));
            WriteToJobLog(2,  strMsg);
            logger.Error( pte, strMsg);
        }
        catch (Exception e)
        {
        	strMsg = Global.ReplaceTokens("The Profile Source Provider encountered an error when processing the user '{0}'.\n*** Exception: {1}", bstrLoginName, StringUtil.getStackTraceAsString(e));
            WriteToJobLog(2,  strMsg);
            logger.Error( e, strMsg);
         }

        return false;
    }

    private void UpdateSignature(int nUserID, String bstrSignature, boolean bSignatureExists, int nProfileSourceID)
    {
        int nLength = bstrSignature.length();
        if (nLength > 255)
        {
            String strMsg = Global.ReplaceTokens("Warning: the Profile Source Provider returned a signature for user id {0} that is too long to be stored. Properties for this user will be reimported the next time this job is run.", nUserID);
            WriteToJobLog(1, strMsg);
            nLength = 0;
        }

        // nothing to do if no signature exists in database and none is desired in this case
        if (nLength == 0 && bSignatureExists == false)
            return;

        // three possible cases:
        // - signature is not zero-length, but no existing signature was found; INSERT into db
        // - signature is not zero-length and an existing signature exists
        // - signature is present but zero-length (so the current signature must be deleted from db)
        IOKDBCommand spCommand;

        // prepare SQL statement
        if (bSignatureExists)
        {
            if (nLength > 0)
            {
                // UPDATE table SET signature=bstrSignature WHERE sourceID=nProfileSourceID AND userID=userID;
                    String strQuery = AgentsPkgSQL.GetQuery("UPDATE_SIGNATURE");
                    spCommand = GetInternalSession().CreateCommand(strQuery);
                    spCommand.SetString(0, bstrSignature);
                    spCommand.SetInt(1, nProfileSourceID);
                        spCommand.SetInt(2, nUserID);
            }
            else
            {
                // DELETE FROM table WHERE sourceID=nProfileSourceID AND userID=userID;
                    String strQuery = AgentsPkgSQL.GetQuery("DELETE_SIGNATURE");
                    spCommand = GetInternalSession().CreateCommand(strQuery);
                    spCommand.SetInt(0, nProfileSourceID);
                    spCommand.SetInt(1, nUserID);
            }
        }
        else
        {
            // INSERT INTO table (sourceID,userID,signature) VALUES (sourceID,userID,bstrSignature);
            // Only get to insert statement if the signature found from the repository is not 0 length; 
            // that case is caught above.
                String strQuery = AgentsPkgSQL.GetQuery("INSERT_SIGNATURE");
                spCommand = GetInternalSession().CreateCommand(strQuery);
                spCommand.SetInt(0, nProfileSourceID);
                    spCommand.SetInt(1, nUserID);
                    spCommand.SetString(2, bstrSignature);
        }

        spCommand.Execute();
    }

    // De-dupes the property IDs mapped to this Profile Source and marks each of them as dirty,
    // so that membership agents referencing those properties get fired.
    //
    // At least one user must have been updated and the property ID map needs to be initialized.
    private void UpdateGroupPropMap()
    {
        // Runs from the finally block after every run, including failed ones. Properties are
        // marked only if some user was refreshed and the attribute map was loaded.
        WriteToJobLog(1, "Updating dirty properties for Dynamic Membership Agent.");

        // If relevant properties were possibly changed, mark them as dirty.  
        if (m_RefreshedUsers > 0)
            if (m_mapPropertyIDs != null && m_mapPropertyIDs.GetSize() >= 1) {
                // Get all the various property id's in the current map.
                IXPEnumerator pEnum = m_mapPropertyIDs.GetElements();

                // Create a hash table for de-duping the properties
                XPHashtable propIDs = new XPHashtable(); 

                //  Iterate over the values and add the unique property ID's.
                while (pEnum.MoveNext()) {
                    Object oPropID = pEnum.GetCurrent();

                    // Cast and the map value into an array list.
                    XPArrayList alPropIDs = (XPArrayList)oPropID;
                    
                    // Iterate over and add the map items that aren't already in the de-dupper.
                    for (int i = 0; i < alPropIDs.GetSize(); i++) {
                        // Using the ID as both key and value removes duplicates when several
                        // attributes share a property ID.
                        propIDs.PutElement(alPropIDs.GetElement(i), alPropIDs.GetElement(i)); 
                    }
                }

                // Update the property values, passing in the property ids.
                // Call the API - this will only cause the matching membership agents to be fired.
                pEnum = propIDs.GetKeys();
                while (pEnum.MoveNext()) {
                    Object oPropID = pEnum.GetCurrent();
                    int nPropID = XPConvert.ToInteger(oPropID);
                    PTUserGroup.SetPropertyIsDirty(GetInternalSession(), null, nPropID);
                }

                // Write out how many properties we marked as dirty.
                WriteToJobLog(1, propIDs.GetSize() + " properties were marked as dirty.");
                
            } else
                WriteToJobLog(1, "No properties were marked as dirty as a " + 
                                "result of this operation since no properties are mapped to this " + 
                                "Profile Source.");
        else
            WriteToJobLog(1, "No properties were marked as dirty as a result " +
                    "of this operation since no user profiles were refreshed.");

    }

    /**
     * Heartbeats are sent from PulseProgress, which calls Pulse on each group and each member.
     */
    public boolean SupportsHeartbeat()
    {
    	return true;
    }

    /**
	 * Used to update the progress of the Profile Source Agent.
	 * @param strMessage - message to update the progress with.
	 */
    public void PulseProgress (String strMessage)
    {
        // File heartbeat with the automation server.
        Pulse();
        // Set the progress - will keep track of the total number of users in each group.
        SetProgress((m_nProgress * 100)/m_nProgressTotal);
        // Update the progress message.
        SetProgressMessage(strMessage);
    }
    
    
    // Since we'll always be setting the state of the job to interrupted, when shutdown is requested,
    // we set that in here.  If an interruption occurs, call shutdown and return true, else
    // just return false.
    private boolean CheckForInterrupt(IProfileProvider pProvider)
    {
        // Test to see if it is time to shutdown - if it is, then call the provider's shutdown method and
        // return.
        if (IsShutdownRequested())
        {
            // Clean up.
            ShutdownProvider(pProvider);

            // Convert the provided Portal results to the formatted string.
            Object oIntNumGroupTotal = new Integer(m_nGroupProgressTotal);
            // Reports the counters as they stand at the interrupt, so the user figures include
            // members that were skipped as already seen.
            Object oIntNumGroupProc = new Integer(m_nGroupProgress);
            Object oIntNumUsersTotal = new Integer(m_nProgressTotal);
            Object oIntNumUsersProc = new Integer(m_nProgress);
            String sInterruptMsg = Global.ReplaceTokens("Profile Sync Job was interrupted.  Processed {0} of {1} "+
                    "total users, in {2} of {3} total users or groups specified.",
                    oIntNumUsersProc, oIntNumUsersTotal, oIntNumGroupProc, oIntNumGroupTotal );
                
            // This is the interrupted result state; PerformOperation skips its own result when
            // bWasInterrupted is set.
            SetResultState(282611, sInterruptMsg);

            return true;
        }
        return false;
    }    
    
    
    // Write a list of messages on a list of arrayList to the job log passed in via arg.
    private void JobLogMsgList(XPArrayList pMsgList, int pMsgType)
    {
        // Every message goes to the job log at the same level.
        IXPEnumerator xpEnum = pMsgList.GetEnumerator();
        while (xpEnum.MoveNext())
        {
            String sMsg = (String)xpEnum.GetCurrent();
            WriteToJobLog(pMsgType, sMsg);
        }
    }
}
