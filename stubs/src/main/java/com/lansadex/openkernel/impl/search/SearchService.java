// Stand-in for the portal platform's search service (the platform is absent): the search index
// is a table of the portal database, so there is no connection to open or close. Mapping
// documents (best bets) are built in memory and sent to the index by a mapping index request.
package com.lansadex.openkernel.impl.search;

import com.lansadex.openfoundation.util.IXPEnumerator;
import com.lansadex.openfoundation.util.XPArrayList;
import com.lansadex.openfoundation.util.XPIllegalArgumentException;
import com.lansadex.openkernel.search.ISearchBestBetDoc;
import com.lansadex.openkernel.search.ISearchConnection;
import com.lansadex.openkernel.search.ISearchMappingDocSet;
import com.lansadex.openkernel.search.ISearchMappingIndexRequest;
import com.lansadex.openkernel.search.ISearchMappingQueryRequest;
import com.lansadex.openkernel.search.ISearchService;

public class SearchService implements ISearchService
{
	private static final SearchService s_Instance = new SearchService();

	public static ISearchService GetInstance()
	{
		return s_Instance;
	}

	public static void ShutDown()
	{
	}

	public ISearchMappingQueryRequest CreateMappingQueryRequest(ISearchConnection connection)
	{
		throw new UnsupportedOperationException("Querying the search server's mappings is not available yet (CreateMappingQueryRequest)");
	}

	public ISearchMappingDocSet CreateMappingDocSet()
	{
		return new MappingDocSet();
	}

	public ISearchMappingIndexRequest CreateMappingIndexRequest(ISearchConnection connection)
	{
		throw new UnsupportedOperationException("Writing the search server's mappings is not available yet (CreateMappingIndexRequest)");
	}

	/** Mapping documents, one per trigger. */
	static class MappingDocSet implements ISearchMappingDocSet
	{
		final XPArrayList m_Docs = new XPArrayList();

		public int Size()
		{
			return m_Docs.GetSize();
		}

		public IXPEnumerator GetEnumerator()
		{
			return m_Docs.GetEnumerator();
		}

		public ISearchBestBetDoc AddBestBetDoc(String trigger, String nameSpace, String language)
		{
			for (int i = 0; i < m_Docs.GetSize(); i++)
			{
				if (((BestBetDoc) m_Docs.GetElement(i)).m_Trigger.equals(trigger))
					throw new XPIllegalArgumentException("The document set holds the trigger " + trigger + " already.");
			}
			BestBetDoc doc = new BestBetDoc(trigger, nameSpace, language);
			m_Docs.Add(doc);
			return doc;
		}
	}

	/** A best bet's trigger and its targets, each an array {id, type, weight}. */
	static class BestBetDoc implements ISearchBestBetDoc
	{
		final String m_Trigger;
		final String m_NameSpace;
		final String m_Language;
		final XPArrayList m_Targets = new XPArrayList();

		BestBetDoc(String trigger, String nameSpace, String language)
		{
			m_Trigger = trigger;
			m_NameSpace = nameSpace;
			m_Language = language;
		}

		public String GetKeyField()
		{
			return m_Trigger;
		}

		public String GetNameSpace()
		{
			return m_NameSpace;
		}

		public void AddBestBetTarget(String id, String type, int weight)
		{
			m_Targets.Add(new Object[] {id, type, Integer.valueOf(weight)});
		}
	}
}
