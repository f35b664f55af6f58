package com.lansadex.automationserver.agents;
import com.lansadex.automationserver.shell.PTAbstractOperation;
import com.lansadex.openfoundation.util.XPConvert;
import com.lansadex.openfoundation.util.XPDateTime;
import com.lansadex.openfoundation.util.XPHashtable;
import com.lansadex.openfoundation.util.XPStringBuilder;
import com.lansadex.openkernel.db.IOKDBCommand;
import com.lansadex.openkernel.db.IOKDBCursor;
import com.lansadex.openkernel.db.IOKDBResultSet;
import com.lansadex.openkernel.db.IOKDBRow;
import com.lansadex.openkernel.log.IOKLogger;
import com.lansadex.openkernel.util.OpenCode;
import com.lansadex.server.IPTSearchMaintenance;
import com.lansadex.server.impl.core.Global;
import com.lansadex.server.impl.core.InternalSession;
import com.lansadex.server.impl.directory.utils.PTBulkOpenCardsResult;
import com.lansadex.server.impl.jobs.PTSearchMaintenance;
import com.lansadex.server.marshalers.PTException;

/**
 * Search repair agent. It keeps the search status tables in step with the object tables, removes
 * orphaned card rows, and dirties portlets when templates or communities changed. The methods
 * dereference logger, m_InternalSession and m_SearchMaintenance, so those must be set before any
 * of them run.
 */
public class PTSearchMaintenanceAgent extends PTAbstractOperation{
	
	private IOKLogger logger;
	
	private IPTSearchMaintenance m_SearchMaintenance = null;
	
	private InternalSession m_InternalSession = null;
	

	/**
	 * Given a ClassID, returns the name of the status table for that class.
	 */
	private String GetStatusTable(int nClassID)
	{
		int lNumSearchableClasses = PTSearchMaintenance.searchableClasses.length;
		for (int i=0; i<lNumSearchableClasses; i++)
		{
			PTSearchMaintenance.SearchableClass pSearchInfo = PTSearchMaintenance.searchableClasses[i];
			if (pSearchInfo.nClassID == nClassID)
			{
				return pSearchInfo.strStatusTable;
			}
		}
		// Classes that are not listed as searchable use the generic status table.
		return "PTSEARCHSTATUS";
	}
	
	/**
	 * Returns the class ID that follows nClassID in the searchable classes.
	 * -2 yields the first searchable class; -2 is returned when there is
	 * no following class.
	 */
	private int GetNextClassID(int nClassID)
	{
		int lNumSearchableClasses = PTSearchMaintenance.searchableClasses.length;
		// -2 marks both start and end: it yields the first class, while the last class or any
		// unlisted ID yields -2. With no searchable classes, -2 yields -2.
		if (-2 == nClassID && lNumSearchableClasses > 0)
		{
			return PTSearchMaintenance.searchableClasses[0].nClassID;
		}
		// The loop stops one short of the end because the last class has no successor.
		for (int i=0; i<lNumSearchableClasses -1; i++)
		{
			PTSearchMaintenance.SearchableClass pSearchInfo = PTSearchMaintenance.searchableClasses[i];
			if (pSearchInfo.nClassID == nClassID)
			{
				PTSearchMaintenance.SearchableClass pNext = PTSearchMaintenance.searchableClasses[i+1];
				return pNext.nClassID;
			}
		}
		return -2;
	}
	
	
	
	/**
	 * Takes an array of PTBulkOpenCardsResults and queries the database to see
	 * whether the contained cards are approved in at least one folder. Each item
	 * in arOpenCards is then updated with the result.
	 */
	private void QueryAndSetApprovalState(
		InternalSession spInternalSession,
		PTBulkOpenCardsResult[] arOpenCards)
	{
		// An empty array would produce an IN list with no placeholders, so no query is built for
		// it.
		if (0 == arOpenCards.length)
		{
			return;
		}

		// Build the IN list with one parameter placeholder per card
		XPStringBuilder sbINList = new XPStringBuilder();
		sbINList.Append("?");
		for (int i=1; i<arOpenCards.length; i++)
		{
			sbINList.Append(",?");
		}
		
		
		String strQuery = AgentsPkgSQL.GetQuery("CHECK_IF_APPROVED_IN_AT_LEAST_ONE_FOLDER");
		String strSQL = Global.ReplaceTokens(strQuery, sbINList.ToString());
		
		IOKDBCursor spCursor =
			spInternalSession.CreateCursor(strSQL);
		
		for (int i=0; i<arOpenCards.length; i++)
		{
			spCursor.SetInt(i,arOpenCards[i].cardID);
		}
		IOKDBResultSet spResults = spCursor.Open(-1);
		
		// Only presence of a key matters. Cards whose ID does not come back are set to false, and
		// duplicate card IDs in the array all receive the same result.
		XPHashtable mapApprovedCardIDs = new XPHashtable();
		for (int i=0; i<spResults.GetNumRows(); i++)
		{
			IOKDBRow spRow = spResults.GetRow(i);
			mapApprovedCardIDs.PutElement(
				new Integer(spRow.GetInt(0)),
				new Integer(1)); // value is not important here
		}
		
		for (int i=0; i<arOpenCards.length; i++)
		{
			arOpenCards[i].approvedInAtLeastOneFolder =
				mapApprovedCardIDs.ContainsKey(new Integer(arOpenCards[i].cardID));
		}

	}
		

