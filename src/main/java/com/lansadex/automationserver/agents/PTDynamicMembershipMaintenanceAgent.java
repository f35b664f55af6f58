/*
 * Refreshes the dynamic membership of every user group that the QUERY_GROUPS_TO_UPDATE query
 * returns for the current date and time, writing a job-log line per group. PerformOperation asks
 * LookupDirtyGroups for the group IDs, passes them to UpdateDynamicMembers, then reports totals
 * from two counters that UpdateDynamicMembers increments. An XPException on one group is logged
 * and counted so the remaining groups are still processed. GetPTExceptionMessage turns known error
 * codes into guidance text, and groups it cannot classify get a generic message with the stack
 * trace.
 */
package com.lansadex.automationserver.agents;

import com.lansadex.automationserver.server.PTAutomationServer;
import com.lansadex.automationserver.shell.PTAbstractOperation;
import com.lansadex.automationserver.util.ASLogComponents;
import com.lansadex.automationserver.util.StringUtil;
import com.lansadex.openfoundation.util.XPConvert;
import com.lansadex.openfoundation.util.XPDateTime;
import com.lansadex.openfoundation.util.XPException;
import com.lansadex.openkernel.db.IOKDBCursor;
import com.lansadex.openkernel.db.IOKDBResultSet;
import com.lansadex.openkernel.log.IOKLogger;
import com.lansadex.server.IPTObjectManager;
import com.lansadex.server.IPTSession;
import com.lansadex.server.IPTUserGroup;
import com.lansadex.server.impl.core.Global;
import com.lansadex.server.impl.core.InternalSession;
import com.lansadex.server.marshalers.PTException;

public class PTDynamicMembershipMaintenanceAgent extends PTAbstractOperation {
	private IOKLogger logger; 
	
	/**
	 * Incremented by UpdateDynamicMembers and never reset here, so the totals PerformOperation
	 * reports cover every call made on this instance.
	 */
	private int m_RefreshedGroups = 0;
	private int m_ErrorGroups = 0;	

	public PTDynamicMembershipMaintenanceAgent(InternalSession is) {
		super("Dynamic Group Maintenance Agent", is);
        logger = PTAutomationServer.getLogService().GetLogger(ASLogComponents.Agent, 
                PTDynamicMembershipMaintenanceAgent.class);
	}

	/**
	 * The inner try turns any exception during lookup or update into a failed result and returns
	 * early; the outer catch handles what escapes that, such as a failure inside SetResultState,
	 * by logging and rethrowing it wrapped.
	 */
	public void PerformOperation() {
        try {
        	int nStatus = 282609;
                
        	try {
        		WriteToJobLog(2,"**********************************************************************************");
        		WriteToJobLog(2,"Dynamic Membership Update Agent is processing Lansadex groups.");
        		int[] nArGroupsToUpdate = LookupDirtyGroups();
        		// When the query finds no groups the array is empty, the update loop does nothing,
        		// and the job ends with the success result.
        		WriteToJobLog(2,"Found " + nArGroupsToUpdate.length + " groups that need to be updated.");
        		UpdateDynamicMembers(nArGroupsToUpdate);
        		WriteToJobLog(2,"**********************************************************************************");
        		WriteToJobLog(2,"Updated a total of " + (m_RefreshedGroups + m_ErrorGroups) + " groups.");
        		WriteToJobLog(2,"Successfully updated " + m_RefreshedGroups + " groups.");
        		
        		if (m_ErrorGroups > 0) {
        			WriteToJobLog(2,"Errors were encountered updating " + m_ErrorGroups + " groups.  " +
        					"Please review the job log for details on each error.");
        			// A single group failure is enough to switch the final result to the error
        			// code, even when other groups refreshed.
        			nStatus = 282610;
        		}

        		WriteToJobLog(2,"**********************************************************************************");
        	}
        	catch (Exception e) {
        		// not expected; report the failure and stop the job
        		SetResultState(282610,
        				"An unknown exception has occurred: " + e + ".  Job will exit.");
        		return;
        	}
        	if (nStatus == 282609) {
        		SetResultState(282609,
        		"Operation completed successfully.");
        	}
        	else { // nStatus == 282610
        		SetResultState(282610,
        				"Errors were encountered updating " + m_ErrorGroups + " groups.  " +
        				"Please review the job log for details on each error.");
        	}
        }
        catch (Exception exc) {
            // The description names the method so the logged and rethrown error can be traced to
            // this agent.
            String description = 
                    Global.DescribeFuncForError(
                            exc, 
                            new Object[] { 
                                    "PTDynamicGroupMaintenanceAgent.PerformOperation" } ); //NON-NLS
            logger.Warn (exc, description);
            throw XPException.GetInstance( description, exc );
        }
	}

