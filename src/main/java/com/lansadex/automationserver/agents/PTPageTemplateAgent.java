/*
 * Carries out a page template's pending job as an automation operation. The template's job type
 * picks the work: type 2 deletes the template through the session's page template collection, type
 * 1 propagates the template's current page type to its dependent community pages, and any other
 * type only logs that there is nothing to do. Propagation runs in one database transaction. That
 * transaction updates page types, moves portlets out of columns the new layout no longer has, and
 * removes content canvas portlets when the template leaves the free-form (FFC) layouts. A
 * PTException becomes the result state; other failures are logged and rethrown.
 */
package com.lansadex.automationserver.agents;

import com.lansadex.automationserver.server.PTAutomationServer;
import com.lansadex.automationserver.shell.PTAbstractOperation;
import com.lansadex.automationserver.util.ASLogComponents;
import com.lansadex.openfoundation.util.XPException;
import com.lansadex.openkernel.db.IOKDBCommand;
import com.lansadex.openkernel.db.IOKDBCursor;
import com.lansadex.openkernel.db.IOKDBResultSet;
import com.lansadex.openkernel.db.IOKDBRow;
import com.lansadex.openkernel.db.IOKDBTransaction;
import com.lansadex.openkernel.log.IOKLogger;
import com.lansadex.server.IPTPageTemplate;
import com.lansadex.server.IPTServerContext;
import com.lansadex.server.IPTSession;
import com.lansadex.server.impl.community.CommPkgSQL;
import com.lansadex.server.impl.core.Global;
import com.lansadex.server.impl.core.InternalSession;
import com.lansadex.server.marshalers.PTException;

