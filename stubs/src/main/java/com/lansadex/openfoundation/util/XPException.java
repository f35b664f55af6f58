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

	/** t itself when it is an XPException, otherwise an XPException wrapping it. */
	public static XPException GetInstance(Throwable t)
	{
		return (t instanceof XPException) ? (XPException) t : new XPException(t);
	}

	/** A new XPException with the given message, caused by e. */
	public static XPException GetInstance(String message, Exception e)
	{
		return new XPException(message, e);
	}

	/** The class, message and stack trace of e (with its causes) as text. */
	public static String ExceptionToString(Exception e)
	{
		if (e == null)
			return "null";
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	public String GetMessage()
	{
		return getMessage();
	}

	public String GetStackTrace()
	{
		StringWriter sw = new StringWriter();
		printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}
