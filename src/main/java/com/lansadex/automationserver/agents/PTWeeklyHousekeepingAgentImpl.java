package com.lansadex.automationserver.agents;

import com.lansadex.automationserver.shell.PTAbstractOperation;
import com.lansadex.openfoundation.util.XPConvert;
import com.lansadex.openfoundation.util.XPDateTime;
import com.lansadex.openfoundation.util.XPException;
import com.lansadex.openfoundation.util.XPStringBuilder;
import com.lansadex.server.IPTSession;
import com.lansadex.server.impl.community.PTCommunity;
import com.lansadex.server.impl.community.PTInvitation;
import com.lansadex.server.impl.core.InternalSession;
import com.lansadex.server.impl.jobs.PTWeeklyHousekeepingAgent;
import com.lansadex.server.impl.properties.PTObjectPropertyMap;
import com.lansadex.server.marshalers.PTException;

/**
 * Weekly Housekeeping Agent implementation.
 */
public class PTWeeklyHousekeepingAgentImpl extends PTAbstractOperation
{
	private PTWeeklyHousekeepingAgent m_HousekeepingAgent = null;

	// By default, job logs end after 60 days
	private static final int PT_JOBLOGS_DEFAULTEXPIRATIONPERIOD = 60;
    public static final int HEARTBEAT_TOTAL_COUNT = 4;
	
    public PTWeeklyHousekeepingAgentImpl(InternalSession is, PTWeeklyHousekeepingAgent houseKeepingAgent)
    {
        super("Weekly Housekeeping Agent", is);
        m_HousekeepingAgent = houseKeepingAgent;
        // initialize first step to 0 step
        m_nProgress = 0;
        // Progress starts at zero before any step has pulsed.
        SetProgress(0.0);
    }

    // These represent the individual units of work accomplished as this class is executed.
	public int m_nProgress = 0;
	
    public boolean SupportsHeartbeat() { return true; }


	/**
	  * Record and log the pulse within this agent.
	  * @param strMessage Describes current operation.
	  */
	public void PulseProgress(String strMessage)
	   {
	   Pulse();
	   // Post-increment means the five pulses report 0, 25, 50, 75 and then 100. Nothing caps the
	   // value, so a sixth pulse would report 125.
	   SetProgress(m_nProgress++ * 100/HEARTBEAT_TOTAL_COUNT);
	   SetProgressMessage(strMessage);
       }
		
