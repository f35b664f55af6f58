/*
 * Builds the job operation to run for an operation ID and object ID, and binds it to a session
 * that impersonates the owner of the target object. GetOperation is the entry point for the shell:
 * it calls FindMatchingOperation, then stamps the result with a fresh UUID, the shell's temp
 * directory and job ID, and the factory's job instance ID and start time. FindMatchingOperation
 * maps operation ID 0 plus an object ID to a global agent and a set of negative IDs to test
 * operations. The other supported IDs map to per-object agents whose target is opened through the
 * factory's session. GetJobSession supplies each operation's InternalSession, tagged with the
 * factory's job and instance IDs.
 */
package com.lansadex.automationserver.shell;

import com.lansadex.automationserver.agents.PTAdminFolderAgent;
import com.lansadex.automationserver.agents.PTAuditManagerAgent;
import com.lansadex.automationserver.agents.PTAuthSourceAgent;
import com.lansadex.automationserver.agents.PTCardRefreshAgentImpl;
import com.lansadex.automationserver.agents.PTCommunityTemplateAgent;
import com.lansadex.automationserver.agents.PTCrawlerAgent;
import com.lansadex.automationserver.agents.PTDynamicMembershipMaintenanceAgent;
import com.lansadex.automationserver.agents.PTExternalOperationAgent;
import com.lansadex.automationserver.agents.PTFolderAgent;
import com.lansadex.automationserver.agents.PTGadgetAgent;
import com.lansadex.automationserver.agents.PTPageTemplateAgent;
import com.lansadex.automationserver.agents.PTProfileSourceAgent;
import com.lansadex.automationserver.agents.PTSearchMaintenanceAgent;
import com.lansadex.automationserver.agents.PTTaxonomistAgent;
import com.lansadex.automationserver.agents.PTWeeklyHousekeepingAgentImpl;
import com.lansadex.automationserver.test.TestOperationBusyWait;
import com.lansadex.automationserver.test.TestOperationFailure;
import com.lansadex.automationserver.test.TestOperationLazyWait;
import com.lansadex.automationserver.test.TestOperationMinimal;
import com.lansadex.automationserver.test.TestOperationShortBusyWait;
import com.lansadex.automationserver.test.TestOperationShortFailure;
import com.lansadex.automationserver.test.TestOperationThrowing;
import com.lansadex.automationserver.test.TestOperationWithCrash;
import com.lansadex.automationserver.test.TestOperationWithKill;
import com.lansadex.automationserver.test.TestOperationWithShutdown;
import com.lansadex.openfoundation.util.XPUUID;
import com.lansadex.openkernel.util.OpenCode;
import com.lansadex.server.IPTAdminFolder;
import com.lansadex.server.IPTAuthSource;
import com.lansadex.server.IPTCardRefreshAgent;
import com.lansadex.server.IPTCommunityTemplate;
import com.lansadex.server.IPTCrawler;
import com.lansadex.server.IPTExternalOperation;
import com.lansadex.server.IPTFolder;
import com.lansadex.server.IPTGadget;
import com.lansadex.server.IPTPageTemplate;
import com.lansadex.server.IPTProfileSource;
import com.lansadex.server.IPTSearchMaintenance;
import com.lansadex.server.IPTServerContext;
import com.lansadex.server.IPTSession;
import com.lansadex.server.IPTTaxonomist;
import com.lansadex.server.impl.admin.PTAuditManager;
import com.lansadex.server.impl.core.InternalSession;
import com.lansadex.server.impl.core.PTSession;
import com.lansadex.server.impl.directory.PTCrawlerManager;
import com.lansadex.server.impl.directory.PTTaxonomistManager;
import com.lansadex.server.impl.jobs.PTExternalOperationManager;
import com.lansadex.server.impl.jobs.PTWeeklyHousekeepingAgent;
import com.lansadex.server.impl.portlet.PTGadgetManager;
import com.lansadex.server.marshalers.PTException;

/** Factory class that instantiates the actual operation instances based on a specified operation and object ID.

 */

public class PTOperationFactory 
{
	
	/**
	 * Session that target objects are opened through and that impersonation starts from; it must
	 * be a PTSession, because both constructors cast to that class.
	 */
	private PTSession m_Session = null;
    private String m_AdminUserID = null;
    private String m_AdminUserPassword = null;
	/**
	 * Job and instance IDs are written into every impersonated session by GetJobSession;
	 * GetOperation also passes the instance ID to SetInfo.
	 */
	private int    m_JobID = -1;
	private int    m_JobInstanceID = -1;
    /**
     * Start time passed unchanged to the SetInfo call of each operation built by GetOperation.
     */
    private long   m_JobStartTime;
	
