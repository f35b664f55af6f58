// Stand-in for the portal platform's document type map (the platform is absent): rows of
// PTDOCUMENTTYPEMAP map a section and a document identifier (for files, the extension) to a
// document type.
package com.lansadex.server.impl.directory;

import com.lansadex.openkernel.impl.db.OKDBRow;
import com.lansadex.server.IPTDocumentType;
import com.lansadex.server.impl.core.PTDatabase;

public class PTDocumentTypeMap
{
	/** Null when no document type is mapped. */
	public IPTDocumentType GetSuggestedDocumentType(int section, String documentID)
	{
		OKDBRow row = PTDatabase.QueryRow("SELECT DOCUMENTTYPEID FROM PTDOCUMENTTYPEMAP WHERE SECTIONID = ? AND UPPER(DOCID) = UPPER(?)", section, documentID);
		return row == null ? null : new PTDocumentType(row.GetInt("DOCUMENTTYPEID"));
	}
}
