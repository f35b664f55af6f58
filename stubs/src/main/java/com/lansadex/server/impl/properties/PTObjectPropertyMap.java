// Stand-in for the portal platform's object property map (the platform is absent): the properties
// mapped to classes are rows of PTOBJECTPROPERTYMAP (CLASSID, PROPERTYID).
package com.lansadex.server.impl.properties;

import com.lansadex.openkernel.db.IOKDBTransaction;
import com.lansadex.server.impl.core.InternalSession;

public class PTObjectPropertyMap
{
	/** Deletes the rows of the property data table whose property is mapped to no class. */
	public static void InternalRemoveUnmappedPropertyData(InternalSession session, String table, IOKDBTransaction transaction)
	{
		session.CreateCommand("DELETE FROM " + table + " WHERE PROPERTYID NOT IN (SELECT PROPERTYID FROM PTOBJECTPROPERTYMAP)").Execute(transaction);
	}
}
