/*
 * Stages a gadget portlet's content to a file on disk as an automation operation. PerformOperation
 * builds a state object from fixed gateway values plus the session user's locale and time zone,
 * and asks the gadget for its markup with that state. It then writes the HTML rows of the markup
 * to Main.html in the gadget's staging directory. All of this runs under a lock on the agent, so
 * concurrent calls on one instance are serialised. Success is reported through SetResultState and
 * the job log, and any failure is logged and rethrown as an XPException.
 */
package com.lansadex.automationserver.agents;

import com.lansadex.automationserver.server.PTAutomationServer;
import com.lansadex.automationserver.shell.PTAbstractOperation;
import com.lansadex.automationserver.util.ASLogComponents;
import com.lansadex.openfoundation.io.XPFile;
import com.lansadex.openfoundation.io.XPFileWriter;
import com.lansadex.openfoundation.util.XPAssert;
import com.lansadex.openfoundation.util.XPConvert;
import com.lansadex.openfoundation.util.XPException;
import com.lansadex.openkernel.log.IOKLogger;
import com.lansadex.server.IPTGadget;
import com.lansadex.server.IPTServerContext;
import com.lansadex.server.IPTSession;
import com.lansadex.server.IPTState;
import com.lansadex.server.PortalObjectsFactory;
import com.lansadex.server.impl.core.Global;
import com.lansadex.server.impl.core.InternalSession;
import com.lansadex.server.impl.portlet.PTGadget;

/**
 * An agent for staging gadget portlets.
 */
