// Stand-in for the portal platform's openkernel database service (the platform is absent).
package com.lansadex.openkernel.db;

public interface IOKDatabaseService
{
	void RestartConnectionPool(String poolID, int minConnections, int maxConnections);

	IOKDBCursor CreatePTCursor(String sql);

	IOKDBCommand CreatePTCommand(String sql);

	IOKDBLOBUpdateCommand CreatePTLOBCommand(String table, String where, String column, byte[] data, boolean unused);
}
