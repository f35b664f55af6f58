// Stand-in for the portal platform's object manager interface (the platform is absent).
package com.lansadex.server;

public interface IPTObjectManager
{
	Object Open(int objectID, boolean lock);

	void Delete(int objectID);

	/** The object's row: column 1 its id, 64 when it was created; no row if there is no object. */
	IPTQueryResult QuerySingleObject(int objectID);

	/** A new object in the admin folder, unsaved (id -1) until Store. */
	Object Create(int adminFolderID);

	/**
	 * The objects that pass the filter, with the properties whose ids are summed in the mask;
	 * filter rows: property ids, operators (1 equals), values.
	 */
	IPTQueryResult Query(int propertyMask, int adminFolderID, int orderByProperty, int startRow, int maxRows, Object[][] filter);
}