	/**
	 * Insert objects into the status table that are not in there and
	 * delete entries from the status table that are no longer associated
	 * with objects.
	 *
	 */
	private boolean FixupStatusTablesForObjects()
	{
		String sAddlAddConstraint;
		String sAddlDeleteConstraint;

		int lNumSearchableClasses = PTSearchMaintenance.searchableClasses.length;
		for (int i=0; i<lNumSearchableClasses; i++)
		{
			PTSearchMaintenance.SearchableClass pSearchInfo = PTSearchMaintenance.searchableClasses[i];

			sAddlAddConstraint = "";
			sAddlDeleteConstraint = "";

			// Classes 43 and 61 split the same rows by GADGETTYPE: 43 takes everything but type 3
			// and 61 takes type 3, so each row belongs to exactly one class. The add constraint
			// extends a condition already in its template while the delete constraint opens one,
			// so keep the two in step when adding a class.
			if (20 == pSearchInfo.nClassID)
			{
				sAddlAddConstraint = " AND FOLDERTYPE != 1";
				sAddlDeleteConstraint = " WHERE FOLDERTYPE != 1";
			}
			else if (43 == pSearchInfo.nClassID)
			{
				sAddlAddConstraint = " AND GADGETTYPE != 3";
				sAddlDeleteConstraint = " WHERE GADGETTYPE != 3";
			}
			else if (61 == pSearchInfo.nClassID)
			{
				sAddlAddConstraint = " AND GADGETTYPE = 3";
				sAddlDeleteConstraint = " WHERE GADGETTYPE = 3";
			}
			
			int lStatus = 1;

			// Objects of class 18 are added with status 4
			if (pSearchInfo.nClassID == 18)
			{
				lStatus = 4;
			}

			String sAddSQL;
			if (pSearchInfo.bStatusTableHasClassIDCol)
			{
				// Token order must match the positions in the template, where the status table and
				// class ID each appear twice. The NO_CLASSID list below is this same list with
				// both class ID entries removed.
				String[] objects = new String[]
				{GetStatusTable(pSearchInfo.nClassID),
				 (XPConvert.ToString(pSearchInfo.nClassID)),
				 pSearchInfo.strObjectIDColName,
				 (XPConvert.ToString(lStatus)),
				 pSearchInfo.strTableName,
				 pSearchInfo.strObjectIDColName,
				 GetStatusTable(pSearchInfo.nClassID),
				 (XPConvert.ToString(pSearchInfo.nClassID)),
				 sAddlAddConstraint};
				 
				String strQuery = AgentsPkgSQL.GetQuery("ADD_MISSING_OBJECTS_TO_STATUS");
				sAddSQL = Global.ReplaceTokens(strQuery, objects);				 
				
			}
			else
			{
				String[] objects = new String[]
				{GetStatusTable(pSearchInfo.nClassID),
				 pSearchInfo.strObjectIDColName,
				 XPConvert.ToString(lStatus),
				 pSearchInfo.strTableName,
				 pSearchInfo.strObjectIDColName,
				 GetStatusTable(pSearchInfo.nClassID),
				 sAddlAddConstraint};

				String strQuery = AgentsPkgSQL.GetQuery("ADD_MISSING_OBJECTS_TO_STATUS_NO_CLASSID");
				sAddSQL = Global.ReplaceTokens(strQuery, objects);
			}

			// Missing objects are added before deleted ones are marked, one class at a time. An
			// exception here stops the remaining classes and the unclassified cleanup below.
			IOKDBCommand spAddCommand =
				m_InternalSession.CreateCommand(sAddSQL);
			spAddCommand.Execute();

			String sDeleteSQL;
			if (pSearchInfo.bStatusTableHasClassIDCol)
			{
				// Status 3 is passed for entries whose object is gone; as above, token order must
				// match the template.
				String[] objects = new String[]
				{GetStatusTable(pSearchInfo.nClassID),
				 XPConvert.ToString(3),
				 XPConvert.ToString(pSearchInfo.nClassID),
				 pSearchInfo.strObjectIDColName,
				 pSearchInfo.strTableName,
				 sAddlDeleteConstraint};

				 String strQuery = AgentsPkgSQL.GetQuery("MARK_DELETED_OBJECTS_IN_STATUS");
				sDeleteSQL = Global.ReplaceTokens(strQuery, objects);
			}
			else
			{
				String[] objects = new String[]
				{GetStatusTable(pSearchInfo.nClassID),
				 XPConvert.ToString(3),
				 pSearchInfo.strObjectIDColName,
				 pSearchInfo.strTableName,
				 sAddlDeleteConstraint};

				String strQuery = AgentsPkgSQL.GetQuery("MARK_DELETED_OBJECTS_IN_STATUS_NO_CLASSID");
				 sDeleteSQL = Global.ReplaceTokens(strQuery, objects);
			}

			IOKDBCommand spDeleteCommand = m_InternalSession.CreateCommand(sDeleteSQL);
			
			spDeleteCommand.Execute();
		}

		// Remove the search status of unclassified objects and unclassified folders.
		logger.Info(
			"CPTSearchMaintenance::FixupStatusTableForObjects removing search status for " +
			"unclassified objects");
		String strQuery = AgentsPkgSQL.GetQuery("DELETE_UNCLASSIFIED_OBJECTS_FROM_PTSEARCHSTATUS");
		String sDeleteUnclassifiedObjectsSQL = Global.ReplaceTokens(strQuery, 2);
		
		IOKDBCommand spDeleteUnclassifiedObjectsCmd = m_InternalSession.CreateCommand(sDeleteUnclassifiedObjectsSQL);
		spDeleteUnclassifiedObjectsCmd.Execute();
		strQuery = AgentsPkgSQL.GetQuery("DELETE_UNCLASSIFIED_FOLDERS_FROM_PTSEARCHSTATUS");
		// Class 20 is the folder class that the loop above also restricts by FOLDERTYPE.
		String sDeleteUnclassifiedFoldersSQL = Global.ReplaceTokens(strQuery, 20, 2);
		IOKDBCommand spDeleteUnclassifiedFoldersCmd = m_InternalSession.CreateCommand(sDeleteUnclassifiedFoldersSQL);
		spDeleteUnclassifiedFoldersCmd.Execute();

		// The result is always true; failures surface only as exceptions.
		return true; 
	}
	