	public PTOperationFactory(IPTSession session, String adminUserID, String adminUserPassword, int jobID, int jobInstanceID, long jobStartTime)
	{
		// The cast throws ClassCastException if the session is any other IPTSession
		// implementation.
		m_Session = (PTSession) session;
        m_AdminUserID = adminUserID;
        m_AdminUserPassword = adminUserPassword;
		m_JobID = jobID;
        m_JobInstanceID = jobInstanceID;
        m_JobStartTime = jobStartTime;

	}

    /** This constructor is used for running unit tests */
	public PTOperationFactory(IPTSession session, long jobStartTime)
	{
		m_Session = (PTSession) session;
        m_AdminUserID = "Administrator";
        m_AdminUserPassword = "";
		// Job and instance IDs are fixed at 0, so sessions built by GetJobSession carry a zero job
		// context.
		m_JobID = 0;
        m_JobInstanceID = 0;
        m_JobStartTime = jobStartTime;
	}

	/**
	 * Returns an instance of the desired operation, identified by operation ID and object ID.
	 * @param operationID Class of the requested operation
	 * @param objectID Object that the operation will run on (only needed with non-global operations)
	 * @param shell The shell that will host the returned operation. It supplies the temp directory
	 * and the job ID passed on to the operation.
	 * @return The operation, with its run information set.
	 */
	protected PTAbstractOperation GetOperation(int operationID, int objectID, PTJobShell shell)
	{
        // A new UUID is generated on each call, so every operation handed to a shell gets its own
        // identifier.
        String UUID = XPUUID.GenerateUUID();      
        String tempDir = shell.GetTempDirectory();
        // The job ID given to SetInfo comes from the shell, not from m_JobID; m_JobID only reaches
        // the impersonated session, so the two are independent values.
        int jobID = shell.GetJobID();
		PTAbstractOperation operation = null;


        // The result is never null: FindMatchingOperation either assigns an operation or throws,
        // so SetInfo below needs no null check.
        operation = FindMatchingOperation(operationID, objectID);

        // Per-run data is applied only here, so callers that use FindMatchingOperation directly,
        // such as the thread test, get an operation that has not received this call.
        operation.SetInfo(jobID, m_JobInstanceID, m_JobStartTime, operationID, objectID, UUID, tempDir);

		return operation;
	}

    
    /**
     * Resolves operationID to an agent or test operation and returns it with SetOperationInfo
     * already applied. For per-object IDs it opens objectID through the matching manager of
     * m_Session and impersonates that object's owner; for global and test IDs the owner stays 1.
     * An unknown operation ID, or an unknown object ID under operation 0, throws PTException.
     * Example: operationID 7 with objectID 205 opens profile source 205, reads its owner, say 42,
     * and builds a PTProfileSourceAgent on a session impersonating user 42.
     */
    public PTAbstractOperation FindMatchingOperation(int operationID, int objectID)
    {
        PTAbstractOperation operation = null;
        IPTSearchMaintenance ptSearchMaintenance;
        IPTCardRefreshAgent ptCardRefresh;
        PTWeeklyHousekeepingAgent ptHousekeepingAgent;
        PTAuditManager ptAuditManagerAgent;
        IPTProfileSource ptProfileSource;
        IPTAuthSource ptAuthSource;
        IPTFolder catalogfolder;
        IPTAdminFolder adminfolder;
        IPTPageTemplate ptPageTemplate;
        IPTCommunityTemplate ptCommTemplate;

        // Default owner for the global and test branches, which have no per-object target; every
        // per-object case overwrites it with the opened object's owner before calling
        // GetJobSession.
        int ownerID = 1;
        switch(operationID)
        {
        case 0:		// global agents, selected by object ID
        case -1001:	// Used to support some unit tests in Lansadex.AutomationServer.test
        case -1002:	// Used to support some unit tests in Lansadex.AutomationServer.test
        case -1007:	// Used to support some unit tests in Lansadex.AutomationServer.test
        case -1008:	// Used to support some unit tests in Lansadex.AutomationServer.test
        case -1009:	// Used to support some unit tests in Lansadex.AutomationServer.test
        case -1010:	// Used to support some unit tests in Lansadex.AutomationServer.test
        case -1011:	// Used to support some unit tests in Lansadex.AutomationServer.test
        case -1012:	// Used to support some unit tests in Lansadex.AutomationServer.test
        case -1013:	// Used to support some unit tests in Lansadex.AutomationServer.test
        case -1014:	// Used to support some unit tests in Lansadex.AutomationServer.test
        	// Second dispatch on the same ID. The outer case group sends 0 and all test IDs here,
        	// and each of those labels has a matching inner case, so the operation is either
        	// assigned or the object switch throws.
        	switch(operationID)
        	{
	        	// Each test ID equals the CLASS_ID constant declared on its test class, for
	        	// example -1002 for TestOperationBusyWait.
	        	case -1011: operation = new TestOperationMinimal(GetJobSession(ownerID));                   break;
                case -1012: operation = new TestOperationWithShutdown(GetJobSession(ownerID));                  break;
                case -1013: operation = new TestOperationWithKill(GetJobSession(ownerID));                  break;
                case -1014: operation = new TestOperationWithCrash(GetJobSession(ownerID));                  break;
                case -1010: operation = new TestOperationThrowing(GetJobSession(ownerID));		                break;
	        	case -1001: operation = new TestOperationLazyWait(GetJobSession(ownerID));                   break;
		        case -1002: operation = new TestOperationBusyWait(GetJobSession(ownerID));			            break;
        		case -1007: operation = new TestOperationFailure( GetJobSession(ownerID));			            break;
		        case -1008: operation = new TestOperationShortBusyWait(GetJobSession(ownerID));			        break;
                case -1009: operation = new TestOperationShortFailure(GetJobSession(ownerID));			            break;

                case 0:
                    // Under operation 0 the object ID selects the global object. Cases 10, 11, 103
                    // and 22 open the global object with that same ID and wrap it in an agent,
                    // while 105 builds its agent from the job session alone.
                    switch (objectID) {

                         /*
                         * TNAgents
                         */
                        case 10:
                            ptCardRefresh = (IPTCardRefreshAgent) m_Session.OpenGlobalObject(10, false);
                            operation = new PTCardRefreshAgentImpl(GetJobSession(ownerID), ptCardRefresh);
                            break;
                        case 11:
                            ptSearchMaintenance = (IPTSearchMaintenance) m_Session.OpenGlobalObject(11, false);
                            operation = new PTSearchMaintenanceAgent(GetJobSession(ownerID), ptSearchMaintenance);
                            break;
                        case 103:
                            ptAuditManagerAgent = (PTAuditManager) m_Session.OpenGlobalObject(103, false);
                            operation = new PTAuditManagerAgent(GetJobSession(ownerID), ptAuditManagerAgent);
                            break;

                       case 22:
                           ptHousekeepingAgent = (PTWeeklyHousekeepingAgent) m_Session.OpenGlobalObject(22, false);
                           operation = new PTWeeklyHousekeepingAgentImpl(GetJobSession(ownerID), ptHousekeepingAgent);
                           break;
                       case 105:
                           operation = new PTDynamicMembershipMaintenanceAgent(GetJobSession(ownerID));
                           break;
                        default:
							// Any other global object ID is rejected here instead of leaving the
							// operation null.
							throw new PTException("Not implemented: objectID: " + objectID + ".", -2147467263);
                    } // end of switch(case 0 objectID)
                break;
        	}
        	break;



        	// Every per-object branch follows one pattern: open objectID through its manager, read
        	// the owner through IPTServerContext, then build the agent on that owner's job
        	// session.
        	case 7:	// object ID is the profile source ID

                ptProfileSource = (IPTProfileSource) m_Session.GetProfileSources().Open(objectID, false);
                // Casting to IPTServerContext requires the opened object to implement it; if it
                // does not, a ClassCastException is thrown before any agent is built.
                ownerID = ((IPTServerContext) ptProfileSource).GetOwnerID();
			    operation = new PTProfileSourceAgent(GetJobSession(ownerID), ptProfileSource);

        		break;
        	case 3:	// object ID is the auth source ID

                ptAuthSource = (IPTAuthSource)  m_Session.GetAuthSources().Open(objectID, false);
                ownerID = ((IPTServerContext) ptAuthSource).GetOwnerID();
				operation = new PTAuthSourceAgent(GetJobSession(ownerID), ptAuthSource);
				break;
        	case 17:		// object ID is the folder ID
        		
                catalogfolder = (IPTFolder)(m_Session.GetCatalog()).OpenFolder(objectID, false);
                ownerID = ((IPTServerContext) catalogfolder).GetOwnerID();
				operation = new PTFolderAgent(GetJobSession(ownerID), catalogfolder);
				
        		break;
        		
        	case 20:	// object ID is the admin folder ID

                adminfolder = (IPTAdminFolder)(m_Session.GetAdminCatalog()).OpenAdminFolder(objectID, false);
                ownerID = ((IPTServerContext) adminfolder).GetOwnerID();
				operation = new PTAdminFolderAgent(GetJobSession(ownerID), adminfolder);
                
				break;

			case 38:
				  // The crawler, taxonomist, gadget and external-operation branches cast the
				  // manager to its concrete class before calling Open; the other branches call
				  // Open on the value returned by the session.
				  PTCrawlerManager crawlerManager = (PTCrawlerManager)m_Session.GetCrawlers();
                  IPTCrawler crawler = (IPTCrawler)crawlerManager.Open(objectID, false);
                  ownerID = ((IPTServerContext) crawler).GetOwnerID();
				  operation = new PTCrawlerAgent(GetJobSession(ownerID), crawler);
				  break;
			case 42:
				   PTTaxonomistManager taxonomistManager = (PTTaxonomistManager)m_Session.GetTaxonomists();
                   IPTTaxonomist tax = (IPTTaxonomist)taxonomistManager.Open(objectID, false);
                   ownerID = ((IPTServerContext) tax).GetOwnerID();
				   operation = new PTTaxonomistAgent(GetJobSession(ownerID), tax);
				   break;
			case 43:		
				 PTGadgetManager gadgetManager = (PTGadgetManager)m_Session.GetGadgets();
                 IPTGadget gadget = (IPTGadget)gadgetManager.Open(objectID, false);
                 ownerID = ((IPTServerContext) gadget).GetOwnerID();
			     operation = new PTGadgetAgent(GetJobSession(ownerID), gadget);
                 break;
                
            case 56:
            	
                ptPageTemplate = (IPTPageTemplate)  m_Session.GetPageTemplates().Open(objectID, false);
                ownerID = ((IPTServerContext) ptPageTemplate).GetOwnerID();
				operation = new PTPageTemplateAgent(GetJobSession(ownerID), ptPageTemplate);
				break;
			case 54:

                ptCommTemplate = (IPTCommunityTemplate)  m_Session.GetCommunityTemplates().Open(objectID, false);
                ownerID = ((IPTServerContext) ptCommTemplate).GetOwnerID();
				operation = new PTCommunityTemplateAgent(GetJobSession(ownerID), ptCommTemplate);
				break;

				
			case 58:
			 PTExternalOperationManager externalOperationManager = (PTExternalOperationManager)m_Session.GetExternalOperations();
             IPTExternalOperation op = (IPTExternalOperation)externalOperationManager.Open(objectID, false);
             ownerID = ((IPTServerContext) op).GetOwnerID();
			 operation = new PTExternalOperationAgent(GetJobSession(ownerID), op);
			 break;
						
        	default:
                  // Reached for any operation ID outside the listed cases, for example 5, so no
                  // operation is built.
                  throw new PTException("Illegal class ID. Operation not supported.", -2147024809);
        }
        // Every branch that reaches this line has assigned an operation, so this call never
        // receives null.
        operation.SetOperationInfo(operationID, objectID);
        return operation;
    }

	/**
	 * Returns the InternalSession of a session that impersonates ownerID, stamped with this
	 * factory's job and instance IDs. Each call impersonates again, so every operation runs as the
	 * owner of its own target.
	 */
	private InternalSession GetJobSession(int ownerID) {
		InternalSession is = m_Session.GetInternalSession();
		// The operation receives the impersonated session, not m_Session, so its work runs as the
		// object's owner.
		IPTSession session = is.ImpersonateUser(ownerID);
		// Impersonation must yield a session; the cast and the calls that follow depend on it.
		OpenCode.Assert(session != null);
		is = ((PTSession) session).GetInternalSession();
		// The IDs are set after impersonation so that they land on the session the operation
		// actually uses.
		is.SetCurrentJobID(m_JobID);
		is.SetJobInstanceID(m_JobInstanceID);
		return is;
	}
}
