/*
 * Represents one item found during a crawl (a document, container or provider) with its property
 * bag, name, depth, parent folder and path, plus the portal object or provider attached to it. The
 * kind decides what each accessor returns: Card and AttachedProvider give a value only for
 * documents, Folder only for containers and providers, Provider only for providers, and all other
 * cases return null. CardID and FolderID prefer the first ID in ExistingObjects and otherwise ask
 * the attached object. StreamState exchanges the persistent fields with an IPTDataStream in a
 * fixed order and expects nothing to be attached.
 */
package com.lansadex.automationserver.agents.crawling.util;

import com.lansadex.automationserver.agents.crawling.interfaces.IPTCrawlNode;
import com.lansadex.automationserver.agents.state.IPTDataStream;
import com.lansadex.automationserver.agents.state.IPTStreamable;
import com.lansadex.openfoundation.util.IXPPropertyBag;
import com.lansadex.openfoundation.util.XPCRC;
import com.lansadex.openkernel.util.OpenCode;
import com.lansadex.server.IPTCard;
import com.lansadex.server.IPTDataSourceCrawlProvider;
import com.lansadex.server.IPTDataSourceProvider;
import com.lansadex.server.IPTFolder;
import com.lansadex.server.IPTObject;
import com.lansadex.server.IPTServerContext;

import java.io.File;

public class PTCrawlNode implements IPTCrawlNode, IPTStreamable
{
	/**
	 * Delegates first so that kind, bag and name are set. The card is still null at this point, so
	 * SetParentFolderID only records the ID here.
	 */
	public PTCrawlNode(int kind, String parentPath, int parentFolderID, int depth, String name, IXPPropertyBag bag)
	{
		this(kind, depth, name, bag);
		m_parentPath = parentPath;
		SetParentFolderID(parentFolderID);
	}

	/**
	 * The kind and bag are assigned before MakeProperName because the naming rules branch on Kind
	 * and MakeFolderName reads the bag.
	 */
	public PTCrawlNode(int kind, int depth, String name, IXPPropertyBag bag)
	{
		m_kind = kind;
		m_depth = depth;
		m_bag = bag;
		m_name = MakeProperName(name);
	}

	/** Constructor for cloning */
	public PTCrawlNode(int kind, PTCrawlNode source)
	{
		// The kind may differ from the source's. Bag, existing objects and attachments are shared
		// references, not copies. The handled flag is reset, and the returned-in-next-batch flag
		// is not copied, so it starts false. The parent ID is assigned directly, so the card
		// settings are not rewritten.
		m_kind = kind;

		m_handledByNodeSource = false;

		m_depth = source.m_depth;

		m_parentFolderID = source.m_parentFolderID;
		m_parentFolderIsNew = source.m_parentFolderIsNew;
		m_parentPath = source.m_parentPath;

		m_bag = source.m_bag;

		m_name = source.m_name;
		m_CRC = source.m_CRC;
		m_existingObjects = source.m_existingObjects;

		m_attachedObject = source.m_attachedObject;
		m_attachedProvider = source.m_attachedProvider;

		m_submitInfo = source.m_submitInfo;
	}
	
	// Placeholder node whose fields are filled in by StreamState
	public PTCrawlNode()
	{
		m_kind = -1;
		m_name = "ShallBeOverwrittenByLoadState";
	}

	public String Name()			{ return m_name; }
	
	
	public String KindName()
	{
		switch (Kind()) {
		case DOCUMENT: return "document";
		case CONTAINER: return "container";
		case PROVIDER: return "provider";
		}
		// Reached for any kind other than the three named constants, for example the -1 of the
		// placeholder constructor.
		return "unknown kind "+Kind();
	}

	public void SetKind(int kind)
	{
		m_kind = kind;// allow the kind be set outside of ctor
	}

	public String FullName()		{ return KindName() + " \"" + Name() + "\""; }

	public IXPPropertyBag Bag()		{ return m_bag; }

	public XPCRC.XPCRCValue CRC()
	{
		// Computed lazily as the CRC64 of the bag's PTC_UNIQUE property and then cached.
		// StreamState resets it to null when both halves are zero, so it is recomputed on the next
		// call.
		if (m_CRC == null) {
			String unique = Bag().ReadAsString("PTC_UNIQUE");
			m_CRC = XPCRC.GenerateCRC64(unique);
		}
		return m_CRC;
	}

	public int Kind()				{ return m_kind; }

	public int Depth()				{ return m_depth; }