	/**
	 * Produces the query that counts rows in strDBTargetTableName
	 * which have no matching row in strDBRefTableName.
	 */
	private String BuildOrphanedCardCountQuery(String strDBTargetTableName,
	                                           String szDBTargetColumn,
	                                           String strDBRefTableName,
	                                           String szDBRefColumn)
	{		
		String strQuery = AgentsPkgSQL.GetQuery("COUNT_ORPHANED_ROWS");
		// The target column fills two positions in the template; the select builder uses the same
		// order.
		String[] objects = new String[] {szDBTargetColumn, strDBTargetTableName, strDBRefTableName, szDBTargetColumn, szDBRefColumn};
		String strCountQuery = Global.ReplaceTokens(strQuery, objects);		
		
		logger.Info("BuildOrphanedCardCountQuery: Query = " + strCountQuery);

		return strCountQuery;
	}
	
	/**
	 * Formats the query that deletes rows from strDBTargetTableName
	 * which have no matching row in strDBRefTableName.
	 */
	private String BuildOrphanedCardDeleteQuery(String strDBTargetTableName,
	                                            String szDBTargetColumn,
	                                            String strDBRefTableName,
	                                            String szDBRefColumn)
	{
		String strQuery = AgentsPkgSQL.GetQuery("DELETE_ORPHANED_ROWS");
		// Unlike in the count and select queries, the target column is qualified with its table
		// name, so it stays distinct from a reference column of the same name, such as OBJECTID in
		// PTCARDS.
		String[] objects = new String[] {strDBTargetTableName, strDBRefTableName, strDBTargetTableName + "." + szDBTargetColumn, szDBRefColumn};
		String strDeleteQuery = Global.ReplaceTokens(strQuery, objects);		

		logger.Info("BuildOrphanedCardDeleteQuery: Query = " + strDeleteQuery);

		return strDeleteQuery;
	}
	
