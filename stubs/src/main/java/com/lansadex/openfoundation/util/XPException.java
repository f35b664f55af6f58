// Stand-in for the portal platform's openfoundation exception (the platform is absent).
package com.lansadex.openfoundation.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/** Unchecked platform exception. */
public class XPException extends RuntimeException
{
	public XPException(String message)
	{
		super(message);
	}

	public XPException(Throwable cause)
	{
		super(cause);
	}

	public XPException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public static XPException GetInstance(Exception e)
	{
		return (e instanceof XPException) ? (XPException) e : new XPException(e);
	}

	public String GetStackTrace()
	{
		StringWriter sw = new StringWriter();
		printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}
