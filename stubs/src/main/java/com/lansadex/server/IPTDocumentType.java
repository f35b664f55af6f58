// Stand-in for the portal platform's IPTDocumentType (the platform is absent).
package com.lansadex.server;

public interface IPTDocumentType
{

	/** Whether the text of documents of this type is indexed. */
	boolean GetFullTextIndex();
}