public class PTGadgetAgent
  extends PTAbstractOperation
{
    
    /**
     * Starts with the path separator so it can be appended straight to the directory returned by
     * GetStagingPath.
     */
    private static final String GADGETOUTPUT_MAINFILE = XPFile.GetPathSeparator() + "Main.html";
    /**
     * Gadget whose content is staged. PerformOperation casts it to PTGadget for both the markup
     * and the staging path, so it must be that implementation.
     */
    private IPTGadget m_Gadget = null;
    private IOKLogger logger;

    public PTGadgetAgent(InternalSession is, IPTGadget gadget)
    {
        super("Gadget Agent", is);
        m_Gadget = gadget;
        logger = PTAutomationServer.getLogService().GetLogger(ASLogComponents.Agent, PTGadgetAgent.class);
    }
    
    public void PerformOperation()
    {
      try
      {
        int plStatus = -2147467259;
        // The session must exist before any work starts; a null session fails here and is reported
        // through the outer catch.
        XPAssert.AssertArgumentNotNull("The job session is empty", GetSession());
    
        IPTSession spJobSession;
        int lPortletID;
        IPTState spAppData;
         
        // hardcoding content provider values
        
        synchronized(this)
        {
            spJobSession = GetSession();
            // The gadget's object ID names the portlet in error messages and selects its staging
            // directory.
            lPortletID = ((IPTServerContext)(m_Gadget).GetInterfaces("IPTServerContext")).GetObjectID();
            // retrieve app data
            spAppData = PortalObjectsFactory.CreateState();
            if (spAppData == null) {
                throw new XPException("Error generating staged content, cannot create PTState object");
            }
            // app data
            spAppData.Add("IMAGESERVER_URI", "pt://images/", 0, true);
            spAppData.Add("RETURN_URI", "pt://return", 0, true);
            spAppData.Add("STYLESHEET_URI", "pt://styles", 0, true);
            spAppData.Add("HOST_PAGE_URI", "none", 0, true);
            spAppData.Add("GATEWAY_VERSION", "2.5", 0, true);
            spAppData.Add("CHARSET", "utf-8", 0, true);
            spAppData.Add("CAN_SET_PERSONAL", "false", 0, true);
            spAppData.Add("CAN_SET_COMMUNITY", "false", 0, true);
            spAppData.Add("HEADERS", "", 0, true);
            spAppData.Add("VIA_SERVER_NAME", "", 0, true);
            spAppData.Add("GATEWAY_URI", "none", 0, true);
            spAppData.Add("SECURE_GATEWAY_URI", "none", 0, true);

        // retrieve personal prefs
            int nNumPersonalSettings = 0;
            // The settings come back as a pair of parallel arrays, names at index 0 and values at
            // index 1, so values must hold at least as many entries as names.
            Object[] objArrPrefs = (Object[])spJobSession.GetSessionInfo().LookupPersonalSettings();
            Object[] names = (Object[])objArrPrefs[0];
            Object[] values = (Object[])objArrPrefs[1];
            // Defaults kept when the user has no matching setting. A later row with the same name
            // overwrites an earlier one, e.g. strLocale rows "fr-fr" then "de-de" leave "de-de".
            String strLocale = "en-us";
            String strTimeZone = "America/Los_Angeles";
            nNumPersonalSettings = names.length;
            // With no settings the loop is skipped and both defaults are used.
            if (nNumPersonalSettings > 0)
            {
              for (int lRow = 0; lRow < nNumPersonalSettings; ++lRow)
              {
                String pvName = XPConvert.ToString(names[lRow]);
                String pvValue = XPConvert.ToString(values[lRow]);
                if (0 == pvName.compareTo("strLocale"))
                {
                  strLocale = pvValue;
                }
                else if (0 == pvName.compareTo("strTimeZone"))
                {
                  strTimeZone = pvValue;
                }
              }
            }
            // add the new setting
            spAppData.Add("LOCALE_ID", strLocale, 0, true);
            spAppData.Add("TIMEZONE", strTimeZone, 0, true);
            // The markup is a two-row table: row 0 holds each fragment's type and row 1 the
            // fragment itself, at the same column index.
            Object[][] saMarkup = ((PTGadget) m_Gadget).GetHTMLTextInternal(spAppData, 0);
            if (saMarkup == null)
            {
                String cstrGSPath = Global.ReplaceTokens("Error generating staged content for portlet id {0}.", lPortletID);
                throw new XPException(cstrGSPath);
            }
      
          // Checked once, after the markup is built and before anything is written; returning here
          // leaves no staged file and sets no result state.
          if (Stop())
          {
            return;
          }
          
          String cstrDirectory = ((PTGadget) m_Gadget).GetStagingPath(lPortletID);
          String cstrFilePath = cstrDirectory + GADGETOUTPUT_MAINFILE;
          try
          {
            // retry opening the staged file a limited number of times
            XPFile file = null;
            boolean bIsOpen = false;
            // Up to 45 attempts. The loop stops once a file object exists, and a failed attempt
            // other than the last logs a warning and waits 20 ms.
            int nTry = 45;
            while (nTry > 0 && false == bIsOpen)
            {
                file = new XPFile(cstrFilePath);
                if (file != null)
                {
                    bIsOpen = true;
                }
                if (false == bIsOpen && nTry > 1)
                {
                    String cstrGSPath = Global.ReplaceTokens("Could not open staged portlet file '{0}'.", cstrFilePath);
                    logger.Warn(cstrGSPath);
                    Thread.currentThread().wait(20L);
                }
                nTry--;
            }
            if (false == bIsOpen)
            {
                String cstrGSPath = Global.ReplaceTokens("Error generating staged content for portlet id {0}, could not open file '{1}'.", lPortletID, cstrFilePath);
                throw new XPException(cstrGSPath);
            }
    
            int vtType;
            int lNumRows;
            // All rows go through one writer, which is closed only after every row is processed.
            XPFileWriter filewriter = file.CreateText();
            // The row count comes from the type row. Only type 1 (HTML) fragments are written,
            // each followed by a newline; e.g. types {1, 3, 1} write fragments 0 and 2 and log
            // fragment 1 as ignored.
            lNumRows = saMarkup[0].length;
            for(int lRow = 0; lRow < lNumRows; lRow++)
            {
              vtType = XPConvert.ToInteger(saMarkup[0][lRow]);
              // debug message
              String infoStr = Global.ReplaceTokens("PerformOperation, processing row {0}, type={1}", lRow, vtType);
              logger.Info(infoStr);
              switch(vtType)
              {
                case 1: //HTML type
                    String vtFragment = XPConvert.ToString(saMarkup[1][lRow]);
                    filewriter.Write(vtFragment);
                    filewriter.Write("\n");
                    break;
                default: // other type
                    // debug message
                    String infoStr2 = Global.ReplaceTokens("PerformOperation, ignoring row {0}, type={1} not supported.", lRow, vtType);
                    logger.Info(infoStr2);
                    break;
              }
            }
            filewriter.Close();
            logger.Debug("PerformOperation, done processing, closing file.");
          }
          catch (Exception e)
          {
            String cstrGSPath = Global.ReplaceTokens("Error generating staged content for portlet id {0}, caught unknown error saving content to file '{1}'.", lPortletID, cstrFilePath);
            throw new XPException(cstrGSPath);
          }

          // Reached only after the file was written and closed.
          plStatus = 282609;
          String strMsg = Global.ReplaceTokens("Finished writing portlet content to '{0}'.", cstrFilePath);
          WriteToJobLog(2, strMsg);
          logger.Info(strMsg);
          SetResultState(plStatus, "Operation completed successfully.");
        }
            return;
      }
      catch (Exception exc)
      {
        
        // Handles everything in the method, including exceptions rethrown by the inner handler. It
        // logs a warning with a description naming this method and rethrows with the original
        // exception attached.
        String description = Global.DescribeFuncForError(exc, new Object[] { "PTGadgetAgent.PerformOperation" });
        logger.Warn(exc, description);
        throw XPException.GetInstance(description, exc);
      }
     }
}
