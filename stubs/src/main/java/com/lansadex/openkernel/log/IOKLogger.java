// Stand-in for the portal platform's openkernel logger (the platform is absent). Messages take
// {0}, {1}... placeholders filled from the arguments.
package com.lansadex.openkernel.log;

import com.lansadex.openkernel.log.synchronous.IOKLogSynchReceiver;

public interface IOKLogger
{
	void Debug(String message, Object... args);

	void Info(String message, Object... args);

	void Warn(String message, Object... args);

	void Warn(Throwable t, String message, Object... args);

	void Error(String message, Object... args);

	void Error(Throwable t, String message, Object... args);

	void Fatal(String message, Object... args);

	void Fatal(Throwable t, String message, Object... args);

	/** Logs at the Performance level how long the named step took since startTime (ms). */
	void PerformanceEnd(String name, long startTime);

	void AddSynchronousReceiver(IOKLogSynchReceiver receiver);

	/** The start time (ms) of a step that PerformanceEnd logs. */
	long PerformanceBegin();
}
