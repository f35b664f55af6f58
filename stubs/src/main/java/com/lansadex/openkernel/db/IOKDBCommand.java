// Stand-in for the portal platform's openkernel database command (the platform is absent).
// Parameters are numbered from 0.
package com.lansadex.openkernel.db;

import com.lansadex.openfoundation.util.XPDateTime;

public interface IOKDBCommand
{
	void SetInt(int index, int value);

	void SetString(int index, String value);

	void SetDate(int index, XPDateTime value);

	/** Returns the number of rows changed. */
	int Execute();

	int Execute(IOKDBTransaction transaction);

	/** Keeps the parameters set so far for ExecuteBatch. */
	void AddBatch(IOKDBTransaction transaction);

	void ExecuteBatch(IOKDBTransaction transaction);
}
