// Stand-in for the portal platform's internal session (the platform is absent): the job log is
// the table PTJOBLOGS.
package com.lansadex.server.impl.core;

import com.lansadex.openfoundation.util.XPArrayList;
import com.lansadex.openfoundation.util.XPDateTime;

public class InternalSession
{
	private final PTSession m_Session;

	InternalSession(PTSession session)
	{
		m_Session = session;
	}

	/** Writes a line to a job's log, whatever the log level. */
	public void ForceJobLogMsg(int jobID, String message)
	{
		PTDatabase.Update("INSERT INTO PTJOBLOGS (JOBID, LOGTIME, MSGTYPE, MESSAGE) VALUES (?, ?, ?, ?)", jobID, new XPDateTime(), 2, message);
	}

	public void ForceJobLogMsg(int jobID, XPArrayList lines)
	{
		for (int i = 0; i < lines.GetSize(); i++)
			ForceJobLogMsg(jobID, (String) lines.GetElement(i));
	}
}
