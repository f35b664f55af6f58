// Stand-in for the portal platform's openkernel database row (the platform is absent).
package com.lansadex.openkernel.db;

public interface IOKDBRow
{
	String GetString(String column);
}
