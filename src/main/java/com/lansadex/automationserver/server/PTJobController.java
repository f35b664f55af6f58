/*
 * Runs one scheduled job as a separate Java process and tracks its outcome in the job history.
 * run() stamps the start time, creates a history row keyed by that time, marks it in process,
 * moves the next run time forward and sets the timeout. It then launches the job shell with the
 * watcher's registration port and waits for the process. Afterward it checks whether the shell
 * moved the row out of the in-process status, and shutdown() always releases the watcher, temp
 * directory, job lock and the server's record of this controller. Status changes go through
 * SetJobStatus, which re-reads the current status from history first.
 */
package com.lansadex.automationserver.server;

import com.lansadex.automationserver.shell.PTJobShell;
import com.lansadex.automationserver.util.ASLogComponents;
import com.lansadex.automationserver.util.IOUtil;
import com.lansadex.automationserver.util.RollingStringArray;
import com.lansadex.automationserver.util.StreamProcessor;
import com.lansadex.openfoundation.util.XPArrayList;
import com.lansadex.openfoundation.util.XPConvert;
import com.lansadex.openfoundation.util.XPDateTime;
import com.lansadex.openkernel.log.IOKLogger;
import com.lansadex.openkernel.util.OpenCode;
import com.lansadex.server.IPTQueryResult;
import com.lansadex.server.IPTSession;
import com.lansadex.server.impl.core.Global;
import com.lansadex.server.impl.core.PTSession;
import com.lansadex.server.impl.jobs.PTJob;
import com.lansadex.server.marshalers.PTException;
import com.lansadex.xpshared.config.ConfigPathResolver;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class PTJobController implements Runnable {
    private IOKLogger logger;
    private Process m_JobProcess = null;
    private PTJob m_Job = null;
    private PTAutomationServer m_AutoServ = null;
    private IPTSession m_Session = null;

    /**
     * Stays -1 only if the constructor is never run; every history query and log line is keyed by
     * this id.
     */
    private int m_JobID = -1;

	private PTJobWatcher m_Watcher = null;
	
    /**
     * Absolute epoch milliseconds given to the watcher; 0 means no timeout.
     */
    private long m_ExpirationTime = 0;
    private long m_LastPing = 0;
    /**
     * Set once by TerminateJob so that later terminate requests only log a warning.
     */
    private boolean m_HasBeenTerminated = false;
    private String m_TempDirectory = null;

    private XPDateTime m_LastRunTime = null;
    private XPDateTime m_FinishTime = null;
    private Object[] m_JobLogToken = null;
    
    String portalHome;
    String jreHome;
	
    protected PTJobController(PTAutomationServer as, IPTSession session, PTJob job, int jobID)
    {
    	m_AutoServ = as;
    	m_Session = session;
		m_JobID = jobID;
		m_Job = job;
		logger = PTAutomationServer.getLogService().GetLogger(ASLogComponents.AutomationServer, PTJobController.class);
		m_JobProcess = null;
		m_FinishTime  = Global.INVALID_DATE;

		portalHome = ConfigPathResolver.GetProductPath("portal");
		// The job shell is launched with the java executable under this JRE, so it runs on the
		// same runtime as the server.
		jreHome = System.getProperty("java.home");
    }
    
    // Creates the job watcher and the temporary directory; failures are passed up to the caller
    protected boolean Init() throws Exception
    {
    	boolean success = false;
    	try {
    		// The watcher must exist before runJobShell, which asks it for the registration port
    		// and starts it.
    		m_Watcher = new PTGenericJobWatcher(this);
    		m_Watcher.Init();
    		
    		m_TempDirectory = CreateTempDirectory();  
    		success = true;
    	} catch (Throwable t) {
    		logger.Error(t, "Couldn't initialize JobController for job" + m_JobID);
    		// The cause is wrapped and rethrown, so on failure the method never returns false.
    		throw new Exception("Couldn't initialize JobController for job" + m_JobID, t);
    	}
    	
    	return success;
    }
    
    Object[] CreateJobHistoryEntry(XPDateTime runTime)
    {
    	try {
		return m_AutoServ.GetScheduler().CreateJobHistoryEntry(m_JobID, runTime, m_AutoServ.m_ServerName, 0);
    	} catch (Exception e) {
    		logger.Error(e, "CreateJobHistoryEntry failed");
    		// A null token leaves history updates for this run without a row to write to.
    		return null;
    	}
    }
    
    public void run()
    {
		// Set our name to include the job ID
		String genericName = Thread.currentThread().getName();
    	Thread.currentThread().setName("Job#" + m_JobID + "_Controller");
		
		try {
			logger.Info("Starting job #" + m_JobID);
			
			// Update the job's database entry
			UpdateLastRuntime();
			
			// Must follow UpdateLastRuntime because the history row is keyed by m_LastRunTime, the
			// same value GetJobStatus later queries by.
			m_JobLogToken = CreateJobHistoryEntry(m_LastRunTime);
			
			// Set the job status as in process
			SetJobStatus(1, "Job is in process");
			
			// Update the job's database entry
			UpdateNextRuntime();
			
			// Calculate job's max expiration time
			CalcExpirationDate();
			
			// Run the job!
			runJobShell();
		} catch (Throwable th) {
			// SetJobStatus ignores this if the row already holds a final status of 2, 3, 4 or 6.
			SetJobStatus(4, "Job failed. " + th + " " + th.getMessage());
			logger.Error(th, "Job finished unexpectedly :");
		} finally {
			// Runs on success and failure alike, so the job lock and temp directory are released
			// even if the shell never started.
			shutdown();
		}

		// Restore my thread name
		Thread.currentThread().setName(genericName);
    }
    
    private void runJobShell() throws Exception
    {
		int nNumLinesToRemember = 1000;
		// Element 1 of the history token is the row's start time; it is sent to the shell as epoch
		// milliseconds.
		String strStartTime = XPConvert.ToString(((XPDateTime)m_JobLogToken[1]).GetTimeInMilliSeconds());

		// Only the last 1000 lines of each stream are kept, for the dump written when the shell
		// ends without updating history.
		RollingStringArray rsaStdError = new RollingStringArray(nNumLinesToRemember); // keeps stderror
		RollingStringArray rsaStdOut = new RollingStringArray(nNumLinesToRemember); // keeps stdout

		Runtime rt = Runtime.getRuntime();
		
		logger.Info("*** Using generated runJob line");
		
    	String ps = System.getProperty("file.separator");
		ArrayList jobShellCommandLine = new ArrayList();
		String processName = jreHome + ps + "bin" + ps + "java";
		jobShellCommandLine.add(processName);
		String strVMArgs = m_AutoServ.GetVMArgs();
		// Splits on single whitespace characters, so "-Xmx1g  -Dx=1" gives an empty piece between
		// the two spaces.
		String []vmArgsArr = strVMArgs.split("\\s");
		for(int count = 0; count < vmArgsArr.length; count++)
		{
			// empty pieces come from leading or repeated spaces; java would take one as main class
			if (vmArgsArr[count].length() > 0)
				jobShellCommandLine.add(vmArgsArr[count]);
		}
		jobShellCommandLine.add("-Dptjob.id=" + m_JobID);
		jobShellCommandLine.add("-cp");
		jobShellCommandLine.add(System.getProperty("java.class.path"));
		jobShellCommandLine.add(PTJobShell.class.getName());
		jobShellCommandLine.add("jobID=" + m_JobID);
		jobShellCommandLine.add("startTime=" + strStartTime);
		// The shell reports back to the watcher through this port, which is why the watcher is
		// initialized before the command is built.
		jobShellCommandLine.add("regPort=" + m_Watcher.GetRegistrationPort());
		jobShellCommandLine.add("configPath="+ m_AutoServ.getConfig().getConfigPath());
		jobShellCommandLine.add("token=" + m_Session.GetToken(5));
		String arCommand[] = (String[])jobShellCommandLine.toArray(new String[1]);
    	
		// Log the command string--except for the token argument, which could be used to
		// compromise server security.
		StringBuffer cmd = new StringBuffer();
    	for(int count = 0; count < arCommand.length; count++)
		{
			if (arCommand[count].startsWith("token="))
				cmd.append(arCommand[count].substring(0, arCommand[count].indexOf("=")+1)).append("XXXXXXXXXXXX ");
			else
    			cmd.append(arCommand[count]).append(" ");
		}
		logger.Info("Job Controller executing command line: " + cmd);
    	
		try {
			// start the watcher thread before spawning the job shell
			m_Watcher.start();			
			m_JobProcess = rt.exec(arCommand, null);
		} catch (IOException e) {
			logger.Error(e, "Unable to spawn job shell. Command is: " + cmd);
			throw e;
		}
			
		//now let's collect/log job execution info
		try {
			//using new thread to process inputStream and errorStream
			StreamProcessor errorProcessor = new StreamProcessor(m_JobProcess.getErrorStream(), logger, StreamProcessor.ERROR, rsaStdError);
			errorProcessor.start();
			StreamProcessor outputProcessor = new StreamProcessor(m_JobProcess.getInputStream(), logger, StreamProcessor.OUTPUT, rsaStdOut);
			outputProcessor.start();
			m_JobProcess.waitFor();
			// Joining after waitFor ensures every line of output is in the rolling buffers before
			// they are dumped below.
			errorProcessor.join();
			outputProcessor.join();
			m_Watcher.Shutdown();
		} catch (InterruptedException e) {	
			logger.Error(e, "Exception occured while waiting for the job process to finish.");
			throw e;
		} catch (Exception e) {
			logger.Warn(e, "An exception occurred while reading from the job input/error stream.");
			throw e;
		}

		// Look at the status of the job in the job history.  If the job shell has
		// successfully run and updated the history, then the job status from the
		// job history will be something other than "in process".  If it's still
		// "in process", then the job shell errored.
		
		XPDateTime dt = getStartTime();
		IPTQueryResult qr = m_AutoServ.GetScheduler().QueryJobHistory(dt, dt, m_JobID);

		// The query uses the same time as both bounds plus the job id, so it should match only the
		// row created in run().
		OpenCode.Assert(qr.RowCount() == 1, "Exactly one job history entry should exist.");
		
		// Get the job status from the job history
		int jobStatus = qr.ItemAsInt(0,
				524288);
		
		// Status 1 is the "in process" value set in run(); if it is still there, the shell exited
		// without writing its own result.
		if (jobStatus == 1)
		{
			// The job shell didn't update the job history, so we must
			jobStatus = 2; 
			// Passes SetJobStatus's guard because the current status is 1, so the row becomes 2
			// with the current time as finish time.
			SetJobStatus(jobStatus, "The job has terminated unexpectedly.");
			XPArrayList xpStdErrors = rsaStdError.DumpToXPArrayList();
			XPArrayList xpStdOuts = rsaStdOut.DumpToXPArrayList();
			((PTSession)m_Session).GetInternalSession().ForceJobLogMsg(m_JobID,
					"Job has terminated unexpectedly.");
			((PTSession)m_Session).GetInternalSession().ForceJobLogMsg(m_JobID,
					"StdOut DUMP:");
			((PTSession)m_Session).GetInternalSession().ForceJobLogMsg(m_JobID, xpStdOuts);
			((PTSession)m_Session).GetInternalSession().ForceJobLogMsg(m_JobID,
					"StdError DUMP:");
			((PTSession)m_Session).GetInternalSession().ForceJobLogMsg(m_JobID, xpStdErrors);
		}
		else
		{
			// When the shell did update history, the finish time comes from the row rather than
			// from this process's clock.
			m_FinishTime = qr.ItemAsXPDateTime(0,
					262144);
			
			// If the job is suspended, update the next runtime in the job
			if (jobStatus == 6)
			{
				XPDateTime nextRuntime = m_Job.GetSchedule().CalculateNextRuntimeForSuspendedJob();
				// A suspended job gets its next run computed by the schedule's suspension rule,
				// replacing the value set at start.
				UpdateNextRuntime(nextRuntime);
			}
		}
	
		// Clean up memory a little
		rsaStdError = null;
		rsaStdOut = null;
			
		if (m_Job.GetDeleteWhenDone())
		{
			try
			{
				m_AutoServ.GetScheduler().GetScheduledJobs().Delete(m_JobID);
				logger.Info("Deleted run-once job #" + m_JobID);
			}
			catch(Exception e)
			{
				logger.Warn(e, "Failed to delete run-once job #" + m_JobID);
			}
		}
		
		return;
    }
    
    public void TerminateJob(int status, String message)
    {
		try
		{
			// Repeated calls are harmless: only the first one sets status, kills the process and
			// writes the log message.
			if (!m_HasBeenTerminated)
			{
				// Set the job status
				SetJobStatus(status, message);
				
				if (m_Job != null)
				{
					if(m_JobProcess != null){
						logger.Debug("Terminating job #{0}.  Job is running externally." ,m_JobID);
						// If the process has not been spawned yet, only the status and log message
						// are written.
						m_JobProcess.destroy();
					}						
									
					// Log an error in job history
					((PTSession)m_Session).GetInternalSession().ForceJobLogMsg(m_JobID,
							message);
				}
				
				m_HasBeenTerminated = true;
			}
			else
			{
				logger.Warn("Job #{0}has already been terminated." , m_JobID);
			}
		}
		catch (Exception e)
		{
			// Failures are logged and swallowed so callers never see an exception from
			// termination.
			logger.Warn(e, "Could not properly terminate job #" + m_JobID);
		}

		return;
    }
    
    public void shutdown()
    {
		// Shutdown Watcher thread
		if (m_Watcher != null) {
			m_Watcher.Shutdown();
		}
		
		DeleteTempDirectory();			    
		    
		// Unlock job object
	    try
	    {
	    	// An unlock failure is only logged, so JobTerminated below is still called.
	    	m_Job.UnlockObject();
	    }
	    catch (PTException pte)
	    {
			logger.Warn(pte, "Couldn't unlock the job: ");
	    }
		
    	m_AutoServ.JobTerminated(this);
    }
    
    public int GetJobID()
    {
    	return m_JobID;
    }
    
    private void CalcExpirationDate()
    {
		// Initialize expiration time to zero (i.e., 'never expire')
		m_ExpirationTime = 0;
		int timeout = m_Job.GetSettingsAsInt(4);
		int units = m_Job.GetSettingsAsInt(5);
	
		if (timeout > 0)
		{
			long now = System.currentTimeMillis();
			long gracePeriod = 10000L; // ten seconds of grace on top of the configured timeout
			
			// Units 2 scale the timeout to minutes and 3 to hours; e.g. timeout 5 with units 2
			// gives now + 300000 + 10000 ms. Any other unit leaves the time at 0.
			if (units == 2)
				m_ExpirationTime = now + (60 * 1000 * timeout) + gracePeriod;
			else if (units == 3)
				m_ExpirationTime = now + (60 * 60 * 1000 * timeout) + gracePeriod;
			else
			{
				logger.Error("Illegal unit type.");
			}
		}
		// Called even when no timeout applies, so the watcher is always given 0 in that case.
		m_Watcher.SetTimeout(m_ExpirationTime);
		return;
    }
    
    boolean IsTimeToSuspend()
    {
    	return m_Job.GetSchedule().IsTimeToSuspend();
    }
    
    boolean IsTimeToSaveCheckpoint()
    {
    	return m_Job.GetSchedule().IsTimeToSaveCheckpoint();
    }
    
	private void UpdateLastRuntime()
	{
		// Update the job's last runtime	
		m_LastRunTime = new XPDateTime();
		m_Job.SetSettings(2, m_LastRunTime);
		m_Job.Store();
	}
	
	private void UpdateNextRuntime()
	{
		// Calculate the next runtime for our job (i.e., the next runtime *after* our run)
		long dateRunAfter = System.currentTimeMillis() + 65000L;
		XPDateTime nextRunTime = m_Job.GetSchedule().CalculateNextRuntime(new XPDateTime(dateRunAfter));
		UpdateNextRuntime(nextRunTime);
	}
	
	private void UpdateNextRuntime(XPDateTime nextRunTime)
	{
			long nextruntimems = nextRunTime.GetTimeInMilliSeconds();
			long invalidms = Global.INVALID_DATE.GetTimeInMilliSeconds();
			
		// Any time at or before INVALID_DATE is clamped to it and the schedule is set to type 0,
		// so the job is not picked up again.
		if ( nextruntimems <= invalidms)
    	{
    		nextRunTime = Global.INVALID_DATE;
    		logger.Info("Job " + m_JobID + " won't run anymore (scheduled to PT_SCHEDULETYPE_NEVER)");
    		m_Job.GetSchedule().SetScheduleType(0); //force to never type 
    	}
		
		m_Job.SetSettings(1, nextRunTime);
		m_Job.Store();
	}
	
	public void SetJobStatus(int status, String msg)
	{
		// Statuses 2, 3, 4 and 6 are final here: once the row holds one, later calls leave it
		// unchanged.
		switch (GetJobStatus())
		{
			case 2:
			case 3:
			case 4:
			case 6:
				return;
			
			default:				
				XPDateTime dt = null;
				// Running statuses store INVALID_DATE as the end time; any other status stamps the
				// current time and records it as this run's finish.
				if (IsJobStatusRunning(status))
				{
					dt = Global.INVALID_DATE;
				}
				else
				{
					dt = new XPDateTime();
					m_FinishTime = dt;
				}			
				m_AutoServ.GetScheduler().UpdateJobHistoryEntry(m_JobLogToken, dt, status, msg, 0);
				return;
		}
	}
	
	/**
	 * Statuses 1, 5, 7 and 8 count as running; every other value, including unknown ones, counts
	 * as finished.
	 */
	static public boolean IsJobStatusRunning(int status)
	{
		switch(status)
		{
		case 1:
			return true;

		case 5:
			return true;
			
		case 7:
			return true;
			
		case 8:
			return true;
			
		default:
			return false;
		}
	}
	
	public int GetJobStatus()
	{
		// Requires run() to have set m_LastRunTime, since the history row is found by that start
		// time.
		XPDateTime dt = getStartTime();
		IPTQueryResult qr = m_AutoServ.GetScheduler().QueryJobHistory(dt, dt, m_JobID);
		OpenCode.Assert(1 == qr.RowCount(), "Exactly one job history entry should exist.");
		return qr.ItemAsInt(0, 524288);
	}
	
	protected  XPDateTime getStartTime() {
		return m_LastRunTime;
	}
	protected  XPDateTime getFinishTime() {
		return m_FinishTime;
	}
	
	/**
	 * Builds a snapshot from the history status, this controller's times and the watcher's live
	 * progress counters.
	 */
	protected PTJobRecord GetJobRecord()
	{
		PTJobRecord record = new PTJobRecord();
		record.jobID = m_JobID;
		record.jobStatus = GetJobStatus();
		record.startTime = getStartTime().GetTimeInMilliSeconds();
		// Until the run finishes this is INVALID_DATE's millisecond value.
		record.endTime = getFinishTime().GetTimeInMilliSeconds();
		record.host = m_AutoServ.GetServerName();
		record.name = m_Job.GetName();
		record.description = m_Job.GetDescription();
		
		record.lastPing = m_Watcher.GetLastPingTime();
		record.numberOfJobOperations = m_Watcher.GetNumberOfJobOperations();
		record.currentOperationClassID = m_Watcher.GetCurrentOperationClassID();
		record.currentOperationObjectID = m_Watcher.GetCurrentOperationObjectID();		
		record.currentOperationNumber = m_Watcher.GetCurrentOperationNumber();		
		record.runtimeBytesUsed = m_Watcher.GetRuntimeBytesUsed();
		record.currentOperationProgress = m_Watcher.GetCurrentOperationProgress();
		record.currentOperationProgressMessage = m_Watcher.GetCurrentOperationProgressMessage();
		
		return record;
	}
	
	private String CreateTempDirectory()
	{
		// The home directory is joined directly with "tmp", so it must end with a separator; job
		// 42 gives ".../tmp/as-<millis>-job42".
		String tempDirName = m_AutoServ.GetHomeDirectory() + "tmp" + File.separator + "as-" + 
								System.currentTimeMillis() + "-job" + m_JobID;

		try
		{
			File tempDir = new File(tempDirName);
			tempDir.mkdirs();
			return tempDirName;
		}
		catch (Exception ex)
		{
			logger.Warn(ex, "Failed to create temporary directory for job " + m_JobID + 
									". Path is: " + tempDirName);
		}
		// An empty result makes DeleteTempDirectory skip deletion.
		return "";
	}
	
	private void DeleteTempDirectory()
	{
		if (m_TempDirectory != null && 0 < m_TempDirectory.length())
		{
			try
			{
				IOUtil.deleteDir(m_TempDirectory);
			}
			catch (Exception ex)
			{
				logger.Warn(ex, "Failed to delete temporary directory for job " + m_JobID + 
										". Path is: " + m_TempDirectory);
			}
		}
	}
	
	protected String GetTempDirectory()
	{
		return m_TempDirectory;
	}
}
