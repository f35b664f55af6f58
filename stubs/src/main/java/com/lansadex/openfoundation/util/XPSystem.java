// Stand-in for the portal platform's XPSystem (the platform is absent).
package com.lansadex.openfoundation.util;

import java.io.File;
import java.io.PrintStream;

/** Process-level services: the standard output and error streams, the directory separator, exit. */
public class XPSystem
{
	/** Writes lines to the process's standard output (System.out at the time of each write). */
	public static final XPTextWriter Out = new XPTextWriter(false);

	/** Writes lines to the process's standard error (System.err at the time of each write). */
	public static final XPTextWriter Error = new XPTextWriter(true);

	/** The separator between directory names in a path, e.g. "/" on Unix. */
	public static String GetDirectorySeparator()
	{
		return File.separator;
	}

	/** Ends the process with the given exit code. */
	public static void Exit(int code)
	{
		System.exit(code);
	}

	/** A line writer on one of the standard streams. */
	public static final class XPTextWriter
	{
		private final boolean m_Error;

		private XPTextWriter(boolean error)
		{
			m_Error = error;
		}

		/** Writes text and a line end, then flushes. */
		public void WriteLine(String text)
		{
			PrintStream stream = m_Error ? System.err : System.out;
			stream.println(text);
			stream.flush();
		}
	}
}
