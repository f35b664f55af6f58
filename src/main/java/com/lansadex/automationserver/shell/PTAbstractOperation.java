package com.lansadex.automationserver.shell;

import com.lansadex.automationserver.IPTOperation;
import com.lansadex.automationserver.server.PTAutomationServer;
import com.lansadex.automationserver.util.ASLogComponents;
import com.lansadex.openfoundation.util.XPDateTime;
import com.lansadex.openkernel.log.IOKLogger;
import com.lansadex.server.IPTSession;
import com.lansadex.server.impl.core.InternalSession;

/**
 * Base implementation of <i>IPTOperation</i> interface. Keeps the job and
 * operation info, result state, progress and heartbeat, and handles the
 * shutdown, suspend and checkpoint requests through <i>Stop()</i>.
 */
public abstract class PTAbstractOperation implements IPTOperation {
	/** The m_ Session. */
	private IPTSession m_Session = null;

	/** The m_ internal Session. */
	private InternalSession m_InternalSession = null;

	/** The m_ operation Name. */
	private String m_OperationName = null;

	/** The m_ temp Directory. */
	private String m_TempDirectory = null;

	/** The m_ UUID. */
	private String m_UUID = null;

	/** The m_ job id. */
	private int m_JobID = -1;

	/** The m_ job instance id. */
	private int m_JobInstanceID;

	/** The m_ job start time. */
	private long m_JobStartTime;

	/** The m_ object id. */
	private int m_ObjectID = -1;

	/** The m_ class id. */
	private int m_ClassID = -1;

	/** The m_ hold acknowledged. */
	private boolean m_HoldAcknowledged = false;

	/** The m_ suspend requested. */
	private volatile boolean m_SuspendRequested = false;

	/** The m_ checkpoint requested. */
	private volatile boolean m_CheckpointRequested = false;

	/** The m_ shutdown requested. */
	protected volatile boolean m_ShutdownRequested = false;

	/** The m_shutdown timeout. */
	private long m_shutdownTimeout;

	/** The m_ return code. */
	private int m_ReturnCode = 0;

	/** The m_ return message. */
	private String m_ReturnMessage = null;

	/** The m_ pulse. */
	private long m_Pulse = -1;

	/** The m_ progress. */
	private double m_Progress = -1.0;

	/** The m_ progress message. */
	private String m_ProgressMessage = "";

	/** The m_stop check time. */
	protected long
	m_stopCheckTime = 0;

	/** The m_shutdown in progress. */
	private volatile boolean
	m_shutdownInProgress = false;

	/** The m_shutdown completed. */
	private volatile boolean
	m_shutdownCompleted = false;

	/** The m_shutdown monitor. */
	protected Object
	m_shutdownMonitor = new Object(); // locker for shutdown fields



	/** The m_hold requested. */
	private boolean
	m_holdRequested = false;

	/** The logger. */
	protected IOKLogger m_logger;

 /**
 	 * Creates a new PTAbstractOperation object.
 	 */
	public PTAbstractOperation (String operationName, InternalSession internalSession) {
		// The session is taken from internalSession, so a null internalSession throws here.
		m_InternalSession = internalSession;
		m_Session = internalSession.GetSession ();
		m_OperationName = operationName;
		m_logger = PTAutomationServer.getLogService().GetLogger (ASLogComponents.JobShell, PTAbstractOperation.class);
	}

	/**
	 * Init operation.
	 */
	public void Init () {
	}

	/**
	 * Sets the hold acknowledged.
	 * 
	 * @param value
	 *            the hold acknowledged flag
	 */
	public void SetHoldAcknowledged (boolean value) {
		m_HoldAcknowledged = value;
	}

	/**
	 * Sets the internal session and the session it wraps.
	 * 
	 * @param internalSession
	 *            the internal session to set
	 */
	public void SetInternalSession (InternalSession internalSession) {
		// Keeps m_Session in step with m_InternalSession. Both are replaced together, and a null
		// argument throws before either changes.
		m_InternalSession = internalSession;
		m_Session = internalSession.GetSession ();
	}

