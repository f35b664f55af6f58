/*
 * Defines the contract an automation job operation implements: set-up and run, a result code and
 * message, heartbeat pulses, progress value and text, job and object identifiers, job-log writing,
 * stop and shutdown requests, state saving and loading, and hold checks. The constants give shared
 * timing limits in milliseconds.
 */
package com.lansadex.automationserver;

import com.lansadex.server.IPTSession;

public interface IPTOperation
{
	/**
	 * Each value is in milliseconds; 1 * 30 * 60 * 1000 gives 1,800,000, which is thirty minutes.
	 */
	public static final long TIMEOUT_SHUTDOWN = (1 * 30 * 60 * 1000);  // 30 minutes
	public static final long TIMEOUT_COMPLETE = (1 * 30 * 60 * 1000);  // 30 minutes
	public static final long TIMEOUT_HOLD = (10 * 60 * 1000);         // 10 minutes
	public static final long INTERVAL_STOPCHECKPOINT = (1 * 60 * 1000);     // every minute
	public static final long INTERVAL_SHUTDOWN = (1 * 60 * 1000);     // every minute
	public static final long INTERVAL_COMPLETE = (10 * 1000);     // every 10 seconds

	public void Init();

	public void PerformOperation();

	public void SetResultState(int resultCode, String resultMessage);

	public int GetResultCode();

	public String GetResultMessage();

	public boolean SupportsHeartbeat();

	public void Pulse();

	public long GetLastPulseTime();

	public double GetProgress();

	public void SetProgress(double value);

	public String GetProgressMessage();

	public void SetProgressMessage(String val);

	public String GetTempDirectory();

	public IPTSession GetSession();

	public void WriteToJobLog(int severity, String message);

	public String GetName();

	public String GetUUID();

	public int GetJobID();

	public int GetJobInstanceID();

	public long GetJobStartTime();

	public int GetClassID();

	public int GetObjectID();


	public void RecordError(String errMessage);

	public boolean Stop(boolean bNoWait);

	public boolean Stop();

	public void Shutdown();

	/**
	 * Shutdown comes in three overloads, which add a result code and message, then a timeout in
	 * milliseconds.
	 */
	public void Shutdown(int code, String errMessage);

	public void Shutdown(int code, String errMessage, long timeoutMillis);

	public boolean ShutdownInProgress();

	public boolean SaveState();

	public boolean LoadState();

	public boolean HoldRequested();
}