	/**
	 * Returns the GROUPID column of every row in query order; duplicates in the result would be
	 * refreshed twice.
	 */
	private int[] LookupDirtyGroups() {
		String sSQL = AgentsPkgSQL.GetQuery (
				"QUERY_GROUPS_TO_UPDATE"); //NON-NLS

		InternalSession pIS = GetInternalSession();
		IOKDBCursor dbCursor = pIS.CreateCursor (sSQL);

		// The only query parameter is the current time, taken when the lookup runs.
		dbCursor.SetDate(0, new XPDateTime());

        IOKDBResultSet dbRS = dbCursor.Open (1000000);

        int nRows = dbRS.GetNumRows();
        int[] nArResult = new int[nRows];

        for ( int i=0; i < nRows; ++i) {
        	nArResult[i] = dbRS.GetRow(i).GetInt("GROUPID"); //NON-NLS
        }

        return nArResult;
	}

	/**
	 * Each group is opened, its dynamic member count read, its members updated and the count read
	 * again, so the log line shows the before and after counts, for example 12 originally and 15
	 * now. Only XPException is caught per group; any other exception leaves the loop and skips the
	 * remaining groups.
	 */
	private void UpdateDynamicMembers(int[] nArGroupsToUpdate) {
		IPTSession pSession = GetInternalSession().GetSession();
		IPTObjectManager pGroupsManager = pSession.GetUserGroups();
		
		for (int i=0; i<nArGroupsToUpdate.length; i++) {
			try {
				IPTUserGroup pUserGroup = (IPTUserGroup) pGroupsManager.Open (nArGroupsToUpdate[i], false);
				
				int nPreRefreshNumberDynMembers = pUserGroup.QueryUsersCount(true, false);
				
				pUserGroup.UpdateDynamicMembers();
				
				int nPostRefreshNumberDynMembers = pUserGroup.QueryUsersCount(true, false);
				
				String strMsg = Global.ReplaceTokens (
						"Updated group '{0}' (ID={1}).  There were originally {2} dynamic members.  There are now {3} dynamic members.",
						pUserGroup.GetName(), XPConvert.ToString(pUserGroup.GetObjectID()), 
						XPConvert.ToString(nPreRefreshNumberDynMembers), XPConvert.ToString(nPostRefreshNumberDynMembers));
				
				WriteToJobLog(2, strMsg);
				m_RefreshedGroups++;
			}
			catch (XPException e) {
				String strMsg = null;
				IPTUserGroup pUserGroup = null;
				String sGroupName = null;
				try {
					// Reopened only to get a name for the message; if this fails, strMsg is set
					// here and pUserGroup stays null, so the guidance lookup below is skipped.
					pUserGroup = (IPTUserGroup) pGroupsManager.Open (nArGroupsToUpdate[i], false); // this is to get the group name
					sGroupName = pUserGroup.GetName();
				}
				catch (XPException eOpenGroup) {
					strMsg = Global.ReplaceTokens (
							"Unable to open group ID={0} for updating.  The group may have been deleted or is locked by another process.  No changes have been made to the dynamic members of this group.\n *** Exception: {1}",
							nArGroupsToUpdate[i], StringUtil.getStackTraceAsString (eOpenGroup));
				}
				
				// sGroupName may be null here if GetName threw after the reopen succeeded, and the
				// message will then show it that way.
				if (pUserGroup != null) {
					try {
						strMsg = GetPTExceptionMessage (e, nArGroupsToUpdate[i], sGroupName);
					}
					catch (XPException eGetMessage) {
						// not expected, but if something has gone wrong treat it like an unknown exception
						logger.Error (eGetMessage, "Exception caught trying to process a PTException thrown by a dynamic membership update."); //NON-NLS
					}
				}
				
				// no specific error message, go with a generic message
				if (strMsg == null) {
					// Covers a non-PTException, an unlisted error code, or a failure while
					// building the guidance message.
					strMsg = Global.ReplaceTokens (
							"Unable to process group '{0}' (ID={1}).  An unknown exception has occurred.  No changes have been made to the dynamic members of this group.\n *** Exception: {2}",
								sGroupName, nArGroupsToUpdate[i], StringUtil.getStackTraceAsString (e));
				}
				
				WriteToJobLog(2, strMsg);
				// The failed group is counted and the loop moves on to the next ID.
				m_ErrorGroups++;
			}
		}
	}
	
