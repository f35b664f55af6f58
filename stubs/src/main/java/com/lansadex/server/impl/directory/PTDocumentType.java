// Stand-in for the portal platform's document type (the platform is absent): a document type id.
package com.lansadex.server.impl.directory;

import com.lansadex.server.IPTDocumentType;

public class PTDocumentType implements IPTDocumentType
{
	final int m_DocumentTypeID;

	PTDocumentType(int documentTypeID)
	{
		m_DocumentTypeID = documentTypeID;
	}

	public boolean GetFullTextIndex()
	{
		throw new UnsupportedOperationException("The full text setting of document types is not available yet (GetFullTextIndex)");
	}
}
