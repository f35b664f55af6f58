// Stand-in for the portal platform's job scheduler (the platform is absent): jobs are rows of
// PTJOBS, runs rows of PTJOBHISTORY keyed by job and start time, job servers rows of
// PTJOBSERVERS.
package com.lansadex.server.impl.jobs;

import com.lansadex.openfoundation.util.XPDateTime;
import com.lansadex.server.IPTObjectManager;
import com.lansadex.server.IPTQueryResult;
import com.lansadex.server.IPTScheduler;
import com.lansadex.server.impl.core.PTBaseObjectManager;
import com.lansadex.server.impl.core.PTDatabase;
import com.lansadex.server.impl.core.PTServerObject;
import com.lansadex.server.impl.core.PTSession;

public class PTScheduler implements IPTScheduler
{
	private final PTSession m_Session;

	public PTScheduler(PTSession session)
	{
		m_Session = session;
	}

	/**
	 * The scheduled jobs of a server (or of any server) that have a next run time: column 1 the
	 * job id, 16384 when its lock was taken (null if unlocked), 65536 its next run time.
	 */
	public IPTQueryResult QueryServerSchedule(String serverName)
	{
		return PTDatabase.QueryResult("SELECT j.OBJECTID AS C1, l.ACQUIRED AS C16384, j.NEXTRUNTIME AS C65536 FROM PTJOBS j"
			+ " LEFT JOIN PTOBJECTLOCKS l ON l.CLASSID = ? AND l.OBJECTID = j.OBJECTID"
			+ " WHERE j.SCHEDULETYPE <> 0 AND j.NEXTRUNTIME IS NOT NULL AND (j.SERVERNAME IS NULL OR UPPER(j.SERVERNAME) = UPPER(?))"
			+ " ORDER BY j.NEXTRUNTIME, j.OBJECTID", PTJob.CLASS_ID, serverName);
	}

	public IPTObjectManager GetScheduledJobs()
	{
		return new PTBaseObjectManager(m_Session, "PTJOBS")
		{
			protected PTServerObject OpenObject(int objectID)
			{
				return new PTJob(m_Session, objectID);
			}

			public void Delete(int objectID)
			{
				PTDatabase.Update("DELETE FROM PTJOBOPERATIONS WHERE JOBID = ?", objectID);
				super.Delete(objectID);
			}
		};
	}

	public void RegisterJobServer(String serverName, String hostName)
	{
		PTDatabase.Update("MERGE INTO PTJOBSERVERS (NAME, HOSTNAME, STATUS, LASTUPDATED) KEY (NAME) VALUES (?, ?, 0, ?)", serverName, hostName, new XPDateTime());
	}

	public void UpdateJobServerStatus(String serverName, int status)
	{
		PTDatabase.Update("UPDATE PTJOBSERVERS SET STATUS = ?, LASTUPDATED = ? WHERE NAME = ?", status, new XPDateTime(), serverName);
	}

	/**
	 * The runs of a job started between the two times: column 524288 the status, 131072 the start,
	 * 262144 the end, 4194304 the server.
	 */
	public IPTQueryResult QueryJobHistory(XPDateTime from, XPDateTime to, int jobID)
	{
		return PTDatabase.QueryResult("SELECT STATUS AS C524288, EXECUTIONDATE AS C131072, ENDTIME AS C262144, SERVERNAME AS C4194304 FROM PTJOBHISTORY"
			+ " WHERE JOBID = ? AND EXECUTIONDATE >= ? AND EXECUTIONDATE <= ? ORDER BY EXECUTIONDATE", jobID, from, to);
	}

	/** Returns the run's token: the job id and the start time. */
	public Object[] CreateJobHistoryEntry(int jobID, XPDateTime start, String serverName, int jobInstanceID)
	{
		PTDatabase.Update("INSERT INTO PTJOBHISTORY (JOBID, EXECUTIONDATE, STATUS, MESSAGE, SERVERNAME, JOBINSTANCEID) VALUES (?, ?, 0, '', ?, ?)",
			jobID, start, serverName, jobInstanceID);
		return new Object[] {Integer.valueOf(jobID), start};
	}

	/** A null end time leaves the stored one. */
	public void UpdateJobHistoryEntry(Object[] token, XPDateTime end, int status, String message, int jobInstanceID)
	{
		PTDatabase.Update("UPDATE PTJOBHISTORY SET STATUS = ?, MESSAGE = ?, ENDTIME = COALESCE(?, ENDTIME), JOBINSTANCEID = ? WHERE JOBID = ? AND EXECUTIONDATE = ?",
			status, message, end, jobInstanceID, token[0], token[1]);
	}

	public void LogOperationToJobHistory(Object[] token, int classID, int objectID, String operationName, int resultCode, String message)
	{
		PTDatabase.Update("INSERT INTO PTJOBOPHISTORY (JOBID, EXECUTIONDATE, LOGTIME, CLASSID, OBJECTID, NAME, RESULTCODE, MESSAGE) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
			token[0], token[1], new XPDateTime(), classID, objectID, operationName, resultCode, message);
	}

	/** Asks the running runs of the job to stop: their status becomes 8 (kill requested). */
	public void KillRunningJob(int jobID, int unused)
	{
		PTDatabase.Update("UPDATE PTJOBHISTORY SET STATUS = 8, MESSAGE = 'Job kill requested.' WHERE JOBID = ? AND STATUS IN (1, 5, 7)", jobID);
	}

	/** Deletes the runs that started before the cutoff, their operations' results and the job log lines written before it. */
	public void DeleteJobHistory(XPDateTime before)
	{
		PTDatabase.Update("DELETE FROM PTJOBOPHISTORY WHERE EXECUTIONDATE < ?", before);
		PTDatabase.Update("DELETE FROM PTJOBHISTORY WHERE EXECUTIONDATE < ?", before);
		PTDatabase.Update("DELETE FROM PTJOBLOGS WHERE LOGTIME < ?", before);
	}
}
