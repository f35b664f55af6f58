// Stand-in for the portal platform's openkernel log component (the platform is absent).
package com.lansadex.openkernel.log;

public interface IOKLogComponent
{
}
