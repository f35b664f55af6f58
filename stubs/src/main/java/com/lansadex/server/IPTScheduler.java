// Stand-in for the portal platform's job scheduler interface (the platform is absent).
package com.lansadex.server;

import com.lansadex.openfoundation.util.XPDateTime;

public interface IPTScheduler
{
	IPTQueryResult QueryServerSchedule(String serverName);

	IPTObjectManager GetScheduledJobs();

	void RegisterJobServer(String serverName, String hostName);

	void UpdateJobServerStatus(String serverName, int status);

	IPTQueryResult QueryJobHistory(XPDateTime from, XPDateTime to, int jobID);

	Object[] CreateJobHistoryEntry(int jobID, XPDateTime start, String serverName, int jobInstanceID);

	void UpdateJobHistoryEntry(Object[] token, XPDateTime end, int status, String message, int jobInstanceID);

	void LogOperationToJobHistory(Object[] token, int classID, int objectID, String operationName, int resultCode, String message);

	void KillRunningJob(int jobID, int unused);

	/** Deletes the runs of every job that started before the cutoff, with their operation results and job log lines. */
	void DeleteJobHistory(XPDateTime before);
}
