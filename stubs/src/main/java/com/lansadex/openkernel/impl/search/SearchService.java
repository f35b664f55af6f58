// Stand-in for the portal platform's search service (the platform is absent): the search index
// is a table of the portal database, so there is no connection to open or close. Mapping
// documents (best bets) are built in memory and sent to the search server by a mapping index
// request: they are rows of PTSEARCHMAPPINGS, keyed by namespace, key field (the trigger) and
// language, with their targets in PTSEARCHMAPPINGTARGETS.
package com.lansadex.openkernel.impl.search;

import com.lansadex.openfoundation.util.IXPEnumerator;
import com.lansadex.openfoundation.util.XPArrayList;
import com.lansadex.openfoundation.util.XPIllegalArgumentException;
import com.lansadex.openkernel.impl.db.OKDBRow;
import com.lansadex.openkernel.search.ISearchBestBetDoc;
import com.lansadex.openkernel.search.ISearchConnection;
import com.lansadex.openkernel.search.ISearchIndexResponse;
import com.lansadex.openkernel.search.ISearchMappingDocSet;
import com.lansadex.openkernel.search.ISearchMappingIndexRequest;
import com.lansadex.openkernel.search.ISearchMappingQueryRequest;
import com.lansadex.openkernel.search.ISearchQueryResponse;
import com.lansadex.openkernel.search.ISearchService;
import com.lansadex.server.impl.core.PTDatabase;

import java.util.Iterator;
import java.util.List;

public class SearchService implements ISearchService
{
	/** The mapping type of the documents a set makes (best bets). */
	private static final String BEST_BET_MAPPING_TYPE = "bestbet";

	private static final SearchService s_Instance = new SearchService();

	public static ISearchService GetInstance()
	{
		return s_Instance;
	}

	public static void ShutDown()
	{
	}

	/** Lists the mappings of a type in the order of key field, namespace and language. */
	public ISearchMappingQueryRequest CreateMappingQueryRequest(ISearchConnection connection)
	{
		return new ISearchMappingQueryRequest()
		{
			private int m_Lower = 1;
			private int m_Upper = Integer.MAX_VALUE;

			public void SetResultLowerBound(int lowerBound)
			{
				m_Lower = lowerBound;
			}

			public void SetResultUpperBound(int upperBound)
			{
				m_Upper = upperBound;
			}

			public ISearchQueryResponse ListMappings(String mappingType)
			{
				final MappingDocSet docs = new MappingDocSet();
				List rows = PTDatabase.Query("SELECT NAMESPACE, KEYFIELD, LANGUAGE FROM PTSEARCHMAPPINGS WHERE MAPPINGTYPE = ?"
					+ " ORDER BY KEYFIELD, NAMESPACE, LANGUAGE OFFSET ? ROWS FETCH NEXT ? ROWS ONLY", mappingType, m_Lower - 1, m_Upper - m_Lower + 1);
				for (Iterator it = rows.iterator(); it.hasNext();)
				{
					OKDBRow row = (OKDBRow) it.next();
					docs.m_Docs.Add(new BestBetDoc(row.GetString("KEYFIELD"), row.GetString("NAMESPACE"), row.GetString("LANGUAGE")));
				}
				return new ISearchQueryResponse()
				{
					public Object GetDocSet()
					{
						return docs;
					}

					public int GetLast()
					{
						return m_Lower - 1 + docs.Size();
					}
				};
			}

			public void Free()
			{
			}
		};
	}

	public ISearchMappingDocSet CreateMappingDocSet()
	{
		return new MappingDocSet();
	}

	/** Define writes each document of a set in place of the one with its key; Delete removes the documents with the keys of a set. Both answer the number of documents written or removed. */
	public ISearchMappingIndexRequest CreateMappingIndexRequest(ISearchConnection connection)
	{
		return new ISearchMappingIndexRequest()
		{
			public ISearchIndexResponse Define(ISearchMappingDocSet docSet)
			{
				int n = 0;
				for (IXPEnumerator e = docSet.GetEnumerator(); e.MoveNext();)
				{
					BestBetDoc doc = (BestBetDoc) e.GetCurrent();
					Remove(doc);
					PTDatabase.Update("INSERT INTO PTSEARCHMAPPINGS (MAPPINGTYPE, NAMESPACE, KEYFIELD, LANGUAGE) VALUES (?, ?, ?, ?)",
						BEST_BET_MAPPING_TYPE, doc.m_NameSpace, doc.m_Trigger, doc.m_Language);
					for (int i = 0; i < doc.m_Targets.GetSize(); i++)
					{
						Object[] target = (Object[]) doc.m_Targets.GetElement(i);
						PTDatabase.Update("INSERT INTO PTSEARCHMAPPINGTARGETS (NAMESPACE, KEYFIELD, LANGUAGE, TARGETID, TARGETTYPE, WEIGHT) VALUES (?, ?, ?, ?, ?, ?)",
							doc.m_NameSpace, doc.m_Trigger, doc.m_Language, target[0], target[1], target[2]);
					}
					n++;
				}
				return Response(n);
			}

			public ISearchIndexResponse Delete(ISearchMappingDocSet docSet)
			{
				int n = 0;
				for (IXPEnumerator e = docSet.GetEnumerator(); e.MoveNext();)
					n += Remove((BestBetDoc) e.GetCurrent());
				return Response(n);
			}
		};
	}

	/** Removes the mapping with the document's key; 1 if there was one, else 0. */
	private static int Remove(BestBetDoc doc)
	{
		PTDatabase.Update("DELETE FROM PTSEARCHMAPPINGTARGETS WHERE NAMESPACE = ? AND KEYFIELD = ? AND LANGUAGE = ?", doc.m_NameSpace, doc.m_Trigger, doc.m_Language);
		return PTDatabase.Update("DELETE FROM PTSEARCHMAPPINGS WHERE NAMESPACE = ? AND KEYFIELD = ? AND LANGUAGE = ?", doc.m_NameSpace, doc.m_Trigger, doc.m_Language);
	}

	private static ISearchIndexResponse Response(final int n)
	{
		return new ISearchIndexResponse()
		{
			public int GetNumDocsReplaced()
			{
				return n;
			}
		};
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
