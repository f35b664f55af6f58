package com.lansadex.automationserver.agents;
import com.lansadex.automationserver.shell.PTAbstractOperation;
import com.lansadex.openfoundation.util.XPArrayList;
import com.lansadex.openfoundation.util.XPConvert;
import com.lansadex.openfoundation.util.XPDateTime;
import com.lansadex.openfoundation.util.XPHashtable;
import com.lansadex.openfoundation.util.XPStringBuilder;
import com.lansadex.openkernel.log.IOKLogger;
import com.lansadex.server.IPTIndexer;
import com.lansadex.server.IPTObjectLock;
import com.lansadex.server.IPTSearchMaintenance;
import com.lansadex.server.impl.core.InternalSession;
import com.lansadex.server.impl.directory.PTCatalog;
import com.lansadex.server.impl.search.PTIndexer;

public class PTSearchMaintenanceAgent extends PTAbstractOperation
{
  private IOKLogger logger = null;
  private IPTSearchMaintenance m_SearchMaintenance = null;
  private InternalSession m_InternalSession = null;

  /*
    The ranges processed by search update, per class.
  */
  private XPHashtable m_mapSUARanges;

  /*
    The tallies recorded to make the search update summary.
  */
  private static Object m_csSUATally = new Object();
  /**
   * Keyed by Integer class ID, with CPTSUATally values. Reading happens under m_csSUATally.
   */
  private XPHashtable m_mapSUATallies;

  /*
    The tallies recorded to make the "search repair" summary.
  */
  private static Object m_csWHATally = new Object();
  /**
   * Keyed by Integer class ID, with CPTWHATally values. Writing and reading happen under
   * m_csWHATally.
   */
  private XPHashtable m_mapWHATallies;

  private IPTIndexer m_spIndexer;
  /*
    Time stamps used by search update and the summaries.
  */
  private XPDateTime m_dateBeginTimeStamp;
  /**
   * Setting 2, passed to every GetNextSearchUpdateRange call of a run.
   */
  private XPDateTime m_dateSUA;

  // Holds the range filled in by GetNextSearchUpdateRange.
  private static class SearchUpdateRangeParams
  {
    public int nClassID;
    public int nStartID;
    public int nEndID;

    public SearchUpdateRangeParams(int _nClassID, int _nStartID, int _nEndID)
    {
      nClassID = _nClassID;
      nStartID = _nStartID;
      nEndID = _nEndID;
    }
  }
  // Class for the search update summary tallies
  private static class CPTSUATally
  {
    public int nDeleted;
    public int nUpdated;
    /**
     * Read only for class 18.
     */
    public int nManuallySubmitted;

    public CPTSUATally(int _nDeleted, int _nUpdated, int _nManuallySubmitted)
    {
      nDeleted = _nDeleted;
      nUpdated = _nUpdated;
      nManuallySubmitted = _nManuallySubmitted;
    }
  }

  // Class for the WHA summary tallies
  private static class CPTWHATally
  {
    public int nStatusOneOrZeroInDB;
    public int nAlreadyIndexed;
    public int nAddSuccess;
    public int nAddFailed;
    public int nAddFailedToStream;
    public int nDeleteSuccess;
    public int nDeleteFailed;

    public CPTWHATally(int _nStatusOneOrZeroInDB, int _nAlreadyIndexed, int _nAddSuccess, int _nAddFailed, int _nAddFailedToStream, int _nDeleteSuccess, int _nDeleteFailed)
    {
      nStatusOneOrZeroInDB = _nStatusOneOrZeroInDB;
      nAlreadyIndexed = _nAlreadyIndexed;
      nAddSuccess = _nAddSuccess;
      nAddFailed = _nAddFailed;
      nAddFailedToStream = _nAddFailedToStream;
      nDeleteSuccess = _nDeleteSuccess;
      nDeleteFailed = _nDeleteFailed;
    }
  }

  // Class for the SUA Ranges
  private static class CPTSUARange
  {
    public int nStartID;
    public int nEndID;

    public CPTSUARange(int _nStartID, int _nEndID)
    {
      nStartID = _nStartID;
      nEndID = _nEndID;
    }
  }