	/**
	 * Update job history entry.
	 * 
	 * @param status
	 *            the status
	 * @param message
	 *            the message
	 */
	final protected void UpdateJobHistoryEntry (int status, String message) {
		// The history entry is keyed by job id and start time as set by SetInfo. Before SetInfo
		// these are -1 and 0.
		Object[] jobLogToken = new Object[2];

		jobLogToken[0] = new Integer (m_JobID);
		jobLogToken[1] = new XPDateTime (m_JobStartTime);

		// The current time is passed as the entry's update time.
		m_Session.GetScheduler ().UpdateJobHistoryEntry (jobLogToken, new XPDateTime (), status, message, m_JobInstanceID);
	}

	/**
	 * Sets the result state.
	 * 
	 * @param returnCode
	 *            the return code
	 * @param returnMessage
	 *            the return message
	 */
	final public void SetResultState (int returnCode, String returnMessage) {
		m_ReturnCode = returnCode;
		m_ReturnMessage = returnMessage;
	}

	/**
	 * Gets the result code.
	 * 
	 * @return the result code
	 * 
	 */
	final public int GetResultCode () {
		return m_ReturnCode;
	}

	/**
	 * Gets the result message.
	 * 
	 * @return the result message
	 */
	final public String GetResultMessage () {
		return m_ReturnMessage;
	}

	/**
	 * Tells whether the operation reports its heartbeat through Pulse().
	 * 
	 * @return false by default
	 */
	public boolean SupportsHeartbeat () {
		return false;
	}

	/**
	 * Make job bring its pulse indicator to this point in time.
	 */
	final public void Pulse () {
		m_logger.Debug ("Pulse() called by Operation: " + m_OperationName);
		m_Pulse = System.currentTimeMillis ();
	}

	/**
	 * Gets the last pulse time.
	 * 
	 * @return the last pulse time
	 * @see Pulse
	 */
	final public long GetLastPulseTime () {
		return m_Pulse;
	}

	/**
	 * Gets the progress percentage, -1 if it was never set.
	 * 
	 * @return the progress
	 */
	final public double GetProgress () {
		return m_Progress;
	}

	/**
	 * Gets the progress message.
	 * 
	 * @return the progress message
	 */
	final public String GetProgressMessage () {
		return m_ProgressMessage;
	}

	/**
	 * Gets the uUID.
	 * 
	 * @return the uUID
	 */
	final public String GetUUID () {
		return m_UUID;
	}

	/**
	 * Sets the progress. Values outside of 0..100 are ignored.
	 * 
	 * @param progressPercentage
	 *            the progress percetage
	 */
	final public void SetProgress (double progressPercentage) {
		// Out-of-range values such as 150 or -5 leave the previous progress unchanged. NaN fails
		// both comparisons, so it is ignored too.
		if (progressPercentage >= 0 && progressPercentage <= 100)
			m_Progress = progressPercentage;
	}

	/**
	 * Sets the progress message.
	 * 
	 * @param progressMsg
	 *            the progress msg
	 */
	final public void SetProgressMessage (String progressMsg) {
		m_ProgressMessage = progressMsg;
	}

	/**
	 * Gets the job's temp directory; always null.
	 * 
	 * @return the temp directory
	 */
	final public String GetTempDirectory () {
		return null;
	}

	/**
	 * Gets the session.
	 * 
	 * @return the session
	 */
	final public IPTSession GetSession () {
		return m_Session;
	}

	/**
	 * Gets the internal session.
	 * 
	 * @return the internal session
	 */
	final public InternalSession GetInternalSession () {
		return m_InternalSession;
	}

	/**
	 * Gets the name.
	 * 
	 * @return the name
	 */
	final public String GetName () {
		return m_OperationName;
	}

	/**
	 * Gets the job id.
	 * 
	 * @return the job id
	 */
	final public int GetJobID () {
		return m_JobID;
	}

	/**
	 * Gets the job instance id.
	 * 
	 * @return the job instance id
	 */
	final public int GetJobInstanceID () {
		return m_JobInstanceID;
	}