public class PTPageTemplateAgent
  extends PTAbstractOperation
{
  private IOKLogger logger;
  /**
   * Layout codes stored as a template's page type. Every code from 4 upward includes a free-form
   * content (FFC) area, and PerformOperation relies on this when deciding whether to remove
   * content canvas portlets.
   */
  public static final int PAGETYPE_ONECOLUMN = 0;
  public static final int PAGETYPE_TWOCOLUMN_NARROW_WIDE = 1;
  public static final int PAGETYPE_THREECOLUMN = 2;
  public static final int PAGETYPE_TWOCOLUMN_WIDE_NARROW = 3;
  public static final int PAGETYPE_ONECOLUMN_FFC = 4;
  public static final int PAGETYPE_TWOCOLUMN_FFC_NARROW_WIDE = 5;
  public static final int PAGETYPE_THREECOLUMN_FFC = 6;
  public static final int PAGETYPE_TWOCOLUMN_FFC_WIDE_NARROW = 7;
  public static final int PAGETYPE_TWOCOLUMN_NARROW_WIDE_FFC = 8;
  public static final int PAGETYPE_THREECOLUMN_N_WN_FFC = 9;
  public static final int PAGETYPE_THREECOLUMN_NW_FFC_N = 10;
  public static final int PAGETYPE_TWOCOLUMN_WIDE_FFC_NARROW = 11;
  public static final int PAGETYPE_THREECOLUMN_N_W_FFC_N = 12;
  
  /**
   * Layout families returned by GetColumnCount. They are codes, not counts: two narrow-wide is 2
   * and two wide-narrow is 4, so they are compared only for equality.
   */
  public static final int COLUMNCOUNT_NONE = 0;
  public static final int COLUMNCOUNT_ONE = 1;
  public static final int COLUMNCOUNT_TWO_NW = 2;
  public static final int COLUMNCOUNT_THREE = 3;
  public static final int COLUMNCOUNT_TWO_WN = 4;
  private IPTPageTemplate m_PageTemplate = null;
  
  public PTPageTemplateAgent(InternalSession ptIS, IPTPageTemplate template)
  {
    super("Page Template Agent", ptIS);
    m_PageTemplate = template;
    logger = PTAutomationServer.getLogService().GetLogger(ASLogComponents.Agent, PTPageTemplateAgent.class);
  }
  
  public void PerformOperation()
  {
    try
    {
      StringBuffer sbMessage = new StringBuffer();
      sbMessage.append("Page Template Agent");
      
      // Holds the agent's lock for the whole job, so concurrent calls on one instance run one
      // after another.
      synchronized (this)
      {
        // The next bind parameter index. It is reset to 0 before each new command and incremented
        // after each bind.
        int lRow = 0;
        int nObjectID = ((IPTServerContext)this.m_PageTemplate.GetInterfaces("IPTServerContext")).GetObjectID();
        
        InternalSession ptIS = GetInternalSession();
        IPTSession pSession = ptIS.GetSession();
        
        int nJobType = this.m_PageTemplate.GetJobType();
        int nPageType = this.m_PageTemplate.GetPageType();
        
        String cstrMsg = "";
        // A PTException from any job type is caught below and turned into the result; any other
        // exception passes to the outer handler.
        try
        {
          switch (nJobType)
          {
          case 2: 
            cstrMsg = Global.ReplaceTokens("About to delete page template id = {0} and all its dependent pages, and remove it from community templates.", nObjectID);
            
            WriteToJobLog(1, cstrMsg);
            logger.Info(cstrMsg);
            pSession.GetPageTemplates().Delete(nObjectID);
            
            break;
          case 1: 
            lRow = 0;
            // The old page type is read before anything is updated, so the old and new column
            // layouts can be compared.
            IOKDBCursor pRecordSet = ptIS.CreateCursor(CommPkgSQL.GetQuery("GET_OLD_PAGE_TYPE"));
            
            pRecordSet.SetInt(lRow++, nObjectID);
            IOKDBResultSet pResults = pRecordSet.Open(-1);
            // If the template has no row, nothing is changed and the job still reports success. A
            // null PageType column counts as type 0, one column.
            if (!pResults.IsEmpty())
            {
              IOKDBRow pRow = pResults.GetRow(0);
              if (pRow != null)
              {
                int nOldPageType = 0;
                if (pRow.GetColumn("PageType") != null) {
                  nOldPageType = pRow.GetInt("PageType");
                }
                // For example, old type 6 (three-column FFC) gives COLUMNCOUNT_THREE and new type
                // 3 gives COLUMNCOUNT_TWO_WN, which selects the first move branch below.
                int nOldColumnCount = GetColumnCount(nOldPageType);
                int nNewColumnCount = GetColumnCount(nPageType);
                
                IOKDBCommand pCommand = null;
                IOKDBTransaction dbTransContext = null;
                try
                {
                  // All the following updates share this transaction and are committed together at
                  // the end.
                  dbTransContext = ptIS.BeginTrans();
                  lRow = 0;
                  cstrMsg = Global.ReplaceTokens("About to propagate page type = {0} from page template id = {1} to all its dependent community pages.", nPageType, nObjectID);
                  
                  logger.Info(cstrMsg);
                  WriteToJobLog(1, cstrMsg);
                  
                  pCommand = ptIS.CreateCommand(CommPkgSQL.GetQuery("PROPAGATE_PAGE_TYPE_FROM_PAGE_TEMP"));
                  
                  // The bind order must match the query's placeholders: the new page type first,
                  // then the template ID.
                  pCommand.SetInt(lRow++, nPageType);
                  pCommand.SetInt(lRow++, nObjectID);
                  int nPages = pCommand.Execute(dbTransContext);
                  
                  cstrMsg = Global.ReplaceTokens("Propagated page type from page template id = {0} to {1} community pages.", nObjectID, nPages);
                  
                  logger.Info(cstrMsg);
                  WriteToJobLog(1, cstrMsg);
                  // Portlets move only when the layout shrinks. Three to two moves column 2 into
                  // column 0, three to one moves columns 0 and 2 into column 1, and two to one
                  // moves column 0 into column 1. Growing, keeping the same count, or an unknown
                  // type (COLUMNCOUNT_NONE) moves nothing.
                  if (((COLUMNCOUNT_THREE == nOldColumnCount) && (COLUMNCOUNT_TWO_NW == nNewColumnCount)) || ((COLUMNCOUNT_THREE == nOldColumnCount) && (COLUMNCOUNT_TWO_WN == nNewColumnCount)))
                  {
                    ColumnGadgetMove(2, 0, 100, nObjectID, ptIS, dbTransContext);
                  }
                  else if ((COLUMNCOUNT_THREE == nOldColumnCount) && (COLUMNCOUNT_ONE == nNewColumnCount))
                  {
                    ColumnGadgetMove(0, 1, 100, nObjectID, ptIS, dbTransContext);
                    ColumnGadgetMove(2, 1, 100, nObjectID, ptIS, dbTransContext);
                  }
                  else if (((COLUMNCOUNT_TWO_NW == nOldColumnCount) && (COLUMNCOUNT_ONE == nNewColumnCount)) || ((COLUMNCOUNT_TWO_WN == nOldColumnCount) && (COLUMNCOUNT_ONE == nNewColumnCount)))
                  {
                    ColumnGadgetMove(0, 1, 100, nObjectID, ptIS, dbTransContext);
                  }
                  // Runs only when leaving the FFC layouts; e.g. old type 6 and new type 2 removes
                  // the content canvas portlets, while old 2 and new 6 does not.
                  if ((nOldPageType >= PAGETYPE_ONECOLUMN_FFC) && (nPageType < PAGETYPE_ONECOLUMN_FFC))
                  {
                    cstrMsg = Global.ReplaceTokens("About to remove all content canvas portlets from community pages that use page template id = {0}.", nObjectID);
                    
                    logger.Info(cstrMsg);
                    WriteToJobLog(1, cstrMsg);
                    
                    lRow = 0;
                    
                    pCommand = ptIS.CreateCommand(CommPkgSQL.GetQuery("PAGETEMPSQL_REMOVE_FREE_FORM_CONTENT"));
                    
                    pCommand.SetInt(lRow++, nObjectID);
                    pCommand.Execute(dbTransContext);
                    logger.Info(" Succeeded!");
                    WriteToJobLog(1, " Succeeded!");
                  }
                  ptIS.CommitTrans(dbTransContext);
                }
                catch (XPException ex)
                {
                  ptIS.RollbackTrans(dbTransContext);
                  throw XPException.GetInstance(ex);
                }
              }
            }
            break;
          default: 
            cstrMsg = Global.ReplaceTokens("There is currently no job to be done on page template id = {0} at this time.", nObjectID);
            
            logger.Info(cstrMsg);
            WriteToJobLog(1, cstrMsg);
          }
          sbMessage.append(" Done!!  Operation completed successfully.");
          
          // Reached after whichever job ran without a PTException, including the no-job case.
          SetResultState(282609, sbMessage.toString());
        }
        catch (PTException ptEx)
        {
          String strDesc = ptEx.getMessage();
          // Code 282611 is reported with that same code and the exception text. Every other code
          // is reported as 282610, with the code and text appended.
          if (ptEx.GetErrorCode() == 282611)
          {
            sbMessage.append(new StringBuffer().append(" ").append(strDesc).toString());
            SetResultState(282611, sbMessage.toString());
          }
          else
          {
            sbMessage.append("Error ").append(ptEx.GetErrorCode()).append(": ").append(strDesc);
            SetResultState(282610, sbMessage.toString());
          }
        }
        // The final message, for success or a PTException outcome, goes to both the logger and the
        // job log.
        String strMsgLog = sbMessage.toString();
        logger.Info(strMsgLog);
        WriteToJobLog(1, strMsgLog);
      }
      return;
    }
    catch (Exception exc)
    {
      // Any non-PTException failure is logged as a warning with a description naming this method
      // and rethrown with the original attached.
      String description = Global.DescribeFuncForError(exc, new Object[] { "PTPageTemplateAgent.PerformOperation" });
      logger.Warn(exc, description);
      throw XPException.GetInstance(description, exc);
    }
  }
  
  /**
   * Moves portlets on every community page of the given template from one column to another, using
   * a single query run in the caller's transaction. Parameters are bound as target column, start
   * position, source column and template ID, and the query's placeholders must match that order.
   * Callers pass 100 as the start position. Being static, it fetches its own logger and writes to
   * the job log through the session.
   */
  private static void ColumnGadgetMove(int nMoveFromColumn, int nMoveToColumn, int nStartTopicPos, int nPageTemplateID, InternalSession ptIS, IOKDBTransaction dbTransContext)
  {
    String cstrMsg = Global.ReplaceTokens("About to move portlets from column id = {0} to column id {1} that are on community pages that use page template id = {2}.", nMoveFromColumn, nMoveToColumn, nPageTemplateID);
    
    IOKLogger logger = PTAutomationServer.getLogService().GetLogger(ASLogComponents.Agent, PTPageTemplateAgent.class);
    
    logger.Info(cstrMsg);
    ptIS.JobLogMsg(1, cstrMsg);
    
    int lRow = 0;
    
    String strSQL = CommPkgSQL.GetQuery("PAGETEMPSQL_COLUMN_GADGET_MOVE");
    
    IOKDBCommand pCommand = ptIS.CreateCommand(strSQL);
    
    pCommand.SetInt(lRow++, nMoveToColumn);
    pCommand.SetInt(lRow++, nStartTopicPos);
    
    pCommand.SetInt(lRow++, nMoveFromColumn);
    pCommand.SetInt(lRow++, nPageTemplateID);
    
    pCommand.Execute(dbTransContext);
    
    logger.Info("PTPageTemplate.ColumnGadgetMove: Succeeded.");
    ptIS.JobLogMsg(1, "PTPageTemplate.ColumnGadgetMove: Succeeded.");
  }
  
  /**
   * Maps a page type to its layout family, with FFC variants sharing the code of the plain layout.
   * For example, types 1, 5 and 8 all give COLUMNCOUNT_TWO_NW, and any unlisted value gives
   * COLUMNCOUNT_NONE.
   */
  private static int GetColumnCount(int nPageType)
  {
    switch (nPageType)
    {
    case PAGETYPE_ONECOLUMN: 
    case PAGETYPE_ONECOLUMN_FFC: 
      return COLUMNCOUNT_ONE;
    case PAGETYPE_TWOCOLUMN_NARROW_WIDE: 
    case PAGETYPE_TWOCOLUMN_FFC_NARROW_WIDE: 
    case PAGETYPE_TWOCOLUMN_NARROW_WIDE_FFC: 
      return COLUMNCOUNT_TWO_NW;
    case PAGETYPE_THREECOLUMN: 
    case PAGETYPE_THREECOLUMN_FFC: 
    case PAGETYPE_THREECOLUMN_N_WN_FFC: 
    case PAGETYPE_THREECOLUMN_NW_FFC_N: 
    case PAGETYPE_THREECOLUMN_N_W_FFC_N: 
      return COLUMNCOUNT_THREE;
    case PAGETYPE_TWOCOLUMN_WIDE_NARROW: 
    case PAGETYPE_TWOCOLUMN_FFC_WIDE_NARROW: 
    case PAGETYPE_TWOCOLUMN_WIDE_FFC_NARROW: 
      return COLUMNCOUNT_TWO_WN;
    }
    return COLUMNCOUNT_NONE;
  }
}
