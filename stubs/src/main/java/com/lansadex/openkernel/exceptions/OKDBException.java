// Stand-in for the portal platform's openkernel exception of this name (the platform is absent).
package com.lansadex.openkernel.exceptions;

public class OKDBException extends OKException
{
	public OKDBException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
