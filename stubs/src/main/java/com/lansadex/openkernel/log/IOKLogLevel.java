// Stand-in for the portal platform's openkernel log level (the platform is absent).
package com.lansadex.openkernel.log;

public interface IOKLogLevel
{
	String GetName();
}
