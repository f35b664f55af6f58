// Stand-in for the portal platform's internal session (the platform is absent). The job log is
// the table PTJOBLOGS: job log lines are kept until FlushJobMessages (or until 50 wait) and are
// written when their type (0 errors and statistics, 1 warnings, 2 information) is at most the log
// level. A job shell runs one job, so the log level, the waiting lines and the line counter belong
// to the process.
// Server configuration parameters are rows of PTSERVERCONFIG.
package com.lansadex.server.impl.core;

import com.lansadex.openfoundation.util.XPArrayList;
import com.lansadex.openfoundation.util.XPDateTime;
import com.lansadex.openkernel.db.IOKDBCommand;
import com.lansadex.openkernel.db.IOKDBCursor;
import com.lansadex.openkernel.db.IOKDBStoredProcedureCommand;
import com.lansadex.openkernel.db.IOKDBTransaction;
import com.lansadex.openkernel.impl.db.OKDBRow;
import com.lansadex.openkernel.impl.db.OKDBStoredProcedureCommand;
import com.lansadex.openkernel.impl.db.OKDBTransaction;
import com.lansadex.openkernel.impl.db.OKDatabaseService;
import com.lansadex.openkernel.impl.search.SearchService;
import com.lansadex.openkernel.search.ISearchService;
import com.lansadex.server.IPTSession;

import java.util.ArrayList;

public class InternalSession
{
	private static int s_LogLevel = 2;
	private static int s_LogCounter = 0;
	private static final ArrayList s_PendingLog = new ArrayList();
	private static final Object s_FlushLock = new Object();

	static
	{
		// lines still waiting when the process ends are written then
		Runtime.getRuntime().addShutdownHook(new Thread()
		{
			public void run()
			{
				FlushJobMessages();
			}
		});
	}

	private final PTSession m_Session;
	private int m_CurrentJobID = 0;
	private int m_JobInstanceID = 0;

	InternalSession(PTSession session)
	{
		m_Session = session;
	}

	public IPTSession GetSession()
	{
		return m_Session;
	}

	public PTSessionInfo GetSessionInfo()
	{
		return m_Session.GetSessionInfo();
	}

	public IPTSession ImpersonateUser(int userID)
	{
		return m_Session.ImpersonateUser(userID);
	}

	public void SetCurrentJobID(int jobID)
	{
		m_CurrentJobID = jobID;
	}

	public int GetCurrentJobID()
	{
		return m_CurrentJobID;
	}

	public void SetJobInstanceID(int jobInstanceID)
	{
		m_JobInstanceID = jobInstanceID;
	}

	/** A session working for a job gets a new instance id (sequence PTJOBINSTANCEIDS) the first time it asks. */
	public int GetJobInstanceID()
	{
		if (m_JobInstanceID == 0 && m_CurrentJobID != 0)
			m_JobInstanceID = PTDatabase.QueryRow("SELECT NEXT VALUE FOR PTJOBINSTANCEIDS").GetInt(0);
		return m_JobInstanceID;
	}

	public static synchronized void SetLogLevel(int level)
	{
		s_LogLevel = level;
	}

	/** Starts numbering this run's job log lines from 1 again. */
	public static synchronized void ResetJobLogCounter()
	{
		s_LogCounter = 0;
	}

	public void JobLogMsg(int type, String message)
	{
		synchronized (InternalSession.class)
		{
			if (type > s_LogLevel)
				return;
		}
		synchronized (s_PendingLog)
		{
			s_PendingLog.add(new Object[] {Integer.valueOf(m_CurrentJobID), Integer.valueOf(type), message, new XPDateTime()});
			if (s_PendingLog.size() < 50)
				return;
		}
		FlushJobMessages();
	}

	/** One flush at a time, so the lines are stored and numbered in the order they were logged. */
	public static void FlushJobMessages()
	{
		synchronized (s_FlushLock)
		{
			Object[] lines;
			synchronized (s_PendingLog)
			{
				lines = s_PendingLog.toArray();
				s_PendingLog.clear();
			}
			for (int i = 0; i < lines.length; i++)
			{
				Object[] line = (Object[]) lines[i];
				WriteLog(((Integer) line[0]).intValue(), ((Integer) line[1]).intValue(), (String) line[2], (XPDateTime) line[3]);
			}
		}
	}

	/** Writes a line to a job's log at once, whatever the log level. */
	public void ForceJobLogMsg(int jobID, String message)
	{
		WriteLog(jobID, 2, message, new XPDateTime());
	}

	public void ForceJobLogMsg(int jobID, XPArrayList lines)
	{
		for (int i = 0; i < lines.GetSize(); i++)
			ForceJobLogMsg(jobID, (String) lines.GetElement(i));
	}

	private static void WriteLog(int jobID, int type, String message, XPDateTime time)
	{
		int number;
		synchronized (InternalSession.class)
		{
			number = ++s_LogCounter;
		}
		PTDatabase.Update("INSERT INTO PTJOBLOGS (JOBID, LOGTIME, MSGNUMBER, MSGTYPE, MESSAGE) VALUES (?, ?, ?, ?, ?)", jobID, time, number, type, message);
	}

	public IOKDBCursor CreateCursor(String sql)
	{
		return OKDatabaseService.GetInstance().CreatePTCursor(sql);
	}

	public IOKDBCommand CreateCommand(String sql)
	{
		return OKDatabaseService.GetInstance().CreatePTCommand(sql);
	}

	public IOKDBStoredProcedureCommand CreateStoredProcedureCommand(String text)
	{
		return new OKDBStoredProcedureCommand(OKDatabaseService.GetInstance(), text);
	}

	public IOKDBTransaction BeginTrans()
	{
		return OKDatabaseService.GetInstance().BeginTransaction();
	}

	public void CommitTrans(IOKDBTransaction transaction)
	{
		((OKDBTransaction) transaction).Commit();
	}

	public void RollbackTrans(IOKDBTransaction transaction)
	{
		transaction.Abort();
	}

	/** The parameter's value as text, or null if it is not set. */
	public Object GetServerConfigParameter(int parameter)
	{
		OKDBRow row = PTDatabase.QueryRow("SELECT PARAMVALUE FROM PTSERVERCONFIG WHERE PARAMID = ?", parameter);
		return row == null ? null : row.GetString("PARAMVALUE");
	}

	public void EditServerConfigParameter(int parameter, Integer value)
	{
		PTDatabase.Update("MERGE INTO PTSERVERCONFIG (PARAMID, PARAMVALUE) KEY (PARAMID) VALUES (?, ?)", parameter, String.valueOf(value));
	}

	/** The process's search service. */
	public static ISearchService GetSearchService()
	{
		return SearchService.GetInstance();
	}
}
