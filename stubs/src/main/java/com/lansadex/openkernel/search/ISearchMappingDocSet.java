// Stand-in for the portal platform's ISearchMappingDocSet (the platform is absent): a set of
// mapping documents.
package com.lansadex.openkernel.search;

import com.lansadex.openfoundation.util.IXPEnumerator;

public interface ISearchMappingDocSet
{
	int Size();

	/** Enumerates the documents (ISearchMappingDoc). */
	IXPEnumerator GetEnumerator();

	/** Throws XPIllegalArgumentException when the set holds the trigger already. */
	ISearchBestBetDoc AddBestBetDoc(String trigger, String nameSpace, String language);
}
