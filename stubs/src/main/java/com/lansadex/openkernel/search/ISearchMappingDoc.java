// Stand-in for the portal platform's ISearchMappingDoc (the platform is absent): a mapping
// document, keyed by its key field in a namespace.
package com.lansadex.openkernel.search;

public interface ISearchMappingDoc
{
	String GetKeyField();

	String GetNameSpace();
}