	public void PerformOperation()
    {
        // only one can execute at a time.
        synchronized (this)
        {
            int plStatus = 282609;

            XPStringBuilder sb = new XPStringBuilder();
            sb.Append("Weekly Housekeeping Agent: \n");

            // retrieve the session to be used in this operation
            IPTSession spJobSession = GetSession();

            // retrieve the internal session
            InternalSession spIS = GetInternalSession();

            // Steps run in order, and any failure returns at once. Later steps are skipped, and
            // the step summary is not set as the final result.
            try
            {
                // ensure that the session is valid
                if (null == spJobSession)
                {
                    SetResultState(
                        282610,
                        "ERROR: CPTWeeklyHousekeepingAgent::PerformOperation: received a NULL session.");

                    return;
                }

                // ensure that the internal session is valid
                if (null == spIS)
                {
                    SetResultState(
                        282610,
                        "CPTWeeklyHousekeepingAgent::PerformOperation: could not get an internal session");

                    return;
                }

                // need to clean out invitations
                try
                {
                        PTInvitation.Clean(spIS);
                }
                catch (XPException e)
                {
                    // Only this failure puts the accumulated step summary into the result. The
                    // other steps report just the exception message.
                    sb.Append("Task for cleaning invitations failed.\n");

                    SetResultState(282610, sb.ToString());

                    return;
                }        

                sb.Append("  Finished cleaning invitations.\n");
                PulseProgress("Finished cleaning invitations.");

                // log the success
                spIS.JobLogMsg(2, "Successfully deleted old invitations");

				//Calculate number of days which job logs have been maintained before being culled.
				//Retrieve this setting from the server configuration.  If not available, use the default 60 days.
				try {
					long nDays = XPConvert.ToInteger(spIS.GetServerConfigParameter(15));
					// A missing, zero or negative configured value falls back to 60 days.
					if (nDays <= 0)
						nDays = PT_JOBLOGS_DEFAULTEXPIRATIONPERIOD;

					//calculate interval to be subtracted from current date, resulting in date prior to which job logs will be culled
					final long SECONDS_PER_DAY = 60 * 60 * 24;
					final long MILLISECONDS_PER_DAY = SECONDS_PER_DAY * 1000;
					// This is long arithmetic because 60 days is 5,184,000,000 ms, past the int
					// maximum of about 2.1 billion.
					long nMilliInterval = nDays * MILLISECONDS_PER_DAY;
					
					//get current date
					XPDateTime datePolling = new XPDateTime();

					// Cutoff is now minus the interval. Job history older than this date is
					// deleted.
					XPDateTime dateOldJob = new XPDateTime(datePolling.GetTimeInMilliSeconds() - nMilliInterval);
					
					//clean job log history up until that date
		            spJobSession.GetScheduler().DeleteJobHistory(dateOldJob);
		            
		            sb.Append("  Finished cleaning job logs.\n");
		            PulseProgress("Finished cleaning job logs.");

		            // log the success
		            spIS.JobLogMsg(2, "Successfully deleted job logs older than "+dateOldJob.ToString()+".");
				}
				catch (PTException peterr)
				{
			             SetResultState(282610, peterr.GetMessage());
			             return;
				}
				

                // clean up community folder objects in the unclassified folder
               try
                {
                	PTCommunity.WeeklyHousekeepingCleanUnclassifiedFolderCommunities(spIS);
                    // log the success
                    spIS.JobLogMsg(
                        2,
                        "Successfully cleaned the unclassified folder of community folders.");
                      sb.Append("  Finished cleaning unclassified folder of community folders.\n");
                      PulseProgress("Finished cleaning unclassified folder of community folders.");

                }
                catch (PTException ee)
                {
                     SetResultState(282610, ee.GetMessage());
                     return;
                }
                
                //remove user members from community membership lists if the user no longer has access to that community               
               try
                {
                	PTCommunity.WeeklyHousekeepingCleanCommunityMemberships(spIS);
                    // log the success
                    spIS.JobLogMsg(
                        2,
                        "Successfully cleaned the community membership lists -- removed user members who no longer have access to a particular community.");
                    sb.Append("  Finished cleaning community membership lists.\n");
                    PulseProgress("Finished cleaning community membership lists.");
                }
               catch (PTException ee)
               {
                     SetResultState(282610, ee.GetMessage());
                     return;
               }
               
               // Remove object property data associated with properties that are no longer mapped.                 
               try
               {
            	   // If the first table fails, the second is not attempted.
            	   PTObjectPropertyMap.InternalRemoveUnmappedPropertyData(spIS, "PTPROPERTYDATA", null);
            	   PTObjectPropertyMap.InternalRemoveUnmappedPropertyData(spIS, "PTPROPERTYDATA_REF", null);
                   // log the success
                   spIS.JobLogMsg(
                       2,
                       "Successfully cleaned the object property data -- removed data associated with properties that are no longer mapped to any classes.");
                   sb.Append("  Finished cleaning object property data.\n");
                   PulseProgress("Finished cleaning object property data.");
               }
              catch (PTException ee)
              {
                    SetResultState(282610, ee.GetMessage());
                    return;
              }
            }
            catch (PTException e)
            {
            	//backstop, this should almost never be caught
                String strDesc = e.GetMessage();
                
                String strFinalMessage = "";
                
                // A halted code sets the halted status. The result text stays the list of steps
                // finished so far, with no error appended.
                if (e.GetErrorCode() == 282611)
                {
                	plStatus = 282611;
                    strFinalMessage = strDesc;
                }
                else
                {
                    strFinalMessage =
                        "Error (" + e.GetErrorCode() + "): " + strDesc;
                    plStatus = 282610;
                
                    sb.Append(strFinalMessage);
                }
            }
        
        	

            // Reached only after every step succeeds, or after the outer catch has set the status.
            SetResultState(plStatus, sb.ToString());

            return;
        }
        
    }
	

}
