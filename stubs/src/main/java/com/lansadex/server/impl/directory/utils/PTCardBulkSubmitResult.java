// Stand-in for the portal platform's PTCardBulkSubmitResult (the platform is absent): the outcome
// of a bulk commit (code 1 stored, 2 the search server failed).
package com.lansadex.server.impl.directory.utils;

public class PTCardBulkSubmitResult
{
	public int numCardsSuccessfullyStored = 0;
	public int numCardsWithFullTextIndexingFailure = 0;
	public int[] cardIDsStored = new int[0];

	private final int m_Code;
	private final String m_Description;

	PTCardBulkSubmitResult(int code, String description)
	{
		m_Code = code;
		m_Description = description;
	}

	public int Code()
	{
		return m_Code;
	}

	public String Description()
	{
		return m_Description;
	}
}