	/**
	 * Formats the query to return rows from the strDBTargetTableName
	 * which have no matching row in strDBRefTableName.
	 */
	private String BuildOrphanedCardSelectQuery(String strDBTargetTableName,
	                                            String szDBTargetColumn,
	                                            String strDBRefTableName,
	                                            String szDBRefColumn)
	{
		String strQuery = AgentsPkgSQL.GetQuery("SELECT_ORPHANED_ROWS");
		String[] objects = new String[] {szDBTargetColumn, strDBTargetTableName, strDBRefTableName, szDBTargetColumn, szDBRefColumn};
		String strSelectQuery = Global.ReplaceTokens(strQuery, objects);

		logger.Info("BuildOrphanedCardSelectQuery: Query = " + strSelectQuery);

		return strSelectQuery;
	}
	
	/**
	 * Delete any rows in the card tables whose corresponding
	 * row no longer exists.
	 */
	private void CleanUpOrphanedCardTables()
	{
		try
		{
			// clean up any orphaned rows in PTCARDS table
			String strDBTargetTable = "PTCARDS";
			String strDBReferenceTable = "PTFOLDERCARDS";
			CleanUpSingleOrphanedCardTable(strDBTargetTable, "OBJECTID", strDBReferenceTable, "CARDID");

			// clean up any orphaned rows in PTFOLDERCARDS table
			strDBTargetTable = "PTFOLDERCARDS";
			strDBReferenceTable =    "PTCARDS";
			CleanUpSingleOrphanedCardTable(strDBTargetTable, "CARDID", strDBReferenceTable, "OBJECTID");

			// clean up any orphaned rows in PTCARDSECURITY table
			strDBTargetTable = "PTCARDSECURITY";
			strDBReferenceTable =    "PTCARDS";
			CleanUpSingleOrphanedCardTable(strDBTargetTable, "OBJECTID", strDBReferenceTable, "OBJECTID");

			// clean up any orphaned rows in PTCARDPROPERTIES table
			strDBTargetTable = "PTCARDPROPERTIES";
			strDBReferenceTable =    "PTCARDS";
			CleanUpSingleOrphanedCardTable(strDBTargetTable, "OBJECTID", strDBReferenceTable, "OBJECTID");

			// clean up any orphaned rows in PTCARDSTATUS table
			strDBTargetTable = "PTCARDSTATUS";
			strDBReferenceTable =    "PTCARDS";
			CleanUpSingleOrphanedCardTable(strDBTargetTable, "OBJECTID", strDBReferenceTable, "OBJECTID");

			// clean up any orphaned rows in PTCARDSTATISTICS table
			strDBTargetTable = "PTCARDSTATISTICS";
			strDBReferenceTable =    "PTCARDS";
			CleanUpSingleOrphanedCardTable(strDBTargetTable, "CARDID", strDBReferenceTable, "OBJECTID");
		}
		catch (Exception e) // catches all types of exceptions (including PTExceptions)
		{
			String strMsg =	"CPTSearchMaintenance::CleanUpOrphanedCardTables An generic error occurred while cleaning up orphaned card rows.";
			logger.Error(strMsg);
			
			m_InternalSession.JobLogMsg(2, strMsg);
		}
	}
	