	/**
	 * Gets the job start time.
	 * 
	 * @return the job start time
	 */
	final public long GetJobStartTime () {
		return m_JobStartTime;
	}

	/**
	 * Gets the class id.
	 * 
	 * @return the class id
	 */
	final public int GetClassID () {
		return m_ClassID;
	}

	/**
	 * Gets the object id.
	 * 
	 * @return the object id
	 */
	final public int GetObjectID () {
		return m_ObjectID;
	}

	/**
	 * Sets the info.
	 * 
	 * @param jobID
	 *            the job id
	 * @param jobInstanceID
	 *            the job instance id
	 * @param jobStartTime
	 *            the job start time
	 * @param classID
	 *            the class id
	 * @param objectID
	 *            the object id
	 * @param uuid
	 *            the uuid
	 * @param tempDir
	 *            the temp dir
	 */
	final protected void
	SetInfo (int jobID,
			 int jobInstanceID,
			 long jobStartTime,
			 int classID,
			 int objectID,
			 String uuid,
			 String tempDir) {
		// Class and object ids are also written by SetOperationInfo. Whichever call runs last
		// wins.
		m_JobID = jobID;
		m_JobInstanceID = jobInstanceID;
		m_JobStartTime = jobStartTime;
		m_ClassID = classID;
		m_ObjectID = objectID;
		m_UUID = uuid;
		m_TempDirectory = tempDir;
	}

	/**
	 * Sets the operation info.
	 * 
	 * @param classID
	 *            the class id
	 * @param objectID
	 *            the object id
	 */
	final protected void SetOperationInfo (int classID, int objectID) {
		m_ClassID = classID;
		m_ObjectID = objectID;
	}

	/**
	 * Notify about checkpoint.
	 */
	final protected void NotifyAboutCheckpoint () {
		m_logger.Info ("Checkpoint is requested");
		// The request is only recorded here. It is acted on at the next Stop(true).
		m_CheckpointRequested = true;
	}

	/**
	 * Notify about suspend.
	 */
	final protected void NotifyAboutSuspend () {
		m_logger.Info ("Suspend is requested");
		m_SuspendRequested = true;
	}

	/**
	 * Notify about termination.
	 */
	final protected void NotifyAboutTermination () {
		m_logger.Info ("Kill is requested");
		// Stop(false) never reads this flag. The kill takes effect at the next Stop(true), or when
		// the flag is polled through IsShutdownRequested.
		m_ShutdownRequested = true;
	}

	/*****************************************************************************************************************************
	 * Job Log Messages
	 ****************************************************************************************************************************/

	/**
	 * Writes a message into the Job Log.
	 * 
	 * @param priority
	 *            job log entry priority
	 * @param msg
	 *            the msg
	 */
	public void WriteToJobLog (int priority, String msg) {
		// Each message goes both to the operation logger and to the job log of the internal
		// session.
		m_logger.Info ("JOB " + m_JobID + " LOG: " + msg);
		m_InternalSession.JobLogMsg (priority, msg);
	}

	/*****************************************************************************************************************************
	 * Supporting static methods.
	 ****************************************************************************************************************************/

	/**
	 * Now plus.
	 * 
	 * @param time
	 *            the time
	 * @return the long
	 */
	public static long nowPlus (long time) {
		// Builds a deadline, e.g. nowPlus(5000) is five seconds from now. It pairs with nowHit.
		return System.currentTimeMillis () + time;
	}

	/**
	 * Now hit.
	 * 
	 * @param time
	 *            the time
	 * @return true, if successful
	 */
	public static boolean nowHit (long time) {
		// True from the deadline onward, not only at the exact millisecond.
		return System.currentTimeMillis () >= time;
	}

	/**
	 * Record error.
	 * 
	 * @param msg
	 *            the msg
	 */
	public void RecordError (String msg) {
		// Appends rather than replaces: "a" then "b" gives "a; b". A null or empty old message
		// gives just "b".
		String oldmsg = GetResultMessage ();
		if (oldmsg == null)
			oldmsg = "";
		if (oldmsg.length () > 0)
			oldmsg = oldmsg + "; ";
		SetResultState (282610, oldmsg + msg);
	}

