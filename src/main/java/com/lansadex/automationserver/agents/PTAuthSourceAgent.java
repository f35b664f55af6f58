/*
 * Runs one synchronization pass that brings the portal's users, groups and group memberships for a
 * single authentication source into line with what that source's sync provider reports.
 * PerformOperation drives fixed stages in order: make sure the source's Everyone group exists,
 * read and check settings, reconcile groups, reconcile users, rebuild memberships, apply default
 * profiles, then log totals. Users are reconciled either across the whole source or only under the
 * configured fully synchronized groups, depending on the sync type. Instance fields carry state
 * between stages: a cached map of the source's users, run counters, the ID range of users created
 * in this run, and open batches of temporary user and group links. TempUserLinksCommit and
 * TempGroupLinksFinish move those temporary links into the real membership tables. A shutdown
 * request checked between stages ends the run and records which stages had finished.
 */
package com.lansadex.automationserver.agents;

import com.lansadex.automationserver.server.PTAutomationServer;
import com.lansadex.automationserver.shell.PTAbstractOperation;
import com.lansadex.automationserver.util.ASLogComponents;
import com.lansadex.automationserver.util.StringUtil;
import com.lansadex.openfoundation.util.XPConvert;
import com.lansadex.openfoundation.util.XPException;
import com.lansadex.openfoundation.util.XPStringBuilder;
import com.lansadex.openfoundation.util.XPStringUtility;
import com.lansadex.openkernel.db.IOKDBCommand;
import com.lansadex.openkernel.db.IOKDBCursor;
import com.lansadex.openkernel.db.IOKDBForwardOnlyResultSet;
import com.lansadex.openkernel.db.IOKDBResultSet;
import com.lansadex.openkernel.db.IOKDBRow;
import com.lansadex.openkernel.db.IOKDBStoredProcedureCommand;
import com.lansadex.openkernel.db.IOKDBTransaction;
import com.lansadex.openkernel.exceptions.OKDBException;
import com.lansadex.openkernel.exceptions.OKException;
import com.lansadex.openkernel.log.IOKLogger;
import com.lansadex.openkernel.util.OpenCode;
import com.lansadex.server.IPTAdminCatalog;
import com.lansadex.server.IPTAuditManager;
import com.lansadex.server.IPTAuthSource;
import com.lansadex.server.IPTObject;
import com.lansadex.server.IPTObjectManager;
import com.lansadex.server.IPTQueryResult;
import com.lansadex.server.IPTServerContext;
import com.lansadex.server.IPTUser;
import com.lansadex.server.IPTUserGroup;
import com.lansadex.server.impl.community.PTMyPages;
import com.lansadex.server.impl.core.Global;
import com.lansadex.server.impl.core.InternalSession;
import com.lansadex.server.impl.core.PTQueryFilter;
import com.lansadex.server.impl.users.PTAuthSource;
import com.lansadex.server.impl.users.PTUser;
import com.lansadex.server.impl.users.PTUserGroup;
import com.lansadex.server.impl.users.PTUserGroupManager;
import com.lansadex.server.impl.users.PTUserManager;
import com.lansadex.server.impl.users.providers.IAuthProvider;
import com.lansadex.server.impl.users.providers.IMemberList;
import com.lansadex.server.impl.users.providers.ISyncProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One instance serves one authentication source, given to the constructor. Initialize resets only
 * the temporary link counters and commands. The run counters, the created-user range, the shutdown
 * flag, the processed-group set and the group-link init flag keep whatever values an earlier
 * PerformOperation call on the same instance left in them.
 */
public class PTAuthSourceAgent extends PTAbstractOperation
{

    private IOKLogger logger;
	/**
	 * Held as the concrete PTAuthSource; the code also casts it to IPTServerContext to read its
	 * object ID, lock it and store it.
	 */
	private PTAuthSource m_AuthSource = null;
	/**
	 * Set in PerformOperation only after the provider passes the ISyncProvider check. It stays
	 * null when the run stops before that point, which is why ShutdownProvider tests for null.
	 */
	private ISyncProvider m_provider = null;
	/**
	 * Read by ReconcileSingleUser: while true, every existing user matched during user
	 * reconciliation also gets a link to the Everyone group queued.
	 */
	private boolean m_bJustCreatedEveryoneGroup = false;
	/**
	 * The four folder IDs are copied from the source in Initialize. For the two deleted-object
	 * folders, a value of 0 makes the code delete missing users or groups; any other value makes
	 * it lock users or move groups into that folder.
	 */
	private int m_nNewUserFolderID = -1;
	private int m_nNewGroupFolderID = -1;
	private int m_nDeletedUserFolderID = -1;
	private int m_nDeletedGroupFolderID = -1;
	/**
	 * Compared against 2 and 5, which the code treats as partial user syncs
	 * (ProcessFullySyncedGroups instead of ProcessUsers). It is also compared against 4 and 5, for
	 * which ProcessGroups matches existing groups but creates no new ones.
	 */
	private int m_nSyncType = -1;
	/**
	 * Set in the constructor and read again in Initialize. It is bound into almost every query,
	 * and negated when stored on new users or passed to the incomplete-user queries.
	 */
	private int m_nAuthSourceID = -1;
	private int m_nDefaultProfile = -1;
	/**
	 * Stays -1 until Initialize reads it from the source. CheckForEveryoneGroup also sets it, but
	 * only when it has just created the group.
	 */
	private int m_nEveryoneGroupID = -1;
	/**
	 * Batch size shared by several stages: new-user profile copies, temporary user and group link
	 * commits, and the chunk limit in ProcessDefaultProfilesMap. Initialize replaces any value
	 * below 1 with 1000.
	 */
	private int m_nBulkCopyNum = -1;
	/**
	 * Group IDs configured for partial syncs, read by ProcessFullySyncedGroups; each element is
	 * cast to Integer.
	 */
	private Object m_FullSyncGroups[] = null;
	/**
	 * Both stay -1 until AddUsersToLansadexDB stores a user. After that they hold the first and
	 * the most recent stored user ID, and ProcessDefaultProfilesMap uses them as the bounds of an
	 * inclusive ID range.
	 */
	private int m_nFirstUserCreated = -1;
	private int m_nLastUserCreated = -1;
	/**
	 * Count of user links added to the current batch; TempUserLinksAdd commits the batch once this
	 * reaches m_nBulkCopyNum.
	 */
	private int m_nNumTempUserLinks = 0;
	/**
	 * Batch command and transaction for user links. The command is null when no batch is open, and
	 * TempUserLinksAdd opens a new one on its next call.
	 */
	private IOKDBCommand m_TempUserLinksCommand = null;
	private IOKDBTransaction m_TempUserLinksTrans = null;
	/**
	 * Batch command, count and transaction for group-in-group links. These mirror the user link
	 * fields but are flushed by TempGroupLinksCommit.
	 */
	private IOKDBCommand m_TempGroupLinksCommand = null;
	private int m_nNumTempGroupLinks = 0;
	private IOKDBTransaction m_TempGroupLinksTrans = null;
	/**
	 * Set the first time TempGroupLinksInit runs, so a later call from ProcessMemberships does not
	 * delete the links that ProcessFullySyncedGroups has already queued.
	 */
	private boolean m_bTempGroupLinksInitialized = false;
	/**
	 * Starting totals and per-run counters read only by DoFinalLogging. Deleted counts also
	 * include users that were locked and groups that were moved rather than deleted.
	 */
	private int m_nGroupsExistingWhenSyncBegan = -1;
	private int m_nGroupsDeleted = 0;
	private int m_nGroupsCreated = 0;
	private int m_nUsersExistingWhenSyncBegan = 0;
	private int m_nUsersDeleted = 0;
	private int m_nUsersCreated = 0;
	/**
	 * Makes ShutdownProvider call the provider's Shutdown at most once per instance. This matters
	 * because both the normal path and every interrupt check call ShutdownProvider.
	 */
	private boolean m_bCalledShutdown = false;
	/**
	 * Cache of the source's users, keyed by uppercase unique name. QueryAuthSourceUsers fills it
	 * on first use, and the reconciliation steps then add new users to it and remove deleted ones.
	 * ClearInMemoryUsersCache drops it once memberships are done.
	 */
	private HashMap m_mapAuthSourceUsers = null;
	
	/**
	 * Uppercase unique names of the fully synchronized groups and the groups nested under them.
	 * ProcessMemberships skips these groups during partial user syncs because they were already
	 * reconciled.
	 */
	private HashSet m_setProcessedGroups = new HashSet();

	/**
	 * Used both as the Everyone group's mapping name prefix and, after GetLansadexName adds the
	 * source prefix, in its display name.
	 */
	private static final String LANSADEX_AUTHSOURCE_EVERYONE_IN = "Everyone in ";
	/**
	 * Separates a group's unique name from its stored signature in requests to the provider, and
	 * the marker from the signature in returned members. VerifyGroupSignature skips exactly two
	 * characters after the last occurrence, so it relies on this length.
	 */
	private static final String STR_SIGNATURE_DELIMITER = "::";
	/**
	 * Prefix of the unique name on the special member entry that carries a group signature.
	 * IsSignatureMember and the unresolved-name log filters test for it.
	 */
	private static final String STR_SIGNATURE_UNIQUENAME = "D6C3FB45-B90A-4795-A252-6403A784861F";

	// if more than this many rows are pulled from a query, we break the query into pieces
    public static int MAX_DB_ROWS_CHUNK = 100000;

    /**
     * The source ID is read here, not only in Initialize, so the refusal messages near the top of
     * PerformOperation can name the source before any other setup has run.
     */
    public PTAuthSourceAgent(InternalSession session, IPTAuthSource pAuthSource)
    {
		super("AuthSource Agent", session);
		logger = PTAutomationServer.getLogService().GetLogger(ASLogComponents.Agent, PTAuthSourceAgent.class);
		m_AuthSource = (PTAuthSource) pAuthSource;
		m_nAuthSourceID = ((IPTServerContext) m_AuthSource).GetObjectID(); // named by the refusals
    }

    /**
     * Every exit sets a result state. 282610 covers refusals, stage failures and exceptions,
     * 282611 covers interrupts, and the closing SetResultState with 282609 is reached only when no
     * return was taken inside the block. sbMessage collects the names of the finished stages so
     * interrupt and failure reports show how far the run got.
     */
    public void PerformOperation()
    {
		XPStringBuilder sbMessage = new XPStringBuilder("Authentication Source");

        // Runs on one agent instance do not overlap. The finally block resets server config
        // parameter 73, the user group property map flag and the group signature flag on every
        // exit from the block, including early returns.
        synchronized (this) {
            try
            {
                // These three checks happen before the server parameter or the global flags are
                // changed, so a refused run changes no data. The finally block still runs for
                // these returns.
                if (m_AuthSource.GetSupportsSync() == 2)
                {
                    SetResultState(282610,
                        "Authentication Source Agent could not be run for authentication source "
                                        + m_nAuthSourceID
                                        + " because it is been configured for authentication only.  SupportsSync is set to AUTHONLY.");
                    return;
                }

                if (m_AuthSource.GetSyncType() == 3)
                {
                    SetResultState(282610,
                        "Authentication Source Agent could not be run for authentication source "
                                        + m_nAuthSourceID
                                        + " because its synchronization type is set to NO SYNC. Therefore no synchronization will be run.");
                    return;
                }
                
                // A null provider also fails the instanceof test, so a source without a provider
                // is refused here.
                IAuthProvider prov = m_AuthSource.GetProvider();
                if (false == (prov instanceof ISyncProvider)) 
                {
                    SetResultState(282610,
                        "Authentication Source Agent could not be run for authentication source "
                                        + m_nAuthSourceID + " because its provider does not support synchronization.");
                    return;
                }
                m_provider = (ISyncProvider)prov;

                // Parameter 73 is set to 0 for the run; the finally block always sets it back to
                // 1.
                GetInternalSession().EditServerConfigParameter(73, new Integer(0));
                // Updates to the user-group property map are off during the group, user and
                // fully-synced-group stages. They are turned back on just before
                // ProcessMemberships.
                Global.PT_UPDATE_USERGROUPPROPMAP = false; // disable updating the usergroupprop map
                // Must run before Initialize, because Initialize copies the source's Everyone
                // group ID into m_nEveryoneGroupID. Creating the group first means that copy holds
                // the new ID rather than -1.
                if (!CheckForEveryoneGroup())
                {
                    SetResultState(282610, "CheckForEveryoneGroup failed");
                    return;
                }
                sbMessage.Append(" Made Everyone Group");

				// Initialize values
                if (!Initialize())
                {
                    SetResultState(282610, "Initialization failed");
                    return;
                }
                sbMessage.Append("; initialized");
				if (CheckForInterrupt(sbMessage)) {
				    return;
				}
				
                // sync user groups
                if (!ProcessGroups())
                {
                    SetResultState(282610, "ProcessGroups failed");
                    return;
                }
                sbMessage.Append("; processed groups");
                if (CheckForInterrupt(sbMessage)) {
                    return;
                }

                // Stays false from the user stage onward. Only the finally block sets it back to
                // true.
                Global.PT_CLEAR_GROUP_SIGNATURE = false;
                        // turn off group signature clearing during user sync
                // sync users
                if (!ProcessUsers())
                {
                    SetResultState(282610, "ProcessUsers failed");
                    return;
                }
                sbMessage.Append("; processed users");
                if (CheckForInterrupt(sbMessage)) {
                    return;
                }

                // process fully synchronized groups 
                if (!ProcessFullySyncedGroups())
                {
                    SetResultState(282610, "ProcessFullySyncedGroups failed");
                    return;
                }
                sbMessage.Append("; processed fully synced groups");
                if (CheckForInterrupt(sbMessage)) {
                    return;
                }

                // sync group memberships
                Global.PT_UPDATE_USERGROUPPROPMAP = true;
                        // re-enable updating the usergroupprop map
                if (!ProcessMemberships())
                {
                    SetResultState(282610, "ProcessMemberships failed");
                    return;
                }
                sbMessage.Append("; processed group memberships");
                if (CheckForInterrupt(sbMessage)) {
                    return;
                }

                // Memberships are the last stage that calls the provider, so it is shut down here.
                // Later interrupt checks call ShutdownProvider again, but m_bCalledShutdown turns
                // that into a no-op.
                ShutdownProvider(sbMessage);
                
                // Frees the cached user map; the remaining stages read users through their own
                // queries.
                ClearInMemoryUsersCache();
                
                if (CheckForInterrupt(sbMessage)) {
                    return;
                }

                // Applies profiles only to the ID range recorded by AddUsersToLansadexDB, so it
                // has to follow the user stages.
                if (!ProcessDefaultProfilesMap())
                {
                    SetResultState(282610, "ProcessDefaultProfilesMap failed");
                    return;
                }
                sbMessage.Append("; processed default profiles map");

                if (!DoFinalLogging())
                {
                    SetResultState(282610, "DoFinalLogging failed");
                    return;
                }
                sbMessage.Append("; finished final logging");
                sbMessage.Append("; Done!!");
            }
            catch (Exception e)
            {
                // The job log message carries the full stack trace and the finished-stage list. If
                // writing it fails, the same text goes to the logger instead, and the result state
                // then records the exception text and the stage list.
                String strJobLogErrorMsg = Global.ReplaceTokens(
                    "This job has failed due to the following exception:\r\n{0}\r\nThe job was in the following state:\r\n {1}",
                    new Object[]{
                        StringUtil.getStackTraceAsString(e),
                        sbMessage.ToString()
                    });
                try
                {
                    WriteToJobLog(2, strJobLogErrorMsg);
                }
                catch (Exception eInner)
                {
                    logger.Error(eInner,strJobLogErrorMsg);
                }
                SetResultState(282610, new StringBuffer()
                    .append("An exception has occurred: ").append(e)
                    .append(". Current operation state: ")
                    .append(sbMessage)
                    .toString());
                return;
            }
            finally // always restore the settings changed above
            {
                GetInternalSession().EditServerConfigParameter(73, new Integer(1));
                Global.PT_UPDATE_USERGROUPPROPMAP = true;
                Global.PT_CLEAR_GROUP_SIGNATURE = true;
            }
        }
		// Reaching this line means every stage succeeded, because each failure, interrupt or
		// exception path returned from inside the synchronized block.
		SetResultState(282609, sbMessage.toString());
    }

    /**
     * Only XPException from Shutdown is caught and logged as a warning, so a failing shutdown does
     * not change the result. Other exception types propagate to the caller.
     */
    private void ShutdownProvider(XPStringBuilder sbMessage)
    {
        try
        {
            if (m_provider != null && !m_bCalledShutdown)
            {
                m_provider.Shutdown();
                m_bCalledShutdown = true;
                sbMessage.Append("; shutdown provider successfully");
            }
        } catch (XPException xpe)
        {
            logger.Warn(xpe,
                    "An exception occurred while calling the Synchronization Provider's Shutdown() method.  This is usually caused by using an older AWS or custom AWS with the newest version of the Lansadex Corporate Portal.  This exception is just a warning, and does not affect the outcome of the sync.");
            sbMessage.Append("; failed to shutdown provider (non-fatal)");
        }
    }

    /**
     * Returns true after it has already shut down the provider and set the interrupted result
     * state. The caller only has to return, and the sbStatusMessage it passes in gets the shutdown
     * note appended.
     */
    private boolean CheckForInterrupt(XPStringBuilder sbStatusMessage) {
        if (IsShutdownRequested())
        {
            ShutdownProvider(sbStatusMessage);
            XPStringBuilder strbInterruptMsg = new XPStringBuilder();
            strbInterruptMsg.Append("Sync Agent Job was interrupted, the following tasks were completed before being interrupted: ");
            strbInterruptMsg.Append(sbStatusMessage);
            SetResultState(282611, strbInterruptMsg.ToString());
            return true;
        }
        return false;
    }