	/**
	 * Returns guidance text for a PTException with a recognised code, or null for anything else so
	 * the caller falls back to its generic message.
	 */
	private String GetPTExceptionMessage(XPException eBaseException, int nGroupID, String sGroupName) {
		String strMsg = null;
		
		if (eBaseException instanceof PTException) {
			PTException pte = (PTException) eBaseException;
			int nErrCode = pte.GetErrorCode();
			
			// the outer code -2147467259 is generic; prefer a more specific inner exception code
			if (nErrCode == -2147467259) {
				// Only one level is unwrapped. If the outer code is the generic one and the inner
				// PTException has code -2147199477, the inner exception's code and message are
				// used, producing the invalid comparison operator text.
				Throwable tInner = pte.GetInnerException();
				if (tInner != null && tInner instanceof PTException) {
					PTException ptInner = (PTException) tInner;
					if (ptInner.GetErrorCode() != -2147467259) {
						pte = ptInner;
						nErrCode = pte.GetErrorCode();
					}
				}
			}
			
			switch (nErrCode) {
			case -2147199477: // invalid comparison operator
				strMsg = Global.ReplaceTokens (
						"Unable to process group '{0}' (ID={1}).  An invalid comparison operator has been specified for one of the rules for this group.  Please visit the Dynamic Membership Rules page of the group editor and fix the problem.  No changes have been made to the dynamic members of this group.\n *** Exception Message: {2}",
							sGroupName, nGroupID, pte.GetMessage());
				break;
			case -2147199476: // invalid property type
				strMsg = Global.ReplaceTokens (
						"Unable to process group '{0}' (ID={1}).  A property with an invalid type has been specified for one of the rules for this group.  Please visit the Dynamic Membership Rules page of the group editor and fix the problem.  No changes have been made to the dynamic members of this group.\n *** Exception Message: {2}",
							sGroupName, nGroupID, pte.GetMessage());
				break;
			case -2147199465: // invalid value
				strMsg = Global.ReplaceTokens (
						"Unable to process group '{0}' (ID={1}).  An invalid value has been specified for one of the rules for this group.  Please visit the Dynamic Membership Rules page of the group editor and fix the problem.  No changes have been made to the dynamic members of this group.\n *** Exception Message: {2}",
							sGroupName, nGroupID, pte.GetMessage());
				break;
			case -2147199464: // invalid rule
				strMsg = Global.ReplaceTokens (
						"Unable to process group '{0}' (ID={1}).  An invalid rule has been specified for one of the rules for this group.  Please visit the Dynamic Membership Rules page of the group editor and fix the problem.  No changes have been made to the dynamic members of this group.\n *** Exception Message: {2}",
							sGroupName, nGroupID, pte.GetMessage());
				break;
			case -2147199463: // invalid / unmapped / deleted property
				strMsg = Global.ReplaceTokens (
						"Unable to process group '{0}' (ID={1}).  An invalid, unmapped or deleted property has been specified for one of the rules for this group.  Please visit the Dynamic Membership Rules page of the group editor and fix the problem.  Also, check the Global Object Properties Map to ensure all properties for this group have been mapped to the User object.  No changes have been made to the dynamic members of this group.\n *** Exception Message: {2}",
							sGroupName, nGroupID, pte.GetMessage());
				break;
			case -2147024891: // access denied
				strMsg = Global.ReplaceTokens (
						"Unable to process group '{0}' (ID={1}).  The current user does not have access to the group being processed or one of the properties being matched.  Please check your ACL settings and try again.  No changes have been made to the dynamic members of this group.\n *** Exception Message: {2}",
							sGroupName, nGroupID, pte.GetMessage());
				break;
			// Unlisted codes yield null, which the caller replaces with the generic
			// unknown-exception message.
			default: strMsg = null;
			}
		}
		
		return strMsg;
	}

}
