// Stand-in for the portal platform's PTUserGroup (the platform is absent): a row of PTUSERGROUPS.
// Its users are rows of PTUSERLINKS (static or by the group's rule); the rule is the group's rows
// of PTUSERGROUPPROPMAP, a condition on a property each, which also mark the group to evaluate again.
package com.lansadex.server.impl.users;

import com.lansadex.openfoundation.util.XPDateTime;
import com.lansadex.openkernel.db.IOKDBTransaction;
import com.lansadex.openkernel.impl.db.OKDBRow;
import com.lansadex.server.IPTObject;
import com.lansadex.server.IPTUserGroup;
import com.lansadex.server.impl.core.InternalSession;
import com.lansadex.server.impl.core.PTDatabase;
import com.lansadex.server.impl.core.PTServerObject;
import com.lansadex.server.impl.core.PTSession;
import com.lansadex.server.marshalers.PTException;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class PTUserGroup extends PTServerObject implements IPTUserGroup, IPTObject
{
	public static final int CLASS_ID = 2;

	public PTUserGroup(PTSession session, int objectID)
	{
		super(session, CLASS_ID, "PTUSERGROUPS", objectID);
	}

	public void SetMappingAuthName(String mappingAuthName)
	{
		Set("MAPPINGAUTHNAME", mappingAuthName);
	}

	public int GetAuthenticationSourceID()
	{
		return Int("AUTHSOURCEID");
	}

	public void SetAuthenticationSourceID(int authSourceID)
	{
		Set("AUTHSOURCEID", Integer.valueOf(authSourceID));
	}

	public String GetAuthenticationGroup()
	{
		return Str("AUTHGROUP");
	}

	public void SetAuthenticationGroup(String authGroup)
	{
		Set("AUTHGROUP", authGroup);
	}

	public void SetUniqueAuthName(String uniqueAuthName)
	{
		Set("AUTHUNIQUENAME", uniqueAuthName);
	}

	public void RemoveUsers(int[] userIDs)
	{
		for (int i = 0; i < userIDs.length; i++)
		{
			PTDatabase.Update("UPDATE PTUSERLINKS SET ISSTATIC = 0 WHERE GROUPID = ? AND USERID = ?", GetObjectID(), userIDs[i]);
			PTDatabase.Update("DELETE FROM PTUSERLINKS WHERE GROUPID = ? AND USERID = ? AND ISSTATIC = 0 AND ISDYNAMIC = 0", GetObjectID(), userIDs[i]);
		}
	}

	public int QueryUsersCount(boolean dynamicMembers, boolean staticMembers)
	{
		int dynamicFlag = dynamicMembers ? 1 : -1;
		int staticFlag = staticMembers ? 1 : -1;
		return PTDatabase.QueryRow("SELECT COUNT(*) AS N FROM PTUSERLINKS WHERE GROUPID = ? AND (ISDYNAMIC = ? OR ISSTATIC = ?)",
			GetObjectID(), dynamicFlag, staticFlag).GetInt("N");
	}

	/**
	 * Makes the users who meet every condition of the group's rule (its rows of PTUSERGROUPPROPMAP)
	 * its dynamic members and marks the group evaluated now; a faulty rule changes nothing.
	 */
	public void UpdateDynamicMembers()
	{
		List rules = PTDatabase.Query("SELECT PROPERTYID, OPERATOR, RULEVALUE FROM PTUSERGROUPPROPMAP WHERE GROUPID = ?", GetObjectID());
		Set members = new HashSet();
		for (int r = 0; r < rules.size(); r++)
		{
			OKDBRow rule = (OKDBRow) rules.get(r);
			int propertyID = rule.GetInt("PROPERTYID");
			String operator = rule.GetString("OPERATOR").trim().toUpperCase();
			String value = rule.GetString("RULEVALUE");
			Set matching = new HashSet();
			if (!Arrays.asList("=", "<>", "<", ">", "<=", ">=").contains(operator) || propertyID < 0 && !operator.equals("=") && !operator.equals("<>"))
				throw new PTException("The comparison operator '" + operator + "' cannot be used in the rule on property " + propertyID + ".", -2147199477);
			if (propertyID < 0)
			{
				List users = PTDatabase.Query("SELECT U.OBJECTID, M.USERID FROM PTUSERS U LEFT JOIN PTVGROUPMEMBERSHIP M ON M.USERID = U.OBJECTID AND M.GROUPID = ?", -propertyID);
				for (int u = 0; u < users.size(); u++)
				{
					OKDBRow user = (OKDBRow) users.get(u);
					if ((user.Get("USERID") != null) == operator.equals("="))
						matching.add(user.Get("OBJECTID"));
				}
			}
			else
			{
				if (PTDatabase.QueryRow("SELECT PROPERTYID FROM PTOBJECTPROPERTYMAP WHERE CLASSID = ? AND PROPERTYID = ?", PTUser.CLASS_ID, propertyID) == null)
					throw new PTException("Property " + propertyID + " is not mapped to users.", -2147199463);
				if (value == null)
					throw new PTException("The rule on property " + propertyID + " has no value.", -2147199465);
				List data = PTDatabase.Query("SELECT OBJECTID, \"VALUE\" FROM PTPROPERTYDATA WHERE CLASSID = ? AND PROPERTYID = ?", PTUser.CLASS_ID, propertyID);
				for (int d = 0; d < data.size(); d++)
				{
					OKDBRow row = (OKDBRow) data.get(d);
					if (row.GetString("VALUE") != null && Matches(row.GetString("VALUE"), operator, value))
						matching.add(row.Get("OBJECTID"));
				}
			}
			if (r == 0)
				members.addAll(matching);
			else
				members.retainAll(matching);
		}
		PTDatabase.Update("UPDATE PTUSERLINKS SET ISDYNAMIC = 0 WHERE GROUPID = ?", GetObjectID());
		for (Iterator it = members.iterator(); it.hasNext();)
		{
			Object userID = it.next();
			if (PTDatabase.Update("UPDATE PTUSERLINKS SET ISDYNAMIC = 1 WHERE GROUPID = ? AND USERID = ?", GetObjectID(), userID) == 0)
				PTDatabase.Update("INSERT INTO PTUSERLINKS (USERID, GROUPID, ISSTATIC, ISDYNAMIC) VALUES (?, ?, 0, 1)", userID, GetObjectID());
		}
		PTDatabase.Update("DELETE FROM PTUSERLINKS WHERE GROUPID = ? AND ISSTATIC = 0 AND ISDYNAMIC = 0", GetObjectID());
		PTDatabase.Update("UPDATE PTUSERGROUPPROPMAP SET ISDIRTY = 0, LASTMODIFIED = DATEDIFF(MILLISECOND, TIMESTAMP '1900-01-01 00:00:00', LOCALTIMESTAMP) / 86400000.0 WHERE GROUPID = ?",
			GetObjectID());
	}

	/** Compares as numbers when both values are numbers, else as text in any case. */
	private static boolean Matches(String userValue, String operator, String ruleValue)
	{
		int c;
		try
		{
			c = Double.compare(Double.parseDouble(userValue), Double.parseDouble(ruleValue));
		}
		catch (NumberFormatException e)
		{
			c = userValue.compareToIgnoreCase(ruleValue);
		}
		switch (operator)
		{
			case "=":
				return c == 0;
			case "<>":
				return c != 0;
			case "<":
				return c < 0;
			case ">":
				return c > 0;
			case "<=":
				return c <= 0;
			default:
				return c >= 0;
		}
	}

	/** Records that the group's membership changed now. */
	public static void UpdateLastModified(int groupID, InternalSession session, IOKDBTransaction transaction)
	{
		PTDatabase.Update("UPDATE PTUSERGROUPS SET LASTMODIFIED = ? WHERE OBJECTID = ?", new XPDateTime(), groupID);
	}

	/**
	 * Marks the groups whose rule reads the property (a negative id: membership in that group) to
	 * be evaluated again.
	 */
	public static void SetPropertyIsDirty(InternalSession session, IOKDBTransaction transaction, int propertyID)
	{
		PTDatabase.Update("UPDATE PTUSERGROUPPROPMAP SET ISDIRTY = 1 WHERE PROPERTYID = ?", propertyID);
	}

	private PTUserGroup(PTSession session)
	{
		super(session, CLASS_ID, "PTUSERGROUPS");
	}

	/** A new group in the admin folder; Store gives it its id. */
	static PTUserGroup Create(PTSession session, int adminFolderID)
	{
		PTUserGroup group = new PTUserGroup(session);
		group.Set("ADMINFOLDERID", Integer.valueOf(adminFolderID));
		return group;
	}

	/** Ids below 100 are reserved (51 to 99 for the portal's own groups). */
	protected int NextObjectID()
	{
		return Math.max(super.NextObjectID(), 100);
	}

	/** A new group gets its row in its admin folder and is to be indexed. */
	public void Store()
	{
		boolean isNew = GetObjectID() == -1;
		super.Store();
		if (isNew)
		{
			PTDatabase.Update("MERGE INTO PTADMINFOLDEROBJECTS (FOLDERID, CLASSID, OBJECTID) KEY (FOLDERID, CLASSID, OBJECTID) VALUES (?, ?, ?)", GetAdminFolderID(), CLASS_ID, GetObjectID());
			PTDatabase.Update("MERGE INTO PTSEARCHSTATUS (CLASSID, OBJECTID, STATUS) KEY (CLASSID, OBJECTID) VALUES (?, ?, 1)", CLASS_ID, GetObjectID());
		}
	}
}