    /**
     * A stored ID of -1, or one that no longer matches any group, leads to creating a new group.
     * Otherwise nothing changes, and m_nEveryoneGroupID is left for Initialize to fill.
     */
    private boolean CheckForEveryoneGroup()
    {
        WriteToJobLog(2,
                "Creating the Everyone In Auth Source group (if one doesn't already exist).");
        int gid = m_AuthSource.GetEveryoneGroupID();
        boolean needToCreate = (-1 == gid);
        if (!needToCreate)
        {
            IPTQueryResult everyoneGroup = GetSession().GetUserGroups().QuerySingleObject(gid);
            if ((null == everyoneGroup) || (everyoneGroup.RowCount() < 1))
            {
                needToCreate = true;
            }
        }
        if (needToCreate)
        {
            WriteToJobLog(2, "Need to create an Everyone Group for this auth source.");
            IPTServerContext sc = (IPTServerContext)m_AuthSource.GetInterfaces("IPTServerContext");
            boolean unlock = false;
            // The source is locked only when its lock state is not already 1, and the finally
            // block unlocks it only if it was locked here. A lock held before the call is
            // therefore left in place.
            if (1 != sc.GetLockState())
            {
                sc.LockObject();
                unlock = true;
            }
            try
            {
                if (!CreateEveryoneGroup())
                {
                    WriteToJobLog(2, "Failed to create Everyone Group");
                    return false;
                }
                // Persists the Everyone group ID that CreateEveryoneGroup set on the source. This
                // runs only when creation succeeded.
                sc.Store();
                m_nEveryoneGroupID = m_AuthSource.GetEveryoneGroupID();
            } finally
            {
                if (true == unlock) sc.UnlockObject();
            }
            return true;
        }
        return true;
    }
    
    /**
     * Adds users of this authentication source that are missing from the auth source's Everyone group
     * to that group. The Everyone group must already exist for this function to work.
     */
    private void UpdateEveryoneGroupMemberships()
    {
        WriteToJobLog(0, 
                "Updating orphaned memberships in auth source Everyone Group.");

		// The group ID is bound at positions 0 and 2 and the source ID at position 1, matching the
		// order the statement expects. The method is called at the end of ProcessMemberships,
		// after the temporary links have been rebuilt.
		String query = AgentsPkgSQL.GetQuery("UPDATE_AUTHSOURCE_EVERYONE_MEMBERSHIP");
        IOKDBCommand dbCommand = GetInternalSession().CreateCommand(query);
        dbCommand.SetInt(0, m_nEveryoneGroupID);
        dbCommand.SetInt(1, m_nAuthSourceID);
        dbCommand.SetInt(2, m_nEveryoneGroupID);
        
        // Only a positive count is logged, so a run in which every user is already a member writes
        // no line.
        int nAffected = dbCommand.Execute();
        if (nAffected > 0)
        {
            WriteToJobLog(2,
                    new StringBuffer().append("Added ")
                            .append(nAffected).append(" users to the Everyone Group (ID=").append(m_nEveryoneGroupID).append(").")
                            .toString());
        }
    }

    /**
     * The group name carries the auth source prefix (GetLansadexName), while the mapping name
     * keeps the bare "Everyone in " form. Returns false when no server context is available or the
     * store yields no ID.
     */
    private boolean CreateEveryoneGroup() {
        int gid = -1;
        IPTServerContext sc = (IPTServerContext) m_AuthSource.GetInterfaces("IPTServerContext");
        if (null != sc) {
            IPTObjectManager groups = sc.GetSession().GetUserGroups();
            // The group is created in the source's new-group folder, not a fixed one.
            IPTUserGroup userGroup = (IPTUserGroup) groups.Create(m_AuthSource.GetNewGroupFolderID());
            String groupName = LANSADEX_AUTHSOURCE_EVERYONE_IN + m_AuthSource.GetName();
            // Worked example: with source prefix CORP and source name HR, the stored name is
            // CORP\Everyone in HR and the mapping name is Everyone in HR.
            userGroup.SetName(GetLansadexName(groupName));
            userGroup.SetMappingAuthName(groupName);
            userGroup.SetDescription("All users imported through this Authentication Source ("
                + m_AuthSource.GetName() + ")");
            IPTServerContext gc = (IPTServerContext) userGroup;
            gc.Store();
            gid = gc.GetObjectID();
            // The ID is set on the source before the -1 check. The caller stores the source only
            // when this method returns true, so a failed save is not persisted.
            m_AuthSource.SetEveryoneGroupID(gid);
            gc.UnlockObject();
            if (gid == -1) {
                logger.Error(
                    "PTAuthSourceAgent::CreateEveryoneGroup - unable to properly save the group.  GID returned was {0}",
                    gid);
                return false;
            }

            // existing users of this auth source get added to the new group during user reconciliation
            m_bJustCreatedEveryoneGroup = true;
            WriteToJobLog(2, new StringBuffer().append("Created a new everyone group (")
                .append("ID=")
                .append(gid)
                .append(").")
                .toString());
            return true;
        }
        logger.Error("PTAuthSourceAgent::CreateEveryoneGroup - unable to GetServerContext()");
        return false;
    }

    /**
     * Returns false without changing anything when the permission check or VerifyASSettings fails.
     * Otherwise it copies the source settings into fields, turns off auditing and resets the
     * temporary link state.
     */
    private boolean Initialize()
    {
        // only an Admin can run this job, must verify job was initialized by an Admin
        if (false == PTUser.IsUserInGroupHierarchical(GetInternalSession(),
            GetInternalSession().GetSessionInfo().GetCurrentUserID(), 1))
        {
            WriteToJobLog(2,
                    "Error in PTAuthSourceAgent::Initialize: Must be a member of Administrators group to initialize sync agent.");
            return false;
        }

        // make sure we can access the folders/users/groups involved in the process of importing the authentication
        // source (prior to doing any work)
        if (false == VerifyASSettings())
        {
            return false;
        }

        // get the folders/users/groups necessary to sync all the groups and users
        m_nNewUserFolderID = m_AuthSource.GetNewUserFolderID();
        m_nNewGroupFolderID = m_AuthSource.GetNewGroupFolderID();
        m_nDeletedUserFolderID = m_AuthSource.GetDeletedUserFolderID();
        m_nDeletedGroupFolderID = m_AuthSource.GetDeletedGroupFolderID();

        m_nSyncType = m_AuthSource.GetSyncType();
        // The source ID is read again here, although the constructor already set it from the same
        // object.
        m_nAuthSourceID = ((IPTServerContext)m_AuthSource).GetObjectID();
        m_nDefaultProfile = m_AuthSource.GetDefaultProfileForNewUsers();
        m_nEveryoneGroupID = m_AuthSource.GetEveryoneGroupID();
        m_nBulkCopyNum = m_AuthSource.GetBulkCopyNum();
        
        // m_nBulkCopyNum is a modulus in AddUsersToLansadexDB and the batch and chunk size for
        // links and profiles, so a value below 1 is replaced with 1000.
        if ( m_nBulkCopyNum < 1 )
        {
        	WriteToJobLog(2, 
        			new StringBuffer().append("Invalid bulk copy number (")
        				.append(m_nBulkCopyNum).append("; must be greater than 0.")
        				.append("  Resetting to ").append(1000).append(".")
        				.toString());
        	m_nBulkCopyNum = 1000;
        }

		// turn off auditing for the changes made by this job
		IPTAuditManager auditManager = (IPTAuditManager)this.GetInternalSession().GetSession().OpenGlobalObject(103, true);
    	auditManager.TurnOffAuditing();        

    	// reset the temporary link state
    	m_nNumTempUserLinks = 0;
		m_TempUserLinksCommand = null;
		m_nNumTempGroupLinks = 0;
		m_TempGroupLinksCommand = null;
		
		return true;
    }

    /**
     * Matches the provider's groups against the portal groups of this source by uppercase unique
     * name. Portal groups missing from the provider are deleted or moved to the deleted-groups
     * folder, and provider groups missing from the portal are created unless the sync type is 4 or
     * 5. Failures on a single group are logged and skipped. Only a failed provider call makes the
     * method return false.
     */
    private boolean ProcessGroups()
    {
        WriteToJobLog(2,
                "**********************************************************************************");
        WriteToJobLog(2, "Sync Agent is processing groups.");

        // get a list of all the auth groups already imported
        PTUserGroupManager userGroupsManager = new PTUserGroupManager(GetInternalSession());
        OpenCode.Assert(userGroupsManager != null);
        //get the list of the current groups on this auth source
        HashMap mapDeleteGroups = new HashMap();
        // The query filters on this source's ID. As read below, column 1 holds each group's ID and
        // column 1048576 its unique name.
        int propids = 1048577;
        PTQueryFilter filter = new PTQueryFilter(1);    //There is one operand
        filter.SetOperand(0, 131072);
        filter.SetOperator(0, 1);
        filter.SetValue(0, new Integer(m_nAuthSourceID));
        IPTQueryResult result = userGroupsManager.Query(propids, -1,
            1, 0, -1, filter.ToArray());
        // The starting total counts every row, including groups with IDs 51 to 99, even though
        // those are left out of mapDeleteGroups.
        m_nGroupsExistingWhenSyncBegan = result.RowCount();
        
        for(int x = 0; x < m_nGroupsExistingWhenSyncBegan; x++)
        {
            //	add group pid to the hashmap
            int groupID = result.ItemAsInt(x, 1);
            String uniqueName = result.ItemAsString(x, 1048576);

            // special groups (such as the "Everyone In" group) will not exist in the auth source
            // and thus would be deleted below, so they are not added to the map.
            if (groupID < 51
                || groupID > 99)
            {
                // Uppercasing makes matching case-insensitive: a provider name cn=Sales finds a
                // stored CN=SALES.
                uniqueName = uniqueName.toUpperCase(); // force all entries in our hash table to be upper case
                mapDeleteGroups.put(uniqueName, new Integer(groupID));
            }
        }

        // get a list of all the auth groups
        IMemberList groups = null;
        ArrayList groupsToAdd = new ArrayList();
        HashMap mapUniqueNameToObjNames = new HashMap();
        // Fetches batches until the provider returns null, an empty batch, or a batch with HasMore
        // false. The break on null skips the while test, so GetCount is never called on a null
        // list.
        do
        {
            try
            {
            	//Get the groups in batches determined by the auth source implementation.
                groups = m_provider.GetGroups();
            } catch (Exception e)
            {
                String strMsg = Global.ReplaceTokens(
                    "PTAuthSourceAgent::ProcessGroups: Call to retrieve the groups on this auth source failed.  Please check that the authentication source server is online.\n *** Exception: {0}",
                    new Object[]{StringUtil.getStackTraceAsString(e)});
                WriteToJobLog(2, strMsg);
                return false;
            }
            if (null == groups)
            {
                logger.Debug("Exiting ProcessGroups batch loop; encountered null member list.");
                break;
            }
            logger.Info("ProcessGroups: processing batch of {0} groups.", groups.GetCount());
            for (int i = 0; i < groups.GetCount(); i++)
            {
                PTAuthenticationNames names = new PTAuthenticationNames();
                names.sMappingName = groups.GetLoginName(i);
                names.sUniqueName = groups.GetUniqueName(i);
                names.sAuthName = groups.GetAuthName(i);
                names.sLansadexName = GetLansadexName(names.sMappingName);

                // is this group already in Lansadex?
                if (mapDeleteGroups.containsKey(names.sUniqueName.toUpperCase())) // this group is already associated
                {
                    mapDeleteGroups.remove(names.sUniqueName.toUpperCase());
                    WriteToJobLog(0, new StringBuffer()
                        .append("Authentication source sync agent found an existing Corporate Portal Group corresponding to authentication source user group '")
                        .append(names.sUniqueName)
                        .append("'")
                        .toString());
                } else
                { // not in Lansadex, add it only if not doing a partial groups sync
                    // Sync types 4 and 5 still match and keep existing groups; they only skip
                    // queuing new ones.
                    if ((4 != m_nSyncType)
                        && (5 != m_nSyncType))
                    {
                        groupsToAdd.add(names.sUniqueName);
                    }
                }

                // add auth group to hashmap we use later for creating groups
                mapUniqueNameToObjNames.put(names.sUniqueName.toUpperCase(), names);
            }
        } while (groups.GetCount() != 0 && groups.HasMore());

        // process deleted groups
        IPTAdminCatalog adminCatalog = GetSession().GetAdminCatalog();
        IPTObject userGroup;
        Iterator it = mapDeleteGroups.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry entry = (Map.Entry)it.next();
            String key = (String)entry.getKey();
            
            int value = ((Integer)entry.getValue()).intValue();
            // A deleted-groups folder ID of 0 means delete; any other value means move into that
            // folder.
            if (0 == m_nDeletedGroupFolderID) // this group should be deleted
            {
                WriteToJobLog(1, new StringBuffer()
                    .append("Authentication source sync agent is deleting Group '").append(key).append(
                        "' from the Corporate Portal because it was not found on this authentication source (could have been deleted).")
                    .toString());
                try
                {
                    userGroupsManager.Delete(value);
                    m_nGroupsDeleted++;
                } catch (Exception e)
                {
                    String strMsg = Global.ReplaceTokens("WARNING: Authentication source sync agent was unable to delete a group (ID={0}).\n *** Exception: {1}", 
                    		new Object[]{new Integer(value), StringUtil.getStackTraceAsString(e)});
                    WriteToJobLog(2, strMsg);
                }
            } else
            { // group should be moved
                int oldFolderID;
                userGroup = (IPTObject)userGroupsManager.Open(value, false);
                oldFolderID = userGroup.GetAdminFolderID();   
                // A group already sitting in the deleted-groups folder is logged and left alone,
                // and it does not count toward m_nGroupsDeleted.
                if (oldFolderID == m_nDeletedGroupFolderID)
                {
                    WriteToJobLog(1, new StringBuffer()
                        .append("Authentication source sync agent could not find the Group '")
                        .append(key)
                        .append("' (ID=").append(value).append(") on this authentication source ")
                        .append("(could have been deleted), but the group has already been moved to the deleted groups folder. ")
                        .append("Skipping this group.")
                        .toString());
                } else
                {
                    WriteToJobLog(1, new StringBuffer()
                        .append("Authentication source sync agent is moving the Group ")
                        .append("'").append(key).append("' (ID=").append(value).append(") ")
                        .append("to the deleted groups folder because it was not found on this authentication source (could have been deleted).")
                        .toString());
                    // Row 0 holds the value 2 and row 1 the group ID, with one column per object
                    // being moved.
                    Object moveObjects[][] = new Object[2][1];
                    moveObjects[0][0] = new Integer(2);
                    moveObjects[1][0] = new Integer(value);
                    try
                    {
                        adminCatalog.MoveObjectsBetweenAdminFolders(moveObjects, oldFolderID,
                            m_nDeletedGroupFolderID);
                        // Moved groups count as deleted in the final statistics.
                        m_nGroupsDeleted++;
                    } catch (Exception e)
                    {
                        String strMsg = Global
                            .ReplaceTokens(
                                "WARNING: Authentication source sync agent was unable to move a group (ID={0}) into the deleted groups folder (Admin Folder ID {1}); please verify that this folder exists.\n *** Exception: {2}",
                                new Object[]{
                                    new Integer(value),
                                    new Integer(m_nDeletedGroupFolderID),
                                    StringUtil.getStackTraceAsString(e)
                                });
                        WriteToJobLog(2, strMsg);
                    }
                }
            }
        }
        // create new groups
        String sUniqueName;
        PTAuthenticationNames objNames;
        int nTotalGroups = groupsToAdd.size();
        // Worked example: 25 new groups give 25/10+1 = 3. At i = 23 only 2 remain, so it is called
        // with 2, and at i = 24 with 1. From 10000 groups up the value is capped at 1000.
        int nNumIDs = (nTotalGroups / 10) + 1;
        if (nNumIDs > 1000)
        {
            nNumIDs = 1000;
        }
        userGroupsManager.InitializeBulkAllocateIDs(nNumIDs);
        // Locking stays off only while groups are created; the finally block turns it back on even
        // if creation throws.
        userGroupsManager.DisableLocking();
        