  /**
   * Reads the maps filled during InternalUpdateCollection. When the server was unreachable at the
   * start, no range was recorded, so this returns early, before m_dateBeginTimeStamp (still unset
   * then) is used.
   */
  private String createSUASummary()
  {
    synchronized (m_csSUATally)
    {
      XPStringBuilder sb = new XPStringBuilder(500);
      sb.Append("\nSearch Update Summary:\n");
      if (0 == m_mapSUARanges.GetSize())
      {
        sb.Append("  Search Update had no work to do...");
        return sb.ToString();
      }

      int nDeleted = 0;
      int nUpdated = 0;
      int nManuallySubmitted = 0;
      int nTotalDeleted = 0;
      int nTotalUpdated = 0;
      int nTotalManuallySubmitted = 0;

      boolean bNoWorkDone = false;
      CPTSUATally suaTally;

      int nClassID = -2;
      // GetNextClassID is walked from -2 until it returns -2 again, which visits each class once.
      while (-2 != (nClassID = GetNextClassID(nClassID)))
      {
        if (false == m_mapSUARanges.ContainsKey(new Integer(nClassID)))
          continue; // skip it - no ranges to be done

        XPArrayList arMapRanges = (XPArrayList)(m_mapSUARanges.GetElement(new Integer(nClassID)));
        // By here, nClassID contains the class we're working on.
        String strClassDescription = RetrieveSingleClassDescription(nClassID);

        sb.Append("ClassID " + nClassID + " (" + strClassDescription + "): ");
        // go through, printing the ranges.
        boolean bFirstRange = true;
        int lNumRanges = arMapRanges.GetSize();
        for (int i = 0; i < lNumRanges; i++)
        {
          CPTSUARange suaSingleRange = (CPTSUARange)(arMapRanges.GetElement(i));

          if (true == bFirstRange)
            bFirstRange = false;
          else
            sb.Append(", ");

          sb.Append(XPConvert.ToString(suaSingleRange.nStartID) + " - " + XPConvert.ToString(suaSingleRange.nEndID));
        }
        sb.Append("\n");

        // Classes that had ranges but no tally stop here without adding to the totals.
        if (false == m_mapSUATallies.ContainsKey(new Integer(nClassID)))
        {
          sb.Append("No work needed to be done on objects of this class");
          continue;
        }
        else
        {
          suaTally = (CPTSUATally)(m_mapSUATallies.GetElement(new Integer(nClassID)));

          nDeleted = suaTally.nDeleted;
          nUpdated = suaTally.nUpdated;

          nTotalDeleted += nDeleted;
          nTotalUpdated += nUpdated;

          sb.Append("  " + suaTally.nUpdated + " objects were updated\n");
          sb.Append("  " + suaTally.nDeleted + " objects were deleted\n");

          bNoWorkDone = ((0 == nDeleted) && (0 == nUpdated));
          // Only class 18 contributes manually submitted cards, so the third total counts that
          // class alone.
          if (18 == nClassID)
          {
            nManuallySubmitted = suaTally.nManuallySubmitted;
            nTotalManuallySubmitted += nManuallySubmitted;
            bNoWorkDone = (((0 == nTotalManuallySubmitted)) && bNoWorkDone);

            sb.Append("  " + suaTally.nManuallySubmitted + " manually submitted cards were indexed\n");
          }

          if (bNoWorkDone)
            sb.Append("  Search Update was unable to process some of the objects in this class\n");
        }
      }


      // The summary.
      sb.Append("In Total: \n");

      sb.Append("  " + nTotalUpdated + " objects were updated.\n");
      sb.Append("  " + nTotalDeleted + " objects were deleted.\n");
      sb.Append("  " + nTotalManuallySubmitted + " manually submitted cards were indexed\n");

      XPDateTime dateNow = new XPDateTime();

      sb.Append("Search Update began at " + m_dateBeginTimeStamp.ToString() + " and ended at " + dateNow.ToString() + ".\n");

      return sb.ToString();
    }
  }

