// Stand-in for the portal platform's marshaled exception (the platform is absent): an unchecked
// exception with an error code.
package com.lansadex.server.marshalers;

import com.lansadex.openfoundation.util.XPException;

public class PTException extends XPException
{
	private final int m_ErrorCode;

	public PTException(String message, int errorCode)
	{
		super(message);
		m_ErrorCode = errorCode;
	}

	public PTException(Throwable cause, String message, int errorCode)
	{
		super(message, cause);
		m_ErrorCode = errorCode;
	}

	public int GetErrorCode()
	{
		return m_ErrorCode;
	}
}