        try
        {
	        for (int i = 0; i < nTotalGroups; i++)
	        {
	            if (nTotalGroups - i < nNumIDs)
	            {
	                userGroupsManager.InitializeBulkAllocateIDs(nTotalGroups - i);
	            }
	           
	            IPTUserGroup newGroup = (IPTUserGroup)userGroupsManager.Create(m_nNewGroupFolderID);
	            IPTServerContext pGroupSC = (IPTServerContext)newGroup;
	            
	            //associate this group with this authentication source
	            newGroup.SetAuthenticationSourceID(m_nAuthSourceID);
	            sUniqueName = (String)groupsToAdd.get(i);
	            // find HashMap object
	            objNames = (PTAuthenticationNames)(mapUniqueNameToObjNames.get(sUniqueName
	                .toUpperCase()));
	            // A missing map entry means the created group object is never stored, so no group
	            // is added for that name.
	            if (null == objNames)
	            {
	                String strMsg = Global
	                    .ReplaceTokens(
	                        "ERROR: PTAuthSourceAgent::ProcessGroups: Serious error when looking up group {0} in a map.  Please contact Lansadex Technical Support.",
	                        new Object[]{sUniqueName});
	                WriteToJobLog(2, strMsg);
	            } else
	            {
	                String strCreateMsg = Global.ReplaceTokens(
	                    "Authentication source sync agent is creating a Corporate Portal Group '{0}' ('{1}')",
	                    new Object[]{objNames.sLansadexName, objNames.sUniqueName});
	                WriteToJobLog(1, strCreateMsg);
	                try
	                { // exception if invalid settings for the group's name
	                    newGroup.SetAuthenticationGroup(sUniqueName);
	                    newGroup.SetName(objNames.sLansadexName);
	                    newGroup.SetDescription(sUniqueName);
	                    newGroup.SetMappingAuthName(objNames.sMappingName);
	                    newGroup.SetUniqueAuthName(objNames.sUniqueName);
	                    // set the options for the store
	                    pGroupSC.SetServerContextSettings(1, 0);
	                    try
	                    { // exception: can't store group name if it already exists in Lansadex
	                        // A failed Store, such as a name clash, skips only this group; the
	                        // loop carries on with the rest.
	                        pGroupSC.Store();
	                        m_nGroupsCreated++;
	                    } catch (Exception e)
	                    {
	                    	String strMsg = Global.ReplaceTokens("WARNING: Authentication source sync agent could not store user group '{0}' ('{1}').  This group name may have already been used in the Lansadex system.  Please check the configuration of this authentication source to make sure that it is returning unique group names.  Sync agent will skip importing this group.", 
	                        	new Object[]{objNames.sLansadexName, objNames.sUniqueName});
	                    	WriteToJobLog(2,strMsg);
	                    	strMsg = Global.ReplaceTokens("***** Exception: {0}",new Object[]{StringUtil.getStackTraceAsString(e)}); 
	                        WriteToJobLog(0,strMsg);
	                    }
	
	                    newGroup = null;
	                    pGroupSC = null;
	                } catch (Exception e)
	                {
	                    String strMsg = Global
	                        .ReplaceTokens(
	                            "WARNING: Authentication source sync agent detected a problem creating user group '{0}' ('{1}').  Usually this type of error occurs because the name of the group is longer than 255 characters, or the name of the group is blank.  Note that the 255 character limit includes the auth source category prefix string.  Sync agent will skip importing this user group.\n *** Exception: {2}",
	                            new Object[]{
	                                objNames.sLansadexName,
	                                objNames.sUniqueName,
	                                StringUtil.getStackTraceAsString(e)
	                            });
	                    WriteToJobLog(2, strMsg);
	                }
	            }
	        }
	        
			return true;
        }
        finally
        {
	        userGroupsManager.EnableLocking();
        }
    }

	/**
	 * Prints start totals, changes and resulting totals, then warns about suspicious results. The
	 * current user count is existing minus deleted plus created, for example 100 − 40 + 45 = 105,
	 * and groups are counted the same way.
	 */
	private boolean DoFinalLogging()
	{
		// Write summary statistics
		WriteToJobLog(2,
				"**********************************************************************************");
		WriteToJobLog(2,
				"Sync Agent has finished the synchronization.");
		WriteToJobLog(2, "***JOB STATISTICS***");
		WriteToJobLog(2,
				new StringBuffer().append("When the sync began, ")
					.append(m_nUsersExistingWhenSyncBegan)
					.append(" users and ").append(m_nGroupsExistingWhenSyncBegan)
					.append(" groups had already been imported by this authentication source.").toString());
		WriteToJobLog(2,
				new StringBuffer().append("A total of ").append(m_nUsersDeleted)
					.append(" users were deleted or disabled, and ").append(m_nUsersCreated)
					.append(" users were created, during this run of the sync.").toString());
		WriteToJobLog(2,
			new StringBuffer().append("A total of ").append(m_nGroupsDeleted)
					.append(" groups were deleted or moved, and ").append(m_nGroupsCreated)
					.append(" groups were created, during this run of the sync.").toString());
		WriteToJobLog(2,
			new StringBuffer().append("There are now ")
					.append(m_nUsersExistingWhenSyncBegan - m_nUsersDeleted + m_nUsersCreated)
					.append(" users and ").append(m_nGroupsExistingWhenSyncBegan - m_nGroupsDeleted + m_nGroupsCreated)
					.append(" groups that have been imported by this authentication source.").toString());
		WriteToJobLog(2,
				"**********************************************************************************");
		// Warns when created and deleted users nearly cancel out. Example: 45 created and 40
		// deleted give |5| < (int)(45 × 0.25) = 11, so the warning is written. With 0 created the
		// right side is 0 and the test is false.
		if (Math.abs(m_nUsersCreated - m_nUsersDeleted) < (int)(m_nUsersCreated * 0.25))
		{
			WriteToJobLog(2,
					"**********************************************************************************");
			WriteToJobLog(
				2,
				"***WARNING***: The synchronization agent found that the number of users created was very close to the number of users deleted.\nIf you have recently changed a large portion of your directory, then you may ignore this warning, since in this case the synchronization agent is simply changing a large portion of what is in the Lansadex database to match the new information in your directory.\nHowever, if your directory has remained relatively unchanged, then this probably points to a problem with your configuration of the authentication source.  Some configuration problems will cause every user to be deleted and re-created on each sync.\nIf you see this warning every time you run the sync, then most likely there is a problem with your sync configuration, and you will need to troubleshoot this issue.\nThe most common cause of this problem is, in the case of an LDAP synchronization, that the user query base and filter are incorrect, and the synchronization is running in partial sync mode.  You should try running the sync in full sync mode and make sure this works.\nAlso, in the case of an LDAP sync, the problem may be that the LDAP query size and time limit settings on the LDAP directory are incorrect.\nPlease look in Lansadex's synchronization troubleshooting guides, or contact Lansadex technical support, for more information.\n");
			WriteToJobLog(2,
					"**********************************************************************************");
		}
		if (0 == m_nUsersExistingWhenSyncBegan - m_nUsersDeleted + m_nUsersCreated)
		{
			WriteToJobLog(2,
					"**********************************************************************************");
			WriteToJobLog(
				2,
				"***WARNING***: The synchronization agent did not import any users.  If this is incorrect, please check the user query base and filter.  Also, check that Lansadex can connect to the authentication source by clicking the 'Validate' button in the authentication source editor.");
			WriteToJobLog(2,
					"**********************************************************************************");
		}
		if (0 == m_nGroupsExistingWhenSyncBegan - m_nGroupsDeleted + m_nGroupsCreated)
		{
			WriteToJobLog(2,
					"**********************************************************************************");
			WriteToJobLog(
				2,
				"***WARNING***: The synchronization agent did not import any groups.  If this is incorrect, please check the user group query base and filter.  Also, check that Lansadex can connect to the authentication source by clicking the 'Validate' button in the authentication source editor.");
			WriteToJobLog(2,
					"**********************************************************************************");
		}
		return true;
	}
	
	/**
	 * For sync types other than 2 and 5, enumerates every user from the provider and reconciles
	 * them all against the portal. For types 2 and 5 it returns true without doing anything.
	 * Returns false only when enumeration throws, and in that case no user is added, changed or
	 * removed.
	 */
	private boolean ProcessUsers()
	{
		if ((m_nSyncType != 2) && (m_nSyncType != 5))
		{ // Full User sync
			WriteToJobLog(2,
					"**********************************************************************************");
			WriteToJobLog(2, "Sync Agent is processing users.");
			// Clears rows left by earlier incomplete imports before QueryAuthSourceUsers builds
			// the cache, so those users never enter it.
			ClearFailedUserImports();
			HashMap mapUsersInPortalDB = QueryAuthSourceUsers();
			m_nUsersExistingWhenSyncBegan = mapUsersInPortalDB.size();
			ArrayList authSourceUniqueNames = new ArrayList();
			HashMap mapUniqueNameToObjNames = new HashMap();
			try {
				HashSet setProcessedGroups = new HashSet();
				// A null group name selects the full GetUsers enumeration. The two member-map
				// arguments must also be null here, because the recursive method uppercases the
				// group name whenever they are not null.
				ProcessUsersRecursive(null, authSourceUniqueNames, mapUniqueNameToObjNames, mapUsersInPortalDB, setProcessedGroups, null, null);
			} catch (Exception e) {
				
				String strMsg = Global
					.ReplaceTokens(
						"PTAuthSourceAgent::ProcessUsers: Call to retrieve the users on this auth source failed.  Please check that the authentication source server is online.\n *** Exception: {0}",
					new Object[]{
						StringUtil.getStackTraceAsString(e)
					});
				WriteToJobLog(2, strMsg);
				return false;
			}
			ReconcileUsers(mapUsersInPortalDB, authSourceUniqueNames, mapUniqueNameToObjNames);
		}
		return true;
	}
	
	/**
	 * The three statements run in order: fix search status rows, delete folder entries, then
	 * delete the user rows. Each is keyed by the negated source ID, the same value
	 * AddUsersToLansadexDB stores on new users.
	 */
	private void ClearFailedUserImports() {
		// fix up the users where the search status row wasn't updated during a failed import
		IOKDBCommand command = GetInternalSession().CreateCommand(AgentsPkgSQL.GetQuery("UPDATE_SEARCH_STATUS_INCOMPLETE_USERS"));
		command.SetInt(0, -m_nAuthSourceID);
		int nAffected = command.Execute();
		if (nAffected > 0) {
			WriteToJobLog(0,
					new StringBuffer().append("Sync Agent updated PTSEARCHSTATUS for ").append(nAffected)
							.append(" users who were incompletely imported during a previous sync that may have been interrupted or that failed.").toString());
		}
		// delete leftover PTAdminFolderObjects rows created for users that were incompletely imported
		command = GetInternalSession().CreateCommand(AgentsPkgSQL.GetQuery("DELETE_ADMINFOLDER_OBJECTS_INCOMPLETE_USERS"));
		command.SetInt(0, -m_nAuthSourceID);
		nAffected = command.Execute();
		if (nAffected > 0) {
			WriteToJobLog(0,
					new StringBuffer().append("Sync Agent deleted PTADMINFOLDEROBJECTS entries for ").append(nAffected)
							.append(" users who were incompletely imported during a previous sync that may have been interrupted or that failed.").toString());
		}
		
		// delete users who weren't completely imported during a failed sync
		command = GetInternalSession().CreateCommand(AgentsPkgSQL.GetQuery("DELETE_INCOMPLETE_USERS"));
		command.SetInt(0, -m_nAuthSourceID);
		nAffected = command.Execute();
		if (nAffected > 0) {
			WriteToJobLog(2,
					new StringBuffer().append("Sync Agent deleted ").append(nAffected)
						.append(" users who were incompletely imported during a previous sync that may have been interrupted or that failed.").toString());
		}
	}
	
	/**
	 * Sorts each remote unique name into one of two paths. A name already in the portal map is
	 * reconciled and removed from that map, and a name not in it is queued for creation. Whatever
	 * is left in the portal map is then deleted or locked. Example: portal {A, B} and remote {B,
	 * C} give B reconciled, C created and A removed.
	 */
	private void ReconcileUsers(HashMap mapAllUsersInPortalDB, List listUniqueNamesInRemoteRepo, HashMap mapUsersInRemoteRepo)
	{
		List usersToAdd = new ArrayList();
		IPTObjectManager userManager = GetSession().GetUsers();
			
		Iterator it = listUniqueNamesInRemoteRepo.iterator();
		while (it.hasNext()) {
			String uniqueName = (String) it.next();
			
			// Skip group signature entries.  We will never create users for these.
			if (IsSignatureMember(uniqueName)) {
				continue;
			}

			// Lookups use the uppercase unique name, matching how AddObjInfoToMap keys the map.
			PTSyncInfo lansadexInfo = (PTSyncInfo) mapAllUsersInPortalDB.get(uniqueName.toUpperCase());
			if (lansadexInfo == null) {
				usersToAdd.add(uniqueName);
			} else {
				ReconcileSingleUser(userManager, mapUsersInRemoteRepo, lansadexInfo, uniqueName);
				mapAllUsersInPortalDB.remove(uniqueName.toUpperCase());
			}
		}
		// Deletes run before adds, and queued links are committed last so Everyone links for both
		// matched and new users reach the membership table.
		DeleteUsersFromLansadexDB(mapAllUsersInPortalDB);
		AddUsersToLansadexDB(mapUsersInRemoteRepo, usersToAdd);

		// make sure all memberships are committed to the database
		TempUserLinksCommit();
	}

	/**
	 * authSourceInfo is never null here, because ProcessUsersRecursive adds a name to the list
	 * only together with its map entry. The user is opened and rewritten only when its portal name
	 * or auth name differs from what the provider reports.
	 */
	private void ReconcileSingleUser(IPTObjectManager userManager, HashMap mapUniqueNameToObjNames, PTSyncInfo lansadexInfo, String uniqueName) {
		PTAuthenticationNames authSourceInfo = (PTAuthenticationNames) mapUniqueNameToObjNames
				.get(uniqueName.toUpperCase());
		if (!authSourceInfo.sLansadexName.equals(lansadexInfo.lansadexName)
				|| !authSourceInfo.sAuthName.equals(lansadexInfo.authName)) {
			IPTUser user = null;
			try {
				// Open with exclusive lock
				user = (IPTUser) userManager.Open(lansadexInfo.objectID, true);
				user.SetLoginName(authSourceInfo.sLansadexName);
				user.SetMappingAuthName(authSourceInfo.sMappingName);
				user.SetAuthenticationUser(authSourceInfo.sAuthName);
				IPTServerContext sc = (IPTServerContext) user;
				sc.Store();
		
				String strChangeNameMsg = "Authentication source sync agent found that user '{0}' ('{1}', ID={2}) has changed his or her name.";
				strChangeNameMsg = Global.ReplaceTokens(strChangeNameMsg, new Object[] { authSourceInfo.sLansadexName,
						authSourceInfo.sUniqueName, lansadexInfo.objectID });
				WriteToJobLog(1, strChangeNameMsg);
			} catch (Exception e) {
				String strMsg = Global
						.ReplaceTokens(
								"WARNING: Sync agent found that user '{0}' ('{1}', ID={2}) has changed his/her name, but could not open the user.  This user may be locked.  Sync agent will skip synchronization of this user.\n *** Exception: {3}",
								new Object[] { authSourceInfo.sLansadexName, authSourceInfo.sUniqueName,
										XPConvert.ToString(lansadexInfo.objectID),
										StringUtil.getStackTraceAsString(e) });
				WriteToJobLog(1, strMsg);
			} finally {
				IPTServerContext sc = (IPTServerContext) user;
				if (user != null && sc.GetLockState() == 1) {
					sc.UnlockObject();
				}
			}
		}
		// Existing users get their Everyone link here only in a run that has just created the
		// group. New users get theirs in AddUsersToLansadexDB.
		if(m_bJustCreatedEveryoneGroup)
		{
			TempUserLinksAdd(lansadexInfo.objectID, m_nEveryoneGroupID);
		}
		WriteToJobLog(0, new StringBuffer()
				.append("Authentication source sync agent found an existing Corporate Portal User corresponding to authentication source user '")
				.append(uniqueName)
				.append("'")
				.toString());
	}
	
	/**
	 * Each remaining entry is either deleted, when the deleted-users folder ID is 0, or locked
	 * with a message that depends on the sync type. Either way it counts as deleted and is removed
	 * from the cached user map. A failure on one user is logged and the loop moves on.
	 */
	private void DeleteUsersFromLansadexDB(HashMap mapDeleteUsers)
	{
		// all that remains in mapDeleteUsers should be deleted or disabled
		IPTObjectManager pUserManager = GetSession().GetUsers();
		PTSyncInfo info;
		String key;
		
		
		Iterator nextPosition = mapDeleteUsers.keySet().iterator();
	    while (nextPosition.hasNext())
		{
	    	key = (String) nextPosition.next();
    		info = (PTSyncInfo) mapDeleteUsers.get(key);
		    
			if (0 == m_nDeletedUserFolderID) // user should be deleted
			{
				String strDelMsg = "Authentication source sync agent is deleting the user '{0}' ('{1}', ID={2}) from the Corporate Portal because it was not found on this authentication source (could have been deleted).";
				strDelMsg = Global.ReplaceTokens(strDelMsg, new Object[] { info.lansadexName, key,
						XPConvert.ToString(info.objectID) });
				WriteToJobLog(1, strDelMsg);
				try {
					pUserManager.Delete(info.objectID);
					m_nUsersDeleted++;
				} catch (Exception e) {
					String strErrMsg = "Unable to delete the user '{0}' ('{1}', ID={2}), an error has occurred.\n *** Exception: {3}";
					strErrMsg = Global.ReplaceTokens(strErrMsg, new Object[] { info.lansadexName, key,
							XPConvert.ToString(info.objectID),
							StringUtil.getStackTraceAsString(e) });
					WriteToJobLog(2, strErrMsg);
				}
			} else {
				String strDisableMsg = "Authentication source sync agent is disabling the user '{0}' ('{1}', ID={2}) in the Corporate Portal because it was not found on this authentication source (could have been deleted).";
				strDisableMsg = Global.ReplaceTokens(strDisableMsg, new Object[] { info.lansadexName, key,
						XPConvert.ToString(info.objectID) });
				WriteToJobLog(1, strDisableMsg);
				
				try {
					// full user sync and partial user sync use different lock messages
					if(m_nSyncType != 2 && m_nSyncType != 5)
						PTUser.LockUserAccount(info.objectID, "This user has been locked by a User Synchronization Job.", false, GetInternalSession());
					else
					{
						PTUser.LockUserAccount(info.objectID, "An administrator manually locked this account.", false, GetInternalSession());
					}
					m_nUsersDeleted++;
				} catch (Exception e) {
					String strErrMsg = "Unable to lock the user '{0}' ('{1}', ID={2}), an error has occurred.\n *** Exception: {3}";
					strErrMsg = Global.ReplaceTokens(strErrMsg, new Object[] { info.lansadexName, key,
							XPConvert.ToString(info.objectID),
							StringUtil.getStackTraceAsString(e) });
					WriteToJobLog(2, strErrMsg);
				}
			}
			//delete user from cache so we know not to try to secondary sync them again later
			m_mapAuthSourceUsers.remove(key);
		}
	}
	
	/**
	 * Runs in one transaction. In default-profiles-map mode it copies group memberships; otherwise
	 * it copies the default new-user profile. Any exception rolls back and is logged, so a failed
	 * copy never stops the user stage.
	 */
	private void BulkCopyDefaultUserProfile()
	{
		// now copy the profile of the default user to the portal users
		IOKDBTransaction trans = GetInternalSession().BeginTrans();

		try
		{
			if ( m_AuthSource.GetUseDefaultProfilesMap() )
				PTMyPages.BulkCopyDefaultGroupMemberships(GetInternalSession(), m_nAuthSourceID, trans);
			else
				PTMyPages.BulkCopyUserProfile(	GetInternalSession(), m_nDefaultProfile, 
												m_nAuthSourceID, trans, true);
			//bulk copying the default user's profile and links,
			GetInternalSession().CommitTrans(trans);
		}
		catch(Exception e)
		{
			GetInternalSession().RollbackTrans(trans);
			logger.Error(e,
					"PTAuthSourceAgent::ProcessUsers failed to properly update some user profiles and memberships");
		}
	}
	
	/**
	 * Creates one portal user per queued unique name, with IDs allocated in bulk and with locking
	 * and ACL storing turned off. It queues each stored user's Everyone link, adds it to the cache
	 * and records its ID in the created range, and copies default profiles in batches of
	 * m_nBulkCopyNum. Users whose names cannot be set or stored are logged and skipped.
	 */
	private void AddUsersToLansadexDB(HashMap mapUniqueNameToObjNames, List usersToAdd)
	{
		String sUniqueName;
		PTAuthenticationNames objNames;
		
		PTUserManager userManager = new PTUserManager(GetInternalSession());
		int totalUsers = usersToAdd.size();
		//Allocate a chunk of IDs in one transaction for the users we're adding.  We'll go through this
		//several times if there's a huge set of users to create.
		int numIDs = (totalUsers / 10) + 1;
	    if (numIDs > 1000)
	    {
	        numIDs = 1000;
	    }
	    userManager.InitializeBulkAllocateIDs(numIDs);
		userManager.DisableLocking();
		userManager.DisableStoreACL();		
		for (int i = 0; i < totalUsers; i++) {
			if (totalUsers - i < numIDs) {
		        userManager.InitializeBulkAllocateIDs(totalUsers - i);
		    }

			IPTUser newUser = (IPTUser) userManager.Create(m_nNewUserFolderID);
			IPTServerContext pUserSC = (IPTServerContext) newUser;
			
			//associate this user with this authentication source
			int userAuthSrcID = -m_nAuthSourceID;
			newUser.SetAuthenticationSourceID(userAuthSrcID);
			sUniqueName = (String) usersToAdd.get(i);
			// find HashMap object
			objNames = (PTAuthenticationNames) (mapUniqueNameToObjNames.get(sUniqueName.toUpperCase()));
			if (null == objNames) {
				String strMsg = Global
						.ReplaceTokens(
								"ERROR: PTAuthSourceAgent::AddUsersToLansadexDB: Serious error when looking up user {0} in a hash table.  Please contact Lansadex Technical Support.",
								new Object[] { sUniqueName });
				WriteToJobLog(2, strMsg);
			} else {
				String strCreateUserMsg = "Authentication source sync agent is creating a Corporate Portal User '{0}' ('{1}').";
				strCreateUserMsg = Global.ReplaceTokens(strCreateUserMsg, new Object[] { objNames.sLansadexName,
						objNames.sUniqueName });
				WriteToJobLog(1, strCreateUserMsg);
				try { // exception if invalid settings for the user's name
					newUser.SetAuthenticationUser(objNames.sAuthName);
					newUser.SetName(objNames.sLansadexName);
					newUser.SetDescription((String) usersToAdd.get(i));
					newUser.SetMappingAuthName(objNames.sMappingName);
					newUser.SetUniqueAuthName(objNames.sUniqueName);
					// set the options for the store
					pUserSC.SetServerContextSettings(1, 0);
					try { // exception: can't store user name if it already exists in Lansadex
						pUserSC.Store();
						m_nUsersCreated++;
						int objectID = pUserSC.GetObjectID();
						// Every stored user gets an Everyone link queued, not only when the group
						// was just created.
						TempUserLinksAdd(objectID, m_nEveryoneGroupID);
						// Adds the new user to the cached map so InitMemberCaches and the
						// membership stages can resolve it without another query.
						AddSingleUserToMap(objectID, objNames.sMappingName, objNames.sAuthName, objNames.sUniqueName, m_mapAuthSourceUsers);
						if (0 > m_nFirstUserCreated) {
							m_nFirstUserCreated = objectID;
						}
						m_nLastUserCreated = objectID;
					} catch (Exception e) {
						String strMsg = Global.ReplaceTokens(
								"WARNING: Authentication source sync agent could not store user '{0}' ('{1}').  This user name may have already been used in the Lansadex system.  Please check the configuration of this authentication source to make sure that it is returning unique user names.  Sync agent will skip importing this user.",
								new Object[] { objNames.sLansadexName, objNames.sUniqueName });
						WriteToJobLog(2, strMsg);
						strMsg = Global.ReplaceTokens("***** Exception: {0}", new Object[] { StringUtil
								.getStackTraceAsString(e) });
						WriteToJobLog(0, strMsg);
					}
	
					newUser = null;
					pUserSC = null;
				} catch (Exception e) {
					String strMsg = Global
							.ReplaceTokens(
									"WARNING: Authentication source sync agent detected a problem with user '{0}' ('{1}').  Usually this type of error occurs because the name of the user is longer than 255 characters, or the name of the user is blank.  Note that the 255 character limit includes the auth source category prefix string.  Sync agent will skip importing this user.\n *** Exception: {2}",
									new Object[] { objNames.sLansadexName, objNames.sUniqueName,
											StringUtil.getStackTraceAsString(e) });
					WriteToJobLog(2, strMsg);
				}
				//Copy the default user profile for the ones we just created if we've
				//reached our batch number
				if ( ((i + 1) % m_nBulkCopyNum) == 0)
				{
					BulkCopyDefaultUserProfile();
				}
			}
		}
		//copy the profile for any users not covered by the batches above
		BulkCopyDefaultUserProfile();
		//... and now we can cleanup, setting the dirty flag for this Everyone group in the DB,
		//as well as updating its modification time
		userManager.EnableLocking();
		userManager.EnableStoreACL();
		
		// The Everyone group is marked changed and dirty once per call, after all creations, and
		// it is passed as a negated ID to SetPropertyIsDirty.
		PTUserGroup.UpdateLastModified(m_nEveryoneGroupID,GetInternalSession(),null);
		PTUserGroup.SetPropertyIsDirty( GetInternalSession(), null, -m_nEveryoneGroupID);
	}

	/**
	 * This function retrieves users from the sync provider. Pass null for groupName if you want to do a full users sync,
	 * i.e. retrieve all users from the provider.
	 */
	private void ProcessUsersRecursive(String groupName, List authSourceUniqueNames, HashMap mapUniqueNameToObjNames,
        HashMap mapUsersInPortalDB, Set setProcessedGroups,
        HashMap mapOfMapsToGroupMembers, HashMap mapOfMapsToUserMembers) {
        
        GetSession();
        
		// When the two member maps are not null, groupName must not be null, since it is
		// uppercased to key them.
		boolean fullSync = (groupName == null);
		IMemberList members = null;
        String sLoginName;
		String sAuthName;
        String sLansadexName;
        String sUniqueName;
        PTAuthenticationNames tmp = null;
        PTAuthenticationNames names;
        do
        {  
            // get a batch of members
            if (fullSync)
            {
                members = m_provider.GetUsers();
            }
            else
            {
                members = m_provider.GetMembers(groupName);
            }
            if (null == members)
            {
                logger.Debug("Exiting ProcessUsersRecursive batch loop; encountered null member list.");
                break;
            }
            logger.Info("ProcessUsersRecursive: processing batch of {0} members.", members.GetCount());
            
            HashMap mapOfGroupMembers = null;
            // Per-group maps are created on first use and reused across batches and repeat calls.
            // This way, all members of one group accumulate under a single uppercase key.
            if (mapOfMapsToGroupMembers != null)
            {
                // get map of group member names for this group name
                mapOfGroupMembers = (HashMap) mapOfMapsToGroupMembers.get(groupName.toUpperCase());

                // if it not already in there, then put it in there
                if (mapOfGroupMembers == null)
                {
                    mapOfGroupMembers = new HashMap();
                    mapOfMapsToGroupMembers.put(groupName.toUpperCase(), mapOfGroupMembers);
                }
            }

            HashMap mapOfUserMembers = null;
            if (mapOfMapsToUserMembers != null)
            {
                // get map of UserName members for this group name
                mapOfUserMembers = (HashMap) mapOfMapsToUserMembers.get(groupName.toUpperCase());

                // if it not already in there, then put it in there
                if (mapOfUserMembers == null)
                {
                    mapOfUserMembers = new HashMap();
                    mapOfMapsToUserMembers.put(groupName.toUpperCase(), mapOfUserMembers);
                }
            }
            
            // loop through them
            for (int i = 0; i < members.GetCount(); i++)
            {
                // Nested groups are enumerated by recursion, so the recursion depth equals the
                // nesting depth of the groups reported.
                if (members.IsGroup(i)) // a real group
                {
                    sUniqueName = members.GetUniqueName(i);

                    // The processed-group set keeps each group from being enumerated more than
                    // once and stops cycles: a group nested inside itself is found in the set and
                    // not entered again.
                    if (!setProcessedGroups.contains(sUniqueName.toUpperCase()))
                    {
                        // add it to the setProcessedGroups so it's only processed once...
                        setProcessedGroups.add(sUniqueName.toUpperCase());

                        if (mapOfGroupMembers != null)
                        {
                            mapOfGroupMembers.put(sUniqueName, sUniqueName);
                        }
                        // enumerate this specific group
                        ProcessUsersRecursive(sUniqueName, authSourceUniqueNames, mapUniqueNameToObjNames,
                                mapUsersInPortalDB, setProcessedGroups, mapOfMapsToGroupMembers, mapOfMapsToUserMembers);
                    }
                    else
                    {
                        // already processed group: enumerated once, but a child of every parent
                        if (mapOfGroupMembers != null) mapOfGroupMembers.put(sUniqueName, sUniqueName);
                        logger.Info(new StringBuffer()
                        .append("PTAuthSourceAgent::ProcessUsersRecursive, already processed group ")
                        .append(sUniqueName).append(".").toString());
                    }
                    
                } // if this is really a group
                else
                { // a user

                    // add it to authSourceUniqueNames and mapUniqueNameToObjNames
                    sLoginName = members.GetLoginName(i);
                    sUniqueName = members.GetUniqueName(i);
                    sAuthName = members.GetAuthName(i);
                    
                    // Users with a null or empty login name are logged and left out entirely, so
                    // they are never created or matched.
                    if (null == sLoginName || 0 == sLoginName.length())
                    {
                        logger.Error(new StringBuffer()
                            .append("PTAuthSourceAgent::ProcessUsersRecursive, skipping user because it has an empty name; unique name is \"")
                            .append(sUniqueName).append("\" and auth name is \"")
                            .append(sAuthName).append("\".")
                            .toString());

                        continue;
                    }

                    // prepend the auth source prefix
                    sLansadexName = GetLansadexName(sLoginName);
                    names = new PTAuthenticationNames();
                    names.sUniqueName = sUniqueName;
                    names.sMappingName = sLoginName;
                    names.sAuthName = sAuthName;
                    names.sLansadexName = sLansadexName;
                    tmp = (PTAuthenticationNames)(mapUniqueNameToObjNames.get(names.sUniqueName
                        .toUpperCase()));
                    // A user reached through several groups is added to the list only once. The
                    // per-group member map still records the user under every group.
                    if (tmp == null)
                    {
                        // if this user is not yet added to the list, add it
                        authSourceUniqueNames.add(names.sUniqueName);
                        mapUniqueNameToObjNames.put(names.sUniqueName.toUpperCase(), names);
                    }

                    if (mapOfUserMembers != null)
                    {
                        mapOfUserMembers.put(names.sUniqueName, names.sUniqueName);
                    }
                        
                } // else not a group
            } // for each object returned in member list

            // A break inside the do-while: an empty batch or HasMore false ends enumeration for
            // this group. A null list was already handled by the earlier break.
            if ((members.GetCount() == 0) || (!members.HasMore()))
            {
                break;
            }
        } while (true);
    }

	private String GetLansadexName(String sLoginName)
	{
		StringBuffer sb = new StringBuffer(sLoginName.length() + 16);
		sb.append(m_AuthSource.GetPrefixString()).append('\\').append(sLoginName);
		return sb.toString();
	}

	/**
	 * Reconciles the direct memberships of every portal group of this source against the provider.
	 * Fully synchronized groups are skipped in partial syncs, since that stage already handled
	 * them. User links go through the temporary user table and group links through the temporary
	 * group table, and the stored procedure then rebuilds the group-in-group data. Always returns
	 * true, because failures on a group fall back to recovering its previous links.
	 */
	private boolean ProcessMemberships()
	{
		WriteToJobLog(2,
				"**********************************************************************************");
		WriteToJobLog(2, "Sync Agent is processing memberships.");

		HashMap mapUserIDs = new HashMap();
		HashMap mapGroupIDs = new HashMap();
		InitMemberCaches(mapUserIDs, mapGroupIDs);

		int nGroupID;
		String sGroupSignature;
		String sUniqueGroupName;
		String sLansadexName;
		boolean bResult;
		
		// Does nothing when ProcessFullySyncedGroups already ran it, so links queued there survive
		// until TempGroupLinksFinish.
		TempGroupLinksInit(); // clean up links left over from failed syncs

		boolean bPartialUserSync = ((m_nSyncType == 2) || (m_nSyncType == 5));
		
		// get list of all the PT groups with nAuthID
		IPTObjectManager groupManager = GetSession().GetUserGroups();
		PTQueryFilter objFilter = new PTQueryFilter(1); //1 operand
		objFilter.SetOperand(0, 131072);
		objFilter.SetOperator(0, 1);
		objFilter.SetValue(0, new Integer(m_nAuthSourceID));
		// As read below, column 1 holds the group ID, column 16 the portal name and column 1048576
		// the unique name.
		int propids = 1048593;
		IPTQueryResult groupRow = groupManager.Query(propids, -1, 1, 0, -1, objFilter.ToArray());
		
		for (int i = 0; i < groupRow.RowCount(); i++)
		{
			nGroupID = groupRow.ItemAsInt(i, 1);
			sLansadexName = groupRow.ItemAsString(i, 16);
			sUniqueGroupName = groupRow.ItemAsString(i, 1048576);

			//if we are in a partial user sync, and the group is in the list of fully synced groups
			//then it cannot be updated here
			if(bPartialUserSync && m_setProcessedGroups.contains(sUniqueGroupName.toUpperCase()))
				continue;
			
			// A null or empty signature makes the next call ask the provider for the full member
			// list.
			sGroupSignature = GetGroupSignature(nGroupID);
			try {
				bResult = ProcessSingleGroupMemberships(nGroupID, sLansadexName, sUniqueGroupName,
						sGroupSignature, mapUserIDs, mapGroupIDs);
				if (bResult == false) {
					// restore the group links from the previous sync
					RecoverIndividualGroupLinks(nGroupID, sLansadexName, sUniqueGroupName, true);
				}
			} catch (XPException xpe) {
				String strMsg = Global
						.ReplaceTokens(
								"ERROR: Authentication source sync agent failed to synchronize user and group memberships to parent group '{0}' (ID={1}).\n *** Exception was: {2}.",
								new Object[] { sUniqueGroupName, new Integer(nGroupID), StringUtil.getStackTraceAsString(xpe)});
				WriteToJobLog(2, strMsg);
				RecoverIndividualGroupLinks(nGroupID, sLansadexName, sUniqueGroupName, true);
			}
		}
		groupManager = null;

		// commit any remaining user links and rebuild the group links
		TempUserLinksCommit();
		TempGroupLinksFinish();

		// add users who are missing from the Everyone group
		UpdateEveryoneGroupMemberships();
		
		return true;
	}
	
	/**
	 * Flushes any pending group-link batch first, then copies this group's group-in-group links
	 * from the previous sync with the statement's parameters 0, source ID and group ID. The flag
	 * only chooses the wording and log level of the messages. It is used both after failures and
	 * when an unchanged signature lets the group skip reconciliation.
	 */
	private void RecoverIndividualGroupLinks(int nGroupID, String sLansadexName, String sUniqueGroupName, boolean bIsErrorCondition) {
		TempGroupLinksCommit();
		String strMsg;
		if (bIsErrorCondition) {
			strMsg = Global.ReplaceTokens(
					"Unable to get most recent group-in-group links, will recover group-in-group links for parent group '{0}' ('{1}', ID={2}) from previous sync.",
					new Object[] { sLansadexName, sUniqueGroupName, new Integer(nGroupID) });
			WriteToJobLog(2, strMsg);
		} else {
			strMsg = Global.ReplaceTokens(
					"Refreshing group-in-group links from last sync since group signature for '{0}' ('{1}', ID={2}) has not changed.",
					new Object[] { sLansadexName, sUniqueGroupName, new Integer(nGroupID) });
			WriteToJobLog(0, strMsg);
		}
		IOKDBCommand dbCommandRecoverGroupLinks = GetInternalSession().CreateCommand(
				AgentsPkgSQL.GetQuery("RECOVER_GROUP_LINKS"));
		dbCommandRecoverGroupLinks.SetInt(0, 0);
		dbCommandRecoverGroupLinks.SetInt(1, m_nAuthSourceID);
		dbCommandRecoverGroupLinks.SetInt(2, nGroupID);

		int nRecoveredLinks = dbCommandRecoverGroupLinks.Execute();
		strMsg = Global.ReplaceTokens(
				"Finished recovering {0} group-in-group links for parent group id: {1}",
				new Object[] { new Integer(nRecoveredLinks), new Integer(nGroupID) });
		if (bIsErrorCondition) {
			WriteToJobLog(2, strMsg);
		} else {
			WriteToJobLog(0, strMsg);
		}
	}
	
	/**
	 * Fills two caller-owned maps: uppercase unique user name to sync info, and uppercase unique
	 * group name to group ID. The user map comes from the cache when one exists, so it reflects
	 * users created or removed earlier in this run. Otherwise it comes from a fresh query, which
	 * also fills the cache.
	 */
	private void InitMemberCaches(HashMap mapUserIDs, HashMap mapGroupIDs)
	{
		// put all the user/group ids for this authentication source in a map.
	    
		HashMap<String, PTSyncInfo> mapUsers = null;
	    if(null == m_mapAuthSourceUsers)
	    {
	        mapUsers = QueryAuthSourceUsers();
	    }
	    else
	    {
	        mapUsers = m_mapAuthSourceUsers;
	    }
		mapUserIDs.putAll(mapUsers);
	    
		// loop over groups
		PTQueryFilter groupFilter = new PTQueryFilter(1);
		groupFilter.SetOperand(0, 131072);
		groupFilter.SetOperator(0, 1);
		groupFilter.SetValue(0, new Integer(m_nAuthSourceID));
		int propids = 1048577;
        IPTQueryResult groupIDs = GetSession().GetUserGroups().Query(propids, -1, 1, 0, -1, groupFilter.ToArray());
		int groupsCount = groupIDs.RowCount();
		
		for (int i = 0; i < groupsCount; i++)
		{
			int groupID = groupIDs.ItemAsInt(i, 1);
			String uniqueGroupName = groupIDs.ItemAsString(i, 1048576);
			// Groups with no unique name are logged and left out, so their memberships cannot be
			// resolved by name.
			if (uniqueGroupName == null) {
				WriteToJobLog(
					2,
					new StringBuffer()
						.append(
							"WARNING: Sync agent encountered user id ")
						.append(groupID)
						.append(", which has an empty unique name.  The sync agent will be unable to process group memberships for this user.")
						.toString());
			} else {
				mapGroupIDs.put(uniqueGroupName.toUpperCase(), new Integer(groupID));
			}
		}
	}
	
    /**
     * Runs only for sync types 2 and 5. For each configured group that opens and belongs to this
     * source, it collects users and nested groups recursively. It then reconciles all collected
     * users against every portal user of the source, and finally reconciles the memberships of
     * each group visited. Returns false only when a provider call fails, and that happens before
     * any user is changed.
     */
    private boolean ProcessFullySyncedGroups()
    {
        if ((m_nSyncType != 2)
                && (m_nSyncType != 5))
        { // not a partial users sync type
            return true;
        }

        WriteToJobLog(2,
                "**********************************************************************************");
        WriteToJobLog(2,
                "Sync Agent is processing fully synchronized groups.");
        ClearFailedUserImports();
        TempGroupLinksInit(); // before this step queues group links, not after

        m_FullSyncGroups = m_AuthSource.GetFullSyncGroups();
        // With no configured groups, the stage returns before any user reconciliation, so no user
        // is created, deleted or locked.
        if ((null == m_FullSyncGroups) || (m_FullSyncGroups.length == 0))
        {
            WriteToJobLog(2,
                    "WARNING: No groups were selected to be synced yet a 'Partial Users' or 'Partial Users and Partial Groups' sync was requested.  No users will be synchronized against your Remote Authentication Source.  Please review your settings, specifically the 'Fully Synchronized Groups' section of your Authentication Source.");
            return true;
        }

        int numGroups = m_FullSyncGroups.length;
        WriteToJobLog(2, new StringBuffer()
                .append("Sync Agent has identified ")
                .append(numGroups)
                .append(" fully synchronized groups.")
                .toString());
        
        Integer iGroupID;
        int nGroupID;
        String strBadGroupMsg;
        String sGroupUniqueName;
        String strWrongASMsg;
        String strFSGMsg;
        String strMsg;

        // Sets the starting user count. ProcessUsers sets it in the other sync types, since only
        // one of the two runs per pass.
        HashMap mapUsersInPortalDB = QueryAuthSourceUsers();
        m_nUsersExistingWhenSyncBegan = mapUsersInPortalDB.size();
        List authSourceUniqueNames = new ArrayList();
        HashMap mapUniqueNameToObjNames = new HashMap();
        
        HashSet setProcessedGroups = new HashSet();
        
        // Both maps are keyed by uppercase group name, matching the keys ProcessUsersRecursive
        // writes.
        HashMap mapOfMapsOfUserMembers = new HashMap(2 * numGroups);
        HashMap mapOfMapsOfGroupMembers = new HashMap(2 * numGroups);
        
        GetSession().GetUserGroups();

        // User group objects to be used and manipulated 
        IPTUserGroup userGroup = null;

        // For each fully synced group: open it, skip it if it belongs to another auth source,
        // otherwise collect its members recursively.
        for (int i = 0; i < numGroups; ++i)
        {
            iGroupID = (Integer) m_FullSyncGroups[i];
            nGroupID = iGroupID.intValue();

            WriteToJobLog(2,
                    "**********************************************************************************");

            try
            {
                userGroup = (IPTUserGroup) GetSession().GetUserGroups().Open(nGroupID, false);
            }
            catch (Exception e)
            {
                strBadGroupMsg = Global
                        .ReplaceTokens(
                                "Sync Agent could not process fully synced group ID={0}. Group may is either locked or has been deleted.  Sync agent will skip synchronization of this group.\n *** Exception: {1}",
                                new Object[]
                                {
                                        new Integer(nGroupID),
                                        StringUtil.getStackTraceAsString(e)
                                });
                WriteToJobLog(2, strBadGroupMsg);
                continue; // this is a bad group to process.  skip it.
            }

            // A configured group managed by another source is logged and skipped, so none of its
            // members are read.
            if (m_nAuthSourceID != userGroup.GetAuthenticationSourceID())
            { // this is not a part of this auth source, skip it
                strWrongASMsg = "Sync Agent received an invalid group '{0}' ('{1}', ID={2}) while processing fully synced groups.  This group is not managed by the current authentication source.";
                strWrongASMsg = Global.ReplaceTokens(strWrongASMsg,
                        new Object[]
                        {
                                userGroup.GetName(),
                                userGroup.GetAuthenticationGroup(),
                                new Integer(userGroup.GetObjectID())
                        });
                WriteToJobLog(2, strWrongASMsg);
                continue;
            }

            strFSGMsg = "Sync Agent is processing valid fully synced group '{0}' ('{1}', ID={2}).";
            strFSGMsg = Global.ReplaceTokens(strFSGMsg,
                    new Object[]
                    {
                            userGroup.GetName(),
                            userGroup.GetAuthenticationGroup(),
                            new Integer(userGroup.GetObjectID())
                    });
            WriteToJobLog(2, strFSGMsg);

            try
            {
                sGroupUniqueName = userGroup.GetAuthenticationGroup();

                // The top group is marked as processed before recursion, so a nested reference
                // back to it is not enumerated again.
                setProcessedGroups.add(sGroupUniqueName.toUpperCase());

                ProcessUsersRecursive(sGroupUniqueName, authSourceUniqueNames, mapUniqueNameToObjNames,
                        mapUsersInPortalDB, setProcessedGroups, mapOfMapsOfGroupMembers, mapOfMapsOfUserMembers);
            } catch (Exception e)
            {
                strMsg = Global
                        .ReplaceTokens(
                                "*** Error: Call to retrieve the users froim remote tier for fully sync'd group '{0}' ('{1}', ID={2}) failed.  Please check that the authentication source server is online.\n *** Exception: {3}",
                                new Object[]
                                {
                                        userGroup.GetName(),
                                        userGroup.GetAuthenticationGroup(),
                                        XPConvert.ToString(userGroup.GetObjectID()),
                                        StringUtil.getStackTraceAsString(e)
                                });
                WriteToJobLog(2, strMsg);
                return false;
            }
        }

        // Reconcile the users collected from the Authentication Source with our records in the Portal.
        ReconcileUsers(mapUsersInPortalDB, authSourceUniqueNames, mapUniqueNameToObjNames);
        
        HashMap mapGroupsInPortalDB = new HashMap();
        mapUsersInPortalDB = new HashMap();	// reuse this variable
        // Rebuilds the caches after ReconcileUsers so they include the users just created and
        // exclude the ones removed.
        InitMemberCaches(mapUsersInPortalDB, mapGroupsInPortalDB);

        // For each processed group, reconcile its user and group memberships.
        Iterator it = setProcessedGroups.iterator();
        HashMap mapOfGroupMembers;
        HashMap mapOfUserMembers;
        boolean bResult;
        HashMap mapOfPortalUserMembers;
        
        while (it.hasNext())
        {
            sGroupUniqueName = (String) it.next();
            iGroupID = (Integer) mapGroupsInPortalDB.get(sGroupUniqueName);
            
            // Nested groups that are not yet in the portal have no ID to link to, so they are
            // skipped.
            if (iGroupID == null) { // the group is not in the portal
                continue;
            }

            nGroupID = iGroupID.intValue();
            mapOfGroupMembers = (HashMap) mapOfMapsOfGroupMembers.get(sGroupUniqueName);
            mapOfUserMembers = (HashMap) mapOfMapsOfUserMembers.get(sGroupUniqueName);

            if (mapOfGroupMembers == null)
            {
                mapOfGroupMembers = new HashMap();
            }
            if (mapOfUserMembers == null)
            {
                mapOfUserMembers = new HashMap();
            }

            mapOfPortalUserMembers = QueryUsersInGroup(nGroupID);

            bResult = ReconcileMemberships(sGroupUniqueName, nGroupID, mapUsersInPortalDB,
                    mapGroupsInPortalDB, mapOfUserMembers,mapOfPortalUserMembers, mapOfGroupMembers);
            if (bResult == false)
            {
                RecoverIndividualGroupLinks(nGroupID, "<name not provided>", sGroupUniqueName, true);
            }
        }
        
		// remember the fully synced groups so ProcessMemberships skips them
		m_setProcessedGroups.addAll(setProcessedGroups);
        return true;
    }
	
	/**
	 * Applies default profiles only to users created in this run, using the ID range from
	 * m_nFirstUserCreated to m_nLastUserCreated. It runs one pass per map entry and a last pass
	 * for group 51, in chunks of at most m_nBulkCopyNum users. Processed users get negated IDs
	 * during the passes, and the closing statement turns them positive again.
	 */
	private boolean ProcessDefaultProfilesMap()
	{
		WriteToJobLog(2,
					  "**********************************************************************************");
		WriteToJobLog(2, "Sync Agent is processing the default profiles map.");

		if (!m_AuthSource.GetUseDefaultProfilesMap())
		{
			WriteToJobLog(2,
					"Authentication source sync agent is not configured to use the default profiles map.  Will skip processing the default profiles map.");
			return true;
		}
		
		// m_nFirstUserCreated stays -1 unless AddUsersToLansadexDB stored at least one user in
		// this run.
		if(0 > m_nFirstUserCreated) {
			WriteToJobLog(2,
						  "Authentication source sync agent found that no new users have been imported.  Will skip processing the default profiles map.");
			return true;
		}

		// print a log message to the job log...
		WriteToJobLog(2,
					  new StringBuffer()
							  .append("Authentication source sync agent will attempt to apply the default profiles map only to new users for this authentication source. These users' IDs will be between ")
							  .append(m_nFirstUserCreated).append(" and ").append(m_nLastUserCreated).append(", inclusive.").toString());

		IOKDBCommand dbCommand;
		int start, finish, numUsersInRange, groupID, userID, folderID, queryParameter;
		Object[] defaultProfilesGroupIDs;
		Object[] defaultProfilesUserIDs;
		Object[] defaultProfilesFolderIDs;
		defaultProfilesGroupIDs = m_AuthSource.GetDefaultProfilesMap_GroupIDs();
		defaultProfilesUserIDs = m_AuthSource.GetDefaultProfilesMap_UserIDs();
		defaultProfilesFolderIDs = m_AuthSource.GetDefaultProfilesMap_FolderIDs();
		// The three map arrays are read by the same index, so they must have equal length.
		int defaultProfilesMapLen = defaultProfilesGroupIDs.length;
		
		
		// The extra last pass applies the default profile for new users to the Everyone group (51),
		// not associated with a folder.
		for (int i = 0; i < defaultProfilesMapLen + 1; i++) {
			if (i < defaultProfilesMapLen) {
				groupID = (Integer) defaultProfilesGroupIDs[i];
				userID = (Integer) defaultProfilesUserIDs[i];
				folderID = (Integer) defaultProfilesFolderIDs[i];
				// A map folder equal to the source's new-user folder is passed as 0.
				if (folderID == m_nNewUserFolderID) {
					folderID = 0;
				}
			} else { // last pass -- always attempt to copy the profile for 51
				WriteToJobLog(2,
						"Authentication source sync agent has successfully applied profiles as specified in the default profiles map.  Will now apply the 'DefaultProfileForNewUsers' default profile, as configured for this authentication source, to any new users who do not yet have profiles.");
				groupID = 51;
				userID = m_AuthSource.GetDefaultProfileForNewUsers();
				folderID = 0;
			}
				
			// loop across the range of new users, in chunks of at most m_nBulkCopyNum users
			start = m_nFirstUserCreated;
			finish = m_nLastUserCreated;
	
			while (start <= finish) {
				//find out how many users are in range
				numUsersInRange = QueryUsersInRange(start, finish, m_nAuthSourceID, groupID);
	
				// inner while loop used for chunking as necessary
				while (numUsersInRange > m_nBulkCopyNum) {
					// restrict range if necessary (divide and conquer)
					finish = start + ((finish - start) / 2);
					numUsersInRange = QueryUsersInRange(start, finish, m_nAuthSourceID, groupID);
				}
	
				// only call the bulk copy if there are users to copy the profiles to
				if (0 < numUsersInRange) {
					// if there are users in this range, copy the profile to all of them, at once
					PTMyPages.BulkCopyUserProfilesForGroup(GetInternalSession(), start, finish, m_nAuthSourceID,
							groupID, userID, folderID);
	
					// negate the IDs of the users just processed
					NegateObjectIDsOfUsersInRange(start, finish, m_nAuthSourceID, groupID);
				}
	            
				// continue after the chunk just processed
				start = finish + 1;
				finish = m_nLastUserCreated;
			}
		} // end of for loop for doing all the profiles

		// Reverses the negation done for each chunk, with the statement's parameters 0 and the
		// source ID. The count it returns is the total reported in the log.
		dbCommand = GetInternalSession().CreateCommand(AgentsPkgSQL.GetQuery("MAKE_USER_IDS_POSITIVE"));
		queryParameter = 0;
		dbCommand.SetInt(queryParameter++, 0);
		dbCommand.SetInt(queryParameter++, m_nAuthSourceID);
		int nAffected = dbCommand.Execute();
		WriteToJobLog(2, new StringBuffer()
				.append("Authentication source sync agent has finished processing the default profiles map.  Default profiles were applied to a total of ")
				.append(nAffected).append(" users.").toString());

		return true;
	}
	
	/**
	 * Returns the Tally column of the first row, the number of matching users for the range,
	 * source and group.
	 */
	private int QueryUsersInRange(int start, int finish, int authSourceID, int groupID)
	{
		IOKDBCursor cursor = GetInternalSession().CreateCursor(
				AgentsPkgSQL.GetQuery("QUERY_NUM_USERS_IN_RANGE"));
		int index = 0;
		cursor.SetInt(index++, start);
		cursor.SetInt(index++, finish);
		cursor.SetInt(index++, authSourceID);
		cursor.SetInt(index++, groupID);
		IOKDBResultSet result = cursor.Open(1);

		IOKDBRow row;
		row = result.GetRow(0);
		return row.GetInt("Tally");
	}
	
	/**
	 * Queries all users on the auth source. The users are returned in an in-memory hashmap. The hashmap is cloned
	 * because the mutator methods in this class may add and remove users from the set before the caller of this method
	 * is finished with the list, so we must hand out a copy to preserve consistency.
	 * 
	 * @return a set of user mapping declarations
	 */
	private HashMap QueryAuthSourceUsers()
	{
	    if (m_mapAuthSourceUsers == null)
	    {
	        int nTotalUsers = QueryNumUsersInAuthSource();
	        
	        // Below MAX_DB_ROWS_CHUNK users one query reads them all; at or above it, the read is
	        // split into ID ranges.
	        if (nTotalUsers < MAX_DB_ROWS_CHUNK)
	        {
	            m_mapAuthSourceUsers = QuerySimpleAuthSourceUsers(nTotalUsers);
	        }
	        else
	        {
	            m_mapAuthSourceUsers = QueryChunkedAuthSourceUsers(nTotalUsers);
	        }
	    }
		return CloneMap(m_mapAuthSourceUsers);
	}

    private void ClearInMemoryUsersCache()
    {
        m_mapAuthSourceUsers = null;
    }
    
	/**
	 * Shallow copy: the new map shares the same PTSyncInfo objects, so only adding or removing
	 * keys is kept separate from the cache.
	 */
	private HashMap CloneMap(HashMap source)
	{
	    if (null == source) return null;
	    HashMap mapResult = new HashMap(source.size());
	    mapResult.putAll(source);
	    return mapResult;
	}
	
	/**
	 * Reads in a transaction that is always aborted in the finally block after the reader closes,
	 * since it only reads. A failure is logged to the job log and rethrown.
	 */
	private HashMap QuerySimpleAuthSourceUsers(int nTotalUsers)
	{
		String sSQL = AgentsPkgSQL.GetQuery("QUERY_USERS_IN_AUTHSOURCE");
		HashMap mapUsers = new HashMap(nTotalUsers);
		IOKDBTransaction ptt = null;
		IOKDBForwardOnlyResultSet rs = null;
		
		try
		{
			ptt = GetInternalSession().BeginTrans();
			IOKDBCursor ptcr = GetInternalSession().CreateCursor(sSQL);
			ptcr.SetInt(0, m_nAuthSourceID);
			rs = ptcr.OpenReader(ptt);
			AddObjInfoToMap(rs, mapUsers);
		}
		catch (OKException ex)
		{
			String strMsg = Global.ReplaceTokens("An exception occurred while querying the users on an auth source.\r\n***Exception: {0}", 
				new Object[] { StringUtil.getStackTraceAsString(ex)});

			WriteToJobLog(2, strMsg);
			throw ex;
		}
		finally
		{
			if (rs != null) rs.Close();
			if ( ptt != null ) 
			{
				try 
				{
					ptt.Abort();
				} catch (OKException ignored) {}
			}
		}

		return mapUsers;
	}

	private HashMap QueryChunkedAuthSourceUsers(int nTotalUsers)
	{
	    /*
	     * Breaking this query into chunks as the whole set of users won't fit in a result set.
	     */
        // fall back to the simple query if no user ID range could be determined
        int nMaxDirectUserID = QueryLimitingDirectUserIDInAuthSource(true);
        // Both limits are queried before the range size is computed. If either limit is negative,
        // the method falls back to the single query.
        int nMinDirectUserID = QueryLimitingDirectUserIDInAuthSource(false);
        int nTotalNumIDsToProcess = nMaxDirectUserID - nMinDirectUserID + 1;
        
        if (nMaxDirectUserID < 0 || nMinDirectUserID < 0)
        {
            return QuerySimpleAuthSourceUsers(nTotalUsers);
        }

	    
        logger.Debug("PTAuthSourceAgent.QueryChunkedAuthSourceUsers(): Total num users is {0} for auth source {1}.", 
                new Object[]{ nTotalUsers, m_nAuthSourceID});
        logger.Debug("PTAuthSourceAgent.QueryChunkedAuthSourceUsers(): Max UserID is {0} for auth source {1}.", 
                new Object[]{ nMaxDirectUserID, m_nAuthSourceID});
        logger.Debug("PTAuthSourceAgent.QueryChunkedAuthSourceUsers(): Min UserID is {0} for auth source {1}.", 
                new Object[]{ nMinDirectUserID, m_nAuthSourceID});

        HashMap mapUsers = new HashMap(nTotalUsers);
        int nNumIDsProcessed = 0;
		String sSQL = AgentsPkgSQL.GetQuery("QUERY_USERS_IN_AUTHSOURCE_WITH_RANGE");
        // Worked example: with MAX_DB_ROWS_CHUNK 100000, min ID 10 and max ID 250009 (250000 IDs),
        // the ranges are 10–100010, 100011–200011 and 200012–300012. The counter then reaches
        // 300003 and the loop ends.
        while (nNumIDsProcessed < nTotalNumIDsToProcess)
        {
            int nMinInRange = nNumIDsProcessed + nMinDirectUserID;
            int nMaxInRange = nMinInRange + MAX_DB_ROWS_CHUNK;
            nNumIDsProcessed += (MAX_DB_ROWS_CHUNK + 1);

            logger.Debug("PTAuthSourceAgent.QueryChunkedAuthSourceUsers(): Loading users from auth source {0} with IDs between {1} and {2}", 
                    new Object[]{ m_nAuthSourceID, nMinInRange, nMaxInRange });
            
    		IOKDBTransaction ptt = null;
    		IOKDBForwardOnlyResultSet rs = null;
    		
    		try
    		{
    			ptt = GetInternalSession().BeginTrans();
    			IOKDBCursor ptcr = GetInternalSession().CreateCursor(sSQL);
    			ptcr.SetInt(0, m_nAuthSourceID);
    			ptcr.SetInt(1, nMinInRange);
    			ptcr.SetInt(2, nMaxInRange);
    			rs = ptcr.OpenReader(ptt);
    			AddObjInfoToMap(rs, mapUsers);
    		}
    		catch (OKException ex)
    		{
    			String strMsg = Global.ReplaceTokens("An exception occurred while querying the users on an auth source.\r\n***Exception: {0}", 
    				new Object[] { StringUtil.getStackTraceAsString(ex)});
    
    			WriteToJobLog(2, strMsg);
    			throw ex;
    		}
    		finally
    		{
    			if (rs != null) rs.Close();
    			if ( ptt != null ) 
    			{
    				try 
    				{
    					ptt.Abort();
    				} catch (OKException ignored) {}
    			}
    		}
        }
		return mapUsers;
	}

	/**
	 * Returns the group's direct user members, mapped from uppercase unique name to user ID. The
	 * same row-count threshold as for source users chooses between one query and ranged queries.
	 */
	private HashMap QueryUsersInGroup(int nGroupID)
	{
		int nTotalDirectUsers = QueryNumDirectUsersInGroup(nGroupID);

		// If the number of users in the group is small, query them all at once
		if (nTotalDirectUsers < MAX_DB_ROWS_CHUNK)
		{
			return QuerySimpleUsersInGroup(nGroupID, nTotalDirectUsers);
		}
		else
		{
			return QueryChunkedUsersInGroup(nGroupID, nTotalDirectUsers);
		}
	}

	private HashMap QuerySimpleUsersInGroup(int nGroupID, int nTotalDirectUsers)
	{
		String sSQL = AgentsPkgSQL.GetQuery("QUERY_DIRECT_USERS_IN_GROUP");
		HashMap mapMembers = new HashMap(nTotalDirectUsers);
		IOKDBTransaction ptt = null;
		IOKDBForwardOnlyResultSet rs = null;
		
		try
		{
			ptt = GetInternalSession().BeginTrans();
			IOKDBCursor ptcr = GetInternalSession().CreateCursor(sSQL);
			ptcr.SetInt(0, nGroupID);
			rs = ptcr.OpenReader(ptt);
			AddMembersToMap(rs, mapMembers);
		}
		catch (OKException ex)
		{
			String strMsg = Global.ReplaceTokens("An exception occurred while querying the members of a group.\r\n***Exception: {0}", 
				new Object[] { StringUtil.getStackTraceAsString(ex)});

			WriteToJobLog(2, strMsg);
			throw ex;
		}
		finally
		{
			if (rs != null) rs.Close();
			if ( ptt != null ) 
			{
				try 
				{
					ptt.Abort();
				} catch (OKException ignored) {}
			}
		}
		return mapMembers;
	}

	private HashMap QueryChunkedUsersInGroup(int nGroupID, int nTotalDirectUsersInGroup)
	{
	    /*
	     * Breaking this query into chunks as the whole set of users won't fit in a result set.
	     */
        // fall back to the simple query if no user ID range could be determined
        int nMaxDirectUserID = QueryLimitingDirectUserIDInGroup(nGroupID, true);
        int nMinDirectUserID = QueryLimitingDirectUserIDInGroup(nGroupID, false);
        int nTotalNumIDsToProcess = nMaxDirectUserID - nMinDirectUserID + 1;
        
        if (nMaxDirectUserID < 0 || nMinDirectUserID < 0)
        {
			return QuerySimpleUsersInGroup(nGroupID, nTotalDirectUsersInGroup);
        }

        logger.Debug("PTAuthSourceAgent.QueryChunkedUsersInGroup(): Total num direct users is {0} for group {1}.", 
                new Object[]{ nTotalDirectUsersInGroup, nGroupID});
        logger.Debug("PTAuthSourceAgent.QueryChunkedUsersInGroup(): Max direct UserID is {0} for group {1}.", 
                new Object[]{ nMaxDirectUserID, nGroupID});
        logger.Debug("PTAuthSourceAgent.QueryChunkedUsersInGroup(): Min direct UserID is {0} for group {1}.", 
                new Object[]{ nMinDirectUserID, nGroupID});

        HashMap mapMembers = new HashMap(nTotalDirectUsersInGroup);
        int nNumIDsProcessed = 0;
		String sSQL = AgentsPkgSQL.GetQuery("QUERY_DIRECT_USERS_IN_GROUP_WITH_RANGE");
        while (nNumIDsProcessed < nTotalNumIDsToProcess)
        {
            int nMinInRange = nNumIDsProcessed + nMinDirectUserID;
            int nMaxInRange = nMinInRange + MAX_DB_ROWS_CHUNK;
            nNumIDsProcessed += (MAX_DB_ROWS_CHUNK + 1);

            logger.Debug("PTAuthSourceAgent.QueryChunkedUsersInGroup(): Loading users from group {0} with IDs between {1} and {2}", 
                    new Object[]{ nGroupID, nMinInRange, nMaxInRange });
            
    		IOKDBTransaction ptt = null;
    		IOKDBForwardOnlyResultSet rs = null;
    		
    		try
    		{
    			ptt = GetInternalSession().BeginTrans();
    			IOKDBCursor ptcr = GetInternalSession().CreateCursor(sSQL);
    			ptcr.SetInt(0, nMinInRange);
    			ptcr.SetInt(1, nMaxInRange);
    			ptcr.SetInt(2, nGroupID);
    			rs = ptcr.OpenReader(ptt);
    			AddMembersToMap(rs, mapMembers);
    		}
    		catch (OKException ex)
    		{
    			String strMsg = Global.ReplaceTokens("An exception occurred while querying the members on a group.\r\n***Exception: {0}", 
    				new Object[] { StringUtil.getStackTraceAsString(ex)});
    
    			WriteToJobLog(2, strMsg);
    			throw ex;
    		}
    		finally
    		{
    			if (rs != null) rs.Close();
    			if ( ptt != null ) 
    			{
    				try 
    				{
    					ptt.Abort();
    				} catch (OKException ignored) {}
    			}
    		}
        }
		return mapMembers;
	}
	
	/**
	 * Expects an already uppercased unique name. Returns null unless exactly one user matches, so
	 * a name shared across sources is never linked to any of them.
	 */
	private PTSyncInfo QueryUserByUniqueName(String sUpperUniqueName)
	{
		PTSyncInfo user;
		IOKDBCursor dbCursor = GetInternalSession().CreateCursor(
				AgentsPkgSQL.GetQuery("QUERY_USER_BY_UNIQUENAME"));
		dbCursor.SetString(0, sUpperUniqueName);
		IOKDBResultSet dbRs = dbCursor.Open(2);
		int nRows = dbRs.GetNumRows();
		
		if (nRows != 1)
		{
			return null; // need exactly one because we don't want to make an assumption as to what user to pick otherwise
		}
		
		user = new PTSyncInfo();
		user.objectID = dbRs.GetRow(0).GetInt("OBJECTID");
		user.authName = dbRs.GetRow(0).GetString("AUTHUNIQUENAME");
		user.lansadexName = dbRs.GetRow(0).GetString("LOGINNAME");
		return user;
	}
	
	/**
	 * Returns -1 unless exactly one group matches the uppercased unique name.
	 */
	private int QueryGroupByUniqueName(String sUpperUniqueName)
	{
		IOKDBCursor dbCursor = GetInternalSession().CreateCursor(
				AgentsPkgSQL.GetQuery("QUERY_GROUP_BY_UNIQUENAME"));
		dbCursor.SetString(0, sUpperUniqueName);
		IOKDBResultSet dbRs = dbCursor.Open(2);
		int nRows = dbRs.GetNumRows();
		
		if (nRows != 1)
		{
			return -1; // need exactly one because we don't want to make an assumption as to which group to pick otherwise
		}
		
		return dbRs.GetRow(0).GetInt("OBJECTID");
	}
	
	/**
	 * Keys are uppercased unique names; a repeated name keeps the ID of the last row read.
	 */
	private void AddMembersToMap(IOKDBForwardOnlyResultSet dbRs, HashMap mapMembers)
	{
		IOKDBRow dbRow = dbRs.GetNextRow();
		int nUserID;
		String sUniqueUserName;

		while (null != dbRow)
		{
			nUserID = dbRow.GetInt("OBJECTID");
			sUniqueUserName = dbRow.GetString("AUTHUNIQUENAME");
			mapMembers.put(sUniqueUserName.toUpperCase(), new Integer(nUserID));

			dbRow = dbRs.GetNextRow();
		}
	}

	/**
	 * Skips IDs 51 to 99 inclusive, like AddObjInfoToMap, so the cache stays consistent with what
	 * a fresh query would hold.
	 */
	private void AddSingleUserToMap(int nUserID, String sUserName, String sLoginName, String sUniqueName, HashMap mapUsers)
    {
        PTSyncInfo objInfo = new PTSyncInfo();
        String uniqueName;

        objInfo.objectID = nUserID;
        objInfo.authName = sUserName;
        objInfo.lansadexName = sLoginName;
        uniqueName = sUniqueName;

        // Do not add users with pids between 51 and 99 inclusive into the list
        if (objInfo.objectID >= 51
                && objInfo.objectID <= 99)
        {
            return;
        }
        mapUsers.put(uniqueName.toUpperCase(), objInfo);        
    }

	/**
	 * Builds one PTSyncInfo per row, keyed by uppercase unique name, and skips IDs 51 to 99
	 * inclusive. A repeated unique name keeps the last row read.
	 */
	private void AddObjInfoToMap(IOKDBForwardOnlyResultSet dbRs, HashMap mapUsers)
	{
		IOKDBRow dbRow = dbRs.GetNextRow();
		PTSyncInfo objInfo;
		String uniqueName;

		while (null != dbRow)
		{
			objInfo = new PTSyncInfo();
			objInfo.objectID = dbRow.GetInt("OBJECTID");
			objInfo.authName = dbRow.GetString("AUTHUSERNAME");
			objInfo.lansadexName = dbRow.GetString("LOGINNAME");
			uniqueName = dbRow.GetString("AUTHUNIQUENAME");

			// Do not add users with pids between 51 and 99 inclusive into the list
			if (objInfo.objectID >= 51
					&& objInfo.objectID <= 99)
			{
				dbRow = dbRs.GetNextRow();
				continue;
			}

			mapUsers.put(uniqueName.toUpperCase(), objInfo);
			dbRow = dbRs.GetNextRow();
		}
	}
	
	/**
	 * Returns the TALLY column, or 0 when the query does not yield exactly one row. The sibling
	 * count and limit queries below follow the same pattern.
	 */
	private int QueryNumUsersInAuthSource()
	{
		String sSQL = AgentsPkgSQL.GetQuery("QUERY_NUM_USERS_IN_AUTHSOURCE");
        IOKDBCursor dbCursor = GetInternalSession().CreateCursor(sSQL);
        dbCursor.SetInt(0, m_nAuthSourceID);
        IOKDBResultSet dbRs = dbCursor.Open(1);
		int nRowCount = dbRs.GetNumRows();
        if (nRowCount == 1)
            return dbRs.GetRow(0).GetInt( "TALLY");
        return 0;
	}

	private int QueryNumDirectUsersInGroup(int nGroupID)
	{
		String sSQL = AgentsPkgSQL.GetQuery("QUERY_NUM_DIRECT_USERS_IN_GROUP");
        IOKDBCursor dbCursor = GetInternalSession().CreateCursor(sSQL);
        dbCursor.SetInt(0, nGroupID);
        IOKDBResultSet dbRs = dbCursor.Open(1);
		int nRowCount = dbRs.GetNumRows();
        if (nRowCount == 1)
            return dbRs.GetRow(0).GetInt( "TALLY");
        return 0;
	}
	
	/**
	 * The SQL template gets MAX or MIN substituted by ReplaceTokens. The result is -1 when there
	 * is not exactly one row, which makes QueryChunkedUsersInGroup fall back to the single query.
	 */
	private int QueryLimitingDirectUserIDInGroup(int nGroupID, boolean bMax)
	{
		String sSQL = AgentsPkgSQL.GetQuery("QUERY_MINMAX_DIRECT_USERID_IN_GROUP");
		if (bMax)
			sSQL = Global.ReplaceTokens(sSQL, "MAX");
		else
			sSQL = Global.ReplaceTokens(sSQL, "MIN");
        IOKDBCursor dbCursor = GetInternalSession().CreateCursor(sSQL);
        dbCursor.SetInt(0, nGroupID);
        IOKDBResultSet dbRs = dbCursor.Open(1);
		int nRowCount = dbRs.GetNumRows();
        if (nRowCount == 1)
            return dbRs.GetRow(0).GetInt( "LIMOBJID");
        return -1;
	}

    private int QueryLimitingDirectUserIDInAuthSource(boolean bMax)
    {
        String sSQL = AgentsPkgSQL.GetQuery("QUERY_MINMAX_USERID_IN_AUTHSOURCE");
        if (bMax)
            sSQL = Global.ReplaceTokens(sSQL, "MAX");
        else
            sSQL = Global.ReplaceTokens(sSQL, "MIN");
        IOKDBCursor dbCursor = GetInternalSession().CreateCursor(sSQL);
        dbCursor.SetInt(0, m_nAuthSourceID);
        IOKDBResultSet dbRs = dbCursor.Open(1);
        int nRowCount = dbRs.GetNumRows();
        if (nRowCount == 1)
            return dbRs.GetRow(0).GetInt( "LIMOBJID");
        return -1;
    }

    /*
     * Negates the object IDs of the users in the given ID range that belong to the given group.
     */
    private void NegateObjectIDsOfUsersInRange(int start, int finish, int authSourceID, int groupID)
    {
        IOKDBCommand dbCommand;
        int queryParameter;
        dbCommand = GetInternalSession().CreateCommand(AgentsPkgSQL.GetQuery("MAKE_USER_IDS_NEGATIVE"));
        queryParameter = 0;
        dbCommand.SetInt(queryParameter++, start);
        dbCommand.SetInt(queryParameter++, finish);
        dbCommand.SetInt(queryParameter++, authSourceID);
        dbCommand.SetInt(queryParameter++, groupID);
        // the result is not used
        dbCommand.Execute();
    }
	
	/**
	 * Reads all member batches of one group from the provider, splitting them into user and group
	 * names. When the stored signature matches the one the provider returns, it returns early.
	 * Otherwise it reconciles against the group's current portal members. Returns true when the
	 * group was handled and false when the caller must recover its previous group links.
	 */
	private boolean ProcessSingleGroupMemberships(int nGroupID, String sLansadexName, String sGroupUniqueName, String sGroupSignature,
			HashMap mapAllUserIDs, HashMap mapAllGroupIDs)
	{
		
		boolean bCheckedFirstEntry = false;
		boolean bProcessedSignatureEntry;
		boolean bCrossASMembers = m_AuthSource.GetImportCrossASMembers();
		String sUniqueName;
		HashMap mapMembersInLansadexDB = null;
		HashMap mapUserMembersInRemoteRepo = new HashMap(1000);
		HashMap mapGroupMembersInRemoteRepo = new HashMap(50);

		int nTotalMembersAdded = 0;
		int nTotalMembersReported = 0;
		int nTotalRemoteMembers;
		
		boolean bReturnValue;
		String strFinishedMsg;
		IMemberList members;
		
		do { // keep looping as long as member lists return more members
			bProcessedSignatureEntry = false;
			// Worked example: stored signature abc and unique name CN=Sales lead to a request for
			// CN=Sales::abc. With cross-source members enabled, the plain name is always sent.
			if ((sGroupSignature != null && sGroupSignature.length() > 0) && !bCrossASMembers)
			{ // If we have any sort of signature for this group, try to use it,
			  // but only if we're not importing cross auth source members.
                members = m_provider.GetMembers(sGroupUniqueName + STR_SIGNATURE_DELIMITER
                                + sGroupSignature);
            }
            else
            {
                members = m_provider.GetMembers(sGroupUniqueName);
            }
			
			if ( members == null ) break;
			nTotalRemoteMembers = members.GetCount();
			// Only the first entry of the first non-empty batch is checked, since
			// bCheckedFirstEntry is set on the first batch that has entries.
			if (nTotalRemoteMembers > 0 && bCheckedFirstEntry == false) {
				// Only the first entry of the first batch can carry the group signature.
				bCheckedFirstEntry = true;
				// then signatures must be checked; isGroup must be false
				if (members.IsGroup(0) == false) {
					sUniqueName = members.GetUniqueName(0);
					if (IsSignatureMember(sUniqueName)) {
						// A matching signature means VerifyGroupSignature has already restored the
						// previous links, so returning true skips reconciliation. A new signature
						// has been stored, and the marker entry is then dropped from the user
						// list.
						if (!bCrossASMembers && (VerifyGroupSignature(sGroupSignature,sLansadexName, sUniqueName, sGroupUniqueName, nGroupID)))
						{
							return true;
						}
						// this entry is a signature; skip it below
						bProcessedSignatureEntry = true;
					}
				}
			}
			for (int i = 0; i < nTotalRemoteMembers; i++)
			{ // for each member
				if (members.IsGroup(i)) {
					mapGroupMembersInRemoteRepo.put(members.GetUniqueName(i), members.GetUniqueName(i));
				} else if (i == 0 && bProcessedSignatureEntry) {
					// do not add users which are signature members
				} else {
					mapUserMembersInRemoteRepo.put(members.GetUniqueName(i), members.GetUniqueName(i));
				}
			} // for each entry in this batch
		} while ((members.GetCount() != 0) && members.HasMore()); // do loop
			
		// Runs only after every batch is read, so the portal side is compared against the full
		// remote member set.
		mapMembersInLansadexDB = QueryUsersInGroup(nGroupID);
		bReturnValue = ReconcileMemberships(sGroupUniqueName, nGroupID, mapAllUserIDs, mapAllGroupIDs, 
											mapUserMembersInRemoteRepo, mapMembersInLansadexDB, 
											mapGroupMembersInRemoteRepo);
		strFinishedMsg = "Authentication source sync agent finished refreshing the members of group '{0}' ('{1}', ID='{2}')";
		strFinishedMsg = Global.ReplaceTokens(strFinishedMsg,	new Object[] { sLansadexName, sGroupUniqueName, new Integer(nGroupID) });
		WriteToJobLog(1, strFinishedMsg);
		return bReturnValue;
	}
	
	/**
	 * Starts from a copy of the group's portal members as the delete list. Group links are queued
	 * through ReconcileGroupMemberships. Users reported remotely are removed from the delete list
	 * or, if they are new, queued as links. Whatever is left is removed from the group. Example:
	 * portal {A, B} and remote {B, C} give C queued and A removed. Returns false only when the
	 * group cannot be opened or the removal fails.
	 */
	private boolean ReconcileMemberships(String sGroupUniqueName, 
										 int nGroupID, 
										 HashMap mapAllUsersInPortalDB,
										 HashMap mapAllGroupsInPortalDB,
										 HashMap mapUserMembersInRemoteRepo, 
										 HashMap mapUserMembersInPortalDB,
										 HashMap mapGroupMembersInRemoteRepo)
	{
		// Variable definitions
		boolean bCrossASMemberships;
		int nTotalChildUserLinksAdded;
		int nTotalChildUserLinksRemoved;
		int nTotalChildGroupLinksReported;
		int nTotalChildUserLinksReported;
		int nTotalChildGroupLinksResolved;
		HashMap mapUserMembersToDeleteFromPortalDB;

		// Initialize variables
		bCrossASMemberships = m_AuthSource.GetImportCrossASMembers();
		nTotalChildUserLinksAdded = 0;
		nTotalChildUserLinksRemoved = 0;
		nTotalChildGroupLinksReported = mapGroupMembersInRemoteRepo.size();
		nTotalChildUserLinksReported = mapUserMembersInRemoteRepo.size();
		WriteToJobLog(0,
		              new StringBuffer().append("Authentication source sync agent has identified ")
				.append(nTotalChildGroupLinksReported).append(" child group members, and ")
				.append(nTotalChildUserLinksReported)
				.append(" child user members of the group '")
				.append(sGroupUniqueName)
				.append("' in the remote repository.")
				.toString());

		// Copied so ReconcileUserMemberships can remove entries without changing the caller's map.
		mapUserMembersToDeleteFromPortalDB = new HashMap(mapUserMembersInPortalDB);
		nTotalChildGroupLinksResolved = ReconcileGroupMemberships(sGroupUniqueName, nGroupID, mapAllGroupsInPortalDB,
		                                                          mapGroupMembersInRemoteRepo, bCrossASMemberships);
		WriteToJobLog(0,
		              new StringBuffer().append("Authentication source sync agent has resolved ")
				.append(nTotalChildGroupLinksResolved)
				.append(" child group memberships to Portal object for the group '")
				.append(sGroupUniqueName).append("' (ID=").append(nGroupID).append(").")
				.toString());

		nTotalChildUserLinksAdded = ReconcileUserMemberships(sGroupUniqueName, nGroupID, mapAllUsersInPortalDB, 
				                                             mapUserMembersInRemoteRepo, bCrossASMemberships,
				                                             mapUserMembersToDeleteFromPortalDB);
		
		// Bulk delete all users to be removed from the group
		nTotalChildUserLinksRemoved = mapUserMembersToDeleteFromPortalDB.size();
		if(nTotalChildUserLinksRemoved > 0)
		{
			try
			{
				IPTObjectManager groupManager = GetSession().GetUserGroups();
				IPTUserGroup group = (IPTUserGroup) groupManager.Open(nGroupID, false);
				int []tmp = new int[nTotalChildUserLinksRemoved];
				int i=0;
				Iterator it = mapUserMembersToDeleteFromPortalDB.values().iterator();
				while(it.hasNext())
				{
					tmp[i++] = ((Integer)it.next()).intValue(); 
				}
				// All stale members are removed in one call, using the IDs collected from the
				// remaining entries.
				group.RemoveUsers(tmp);
			}
			catch (Exception e)
			{
				String strMsg = Global
						.ReplaceTokens(
								"WARNING: Authentication source sync agent could not open Lansadex Group {0} (ID={1}).  Group may be locked.  Sync agent will skip synchronization of this group.\n *** Exception: {2}",
								new Object[] { sGroupUniqueName, new Integer(nGroupID),
										StringUtil.getStackTraceAsString(e) });
				WriteToJobLog(2, strMsg);
				return false;
			} // group could not be opened
		}
		
		// Only user membership changes mark the group dirty here; group-in-group changes take
		// effect later through the rebuild procedure.
		if ((nTotalChildUserLinksRemoved > 0) || (nTotalChildUserLinksAdded > 0))
		{
			// Update the group changed time
			PTUserGroup.SetPropertyIsDirty( GetInternalSession(), null, -nGroupID);
			PTUserGroup.UpdateLastModified(nGroupID,GetInternalSession(),null);
			WriteToJobLog(0, new StringBuffer()
					.append("Authentication source sync agent is refreshing the group membership for Corporate Portal User Group '")
					.append(sGroupUniqueName).append("' (ID=").append(nGroupID)
					.append(").  Will add ").append(nTotalChildUserLinksAdded)
					.append(" users and delete ").append(nTotalChildUserLinksRemoved)
					.append(" users from this group. ").toString());
		}
		else
		{
			WriteToJobLog(0, new StringBuffer()
					 .append("Authentication source sync agent has detected no child user membership changes for group '")
					 .append(sGroupUniqueName).append("' (ID=").append(nGroupID)
					 .append(").  No changes will be made.").toString());
		}
		
		return true;
	}

	/**
	 * @return number of links resolved (some links may not have been resolvable)
	 */
	private int ReconcileGroupMemberships(String sGroupUniqueName, int nGroupID, HashMap mapAllGroupsInPortalDB,
			HashMap mapGroupMembersInRemoteRepo, boolean bCrossASMemberships)
	{
		// Variable definitions
		int nTotalChildGroupLinksResolved;
		String sChildGroupUniqueName;
		String sChildGroupUniqueNameUpper;
		Integer iChildGroupPortalID;
		int nChildGroupID;
		
		nTotalChildGroupLinksResolved = 0;
		Iterator it = mapGroupMembersInRemoteRepo.values().iterator();
		// A child found in the portal map is queued directly. With cross-source members enabled, a
		// name not in the map is looked up in the database and the result cached in the map for
		// later parents. Names starting with the signature marker are not logged as unresolved.
		while (it.hasNext()) {
			sChildGroupUniqueName = (String) it.next();
			sChildGroupUniqueNameUpper = sChildGroupUniqueName.toUpperCase();
			
			// Query the HashMap that was passed in
			iChildGroupPortalID = (Integer) mapAllGroupsInPortalDB.get(sChildGroupUniqueNameUpper);
			if (iChildGroupPortalID != null) {
				TempGroupLinksAdd(iChildGroupPortalID.intValue(), nGroupID);
				nTotalChildGroupLinksResolved++;
			} else if (bCrossASMemberships) {
				// query the database for a group that has the same unique name
				nChildGroupID = QueryGroupByUniqueName(sChildGroupUniqueNameUpper);
				if (nChildGroupID != -1) {
					TempGroupLinksAdd(nChildGroupID, nGroupID);
					nTotalChildGroupLinksResolved++;
					
					// add ID to HashMap for later use
					mapAllGroupsInPortalDB.put(sChildGroupUniqueNameUpper, new Integer(nChildGroupID));
				} else if(!XPStringUtility.StartsWith(sChildGroupUniqueNameUpper, STR_SIGNATURE_UNIQUENAME)) {
					WriteToJobLog(
						0,
						new StringBuffer().append("Unable to resolve unique ID '")
								.append(sChildGroupUniqueName)
								.append("' to a portal group or multiple portal groups match this unique id.  ").append(
										"This child group membership for parent group '")
								.append(sGroupUniqueName).append("' (ID=").append(nGroupID).append(
										") will not be imported.").toString());
				}
			} else {
				WriteToJobLog(0, new StringBuffer().append("Unable to resolve unique ID '")
						.append(sChildGroupUniqueName)
						.append("' to a portal group.  This child group membership for parent group '").append(
								sGroupUniqueName).append("' (ID=").append(nGroupID).append(
								") will not be imported.").toString());
			}
		}
		return nTotalChildGroupLinksResolved;
	}

	/**
	 * @return number of links added
	 */
	private int ReconcileUserMemberships(String sGroupUniqueName, int nGroupID, HashMap mapAllUsersInPortalDB,
			HashMap mapUserMembersInRemoteRepo, boolean bCrossASMemberships, HashMap mapUserMembersToDeleteFromPortalDB)
	{
		// Variable definitions
		int nTotalChildUserLinksAdded;
		String sUserUniqueName;
		String sUserUniqueNameCaps;
		Integer iChildUserID;
		PTSyncInfo pTempSyncInfo;
		
		nTotalChildUserLinksAdded = 0;
		Iterator it = mapUserMembersInRemoteRepo.values().iterator();
		while (it.hasNext()) {
		    // Retrieve the unique name
		    sUserUniqueName = (String) it.next();
			sUserUniqueNameCaps = sUserUniqueName.toUpperCase();
			iChildUserID = (Integer) mapUserMembersToDeleteFromPortalDB.get(sUserUniqueNameCaps);
			
			// An existing member is taken out of the delete list and is not re-added, so it is not
			// counted in the return value.
			if (iChildUserID != null) {
				// User is already a member, don't delete the user from the group later
				mapUserMembersToDeleteFromPortalDB.remove(sUserUniqueNameCaps);
			}
			else {
				pTempSyncInfo = (PTSyncInfo) mapAllUsersInPortalDB.get(sUserUniqueNameCaps);
				if ( pTempSyncInfo != null) {
					// This user is in the map of all users
					TempUserLinksAdd(pTempSyncInfo.objectID, nGroupID);
					nTotalChildUserLinksAdded++;
				}
				else if (bCrossASMemberships) {
					// run a query against the user to see if we have a matching name
					pTempSyncInfo = QueryUserByUniqueName(sUserUniqueNameCaps);
					if (pTempSyncInfo != null) {
						TempUserLinksAdd(pTempSyncInfo.objectID, nGroupID);
						nTotalChildUserLinksAdded++;

						mapAllUsersInPortalDB.put(sUserUniqueNameCaps, pTempSyncInfo);
							// optimization for future iterations of this loop
						if(m_mapAuthSourceUsers != null)
							m_mapAuthSourceUsers.put(sUserUniqueNameCaps, pTempSyncInfo);
					}
					else if(!XPStringUtility.StartsWith(sUserUniqueNameCaps, STR_SIGNATURE_UNIQUENAME)) {
						WriteToJobLog(
							0,
							new StringBuffer().append("Unable to resolve unique ID '")
									.append(sUserUniqueName)
									.append("' to a portal user or multiple portal users match this unique key.  ").append(
											"This child user membership for parent group '")
									.append(sGroupUniqueName).append("' (ID=").append(nGroupID).append(
											") will not be imported.").toString());
					}
				} 
				else {
					WriteToJobLog(0, new StringBuffer().append("Unable to resolve unique ID '")
							.append(sUserUniqueName)
							.append("' to a portal user.  This child user membership for parent group '").append(
									sGroupUniqueName).append("' (ID=").append(nGroupID).append(
									") will not be imported.").toString());
				}
			}
		}
		
		return nTotalChildUserLinksAdded;
	}
	
	/**
	 * Perform cleanup of group links from a failed sync
	 */
	private void TempGroupLinksInit()
	{
	    int deleteAffected = 0;
    		// runs only once per agent run
    		if (m_bTempGroupLinksInitialized)
    			return;
    
    		m_bTempGroupLinksInitialized = true;
    		IOKDBTransaction transContext = GetInternalSession().BeginTrans();

    		// delete links left over from previous syncs
    		try
    		{
    		    IOKDBCommand command = GetInternalSession().CreateCommand(AgentsPkgSQL.GetQuery("CLEAN_TEMP_GROUP_LINKS"));
    		    command.SetInt(0, m_nAuthSourceID);
    		    deleteAffected = command.Execute(transContext);
    			GetInternalSession().CommitTrans(transContext);
            }
    		catch (Exception e)
    		{
    			GetInternalSession().RollbackTrans(transContext);
    			logger.Error(e,
    					"PTAuthSourceAgent::TempGroupLinksInit() - error while deleting temp links created in previous syncs");
    		}
		if(deleteAffected > 0)
		{
		    logger.Info(new StringBuffer()
		        .append("PTAuthSourceAgent.TempGroupLinksInit: Cleaned up ")
		        .append(deleteAffected)
		        .append(" PTSyncLinks entries from a previous sync which was interrupted.")
		        .toString());
		}
	}
	/**
	 * These are stored in PTSyncLinks, then they will be rebuilt using stored procedure PTPSYNC, then we'll delete them from
	 * PTSyncLinks
	 */
	private void TempGroupLinksAdd(int nChildID, int nParentID)
	{
		if (m_TempGroupLinksCommand == null)
		{ // need to create cursor
			logger.Info("TempGroupLinksAdd is creating a new cursor.");
			m_TempGroupLinksTrans = GetInternalSession().BeginTrans();
			m_TempGroupLinksCommand = GetInternalSession().CreateCommand(AgentsPkgSQL.GetQuery("INSERT_GROUP_LINK"));
			m_nNumTempGroupLinks = 0;
		}

		// add the link to the batch
		logger.Info(new StringBuffer().append("TempGroupLinksAdd, adding ")
		        .append(nChildID)
				.append(" to ")
				.append(nParentID)
				.append(".").toString());
		try {
			m_TempGroupLinksCommand.SetInt(0, nChildID);
			m_TempGroupLinksCommand.SetInt(1, nParentID);
			m_TempGroupLinksCommand.SetInt(2, 0);
			m_TempGroupLinksCommand.SetInt(3, m_nAuthSourceID);
			m_TempGroupLinksCommand.AddBatch(m_TempGroupLinksTrans); 
			m_nNumTempGroupLinks++;
			
			if (m_nNumTempGroupLinks >= m_nBulkCopyNum) {
			    TempGroupLinksCommit();
			}
		} catch (Exception e) {
			GetInternalSession().RollbackTrans(m_TempGroupLinksTrans);
			logger.Error(e,
                    "PTAuthSourceAgent::TempGroupLinksAdd produced an error while trying to update group membership tables");
		}
	}

	/**
	 * Executes and commits the open batch, then clears the command, transaction and count, so the
	 * next add opens a fresh batch. Does nothing when no batch is open.
	 */
	private void TempGroupLinksCommit() {
		if (m_TempGroupLinksCommand == null ) {
		    return;
		}
		m_TempGroupLinksCommand.ExecuteBatch(m_TempGroupLinksTrans);
		GetInternalSession().CommitTrans(m_TempGroupLinksTrans);
		m_TempGroupLinksCommand = null;
		m_TempGroupLinksTrans = null;
        logger.Info(new StringBuffer()
            .append("PTSyncAgent::TempGroupLinksCommit, committed ")
            .append(m_nNumTempGroupLinks)
            .append(" rows to PTSyncLinks.")
            .toString());
		m_nNumTempGroupLinks = 0;
	}

	/**
	 * Execute the database procedure to rebuild group-in-group table, then clean up rows in PTSyncLinks.
	 */
	private void TempGroupLinksFinish()
	{
		if (m_TempGroupLinksCommand != null) // make sure all memberships are committed.
		{
			TempGroupLinksCommit();
		}
		
		IOKDBStoredProcedureCommand proc = GetInternalSession().CreateStoredProcedureCommand(
				AgentsPkgSQL.GetQuery("RUN_GIG_REBUILD_PROC"));
		proc.SetInt(0, GetJobInstanceID());
		proc.SetInt(1, GetJobID());
		proc.SetInt(2, m_nAuthSourceID);
		proc.Execute();
        logger.Info("PTAuthSourceAgent::TempGroupLinksFinish, successfully executed database procedure PTPSYNC.");

		// clean up the temporary links
		IOKDBCommand command = GetInternalSession().CreateCommand(AgentsPkgSQL.GetQuery("CLEAN_TEMP_GROUP_LINKS"));
		command.SetInt(0, m_nAuthSourceID);
		command.Execute();
		WriteToJobLog(2, "Authentication source sync agent successfully updated groups in groups database tables.");

		m_nNumTempGroupLinks = 0;
	}

	/**
	 * Queues a user-to-group link in a database batch; the batch is committed every m_nBulkCopyNum links
	 */
	private void TempUserLinksAdd(int nUserID, int nGroupID)
	{
		if (m_TempUserLinksCommand == null)
		{ // need to create cursor
			// first make sure any outstanding commands are complete
			TempUserLinksCommit();
			
			m_TempUserLinksTrans = GetInternalSession().BeginTrans();
			m_TempUserLinksCommand = GetInternalSession().CreateCommand(AgentsPkgSQL.GetQuery("INSERT_USER_LINK"));
		}

		m_TempUserLinksCommand.SetInt(0, nUserID);
		m_TempUserLinksCommand.SetInt(1, nGroupID);
		m_TempUserLinksCommand.SetInt(2, m_nAuthSourceID);
		m_TempUserLinksCommand.AddBatch(m_TempUserLinksTrans);
		m_nNumTempUserLinks++;
		if (m_nNumTempUserLinks >= m_nBulkCopyNum) {
			TempUserLinksCommit();
		}
	}

	/**
	 * Commits the queued user links and copies them into the group memberships
	 */
	private void TempUserLinksCommit() 
	{
	    if (null != m_TempUserLinksCommand) {
			m_TempUserLinksCommand.ExecuteBatch(m_TempUserLinksTrans);
			GetInternalSession().CommitTrans(m_TempUserLinksTrans);			
			m_TempUserLinksCommand = null;
		}
	    
		//bulk copying the group memberships that were temporarily stored during the sync to the grouplinks table;
		IOKDBTransaction bulkCopyTransContext = GetInternalSession().BeginTrans();
	   
		try {

			IOKDBCommand command = GetInternalSession().CreateCommand(AgentsPkgSQL.GetQuery("COPY_TEMP_GROUP_MEMBERSHIPS"));
			command.SetInt(0, m_nAuthSourceID);
			int copyAffected = 0;
			try {
				copyAffected = command.Execute(bulkCopyTransContext);
			} catch (Exception e) {
				// a failing bulk copy does not fail the whole sync
				String strMsg = Global
					.ReplaceTokens(
						"ERROR: Authentication source sync agent encountered an error while attempting to perform a bulk import.  If this happens repeatedly, then this is probably due to improper configuration of the database (most likely that the rollback log is not large enough).  This can be fixed by lowering the 'Bulk Copy Num' setting for this auth source, though this will slow down the sync agent.  If this happens only once, then it is probably due to someone changing the group membership of a group on this authentication source while the sync was running.  Will skip import of recent memberships.  Re-run the sync to pick up these memberships.\n *** Exception: {0}",
					new Object[]{
						StringUtil.getStackTraceAsString(e)
					});
				WriteToJobLog(2, strMsg);
			}
			command = null;
			command = GetInternalSession().CreateCommand(AgentsPkgSQL.GetQuery("CLEAN_TEMP_GROUP_MEMBERSHIPS"));
			command.SetInt(0, m_nAuthSourceID);
			command.Execute(bulkCopyTransContext);
			command = null;
			GetInternalSession().CommitTrans(bulkCopyTransContext);
			if (copyAffected > 0 ) {
				WriteToJobLog(2, new StringBuffer()
					.append("Authentication source sync agent finished bulk group membership import of ")
					.append(copyAffected).append(" memberships.").toString());
			}

			m_nNumTempUserLinks = 0;	
		} catch (Exception e) {
			GetInternalSession().RollbackTrans(bulkCopyTransContext);
			logger.Error(e, "PTAuthSourceAgent::TempUserLinksCommit - failed the group membership import");	
			WriteToJobLog(2, "ERROR: Authentication source sync agent failed the group membership import.");
		}
	}
	
	/**
	 * @param nGroupID - group id the signature is retrieved for
	 * @return synchronization group signature for the given group, or null if one does not exist
	 */
	private String GetGroupSignature(int nGroupID)
	{
		IOKDBCursor dbCursor = GetInternalSession().CreateCursor(AgentsPkgSQL.GetQuery("QUERY_GROUP_SIGNATURE"));
		dbCursor.SetInt(0, nGroupID);
		IOKDBResultSet dbRs = dbCursor.Open(1);
		if (dbRs.GetNumRows() > 0)
			return dbRs.GetRow(0).GetString("SIGNATURE");
		return null;
	}
		
	/**
	 * Create or update a synchronization signature for the given group.  If the signature is null
	 * or empty, it's removed from the table.
	 */
	private void UpdateGroupSignature(int nGroupID, String sSignature)
	{
		if ((sSignature != null) && (sSignature.length() > 0))
		{
			logger.Debug("PTAuthSourceAgent.UpdateGroupSignature(): Will update signature for group {0} to '{1}'", new Object[] { new Integer(nGroupID), sSignature });
						
			try {
				// try to update signature
				IOKDBCommand dbUpdate = GetInternalSession().CreateCommand(AgentsPkgSQL.GetQuery("UPDATE_GROUP_SIGNATURE"));
				dbUpdate.SetString(0, sSignature);
				dbUpdate.SetInt(1, nGroupID);
				int nRowsUpdated = dbUpdate.Execute();				
				
				// we could end up with no rows updated if the signature didn't already exist, so check for that...
				if (nRowsUpdated != 1)
				{
					logger.Debug("PTAuthSourceAgent.UpdateGroupSignature(): No current signature found, inserting signature for group {0} as '{1}'", new Object[] { new Integer(nGroupID), sSignature });
						
					IOKDBCommand dbInsert = GetInternalSession().CreateCommand(AgentsPkgSQL.GetQuery("INSERT_GROUP_SIGNATURE"));
					dbInsert.SetInt(0, nGroupID);
					dbInsert.SetString(1, sSignature);
					dbInsert.Execute();
				}
				
				logger.Debug("PTAuthSourceAgent.UpdateGroupSignature(): Successfully updated signature for group {0}.", new Object[] { new Integer(nGroupID) });
			}
			catch (OKDBException sqle)
			{
				Object oGroupID = new Integer(nGroupID);
				logger.Error(sqle, "PTAuthSourceAgent.UpdateGroupSignature(): Error while trying to update signature for group {0} to '{1}'.", new Object[] { oGroupID, sSignature });
			}			
		}
		else
		{
			logger.Debug("PTAuthSourceAgent.UpdateGroupSignature(): Will clear signature for group {0}", new Object[] { new Integer(nGroupID) });

			try
			{				
				IOKDBCommand dbDelete = GetInternalSession().CreateCommand(AgentsPkgSQL.GetQuery("CLEAR_GROUP_SIGNATURE"));
				dbDelete.SetInt(0, nGroupID);
				int nRowsDeleted = dbDelete.Execute();
				
				// check to see if a row was deleted by the statement (that a signature existed for the group)...
				if (nRowsDeleted == 1)
				{
					logger.Debug("PTAuthSourceAgent.UpdateGroupSignature(): Successfully removed signature for group {0}.", new Object[] { new Integer(nGroupID) });
				}
				else
				{
					logger.Debug("PTAuthSourceAgent.UpdateGroupSignature(): No signature was found to remove for group {0}.", new Object[] { new Integer(nGroupID) });
				}
			}
			catch (OKDBException sqle)
			{
			    Object oGroupID = new Integer(nGroupID);
				logger.Error(sqle, "PTAuthSourceAgent.UpdateGroupSignature(): Error while trying to clear signature for group {0}.", new Object[] { oGroupID });
			}			
		}
	}
	
	
	/**
	 * Matches names that begin with the marker followed by the delimiter; the marker alone does
	 * not count.
	 */
	private boolean IsSignatureMember(String sMemberUniqueName)
	{
		return sMemberUniqueName.startsWith(STR_SIGNATURE_UNIQUENAME + STR_SIGNATURE_DELIMITER);
	}
	
	/**
	 * Assumes sMemberUniqueName is a signature string (if not, results are undefined).
	 * @return true if sGroupSignature matches the signature embedded in the signature string stored by the agent, otherwise false 
	 */
	private boolean VerifyGroupSignature(String sGroupSignature, String sLansadexName, String sMemberUniqueName, String sGroupUniqueName, int nGroupID)
	{
		int nDelimIndex = sMemberUniqueName.lastIndexOf(STR_SIGNATURE_DELIMITER);
		if (nDelimIndex > 0)
		{
			String sNewSignature = sMemberUniqueName.substring(nDelimIndex + 2);
			if (sNewSignature.equals("")) {
				WriteToJobLog(
					0,
					new StringBuffer()
						.append("Authentication source sync agent recieved an empty signature for group '")
						.append(sGroupUniqueName)
						.append("' (ID=")
						.append(nGroupID)
						.append(").  Will update it's memberships. ")
						.toString());
				
				return false;
			}
			else if ( (sGroupSignature != null) && (sGroupSignature.equals(sNewSignature)) )
			{
				RecoverIndividualGroupLinks(nGroupID, sLansadexName, sGroupUniqueName, false);
				WriteToJobLog(0, new StringBuffer()
					.append("Authentication source sync agent has detected that the group '").append(sGroupUniqueName).append("' (ID=").append(nGroupID)
					.append(") has not changed.  Will NOT update it's memberships. ").toString());
				return true;
			}
			WriteToJobLog(0,new StringBuffer().append("Authentication source sync agent has found a new signature for group '")
				.append(sGroupUniqueName).append("' (ID=").append(nGroupID).append(").  Will update it's memberships. ").toString());
			UpdateGroupSignature(nGroupID, sNewSignature);
		}

		return false;
	}
	
	/**
	 * Checks the new-user, new-group and deleted-group folders, then each default profiles map
	 * entry's group, user and folder when the map is in use, and finally the default profile user.
	 * The first failure is logged and makes it return false.
	 */
	private boolean VerifyASSettings()
	{
		Object[] defaultProfilesGroupIDs;
		Object[] defaultProfilesUserIDs;
		Object[] defaultProfilesFolderIDs;
		int groupID;
		int userID;
		int folderID;
		int defaultProfilesMapLen;
		int nDefaultProfileUserID;
		String strFolderErrMsg = "Unable to open {0} (id={1}) - the job cannot continue.  Please check your authentication source settings and try again.";
		String strGroupErrMsg = "Unable to open group id {0}.  {1}  Please check your authentication source settings and try again.";
		String strUserErrMsg = "Unable to open user id {0}.  {1}  Please check your authentication source settings and try again.";
		String strMsg;
		
		if ( !VerifyFolder(m_AuthSource.GetNewUserFolderID()) )
		{
			strMsg = Global.ReplaceTokens(strFolderErrMsg, new Object[] { "the new user folder", new Integer(m_AuthSource.GetNewUserFolderID()) });
			WriteToJobLog(2, strMsg);
			return false;
		}		
		if ( !VerifyFolder(m_AuthSource.GetNewGroupFolderID()) )
		{
			strMsg = Global.ReplaceTokens(strFolderErrMsg, new Object[] { "the new group folder", new Integer(m_AuthSource.GetNewGroupFolderID()) });
			WriteToJobLog(2, strMsg);
			return false;
		}		
		if ( !VerifyFolder(m_AuthSource.GetDeletedGroupFolderID()) )
		{
			strMsg = Global.ReplaceTokens(strFolderErrMsg, new Object[] { "the disabled group folder", new Integer(m_AuthSource.GetDeletedGroupFolderID()) });
			WriteToJobLog(2, strMsg);
			return false;
		}
		
		if ( m_AuthSource.GetUseDefaultProfilesMap())
		{
			defaultProfilesGroupIDs = m_AuthSource.GetDefaultProfilesMap_GroupIDs();
			defaultProfilesUserIDs = m_AuthSource.GetDefaultProfilesMap_UserIDs();
			defaultProfilesFolderIDs = m_AuthSource.GetDefaultProfilesMap_FolderIDs();
			defaultProfilesMapLen = defaultProfilesGroupIDs.length;
			
			for (int i = 0; i < defaultProfilesMapLen; i++)
			{
				groupID = XPConvert.ToInteger(defaultProfilesGroupIDs[i]);
				userID = XPConvert.ToInteger(defaultProfilesUserIDs[i]);
				folderID = XPConvert.ToInteger(defaultProfilesFolderIDs[i]);

				if ( !VerifyUserGroup(groupID) )
				{
					strMsg = Global.ReplaceTokens(strGroupErrMsg, new Object[] { new Integer(groupID), "This group is currently part of the default profiles map for this authentication source." });
					WriteToJobLog(2, strMsg);
					return false;
				}
				if ( !VerifyUser(userID) )
				{
					strMsg = Global.ReplaceTokens(strUserErrMsg, new Object[] { new Integer(userID), "This user is designated as a default profile for one or more groups on this authentication source." });
					WriteToJobLog(2, strMsg);
					return false;
				}
				if ( !VerifyFolder(folderID) )
				{
					strMsg = Global.ReplaceTokens(strFolderErrMsg, new Object[] { "a folder for new users as designated in the default profiles map", new Integer(folderID) });
					WriteToJobLog(2, strMsg);
					return false;
				}
			}
		}
		
		nDefaultProfileUserID = m_AuthSource.GetDefaultProfileForNewUsers();
		if ( !VerifyUser( nDefaultProfileUserID ) ) 
		{
			strMsg = Global.ReplaceTokens(strUserErrMsg, new Object[] { new Integer(nDefaultProfileUserID), "This user is designated as a default profile for one or more groups on this authentication source." });
			WriteToJobLog(2, strMsg);
			return false;
		}
		return true;
	}
	
	/**
	 * IDs of 0 or below pass without a lookup, so a deleted-folder setting of 0, which selects
	 * delete mode, always passes. Only XPException from the open counts as failure.
	 */
	private boolean VerifyFolder(int nFolderID)
	{
		if (nFolderID < 0 || nFolderID == 0) // skip checks for negative ids and 0
			return true;
		
		try 
		{
			GetSession().GetAdminCatalog().OpenAdminFolder(nFolderID, false);
			return true;
		} catch(XPException xpe)
		{
			logger.Warn(xpe,
					"VerifyFolder was unable to open folder id {0}", XPConvert.ToString( nFolderID ) );
			return false;
		}
	}
	
	/**
	 * The opened user is not used; success means only that Open did not throw XPException. IDs of
	 * 0 or below pass unchecked.
	 */
	private boolean VerifyUser(int nUserID)
	{
		IPTUser pUser;
		if (nUserID < 0 || nUserID == 0) // skip checks for negative ids and 0
			return true;
		
		try 
		{
			pUser = (IPTUser) GetSession().GetUsers().Open(nUserID, false);
			return true;
		} catch(XPException xpe)
		{
			logger.Warn(xpe,
					"VerifyUser was unable to open user id {0}", XPConvert.ToString( nUserID ) );
			return false;
		}
	}
	
	/**
	 * Same rule as VerifyUser: IDs of 0 or below pass, and any other ID passes only if opening the
	 * group does not throw XPException.
	 */
	private boolean VerifyUserGroup(int nUserGroupID)
	{
		IPTUserGroup pUserGroup;
		if (nUserGroupID < 0 || nUserGroupID == 0) // skip checks for negative ids and 0
			return true;
		
		try {
			pUserGroup = (IPTUserGroup) GetSession().GetUserGroups().Open(nUserGroupID, false);
			return true;
		} catch(XPException xpe) {
			logger.Warn(xpe,
					"VerifyUserGroup was unable to open user group id {0}", XPConvert.ToString( nUserGroupID ) );
			return false;
		}
	}
    
} // PTAuthSourceAgent
