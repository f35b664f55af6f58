package com.lansadex.automationserver.server;

/**
 * Thread that watches one job shell; subclasses supply Init, Shutdown and the port the shell
 * registers on. The controller starts it before spawning the process.
 */
public abstract class PTJobWatcher extends Thread
{
	// STATE GRAPH
	//  Created -> Initialized -> Running -> (One of the following:  Stopping, Stopped, Error, or Terminated)	
	public final static int STATE_UNDEF = 0;		// Job watcher hasn't been created yet.
	public final static int STATE_CREATED = 1;		// Instance of job watcher exists, but not initialized.
	public final static int STATE_INITIALIZED = 2;	// Everything up until the process is launched has been initialized
	public final static int STATE_RUNNING = 3;		// Job is running
	public final static int STATE_STOPPING = 4;		// Job has been asked to stop before its normal termination
	public final static int STATE_STOPPED = 5;		// Job watcher has been asked to stop
	public final static int STATE_TERMINATED = 6;	// Job process has been terminated
	public final static int STATE_ERROR = 7;		//	Error has occured (basically means that the watcher doesn't know what's going on)
	
	abstract public int Init() throws Exception;
	abstract public void Shutdown();
	abstract public int GetRegistrationPort();	
		
	/**
	 * Absolute expiration time in epoch milliseconds set by the controller; 0 means never expire.
	 */
	protected long m_Timeout = 0;
	protected long m_StartTime = 0;
	protected int m_State = STATE_UNDEF;
	protected long m_LastPingTime = 0;
	protected long m_HeartbeatTimeout = 0;
	
	/**
	 * Package-private so the watcher subclass can update them; initial values match PTJobRecord's
	 * defaults.
	 */
	int m_CurrentOperationClassID = -1;
	int m_CurrentOperationObjectID = -1;
	int m_CurrentOperationNumber = 0;
	int m_NumOperations = 0;
	long m_CurrentOperationLastHeartbeat = -1;
	long m_CurrentOperationBytesUsed = 0;
	double m_CurrentOperationProgress = -1.0;
	String m_CurrentOperationProgressMessage = "";
		
	protected PTJobWatcher()
	{
		m_State = STATE_CREATED;
	}
	
	public void SetTimeout(long expTime)
	{
		m_Timeout = expTime;
	}

	public long GetStartTime()
	{
		return m_StartTime;
	}
	
	public int GetState()
	{
		return m_State;
	}
	
	public long GetLastPingTime()
	{
		return m_LastPingTime;
	}
	
	public int GetCurrentOperationClassID() {
		return m_CurrentOperationClassID;
	}
	
	public int GetCurrentOperationObjectID() {
		return m_CurrentOperationObjectID;
	}
	
	public long GetRuntimeBytesUsed() {
		return m_CurrentOperationBytesUsed;
	}
	
	public double GetCurrentOperationProgress() {
		return m_CurrentOperationProgress;
	}
	
	public String GetCurrentOperationProgressMessage() {
		return m_CurrentOperationProgressMessage;
	}
	
	/**
	 * The stored long is widened to double; it starts at -1.
	 */
	public double GetCurrentOperationLastHeartbeat() {
		return m_CurrentOperationLastHeartbeat;
	}
	
	public int GetCurrentOperationNumber()
	{
		return m_CurrentOperationNumber;
	}
	
	public int GetNumberOfJobOperations()
	{
		return m_NumOperations;
	}
}