	public int ParentFolderID()		{ return m_parentFolderID; }
	public void SetParentFolderID(int parentFolderID)
	{
		// A negative ID marks the parent folder as new: -42 stores 42 with ParentFolderIsNew true,
		// while 42 stores 42 with false. Zero stores 0, which StoreParentFolderIDToCard then
		// ignores.
		if (parentFolderID < 0) {
			m_parentFolderIsNew = true;
			m_parentFolderID = -parentFolderID;
		} else {
			m_parentFolderIsNew = false;
			m_parentFolderID = parentFolderID;
		}

		StoreParentFolderIDToCard();
	}

	public boolean ParentFolderIsNew()	{ return m_parentFolderIsNew; }

	public String ParentPath()		{ return m_parentPath; }

	/**
	 * With parent path "a" and name "b" this gives "a/b" on a system whose separator is '/'.
	 */
	public String Path()			{ return ParentPath() + File.separatorChar + Name(); }

	public IPTDataSourceCrawlProvider Provider() { return Kind() == PROVIDER ? (IPTDataSourceCrawlProvider)m_attachedProvider : null; }
	
	public void SetProvider(IPTDataSourceCrawlProvider provider)
	{
		// Clearing the provider with null is allowed on any kind. Only a non-null provider on a
		// non-provider node trips the assertion.
		if(null != provider && Kind() != PROVIDER)
			OpenCode.Assert(false, "Attempt to set provider on unexpected kind of node " + FullName());
		m_attachedProvider = provider;
	}

	public IPTCard Card()			{ return Kind() == DOCUMENT ? (IPTCard)m_attachedObject : null; }
	
	public void SetCard(IPTCard card)
	{
		// Writes the parent folder ID into the new card. This only has an effect for document
		// nodes with a positive parent ID.
		m_attachedObject = card;

		StoreParentFolderIDToCard();
	}

	public IPTFolder Folder()		{ return (Kind() == CONTAINER || Kind() == PROVIDER) 
												? (IPTFolder)m_attachedObject : null; }

	
	public void SetFolder(IPTFolder folder)	{ m_attachedObject = folder; }

	public ExistingObjects ExistingObjects()				{ return m_existingObjects; }
	public void SetExistingObjects(ExistingObjects info)	{ m_existingObjects = info; }

	
	public void SetAttachedProvider(IPTDataSourceProvider provider)
	{
		// Uses the same field as SetProvider. The node's kind decides whether it is read back as a
		// crawl provider or as a plain data source provider.
		if(null != provider && Kind() != DOCUMENT)
			OpenCode.Assert(false, "Attempt to set provider on unexpected kind of node " + FullName());
		m_attachedProvider = provider;
	}

	public IPTDataSourceProvider AttachedProvider() { return Kind() == DOCUMENT ? (IPTDataSourceProvider)m_attachedProvider : null; }

	/**
	 * Bits accumulate with OR and are never cleared here. Only StreamState replaces the whole
	 * mask.
	 */
	public void OrSubmitInfo(int bitmask)			{ m_submitInfo |= bitmask; }
	
	public int SubmitInfo()							{ return m_submitInfo; }
	
	public boolean IsHandledByNodeSource()			{ return m_handledByNodeSource; }
	public void SetHandledByNodeSource(boolean v)	{ m_handledByNodeSource = v; }

	public boolean IsReturnedInNextBatch()			{ return m_returnedInNextBatch; }
	public void SetReturnedInNextBatch(boolean v)	{ m_returnedInNextBatch = v; }
	
	// Returns the object id of a pre-existing card directly, otherwise asks the attached card
	public int CardID()
	{
		// Returns 0 for non-documents and for documents that have neither existing objects nor a
		// card. The card is cast to IPTServerContext to read its object ID.
		int cardID = 0;
		if(DOCUMENT == Kind())
		{
			if(null != ExistingObjects())
				cardID = ExistingObjects().m_objectIDs[0];
			else if (null != Card())
			{
				IPTServerContext serverContext = (IPTServerContext) Card();
				cardID = serverContext.GetObjectID();
			}
		}
		return cardID;
	}

