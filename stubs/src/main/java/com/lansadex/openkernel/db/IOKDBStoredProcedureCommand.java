// Stand-in for the portal platform's openkernel stored procedure command (the platform is absent).
package com.lansadex.openkernel.db;

public interface IOKDBStoredProcedureCommand
{
	void SetInt(int index, int value);

	void Execute();
}
