// Stand-in for the portal platform's PTProfileSource (the platform is absent): a profile source,
// a row of PTPROFILESOURCES holding its provider, its group list and its property map; the
// signatures it last read are rows of PTUSERSIGNATURES.
package com.lansadex.server.impl.users;

import com.lansadex.openfoundation.util.IXPPropertyBag;
import com.lansadex.openfoundation.util.XPArrayList;
import com.lansadex.openfoundation.util.XPHashtable;
import com.lansadex.openfoundation.util.XPPropertyBag;
import com.lansadex.server.IPTProfileSource;
import com.lansadex.server.impl.core.PTDatabase;
import com.lansadex.server.impl.core.PTServerObject;
import com.lansadex.server.impl.core.PTSession;

public class PTProfileSource extends PTServerObject implements IPTProfileSource
{
	public static final int CLASS_ID = 7;

	public PTProfileSource(PTSession session, int objectID)
	{
		super(session, CLASS_ID, "PTPROFILESOURCES", objectID);
	}

	public String GetProviderCLSID()
	{
		return Str("PROVIDERCLSID");
	}

	/** "File": the provider's input file. */
	public IXPPropertyBag GetProviderInfo()
	{
		IXPPropertyBag bag = new XPPropertyBag();
		bag.Write("File", Str("PROVIDERFILE"));
		return bag;
	}

	public int GetAuthSourcePartner()
	{
		return Int("AUTHSOURCEPARTNER");
	}

	public int GetWebServiceID()
	{
		return Int("WEBSERVICEID");
	}

	public boolean GetClearHistory()
	{
		return Int("CLEARHISTORY") != 0;
	}

	public void ResetClearHistory()
	{
		PTDatabase.Update("UPDATE PTPROFILESOURCES SET CLEARHISTORY = 0 WHERE OBJECTID = ?", GetObjectID());
		m_Row.put("CLEARHISTORY", Integer.valueOf(0));
	}

	/** Integers: a group id, or a single user's id negated. */
	public Object GetGroupList()
	{
		return ParseIDs(Str("GROUPLIST"));
	}

	public int GetPortalUniqueKey()
	{
		return Int("PORTALUNIQUEKEY");
	}

	/** Row 0 the property ids (Integer), row 1 the attribute names. */
	public Object[][] GetPropertyMap()
	{
		String[] pairs = Pairs();
		Object[][] map = new Object[2][pairs.length];
		for (int i = 0; i < pairs.length; i++)
		{
			int eq = pairs[i].lastIndexOf('=');
			map[0][i] = Integer.valueOf(pairs[i].substring(eq + 1).trim());
			map[1][i] = pairs[i].substring(0, eq).trim();
		}
		return map;
	}

	/** Each attribute name with the list of property ids (Integer) it maps to. */
	public XPHashtable GetAttributesToPropertyIDsMap()
	{
		Object[][] map = GetPropertyMap();
		XPHashtable attributes = new XPHashtable();
		for (int i = 0; i < map[0].length; i++)
		{
			XPArrayList ids = (XPArrayList) attributes.GetElement(map[1][i]);
			if (ids == null)
			{
				ids = new XPArrayList();
				attributes.PutElement(map[1][i], ids);
			}
			ids.Add(map[0][i]);
		}
		return attributes;
	}

	/**
	 * Stores the user's signature (user -1: the source's global one): a new row, a changed one, or
	 * none for an empty signature. One longer than 255 characters is not stored; a warning goes to
	 * the messages.
	 */
	public void UpdateUserSignature(int userID, String signature, boolean exists, XPArrayList messages)
	{
		if (signature == null)
			signature = "";
		if (signature.length() > 255)
		{
			messages.Add("Warning: the Profile Source Provider returned a signature for user id " + userID
				+ " that is too long to be stored. Properties for this user will be reimported the next time this job is run.");
			signature = "";
		}
		if (signature.length() == 0 && !exists)
			return;
		if (!exists)
			PTDatabase.Update("INSERT INTO PTUSERSIGNATURES (PROFILESOURCEID, USERID, SIGNATURE) VALUES (?, ?, ?)", GetObjectID(), userID, signature);
		else if (signature.length() > 0)
			PTDatabase.Update("UPDATE PTUSERSIGNATURES SET SIGNATURE = ? WHERE PROFILESOURCEID = ? AND USERID = ?", signature, GetObjectID(), userID);
		else
			PTDatabase.Update("DELETE FROM PTUSERSIGNATURES WHERE PROFILESOURCEID = ? AND USERID = ?", GetObjectID(), userID);
	}

	/** The "attribute=propertyId" pairs of the property map. */
	private String[] Pairs()
	{
		String text = Str("PROPERTYMAP");
		if (text == null || text.trim().length() == 0)
			return new String[0];
		return text.split(",");
	}

	/** Comma-separated ids as Integers. */
	static Object[] ParseIDs(String text)
	{
		if (text == null || text.trim().length() == 0)
			return new Object[0];
		String[] parts = text.split(",");
		Object[] ids = new Object[parts.length];
		for (int i = 0; i < parts.length; i++)
			ids[i] = Integer.valueOf(parts[i].trim());
		return ids;
	}
}
