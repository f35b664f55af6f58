// Stand-in for the portal platform's openkernel exception (the platform is absent). Unchecked.
package com.lansadex.openkernel.exceptions;

public class OKException extends RuntimeException
{
	public OKException(String message)
	{
		super(message);
	}

	public OKException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