  /**
   * The first call for a class creates its entry, and later calls add to every counter. This runs
   * under the same lock as createWHASummary, so a summary never sees a half-updated tally.
   */
  private void RecordWHATally(int nClassID, int nStatusOneOrZeroInDB, int nAlreadyIndexed, int nAddSuccess, int nAddFailed, int nAddFailedToStream, int nDeleteSuccess, int nDeleteFailed)
  {
    synchronized (m_csWHATally)
    {
      CPTWHATally whaTally;
      if (true == m_mapWHATallies.ContainsKey(new Integer(nClassID)))
      {
        whaTally = (CPTWHATally)(m_mapWHATallies.GetElement(new Integer(nClassID)));

        whaTally.nStatusOneOrZeroInDB += nStatusOneOrZeroInDB;
        whaTally.nAlreadyIndexed += nAlreadyIndexed;
        whaTally.nAddSuccess += nAddSuccess;
        whaTally.nAddFailed += nAddFailed;
        whaTally.nAddFailedToStream += nAddFailedToStream;
        whaTally.nDeleteSuccess += nDeleteSuccess;
        whaTally.nDeleteFailed += nDeleteFailed;
      }
      else
      {
        whaTally = new CPTWHATally(nStatusOneOrZeroInDB, nAlreadyIndexed, nAddSuccess, nAddFailed, nAddFailedToStream, nDeleteSuccess, nDeleteFailed);
        m_mapWHATallies.PutElement(new Integer(nClassID), whaTally);
      }
    }
  }

  private String createWHASummary()
  {
    synchronized (m_csWHATally)
    {
      // The summary.
      XPStringBuilder sb = new XPStringBuilder(1000);
      sb.Append("\nSearch Repair Summary:\n");

      int lTotalStatusOneOrZeroInDB = 0;
      int lTotalAlreadyIndexed = 0;
      int lTotalAddSuccess = 0;
      int lTotalAddFailed = 0;
      int lTotalAddFailedToStream = 0;
      int lTotalDeleteSuccess = 0;
      int lTotalDeleteFailed = 0;

      int nClassID = -2;

      // A null map means no tally was ever recorded, and the summary stops before the per-class
      // walk.
      if (null == m_mapWHATallies) // no tallies were ever recorded
      {
        sb.Append("Search Repair failed.  Breakdown by class is not available.\n");
        return sb.ToString();
      }

      while (-2 != (nClassID = GetNextClassID(nClassID)))
      {
        // By here, nClassID contains the class we're working on.
        String strClassDescription = RetrieveSingleClassDescription(nClassID);

        sb.Append("ClassID " + nClassID + " (" + strClassDescription + "): \n");

        if (false == m_mapWHATallies.ContainsKey(new Integer(nClassID)))
        {
          sb.Append("  WHA did not examine this class of objects.\n");
          continue;
        }
        else
        {
          CPTWHATally whaTally = (CPTWHATally)(m_mapWHATallies.GetElement(new Integer(nClassID)));

          int lStatusOneOrZeroInDB = whaTally.nStatusOneOrZeroInDB;
          int lAlreadyIndexed = whaTally.nAlreadyIndexed;
          int lAddSuccess = whaTally.nAddSuccess;
          int lAddFailed = whaTally.nAddFailed;
          int lAddFailedToStream = whaTally.nAddFailedToStream;
          int lDeleteSuccess = whaTally.nDeleteSuccess;
          int lDeleteFailed = whaTally.nDeleteFailed;

          if (17 == nClassID)
            lStatusOneOrZeroInDB -= 2; // two rows of this class are left out of the count

          // Totals use the adjusted class 17 count, so the grand total carries the same reduction.
          lTotalStatusOneOrZeroInDB += lStatusOneOrZeroInDB;
          lTotalAlreadyIndexed += lAlreadyIndexed;
          lTotalAddSuccess += lAddSuccess;
          lTotalAddFailed += lAddFailed;
          lTotalAddFailedToStream += lAddFailedToStream;
          lTotalDeleteSuccess += lDeleteSuccess;
          lTotalDeleteFailed += lDeleteFailed;

          sb.Append(createWHAClassSummary(strClassDescription, lStatusOneOrZeroInDB, lAlreadyIndexed, lAddSuccess, lAddFailed, lAddFailedToStream, lDeleteSuccess, lDeleteFailed));
        }
      }

      sb.Append("In Total: \n");
      sb.Append(createWHAClassSummary("objects", lTotalStatusOneOrZeroInDB, lTotalAlreadyIndexed, lTotalAddSuccess, lTotalAddFailed, lTotalAddFailedToStream, lTotalDeleteSuccess, lTotalDeleteFailed));

      XPDateTime dateNow = new XPDateTime();

      sb.Append("Search Repair began at " + m_dateBeginTimeStamp.ToString() + " and ended at " + dateNow.ToString() + ".\n");

      return sb.ToString();
    }
  }

