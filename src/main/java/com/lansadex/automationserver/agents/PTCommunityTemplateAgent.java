/*
 * Runs a maintenance job for one community template that first deletes community pages flagged for
 * deletion in every community built from that template, then adds a page for each of the
 * template's page templates to any such community still lacking one. PerformOperation calls the
 * two public static steps in that order on the agent's internal session, moving progress from 0 to
 * 50 to 100. Each step opens, commits or rolls back its own transaction, so a failure in the
 * second step leaves the first step's deletions in place. An XPException from either step ends the
 * job with the failure result and an "Error" log entry.
 */
package com.lansadex.automationserver.agents;

import com.lansadex.automationserver.server.PTAutomationServer;
import com.lansadex.automationserver.shell.PTAbstractOperation;
import com.lansadex.automationserver.util.ASLogComponents;
import com.lansadex.openfoundation.util.XPException;
import com.lansadex.openkernel.db.IOKDBCursor;
import com.lansadex.openkernel.db.IOKDBResultSet;
import com.lansadex.openkernel.db.IOKDBRow;
import com.lansadex.openkernel.db.IOKDBTransaction;
import com.lansadex.openkernel.log.IOKLogger;
import com.lansadex.server.IPTCommunityTemplate;
import com.lansadex.server.IPTPage;
import com.lansadex.server.impl.community.CommPkgSQL;
import com.lansadex.server.impl.community.PTPageManager;
import com.lansadex.server.impl.core.InternalSession;

public class PTCommunityTemplateAgent extends PTAbstractOperation {

    private IOKLogger m_logger;
    private IPTCommunityTemplate m_CommunityTemplate = null;
    /**
     * Captured once in the constructor, so both steps run against the ID the template had when the
     * agent was built.
     */
    private int m_nCommunityTemplateID;

    public PTCommunityTemplateAgent(InternalSession is, IPTCommunityTemplate template) {
        super("Community Template Agent", is);
        m_CommunityTemplate = template;
        m_nCommunityTemplateID = m_CommunityTemplate.GetObjectID();
        this.SetProgress(0);
        m_logger = PTAutomationServer.getLogService().GetLogger(ASLogComponents.Agent,
                PTCommunityTemplateAgent.class);
    }

    /**
     * Both steps share the one session from GetInternalSession. If the first step throws, the
     * second never runs and progress stays at 0; if the second throws, progress stays at 50.
     */
    public void PerformOperation() {
        String strStatusMessage = "";

        InternalSession ptIS = GetInternalSession();
        int nCommTemplID = m_nCommunityTemplateID;

        try {
            RemovePagesMarkedForDelete(nCommTemplID, ptIS);
            SetProgress(50);

            AddPagesForNewPageTemplates(nCommTemplID, ptIS);
            SetProgress(100);
            strStatusMessage = "Done";
            // Also reached when a step logged a failed query and returned early without throwing,
            // since neither step reports that case to this method.
            SetResultState(282609, "Operation completed successfully.");
        }
        catch (XPException e) {
            strStatusMessage = "Error";
            this.SetResultState(282611, "Operation did not complete.");
        }
        m_logger.Info(strStatusMessage);
    }

    /**
     * Static so it can run outside an agent; it gets its own logger and transaction rather than
     * using the instance's.
     */
    public static void RemovePagesMarkedForDelete(int nCommTemplID, InternalSession spInternalSession) {
        IOKLogger logger = PTAutomationServer.getLogService().GetLogger(ASLogComponents.Agent,
                PTCommunityTemplateAgent.class);
        IOKDBTransaction dbTrans = null;

        try {
            dbTrans = spInternalSession.BeginTrans();
            int nQueryParamIndx = 0;

            // Query for all community pages of communities that use community
            // template id =nCommTemplID and are marked for deletion.
            logger.Debug("Query for all community pages of communities that use community template id = "
                            + nCommTemplID + " and are marked for deletion.");
            IOKDBCursor dbCursor = spInternalSession.CreateCursor(CommPkgSQL
                    .GetQuery("GET_COMMUNITY_PAGES_MARKED_FOR_DELETION_IN_COMMUNITY_USING_COMMUNITY_TEMPLATE"));

            // set the parameter
            dbCursor.SetInt(nQueryParamIndx++, nCommTemplID);

            // A null result set is treated as a failed query: the transaction is rolled back and
            // the method returns normally instead of throwing.
            IOKDBResultSet dbResultSet = dbCursor.Open(dbTrans, -1);
            if (null == dbResultSet) {
                logger.Error("ERROR: CPTCommunityTemplate::PerformOperation: Query for all "
                                + "community pages of communities that use community template id = "
                                + nCommTemplID + " and are marked for deletion failed.");
                spInternalSession.RollbackTrans(dbTrans);
                return;
            }

            nQueryParamIndx = 0;
            logger.Debug("About to delete all community pages of communities that use community template id = "
                            + nCommTemplID + " and are marked for deletion.");
            // Column 0 of each returned row holds the page ID to delete. With 3 flagged pages,
            // three Delete calls run before the single commit below.
            PTPageManager pages = new PTPageManager(spInternalSession);
            int nRows = dbResultSet.GetNumRows();
            for (int i = 0; i < nRows; i++) {
                pages.Delete(dbResultSet.GetRow(i).GetInt(0));
            }
            logger.Debug("Deleted " + nRows
                            + " community pages of communities that used community template id = " + nCommTemplID
                            + " and were marked for deletion.");
            // Committing only after the loop keeps the deletions for this template in one
            // transaction.
            spInternalSession.CommitTrans(dbTrans);
        }
        catch (XPException ex) {
            spInternalSession.RollbackTrans(dbTrans);
            // The transaction is rolled back before rethrowing, so PerformOperation's catch sees
            // the error with no open transaction left behind.
            throw XPException.GetInstance(ex);
        }
    }

