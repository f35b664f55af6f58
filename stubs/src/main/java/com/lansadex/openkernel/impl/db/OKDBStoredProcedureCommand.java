// Stand-in for the portal platform's stored procedure command (the platform is absent). The
// database holds no procedures, so each procedure is a Java class of the stand-in, found by the
// name before the parameter list, that runs the procedure's statements on the database.
package com.lansadex.openkernel.impl.db;

import com.lansadex.openkernel.db.IOKDBStoredProcedureCommand;
import com.lansadex.openkernel.exceptions.OKDBException;

import java.util.HashMap;
import java.util.Map;

public class OKDBStoredProcedureCommand extends OKDBStatement implements IOKDBStoredProcedureCommand
{
	/** A stored procedure of the stand-in. */
	public interface Procedure
	{
		void Run(OKDatabaseService db, Object[] params);
	}

	private static final Map s_Procedures = new HashMap();

	public static synchronized void Register(String name, Procedure procedure)
	{
		s_Procedures.put(name.toUpperCase(), procedure);
	}

	public OKDBStoredProcedureCommand(OKDatabaseService service, String text)
	{
		super(service, text);
	}

	public void Execute()
	{
		String name = m_SQL.trim();
		if (name.indexOf('(') >= 0)
			name = name.substring(0, name.indexOf('('));
		Procedure p;
		synchronized (OKDBStoredProcedureCommand.class)
		{
			p = (Procedure) s_Procedures.get(name.trim().toUpperCase());
		}
		if (p == null)
			throw new OKDBException("There is no stored procedure " + name + ".", null);
		p.Run(m_Service, m_Params.toArray());
	}
}