	/**
	 * Deletes any rows in strDBTargetTableName whose corresponding row
	 * in strDBRefTableName no longer exists.
	 */
	private void CleanUpSingleOrphanedCardTable(
		String strDBTargetTableName,
		String szDBTargetColumn,
		String strDBRefTableName,
		String szDBRefColumn)
	{
		
		String strCountQuery =
			BuildOrphanedCardCountQuery(strDBTargetTableName, szDBTargetColumn, strDBRefTableName, szDBRefColumn);
		IOKDBCursor spCursor =
			m_InternalSession.CreateCursor(strCountQuery);
		// count the orphaned rows
		IOKDBResultSet spResults = spCursor.Open(1);
		// first check to see how many orphaned rows were found

		OpenCode.Assert(1 == spResults.GetNumRows());
		// The count query must return exactly one row with a column named N, and the select query
		// below must name its ID column "ID".
		int lOrphanedRowCount = spResults.GetRow(0).GetInt("N");
		String strMsg;
		if (0 == lOrphanedRowCount )
		{
			// no orphaned rows were found
			strMsg = "CPTSearchMaintenance::CleanUpSingleOrphanedCardTable There are no orphaned rows in the " + strDBTargetTableName + " table."; 
			logger.Info(strMsg);
			m_InternalSession.JobLogMsg(0, strMsg);
			return;
		}

		// if there are more than 1000 orphaned items to delete, then delete one batch of 1000 at a time until all rows in the
		// table have been delete, else delete all rows in a single query with a subquery
		if (1000 < lOrphanedRowCount)
		{
			strMsg = "CPTSearchMaintenance::CleanUpSingleOrphanedCardTable There are " 
				+ lOrphanedRowCount + " orphaned rows to be deleted from the " 
				+ strDBTargetTableName + " table in batches of " + 1000;
			logger.Info(strMsg);
			m_InternalSession.JobLogMsg(2, strMsg);
			logger.Warn(
				"CPTSearchMaintenance::CleanUpSingleOrphanedCardTable There are " + lOrphanedRowCount + " orphaned rows to be deleted from the " + strDBTargetTableName +
				" table in batches of " + 1000);
			
			// get a recordset that contains all the IDs of the items to delete
			String strSelectQuery =
				BuildOrphanedCardSelectQuery(
                    strDBTargetTableName,
                    szDBTargetColumn,
                    strDBRefTableName,
                    szDBRefColumn);
			spCursor = m_InternalSession.CreateCursor(strSelectQuery);
			spResults = spCursor.Open(-1);
			String strIDs = "";
			int lBatchSizeCount = 0;
			int lCardID;
			for(int i = 0; i < spResults.GetNumRows(); i++)
			{
				IOKDBRow rsRow = spResults.GetRow(i);
				lCardID = rsRow.GetInt("ID");
				++lBatchSizeCount;
				strIDs += XPConvert.ToString(lCardID);
				if (1000 == lBatchSizeCount)
				{
					// this is the maximum number of items per batch so delete them now and start a new batch
					DeleteOrphanedRowsBatch(strDBTargetTableName, szDBTargetColumn, strIDs);
					strIDs = "";
					lBatchSizeCount = 0;
				}
				else
				{
					strIDs += ",";
				}
			}
			
			// When the selected row count is an exact multiple of 1000, the counter is zero here
			// and no empty batch is sent.
			if (lBatchSizeCount > 0)
			{
				// we have some left over items to delete
				// remove the last comma from the list of delete items
				strIDs = strIDs.substring(0, strIDs.length() - 1);
				DeleteOrphanedRowsBatch(strDBTargetTableName, szDBTargetColumn, strIDs);
			}
		}
		else
		{
			strMsg = "CPTSearchMaintenance::CleanUpSingleOrphanedCardTable There are " + lOrphanedRowCount
				+ " orphaned rows to be deleted from the " + strDBTargetTableName + " table in a single delete query.";
			logger.Warn(strMsg);
			m_InternalSession.JobLogMsg(2, strMsg);

			// delete all the orphaned rows in a single query
			String strDeleteQuery =
				BuildOrphanedCardDeleteQuery(strDBTargetTableName, szDBTargetColumn, strDBRefTableName, szDBRefColumn);
			IOKDBCommand spDeleteCommand =
					m_InternalSession.CreateCommand(strDeleteQuery);
			
			spDeleteCommand.Execute();
		}
		
		strMsg = "CPTSearchMaintenance::CleanUpSingleOrphanedCardTable Orphaned rows were successfully deleted from the " + strDBTargetTableName + " table.";
		logger.Warn(strMsg);
		m_InternalSession.JobLogMsg(2, strMsg);
	}
	
	/**
	 * Executes a delete query on the orphaned IDs stored in strIDs.
	 */
	private void DeleteOrphanedRowsBatch( String strDBTableName,
	                                      String szDBColumnName,
	                                      String strIDs)
	{
		logger.Info(
			"DeleteOrphanedRowsBatch: strDBTableName= " + strDBTableName
			+ " szDBColumnName = " + szDBColumnName
			+ " strIDs = " + strIDs);
		

		String strQuery = AgentsPkgSQL.GetQuery("DELETE_ORPHANED_ROWS_BATCH");
		String strAssembledQuery = Global.ReplaceTokens(strQuery, strDBTableName, szDBColumnName, strIDs);

		IOKDBCommand spDeleteCommand = m_InternalSession.CreateCommand(strAssembledQuery);
		spDeleteCommand.Execute();
	}
	
