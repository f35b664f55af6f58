// Stand-in for the portal platform's job schedule (the platform is absent), kept in the job's
// row: SCHEDULETYPE 0 never, 1 once, 2 every INTERVALMINUTES minutes from the next run time;
// SUSPENDAFTERMINUTES and CHECKPOINTMINUTES (0: never) count from the start of the run.
package com.lansadex.server.impl.jobs;

import com.lansadex.openfoundation.util.XPDateTime;
import com.lansadex.server.impl.core.Global;

public class PTSchedule
{
	private final PTJob m_Job;
	private long m_LastCheckpoint = 0;

	PTSchedule(PTJob job)
	{
		m_Job = job;
	}

	/** The first run of the schedule at or after the given time, or INVALID_DATE for none. */
	public XPDateTime CalculateNextRuntime(XPDateTime after)
	{
		int interval = m_Job.GetScheduleColumn("INTERVALMINUTES");
		XPDateTime next = m_Job.GetDateColumn("NEXTRUNTIME");
		if (m_Job.GetScheduleColumn("SCHEDULETYPE") != 2 || interval <= 0 || next == null)
			return Global.INVALID_DATE;
		long step = interval * 60000L;
		long t = next.GetTimeInMilliSeconds();
		if (t < after.GetTimeInMilliSeconds())
			t += ((after.GetTimeInMilliSeconds() - t + step - 1) / step) * step;
		return new XPDateTime(t);
	}

	/** A suspended job runs again at its next scheduled time, a job that runs once a minute from now. */
	public XPDateTime CalculateNextRuntimeForSuspendedJob()
	{
		if (m_Job.GetScheduleColumn("SCHEDULETYPE") == 2)
			return CalculateNextRuntime(new XPDateTime());
		SetScheduleType(1);
		return new XPDateTime(System.currentTimeMillis() + 60000L);
	}

	public void SetScheduleType(int type)
	{
		m_Job.SetColumn("SCHEDULETYPE", type);
	}

	public boolean IsTimeToSuspend()
	{
		return MinutesRun() >= m_Job.GetScheduleColumn("SUSPENDAFTERMINUTES") && m_Job.GetScheduleColumn("SUSPENDAFTERMINUTES") > 0;
	}

	public boolean IsTimeToSaveCheckpoint()
	{
		int every = m_Job.GetScheduleColumn("CHECKPOINTMINUTES");
		long now = System.currentTimeMillis();
		if (every <= 0 || MinutesRun() < every || now - m_LastCheckpoint < every * 60000L)
			return false;
		m_LastCheckpoint = now;
		return true;
	}

	private long MinutesRun()
	{
		XPDateTime start = m_Job.GetDateColumn("LASTRUNTIME");
		return start == null ? 0 : (System.currentTimeMillis() - start.GetTimeInMilliSeconds()) / 60000L;
	}
}