	/**
	 * Same as Stop(false): only reports a shutdown already in progress.
	 * 
	 * @return true, if the operation should stop
	 * @see Stop(boolean)
	 */
	public boolean Stop () {
		return Stop (false);
	}

	/**
	 * Pulses and checks whether the operation should stop. Pending shutdown,
	 * suspend and checkpoint requests are processed only when the state is
	 * consistent.
	 * 
	 * @param stateIsConsistent
	 *            set to true only if the state is consistent now and may be
	 *            saved
	 * @return true, if the operation should stop
	 */
	
	final public boolean Stop (boolean stateIsConsistent) {
		m_logger.Debug ("*** STOP?");

		boolean result = false;
		{
			// Every Stop call pulses, so an operation that polls Stop keeps its heartbeat current.
			Pulse ();
			// Once a shutdown has started, every later call returns true without looking at
			// pending requests.
			if (ShutdownInProgress ()) {
				m_logger.Debug ("Stop(): DETECTED SHUTDOWN");
				result = true;
			}
			else if (stateIsConsistent) {
				// StopCheckpoint locks this object, not m_shutdownMonitor.
				result = StopCheckpoint (stateIsConsistent);
			}
			else {
				result = false; // not a checkpoint!
			}
		}
		if (result)
			m_logger.Debug ("PTAbstractOperation.Stop returns true");
		return result;
	}

	/**
	 * Handles pending shutdown, suspend and checkpoint requests.
	 * 
	 * @param stateIsConsistent
	 *            the state is consistent
	 * @return true, if the operation should stop
	 */
	final protected synchronized boolean StopCheckpoint (boolean stateIsConsistent) {
		boolean result = false;
		try {
			m_logger.Debug ("{ PTAbstractOperation.StopCheckpoint");
			// A pending kill takes priority over suspend and checkpoint requests.
			if (m_ShutdownRequested) {
				m_logger.Debug ("StopCheckpoint(): SHUTDOWN REQUESTED");
				Shutdown ();
				result = true;
			}
			else if (stateIsConsistent) // we can only suspend when
				// stateIsConsistent (i.e. when it says
				// so!!!)
			{
				if (m_SuspendRequested) {

					m_logger.Debug ("StopCheckpoint():  SUSPEND REQUESTED");
					// The flag is cleared before saving, so the suspend is handled once even if
					// saving fails.
					m_SuspendRequested = false;
					m_logger.Info ("StopCheckpoint():  Suspending...");

					WriteToJobLog (2, " Suspending operation according to schedule.");

					// The save result only decides the warning. The suspend goes ahead either way
					// and true is returned.
					result = SaveCheckpoint ();

					if (!result)
						m_logger.Warn ("StopCheckpoint():  State was not saved. Proceding with suspend. ");

					Shutdown ();

					result = true;

					// The history is updated only after Shutdown has marked the shutdown in
					// progress.
					UpdateJobHistoryEntry (6, "Job has been suspended");
					m_logger.Info ("StopCheckpoint(): SUSPENDED");
				}
				else if (m_CheckpointRequested) {
					m_logger.Debug ("StopCheckpoint():  CHECKPOINT REQUESTED");
					// A checkpoint does not stop the operation, so result stays false.
					m_CheckpointRequested = false;

					m_logger.Info ("Saving checkpoint...");
					SaveCheckpoint ();
					m_logger.Info ("Checkpoint saved");

					UpdateJobHistoryEntry (1, "Checkpoint passed. Job is in process.");
					WriteToJobLog (2, "Checkpoint passed. Continuing with the operation.");
				} // else: nothing was requested.
			} // else: the state is not consistent, so, ignore all requests.
			return result;
		}
		finally {
			// Logs the value of result at the time of exit, which is also the value when an
			// exception escapes.
			m_logger.Debug ("} PTAbstractOperation.StopCheckpoint returns " + result);
		}
	}