	/**
	 * Marks all portlets for reindexing when a page template, community template
	 * or community changed since the last repair run.
	 */
	private void DirtyPortletStatusIfTemplatesChanged()
	{
		XPDateTime dateLastRepairDate =
			m_SearchMaintenance.GetSettingAsXPDateTime(4);
        // A null last-repair setting means there is no date to compare against, so nothing is
        // dirtied on that run.
        if (null == dateLastRepairDate)
        {
            logger.Info(
	                    "CPTSearchMaintenance::DirtyPortletStatusIfTemplatesChanged:  Appears to be first Search Repair run.  Not dirtying portlets.");
            return;
        }

        boolean bNeedToDirtyPortlets = false;
        String strQuery = AgentsPkgSQL.GetQuery("GET_RECENTLY_UPDATED_PAGE_TEMPLATES_COUNT");
		IOKDBCursor spCursor =
			m_InternalSession.CreateCursor(strQuery);
		spCursor.SetDate(0, dateLastRepairDate);
		IOKDBResultSet spResults = spCursor.Open(1);
		OpenCode.Assert(0 < spResults.GetNumRows());
		int count = spResults.GetRow(0).GetInt("N");
		if (0 < count)
		{
			logger
				.Info(
				"CPTSearchMaintenance::DirtyPortletStatusIfTemplatesChanged:  At least one page template has changed; " +
				"reindexing all portlets.");
			bNeedToDirtyPortlets = true;
		}

		// Each later count runs only if the earlier ones found nothing, since a single change is
		// enough to dirty all portlets.
		if (false == bNeedToDirtyPortlets)
		{
			strQuery = AgentsPkgSQL.GetQuery("GET_RECENTLY_UPDATED_COMM_TEMPLATES_COUNT");
			spCursor =
				m_InternalSession.CreateCursor(strQuery);
			spCursor.SetDate(0, dateLastRepairDate);
			spResults = spCursor.Open(1);
			OpenCode.Assert(0 < spResults.GetNumRows());
			count = spResults.GetRow(0).GetInt("N");
			if (0 < count)
			{
				logger
					.Info(
					"CPTSearchMaintenance::DirtyPortletStatusIfTemplatesChanged:  At least one community template has changed; " +
					"reindexing all portlets.");
				bNeedToDirtyPortlets = true;
			}
		}

		if (false == bNeedToDirtyPortlets)
		{
			strQuery = AgentsPkgSQL.GetQuery("GET_RECENTLY_UPDATED_COMMUNITIES_COUNT");
			spCursor =
				m_InternalSession.CreateCursor(strQuery);
			spCursor.SetDate(0, dateLastRepairDate);
			spResults = spCursor.Open(1);
			OpenCode.Assert(0 < spResults.GetNumRows());
			count = spResults.GetRow(0).GetInt("N");
			if (0 < count)
			{
				logger
					.Info(
					"CPTSearchMaintenance::DirtyPortletStatusIfTemplatesChanged:  At least one community has changed; " +
					"reindexing all portlets.");
				bNeedToDirtyPortlets = true;
			}
		}

		if (true == bNeedToDirtyPortlets)
		{
			try
			{
				strQuery = AgentsPkgSQL.GetQuery("DIRTY_ALL_OBJECTS_BY_CLASS");
				IOKDBCommand spCommand =
					m_InternalSession.CreateCommand(strQuery);
				// Class 43 is the only class dirtied here.
				spCommand.SetInt(0, 43);
				spCommand.Execute();
			}
			catch (PTException e)
			{
				PTException pte =
					new PTException(
						"Error in CPTSearchMaintenance::DirtyPortletStatusIfTemplatesChanged. Could not update " +
						"ptsearchstatus table. (" + e.GetErrorCode() + "): " + e.GetMessage(),
						e.GetErrorCode());
				throw pte;
			}
		}
		else
		{
			logger.Info(
				"CPTSearchMaintenance::DirtyPortletStatusIfTemplatesChanged:  No need to " +
				"dirty portlets.");
		}
	}
	
}
