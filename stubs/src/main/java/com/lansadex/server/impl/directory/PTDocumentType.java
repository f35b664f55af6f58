// Stand-in for the portal platform's document type (the platform is absent): a row of
// PTDOCUMENTTYPES whose FULLTEXTINDEX says whether the text of its documents is indexed.
package com.lansadex.server.impl.directory;

import com.lansadex.openkernel.impl.db.OKDBRow;
import com.lansadex.server.IPTDocumentType;
import com.lansadex.server.impl.core.PTDatabase;
import com.lansadex.server.impl.core.PTServerObject;
import com.lansadex.server.impl.core.PTSession;

import java.util.HashMap;

public class PTDocumentType extends PTServerObject implements IPTDocumentType
{
	/** The document type of the row; throws PTException when there is none. */
	public PTDocumentType(PTSession session, int documentTypeID)
	{
		super(session, 0, "PTDOCUMENTTYPES", documentTypeID);
	}

	/** A document type a map or a card names; its row is read when it is asked. */
	public PTDocumentType(int documentTypeID)
	{
		super(null, 0, "PTDOCUMENTTYPES", documentTypeID, new HashMap());
	}

	/** False when the type has no row. */
	public boolean GetFullTextIndex()
	{
		OKDBRow row = PTDatabase.QueryRow("SELECT FULLTEXTINDEX FROM PTDOCUMENTTYPES WHERE OBJECTID = ?", m_ObjectID);
		return row != null && row.GetInt("FULLTEXTINDEX") != 0;
	}
}