	// Returns the object id of a pre-existing folder directly, otherwise asks the attached folder
	public int FolderID()
	{
		// Same lookup as CardID, but for container and provider nodes and their folder.
		int folderID = 0;
		if(CONTAINER == Kind() || PROVIDER == Kind())
		{
			if(null != ExistingObjects())
				folderID = ExistingObjects().m_objectIDs[0];
			else if (null != Folder())
			{
				IPTServerContext serverContext = (IPTServerContext) Folder();
				folderID = serverContext.GetObjectID();
			}
		}
		return folderID;
	}

	
	public synchronized boolean StreamState(IPTDataStream io) throws Exception{
		// Save and load both go through this one sequence, so any field added here must keep the
		// same position on both sides.
		m_kind = io.stream(m_kind);
		m_depth = io.stream(m_depth);
		m_parentFolderID = io.stream(m_parentFolderID);
		m_parentFolderIsNew = io.stream(m_parentFolderIsNew);
		m_parentPath = io.stream(m_parentPath);
		m_bag = io.stream(m_bag);
		m_name = io.stream(m_name);

		// A temporary zero CRC gives the two halves something to stream. If both halves are zero
		// afterwards, the node is treated as having no CRC.
		if(m_CRC==null) m_CRC = new XPCRC.XPCRCValue(0,0);				//this is to avoid NPE while trying to read form state 
		m_CRC.m_crcA = io.stream(m_CRC.m_crcA);
		m_CRC.m_crcB = io.stream(m_CRC.m_crcB);
		if(m_CRC.m_crcA==0 && m_CRC.m_crcB==0) m_CRC=null;

		m_handledByNodeSource = io.stream(m_handledByNodeSource);
		m_returnedInNextBatch = io.stream(m_returnedInNextBatch);

		// An empty ID array stands for "no existing objects", so after this step a node whose
		// ExistingObjects held zero IDs comes back with null.
		if(m_existingObjects==null) m_existingObjects = new ExistingObjects();
		if(m_existingObjects.m_objectIDs==null) m_existingObjects.m_objectIDs = new int[0];
		m_existingObjects.m_objectIDs = io.stream(m_existingObjects.m_objectIDs);
		m_existingObjects.m_isDeleted = io.stream(m_existingObjects.m_isDeleted);
		if(m_existingObjects.m_objectIDs.length==0) m_existingObjects=null;

		m_submitInfo = io.stream(m_submitInfo);
		
		// Attached objects and providers are not part of the streamed state. A node that still
		// holds either is rejected.
		OpenCode.Assert(m_attachedObject==null);
		if(m_attachedProvider!=null)
			throw new RuntimeException("StreamState failed - unexpected non-null attached provider for " + FullName());
		
		return true;
	}

	
	private String MakeProperName(String initialNodeName)
	{
		String result = initialNodeName;
		// Documents keep their name, containers go through MakeFolderName, and providers fall
		// through with the initial name. A null or empty result becomes "Untitled <kind> #n", for
		// example "Untitled document #1" for the first such node.
		switch (Kind()) {
		case DOCUMENT:
			result = MakeDocumentName(initialNodeName);
			break;

		case CONTAINER:
			result = MakeFolderName(initialNodeName);
			break;
		}

		if (result == null || result.length() == 0)
			result = "Untitled " + KindName() + " #" + ++s_untitledCounter;

		return result;
	}
	
	private String MakeFolderName(String initialNodeName)
	{
		// The bag's PTC_FOLDER_NAME wins over the name passed in. Either way the result is cut to
		// its first 63 characters, so a 70-character name keeps 63.
		String name = Bag().ReadAsString("PTC_FOLDER_NAME");
		
		if (name == null)
		{
			name = initialNodeName;
		}		
		
		OpenCode.Assert(name != null && name.length() > 0, "Unexpected empty folder name");

		// name should be no longer than 63 characters
		if (name.length() > 63)
			name = name.substring(0, 63);

		return name;
	}

	
	private String MakeDocumentName(String initialNodeName)
	{
		return initialNodeName;
	}


	// Writes the parent folder ID into the attached card's settings
	private void StoreParentFolderIDToCard()
	{
		// A zero parent ID, and any node without a card, leaves the card settings unchanged.
		if (m_parentFolderID > 0) {
			IPTCard card = Card();
			if (card != null) {
				// The card receives a one-element array that holds the parent folder ID.
				card.SetCardSettings(3, new int[] { m_parentFolderID });
			}
		}
	}


	private int m_kind;

	private int m_depth;

	private int m_parentFolderID = 0;

	// Set when the parent folder ID was given as a negative number
	private boolean m_parentFolderIsNew = false;

	private String			m_parentPath;
	private IXPPropertyBag	m_bag;
	private String			m_name;
	private XPCRC.XPCRCValue	m_CRC;

	private boolean m_handledByNodeSource = false;
	private boolean m_returnedInNextBatch = false;
	
	private ExistingObjects m_existingObjects;

	private int m_submitInfo = 0;	// bitmask

	private IPTObject m_attachedObject;// decoupled from the kind

	private Object m_attachedProvider; // decoupled from the kind

	/**
	 * Shared by every node in the JVM, so untitled names are numbered across all nodes, not per
	 * crawl.
	 */
	private static int s_untitledCounter = 0;
}