  /**
   * Builds the breakdown for one class, or for the totals. Lines whose count is zero are left out,
   * while the two attempt lines always appear.
   */
  private String createWHAClassSummary(String strClassDescription, int lStatusOneOrZeroInDB, int lAlreadyIndexed, int lAddSuccess, int lAddFailed, int lAddFailedToStream, int lDeleteSuccess, int lDeleteFailed)
  {
    XPStringBuilder sb = new XPStringBuilder(300);

    int lAddAttempts, lDeleteAttempts;

    lAddAttempts = lAddSuccess + lAddFailed;
    lDeleteAttempts = lDeleteSuccess + lDeleteFailed;

    sb.Append("  Database contained " + lStatusOneOrZeroInDB + " objects which should be searchable, " + lAlreadyIndexed + " of these were found to exist in the search index.\n");
    sb.Append("  " + lAddAttempts + " objects needed to be added to the search index, " + lDeleteAttempts + " objects needed to be deleted from the search index.\n");

    // Successful adds include those that lost their full text to streaming errors, so those are
    // subtracted to get clean adds. With 10 successes, 3 failures and 2 stream failures, this
    // reports 13 attempts, 8 clean, 2 without full text and 3 failed.
    if (0 != (lAddSuccess - lAddFailedToStream))
    {
      sb.Append("    " + (lAddSuccess - lAddFailedToStream) + " of the " + lAddAttempts + " objects were successfully added to the search index without error.\n");
    }
    if (0 != lAddFailedToStream)
    {
      sb.Append("    " + lAddFailedToStream + " of the " + lAddAttempts + " objects were added without searchable full-text (due to document streaming errors).\n");
    }
    if (0 != lAddFailed)
    {
      sb.Append("    " + lAddFailed + " of the " + lAddAttempts + " objects failed to be added to the search index due to indexing problems.\n");
    }
    if (0 != lDeleteSuccess)
    {
      sb.Append("    " + lDeleteSuccess + " of the " + lDeleteAttempts + " objects were successfully deleted from the search index.\n");
    }
    if (0 != lDeleteFailed)
    {
      sb.Append("    " + lDeleteFailed + " of the " + lDeleteAttempts + " objects failed to be deleted from the search index.\n");
    }

    return sb.ToString();
  }


  /*
    ClearAndCreateNewIndexer - internal
  */
  private void ClearAndCreateNewIndexer()
  {
      m_spIndexer = null;
      m_spIndexer = new PTIndexer(m_InternalSession);
  }


  /**
   * Returns true only when the stored next repair date (setting 3) has passed, and then moves that
   * date to the first interval step after now. Lock 4097 is held throughout so the date is read
   * and written under one lock, and it is released on both return paths. Returns false when the
   * lock cannot be taken.
   */
  private boolean CheckAndCommitRepair()
  {
    IPTObjectLock spLock = GetObjectLock(4097);
    if (null == spLock)
      return false; // the lock could not be taken

    UpdateObjectLockExpiration(spLock);

    XPDateTime dateNextRepairDate = m_SearchMaintenance.GetSettingAsXPDateTime(3);
    XPDateTime dateNow = GetDatabaseTime();

    if (dateNow.After(dateNextRepairDate))
    {
      int lNumDaysBetweenRepairs = m_SearchMaintenance.GetSettingAsInt(5);

      long nMilliInterval; // interval in milliseconds between LastRepairDate and Next Repair Date
      // Steps forward in whole intervals, so the schedule keeps its phase instead of restarting
      // from now. With the next date on day 1, a 7-day interval and now on day 20, it moves to day
      // 8, 15, then 22.
      while (dateNextRepairDate.Before(dateNow))
      {
          // The long literal keeps the product from overflowing int. 30 days is 2,592,000,000 ms,
          // above the int maximum of 2,147,483,647.
          nMilliInterval = 86400000L * lNumDaysBetweenRepairs; // 24 hours * 60 min/hr * 60 sec/min * 1000 milliseconds / second
          dateNextRepairDate = new XPDateTime(dateNextRepairDate.GetTimeInMilliSeconds() + nMilliInterval);
      }

      m_SearchMaintenance.SetSetting(3, dateNextRepairDate);

      spLock.UnlockObject();

      return true;
    }
    spLock.UnlockObject();
    return false;
  }