    /**
     * For each page template on the community template, queries the communities that use the
     * template but have no page from that page template, and creates one page per such community.
     * For example, 2 page templates with 3 communities missing the first and none missing the
     * second yields 3 new pages, all committed together.
     */
    public static void AddPagesForNewPageTemplates(int nCommTemplID, InternalSession spInternalSession) {
        IOKLogger logger = PTAutomationServer.getLogService().GetLogger(ASLogComponents.Agent,
                PTCommunityTemplateAgent.class);
        IOKDBTransaction dbTrans = null;

        try {
            dbTrans = spInternalSession.BeginTrans();

            // Query for all page template ids in community template id =
            // nCommTemplID.
            int lQueryParameter = 0;
            logger.Debug("Query for all page template ids in community template id = " + nCommTemplID + ".");
            IOKDBCursor dbCursor = spInternalSession.CreateCursor(CommPkgSQL
                    .GetQuery("GET_PAGE_TEMPLATES_IDS_ON_COMMUNITY_TEMPLATE"));

            // set parameter
            dbCursor.SetInt(lQueryParameter, nCommTemplID);
            IOKDBResultSet dbResultSet = dbCursor.Open(dbTrans, -1);
            if (null == dbResultSet) {
                logger.Error("ERROR: CPTCommunityTemplate::PerformOperation: Query for all page template ids in "
                                + "community template id = " + nCommTemplID + " failed.");
                spInternalSession.RollbackTrans(dbTrans);
                return;
            }

            // if no page templates exist, do not even bother about the communities
            if (dbResultSet.GetNumRows() == 0) {
                spInternalSession.CommitTrans(dbTrans);
                return;
            }

            int nPageTemplateID = 0;
            int nPageType = 0;
            String strDefaultPageName = null;
            for (int i = 0; i < dbResultSet.GetNumRows(); i++) {
                IOKDBRow dbRow = dbResultSet.GetRow(i);
                nPageTemplateID = dbRow.GetInt(0);
                strDefaultPageName = dbRow.GetString(1);
                // Columns 0, 1 and 2 supply the page template ID, the default page name and the
                // page type copied onto each new page.
                nPageType = dbRow.GetInt(2);

                logger.Info("Query for communities that use community template id = " + nCommTemplID
                                + " that do not use page template id = " + nPageTemplateID + ".");
                int lQueryParameter2 = 0;
                IOKDBCursor dbCursor2 = spInternalSession.CreateCursor(CommPkgSQL
                        .GetQuery("GET_COMMUNITIES_USING_THIS_COMM_TEMP_THAT_DO_NOT_HAVE_A_PAGE_USING_THIS_PAGE_TEMP"));

                // set parameters
                dbCursor2.SetInt(lQueryParameter2++, nCommTemplID);
                dbCursor2.SetInt(lQueryParameter2++, nPageTemplateID);

                IOKDBResultSet dbCommResultSet = dbCursor2.Open(dbTrans, -1);
                // A failed community query skips only this page template; the other page templates
                // are still processed and the transaction still commits.
                if (null == dbCommResultSet)
                    continue;

                int nCommRows = dbCommResultSet.GetNumRows();
                PTPageManager ptPages = new PTPageManager(spInternalSession);

                for (int j = 0; j < nCommRows; j++) {
                    IOKDBRow dbCommRow = dbCommResultSet.GetRow(j);

                    // Column 1 of the community row is the folder in which the new page is
                    // created.
                    int nFolderID = dbCommRow.GetInt(1);
                    IPTPage ptPage = (IPTPage) ptPages.Create(nFolderID);
                    ptPage.SetName(strDefaultPageName);
                    ptPage.SetPageType(nPageType);
                    ptPage.SetPageTemplateID(nPageTemplateID);
                    // Pages created from a page template are marked not deletable.
                    ptPage.SetNotDeletable(true);
                    ptPage.Store();
                    // The page is unlocked only after Store; if Store throws, the catch below
                    // rolls back the whole transaction, including pages created for earlier
                    // communities.
                    ptPage.UnlockObject();
                }
            }
            spInternalSession.CommitTrans(dbTrans);
        }
        catch (XPException ex) {
            spInternalSession.RollbackTrans(dbTrans);
            throw XPException.GetInstance(ex);
        }
    }

}
