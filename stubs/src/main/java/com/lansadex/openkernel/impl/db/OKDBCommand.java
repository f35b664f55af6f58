// Stand-in for the portal platform's openkernel database command (the platform is absent).
package com.lansadex.openkernel.impl.db;

import com.lansadex.openkernel.db.IOKDBCommand;
import com.lansadex.openkernel.db.IOKDBTransaction;

import java.sql.Connection;
import java.util.ArrayList;

public class OKDBCommand extends OKDBStatement implements IOKDBCommand
{
	private final ArrayList m_Batch = new ArrayList();

	OKDBCommand(OKDatabaseService service, String sql)
	{
		super(service, sql);
	}

	public int Execute()
	{
		return Execute(null);
	}

	public int Execute(IOKDBTransaction transaction)
	{
		Connection c = Connect(transaction);
		try
		{
			return OKDatabaseService.Update(c, m_SQL, m_Params.toArray());
		}
		finally
		{
			Disconnect(transaction, c);
		}
	}

	public void AddBatch(IOKDBTransaction transaction)
	{
		m_Batch.add(m_Params.toArray());
	}

	public void ExecuteBatch(IOKDBTransaction transaction)
	{
		Connection c = Connect(transaction);
		try
		{
			for (int i = 0; i < m_Batch.size(); i++)
				OKDatabaseService.Update(c, m_SQL, (Object[]) m_Batch.get(i));
			m_Batch.clear();
		}
		finally
		{
			Disconnect(transaction, c);
		}
	}
}
