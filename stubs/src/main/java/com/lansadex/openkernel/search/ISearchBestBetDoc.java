// Stand-in for the portal platform's ISearchBestBetDoc (the platform is absent): the mapping
// document of a best bet, its trigger with the targets it leads to.
package com.lansadex.openkernel.search;

public interface ISearchBestBetDoc extends ISearchMappingDoc
{
	void AddBestBetTarget(String id, String type, int weight);
}
