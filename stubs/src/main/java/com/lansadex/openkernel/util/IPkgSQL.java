// Stand-in for the portal platform's openkernel SQL registry interface (the platform is absent).
package com.lansadex.openkernel.util;

public interface IPkgSQL
{
	String[][] RegisterQueries();
}
