// Stand-in for the portal platform's scheduled job (the platform is absent): a row of PTJOBS,
// its operations rows of PTJOBOPERATIONS. Settings: 1 next run time, 2 last run time, 3 log
// level, 4 timeout, 5 timeout units (2 minutes, 3 hours), 6 continue on errors.
package com.lansadex.server.impl.jobs;

import com.lansadex.openfoundation.util.XPDateTime;
import com.lansadex.server.IPTJob;
import com.lansadex.server.IPTQueryResult;
import com.lansadex.server.impl.core.PTDatabase;
import com.lansadex.server.impl.core.PTServerObject;
import com.lansadex.server.impl.core.PTSession;

public class PTJob extends PTServerObject implements IPTJob
{
	/** The class id of jobs, under which they are locked. */
	public static final int CLASS_ID = 256;

	private static final String[] SETTING_COLUMNS = {null, "NEXTRUNTIME", "LASTRUNTIME", "LOGLEVEL", "TIMEOUT", "TIMEOUTUNITS", "CONTINUEONERRORS"};

	private final PTSchedule m_Schedule = new PTSchedule(this);

	public PTJob(PTSession session, int objectID)
	{
		super(session, CLASS_ID, "PTJOBS", objectID);
	}

	public int GetSettingsAsInt(int setting)
	{
		return Int(SETTING_COLUMNS[setting]);
	}

	public void SetSettings(int setting, XPDateTime value)
	{
		Set(SETTING_COLUMNS[setting], value);
	}

	/** Column 67108864 is an operation's class id, 33554432 its object id, in their order. */
	public IPTQueryResult QueryJobList()
	{
		return PTDatabase.QueryResult("SELECT CLASSID AS C67108864, OBJECTID AS C33554432 FROM PTJOBOPERATIONS WHERE JOBID = ? ORDER BY OPERATIONORDER", m_ObjectID);
	}

	public boolean GetDeleteWhenDone()
	{
		return Int("DELETEWHENDONE") != 0;
	}

	public PTSchedule GetSchedule()
	{
		return m_Schedule;
	}

	int GetScheduleColumn(String column)
	{
		return Int(column);
	}

	XPDateTime GetDateColumn(String column)
	{
		return Date(column);
	}

	void SetColumn(String column, Object value)
	{
		Set(column, value);
	}
}
