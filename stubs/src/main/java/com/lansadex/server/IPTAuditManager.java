// Stand-in for the portal platform's audit manager interface (the platform is absent).
package com.lansadex.server;

import com.lansadex.openfoundation.util.XPDateTime;

public interface IPTAuditManager
{
	void TurnOffAuditing();

	/**
	 * The audit messages that pass the filter (rows: property ids, operators, values), at most
	 * maxRows of them (-1 all); columns are property ids.
	 */
	IPTQueryResult QueryAuditMsgs(int objectID, int classID, int startRow, int maxRows, Object[][] filter, int orderBy);

	void DiscardOldAuditMsgs(int objectID, XPDateTime discardBefore, XPDateTime archiveBefore);
}
