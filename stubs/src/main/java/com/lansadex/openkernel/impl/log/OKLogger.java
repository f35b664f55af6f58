// Stand-in for the portal platform's openkernel logger (the platform is absent): formats each
// message and hands it to the openlog receivers of this process and to the logger's synchronous
// receivers that enable its level.
package com.lansadex.openkernel.impl.log;

import com.lansadex.openkernel.log.IOKLogLevel;
import com.lansadex.openkernel.log.IOKLogger;
import com.lansadex.openlog.receiver.OpenLogClientService;
import com.lansadex.openkernel.log.synchronous.IOKLogSynchMessage;
import com.lansadex.openkernel.log.synchronous.IOKLogSynchReceiver;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.CopyOnWriteArrayList;

public class OKLogger implements IOKLogger
{
	static final Level DEBUG = new Level("Debug");
	static final Level INFO = new Level("Info");
	static final Level WARNING = new Level("Warning");
	static final Level ERROR = new Level("Error");
	static final Level FATAL = new Level("Fatal");
	static final Level PERFORMANCE = new Level("Performance");

	private final OKLogService m_Service;
	private final OKLogService.OKLogComponent m_Component;
	private final CopyOnWriteArrayList m_Receivers = new CopyOnWriteArrayList();

	OKLogger(OKLogService service, OKLogService.OKLogComponent component)
	{
		m_Service = service;
		m_Component = component;
	}

	public void Debug(String message, Object... args) { Log(DEBUG, null, message, args); }
	public void Info(String message, Object... args) { Log(INFO, null, message, args); }
	public void Warn(String message, Object... args) { Log(WARNING, null, message, args); }
	public void Warn(Throwable t, String message, Object... args) { Log(WARNING, t, message, args); }
	public void Error(String message, Object... args) { Log(ERROR, null, message, args); }
	public void Error(Throwable t, String message, Object... args) { Log(ERROR, t, message, args); }
	public void Fatal(String message, Object... args) { Log(FATAL, null, message, args); }
	public void Fatal(Throwable t, String message, Object... args) { Log(FATAL, t, message, args); }

	public void PerformanceEnd(String name, long startTime) { Log(PERFORMANCE, null, "{0} took {1} ms", new Object[] {name, System.currentTimeMillis() - startTime}); }

	public void AddSynchronousReceiver(IOKLogSynchReceiver receiver)
	{
		m_Receivers.add(receiver);
	}

	private void Log(Level level, Throwable t, String message, Object[] args)
	{
		String text = String.valueOf(message);
		for (int i = 0; args != null && i < args.length; i++)
			text = text.replace("{" + i + "}", String.valueOf(args[i]));
		if (t != null)
		{
			StringWriter sw = new StringWriter();
			t.printStackTrace(new PrintWriter(sw));
			text = text + " " + sw;
		}
		final String formatted = text;
		IOKLogSynchMessage msg = new IOKLogSynchMessage()
		{
			public String GetMessage()
			{
				return formatted;
			}
		};
		OpenLogClientService.Deliver(m_Service.GetName(), m_Component.m_Name, level.GetName(), formatted);
		for (Object o : m_Receivers)
		{
			IOKLogSynchReceiver receiver = (IOKLogSynchReceiver) o;
			if (receiver.IsEnabled(level))
				receiver.ReceiveMessage(msg);
		}
	}

	static class Level implements IOKLogLevel
	{
		private final String m_Name;

		Level(String name)
		{
			m_Name = name;
		}

		public String GetName()
		{
			return m_Name;
		}
	}

	public long PerformanceBegin()
	{
		return System.currentTimeMillis();
	}
}