	/**
	 * Tells whether a shutdown has been started.
	 * 
	 * @see CompleteShutdown
	 * @see Shutdown
	 * @return true, if successful
	 */
	final public boolean ShutdownInProgress () {
		return m_shutdownInProgress;
	}

	/**
	 * Tells whether the shutdown has been completed.
	 * 
	 * @return true, if successful
	 */
	final public boolean ShutdownCompleted () {
		return m_shutdownCompleted;
	}

	/**
	 * Completes the shutdown.
	 */
	final public void CompleteShutdown () {
		synchronized (m_shutdownMonitor) {
			// Only sets the completed flag. ShutdownInProgress stays true as well.
			m_shutdownCompleted = true;
		}
	}

	/**
	 * Starts the shutdown with the default timeout.
	 * 
	 * @see ShutdownInProgress
	 * @see ShutdownCompleted
	 */

	final public void Shutdown () {
		// The default timeout is 1800000 ms, which is 30 minutes.
		Shutdown (TIMEOUT_SHUTDOWN);
	}

	/**
	 * Shutdown.
	 */
	final public void Shutdown (int resultCode, String resultMessage, long timeout) {
		// The result state is overwritten even if a shutdown had already started. Only the timeout
		// is kept from the first call.
		SetResultState (resultCode, resultMessage);
		Shutdown (timeout);
	}

	/**
	 * Shutdown.
	 */
	final public void Shutdown (int resultCode, String resultMessage) {
		SetResultState (resultCode, resultMessage);
		Shutdown ();
	}

	/**
	 * Shutdown.
	 * 
	 * @param timeout
	 *            the timeout
	 */
	final protected void Shutdown (long timeout) {
		synchronized (m_shutdownMonitor) {
			// The first caller fixes the timeout. Later calls change nothing here.
			if (!m_shutdownInProgress) {

				m_shutdownInProgress = true;
				m_shutdownTimeout = timeout;
			}
		}
	}

	/**
	 * Save checkpoint.
	 * 
	 * @return true, if successful
	 */
	final private boolean SaveCheckpoint () {
		try {
			m_logger.Debug ("{ PTAbstractOperation.SaveCheckpoint");
			boolean ok = false;
			try {
				// A throwing SaveState is turned into false, so a suspend still proceeds. With the
				// default SaveState every checkpoint logs a failure.
				ok = SaveState ();
				if (!ok) {
					m_logger.Warn ("SaveCheckpoint(): SaveState failed");
				}
			}
			catch (Exception e) {
				ok = false;
				m_logger.Warn ("SaveCheckpoint(): SaveState failed: " + e);
				WriteToJobLog (2, "State was not not saved  due to " + e);
			}
			if (ok) m_logger.Info ("SaveCheckpoint(): Checkpoint saved");
			else m_logger.Warn ("Checkpoint save failed (probably operation does not support state persistence)");
			return ok;
		}
		finally {
			m_logger.Debug ("} PTAbstractOperation.SaveCheckpoint");
		}
	}

	/**
	 * Tells whether a hold has been requested for the job.
	 * 
	 * @return true, if successful
	 */
	public boolean HoldRequested () {
		return m_holdRequested;
	}

	/**
	 * Load state.
	 * 
	 * @return true, if successful; false by default
	 */
	public boolean LoadState () {

		// Override to restore state. The default reports that nothing was loaded.
		return false;
	}

	/**
	 * Save state. Called when a suspend or checkpoint is processed by
	 * Stop(true).
	 * 
	 * @return true, if successful; false by default
	 * @see Stop(boolean)
	 */
	public boolean SaveState () {
		// Override to persist state. Returning false or throwing lets a suspend finish without
		// saved state.
		return false;
	}

	/** This method is for use by jobshell and not by the operation.
	 * @return true, if a shutdown has been requested
	 */
	public boolean IsShutdownRequested () {
		// Read through PTJobKilled. It reflects a kill request even before Stop(true) acts on it.
		return m_ShutdownRequested;
	}
}
