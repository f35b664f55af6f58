package com.lansadex.automationserver.agents.crawling.interfaces;

import com.lansadex.automationserver.agents.state.IPTStreamable;
import com.lansadex.openfoundation.util.IXPPropertyBag;
import com.lansadex.openfoundation.util.XPCRC;
import com.lansadex.server.IPTCard;
import com.lansadex.server.IPTDataSourceCrawlProvider;
import com.lansadex.server.IPTDataSourceProvider;
import com.lansadex.server.IPTFolder;

/**
 * This interface represents a node in the crawl graph. <br> A node corresponds to a single object in the crawled system (e.g. file system, document repository or portal), 
 * and contain the data relevant so a one job process. 
 */
public interface IPTCrawlNode extends IPTStreamable {
	
	/**The object is a document (Doc)	 */
	public static final int DOCUMENT = 0;
	/**The object is a container (Can hold other objects: e.g. Directory, Folder or Website).<br> 
	 * Container nodes are usfull to bring recognition to logic data strctures in the data source,
	 * and to further isolate the problems of crawling documents with one logic problem has occurred.
	 */
	public static final int CONTAINER = 1;
	/**The object is a provider object. A provider object was recognized in the data source by another crawler. 
	 * For documetns in the provider's sub tree, this crawl will be only able to get information about the provider, and will 
	 * use the provider's crawler for all other data source interaction
	 */
	public static final int PROVIDER  = 2;
	/**The object is not crawlable. Invalid nodes are used to prevent crawling from document that are invisible to your administrator in the data source
	 */
	public static final int INVALID   = 3;
	
	/**@return the kind of node
	 */
	public int Kind();
	/**@return the node's depth
	 */
	public int Depth();
	/**@return name of node's kind
	 */
	public String KindName();
	/**@return node's name in data source
	 */
	public String Name();
	/**@return node's full name in data source, meaning it's path, relative rot the starting node in the crawl
	 */
	public String FullName();
	/**@return property bag with data about node
	 */
	public IXPPropertyBag Bag();
	/**@return properties CRC
	 */
	public XPCRC.XPCRCValue CRC();
	/** sets node's kind
	 * @param kind the new node's kind
	 */
	public void SetKind(int kind);
	/**@return card that corresponds to node
	 */
	public IPTCard Card();
	/**@return card's ID
	 */
	public int CardID();
	/** sets node's card
	 * @param card The new node's card
	 */
	public void SetCard(IPTCard card);
	/**@return folder that corresponds to node
	 */
	public IPTFolder Folder();
	/**@return folder's ID
	 */
	public int FolderID();
	/** sets node's folder
	 * @param folder The new node's folder
	 */
	public void SetFolder(IPTFolder folder);
	/**@return provider that corresponds to node
	 */
	public IPTDataSourceCrawlProvider Provider();
	/** sets node's provider
	 * @param provider The new node's provider
	 */
	public void SetProvider(IPTDataSourceCrawlProvider provider);
	/**@return parent folder ID
	 */
	public int ParentFolderID();
	/** @param newParentFolderID sets the parent folder  ID
	 */
	public void SetParentFolderID(int newParentFolderID);
	/**@return if parent folder is new
	 */
	public boolean ParentFolderIsNew();
	/**@return if node's Parent node's path
	 */
	public String ParentPath();
	/**@return node's path
	 */
	public String Path();
	
	
	
	/**A class the contains information about the data source children of a node*/
	public static class ExistingObjects  {
		/**
		 * Null by default. PTCardACLRefresher acts only when this is non-null, and it reads
		 * element 0 when the node has no card yet. PTCardCreator and PTCardFiller act only when
		 * ExistingObjects() itself is null. So a node that has an ExistingObjects instance with
		 * null ids is picked up by none of the three processors. The array is public, so any
		 * holder of the instance can replace or change it in place. Both fields can be written
		 * directly without going through SetExistingObjects.
		 */
		public int [] m_objectIDs = null;
		/**
		 * Defaults to false. The shown processors never read it: their checks look only at the
		 * node kind, the card and m_objectIDs.
		 */
		public boolean m_isDeleted = false;
	};
	
	/**@return node's Children's data
	 */
	public ExistingObjects ExistingObjects();
	/** @param existingObjects updates the node's children data
	 */
	public void SetExistingObjects(ExistingObjects existingObjects);
	/** @param attachedProvider Sets the node's provider
	 */
	public void SetAttachedProvider(IPTDataSourceProvider attachedProvider);
	/**@return the node's provider
	 */
	public IPTDataSourceProvider AttachedProvider();
	/** OR node's submit info with received parameter
	 * @param moreSubmitInfo the additional bits to be added to the submit info
	 */
	public void OrSubmitInfo(int moreSubmitInfo);
	/**@return node's submit info
	 */
	public int SubmitInfo();
	/**@return true if node is handled by crawl source	 */
	public boolean IsHandledByNodeSource();
	/** @param newIsHandledByNodeSource updates if node is handled by Crawl Source	 */
	public void SetHandledByNodeSource(boolean newIsHandledByNodeSource);
	
	/**@return true if node is was already returned as part of a batch to the crawl source	 */
	public boolean IsReturnedInNextBatch();
	/** @param newIsReturnedInNextBatch sets node is returned in a batch	 */
	public void SetReturnedInNextBatch(boolean newIsReturnedInNextBatch);

}
