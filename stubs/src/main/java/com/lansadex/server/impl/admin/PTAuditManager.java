// Stand-in for the portal platform's audit manager, global object 103 (the platform is absent).
// Audit messages are rows of PTAUDITMESSAGES; a query result names each column by its property id:
// 262144 AUDITDATE, 131072 MSGTYPE, 1048576 USERID, 2097152 USERNAME, 4194304 IPADDRESS,
// 8388608 HOSTNAME, 524288 OBJECTNAME, 65536 MESSAGE.
package com.lansadex.server.impl.admin;

import com.lansadex.openfoundation.util.XPDateTime;
import com.lansadex.server.IPTAuditManager;
import com.lansadex.server.IPTQueryResult;
import com.lansadex.server.impl.core.PTDatabase;
import com.lansadex.server.impl.core.PTServerObject;
import com.lansadex.server.impl.core.PTSession;
import com.lansadex.server.marshalers.PTException;

import java.util.ArrayList;
import java.util.List;

public class PTAuditManager extends PTServerObject implements IPTAuditManager
{
	public PTAuditManager(PTSession session)
	{
		super(session, 0, "PTGLOBALOBJECTS", 103);
	}

	/** The stand-in records no audit messages of a session's own actions, so there is nothing to stop. */
	public void TurnOffAuditing()
	{
	}

	/** The messages that pass every filter column (property id 262144 the date, operator 5 "less than", value), oldest first. */
	public IPTQueryResult QueryAuditMsgs(int objectID, int classID, int startRow, int maxRows, Object[][] filter, int orderBy)
	{
		StringBuilder sql = new StringBuilder("SELECT AUDITDATE AS C262144, MSGTYPE AS C131072, USERID AS C1048576, USERNAME AS C2097152,"
			+ " IPADDRESS AS C4194304, HOSTNAME AS C8388608, OBJECTNAME AS C524288, MESSAGE AS C65536 FROM PTAUDITMESSAGES WHERE 1 = 1");
		List params = new ArrayList();
		for (int i = 0; filter != null && i < filter[0].length; i++)
		{
			if (((Number) filter[0][i]).intValue() != 262144 || ((Number) filter[1][i]).intValue() != 5)
				throw new PTException("The stand-in filters audit messages only by date (262144) with \"less than\" (5).", -2147024809);
			sql.append(" AND AUDITDATE < ?");
			params.add(filter[2][i]);
		}
		sql.append(" ORDER BY AUDITDATE");
		if (maxRows >= 0)
			sql.append(" FETCH FIRST ").append(maxRows).append(" ROWS ONLY");
		return PTDatabase.QueryResult(sql.toString(), params.toArray());
	}

	/** Deletes the messages older than the first cutoff. */
	public void DiscardOldAuditMsgs(int objectID, XPDateTime discardBefore, XPDateTime archiveBefore)
	{
		PTDatabase.Update("DELETE FROM PTAUDITMESSAGES WHERE AUDITDATE < ?", discardBefore);
	}
}