  /*
    InternalUpdateCollection

    returns -1 once all ranges are processed, -2 when the search server becomes
    unreachable during the update, -3 when it is unreachable at the start or a
    shutdown is requested, otherwise the code returned by GetNextSearchUpdateRange.
  */
  private int InternalUpdateCollection(InternalSession spInternalSession)
  {
    m_mapSUARanges = new XPHashtable();
    m_mapSUATallies = new XPHashtable();

      /*
        verify the server is up and ready
      */
    if (!PTCatalog.VerifyIndexServerStatusAndLogErrors(m_InternalSession.GetSession()))
    {
      String strMsg =
        "*** CPTSearchMaintenance::InternalUpdateCollection: The search server is not accessible.  Search Update will now terminate.";
      logger.Error(strMsg);
      m_InternalSession.JobLogMsg(2,strMsg);
      return -3;
    }

    m_dateBeginTimeStamp = new XPDateTime();
    m_dateSUA = m_SearchMaintenance.GetSettingAsXPDateTime(2);

    int lReturnCode = -1;
    // Reused on every pass, and GetNextSearchUpdateRange overwrites its fields.
    SearchUpdateRangeParams rangeParams = new SearchUpdateRangeParams(0, 0, 0);
    int nClassID, nStartID, nEndID;

    while (-6 == (lReturnCode = GetNextSearchUpdateRange(spInternalSession, m_dateSUA, rangeParams)))
    {
      nClassID = rangeParams.nClassID;
      nStartID = rangeParams.nStartID;
      nEndID = rangeParams.nEndID;

      // Check for shutdown.
      if (IsShutdownRequested())
      {
        // The range was already handed out, so its lock is released before leaving, or it would
        // stay held.
        RemoveSUARangeLock(nClassID, nStartID, nEndID);
        return -3;
      }

        // Check to see if the search server is up by calling VerifyIndexServerStatus
      if (!PTCatalog.VerifyIndexServerStatusAndLogErrors(m_InternalSession.GetSession()))
      {
        String strMsg =
          "*** CPTSearchMaintenance::InternalUpdateCollection: The search server is not accessible.  Search Update will now terminate.";
        logger.Error(strMsg);
        m_InternalSession.JobLogMsg(2,strMsg);
        RemoveSUARangeLock(nClassID, nStartID, nEndID);
        return -2;
      }

      SearchUpdateRange(spInternalSession, nClassID, nStartID, nEndID);
    }

    if (-5 != lReturnCode)
      return lReturnCode;

    return -1; // all ranges were processed
  }

  /* SearchUpdateRange
    Updates the searchable objects of class nClassID whose IDs lie between
    lStartID and lEndID, then releases the lock on the range.
  */
  private void SearchUpdateRange(InternalSession spInternalSession, int nClassID, int lStartID, int lEndID)
  {
    // Exceptions from the update are logged and do not propagate, so one bad range does not end
    // the loop in InternalUpdateCollection.
    if ( IsShutdownRequested() ) return;

    try
    {
      SearchUpdateRangeSearchableObjects(spInternalSession, nClassID, lStartID, lEndID);
    }
    catch ( Exception e )
    {
      String strMsg =
          "SearchMaintenance::SearchUpdateRange, error updating range of objects.  ClassID " + nClassID + ", StartID " + lStartID + ", EndID " + lEndID;
        logger.Error(strMsg);
      m_InternalSession.JobLogMsg(2,strMsg);
      RemoveSUARangeLock(nClassID, lStartID, lEndID);
      // After a failure the indexer is replaced, so the next range does not reuse the failed one.
      ClearAndCreateNewIndexer();
    }

      RemoveSUARangeLock(nClassID, lStartID, lEndID);
  }

}
