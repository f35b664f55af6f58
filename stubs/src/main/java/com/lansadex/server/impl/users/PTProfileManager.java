// Stand-in for the portal platform's PTProfileManager (the platform is absent): the property
// values of users, rows of PTPROPERTYDATA (class 1).
package com.lansadex.server.impl.users;

import com.lansadex.openfoundation.util.XPConvert;
import com.lansadex.server.IPTObjectProperties;
import com.lansadex.server.IPTProfileManager;
import com.lansadex.server.impl.core.InternalSession;
import com.lansadex.server.impl.core.PTDatabase;

public class PTProfileManager implements IPTProfileManager
{
	public PTProfileManager(InternalSession session)
	{
	}

	/** The stand-in keeps no access lists on user properties, so there is nothing to switch. */
	public void SetEnableSecurity(boolean enable)
	{
	}

	public IPTObjectProperties GetUserProperties(final int userID, boolean forEdit)
	{
		return new IPTObjectProperties()
		{
			/** Each property's value replaces the one stored before. */
			public void SetPropertyData(Object[][] data)
			{
				for (int i = 0; i < data[0].length; i++)
				{
					int propertyID = XPConvert.ToInteger(data[0][i]);
					PTDatabase.Update("DELETE FROM PTPROPERTYDATA WHERE CLASSID = ? AND OBJECTID = ? AND PROPERTYID = ?", PTUser.CLASS_ID, userID, propertyID);
					PTDatabase.Update("INSERT INTO PTPROPERTYDATA (CLASSID, OBJECTID, PROPERTYID, \"VALUE\") VALUES (?, ?, ?, ?)",
						PTUser.CLASS_ID, userID, propertyID, XPConvert.ToString(data[1][i]));
				}
			}
		};
	}
}
