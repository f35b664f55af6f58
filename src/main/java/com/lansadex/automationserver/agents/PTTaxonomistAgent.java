/*
 * Runs one Smart Sort job by moving cards out of the taxonomist's source folders into its
 * destination folders. It first initializes the taxonomist with the job session and reads the
 * folder lists and settings bits only after that. If the index server check fails, the job stops
 * with an error result. Otherwise each source folder, or each whole branch when bit 0x100 is set,
 * is handed to the taxonomist until a shutdown is requested, and the moved-card counts are added
 * up. The totals and the settings bits then build the final message, which becomes the result
 * state and is also written to the job log.
 */
package com.lansadex.automationserver.agents;

import com.lansadex.automationserver.shell.PTAbstractOperation;
import com.lansadex.automationserver.shell.PTJobKilled;
import com.lansadex.openfoundation.util.XPConvert;
import com.lansadex.server.IPTSession;
import com.lansadex.server.IPTTaxonomist;
import com.lansadex.server.impl.core.InternalSession;
import com.lansadex.server.impl.directory.PTCatalog;
import com.lansadex.server.impl.directory.PTTaxonomist;

/**
 * Smart Sort agent implementation.
 */
public class PTTaxonomistAgent extends PTAbstractOperation
	{

	/**
	 * Holds the concrete taxonomist class, so the constructor casts it and fails with
	 * ClassCastException for any other IPTTaxonomist implementation.
	 */
	private PTTaxonomist			m_Taxonomist = null;


	public PTTaxonomistAgent(InternalSession is, IPTTaxonomist taxonomist)
		{
		super("Taxonomist Agent", is);
		m_Taxonomist = (PTTaxonomist)taxonomist;
		}

	public void PerformOperation()
		{
		int								plStatus = 282609;
		String							strMsg;
		String 							strStartMsg = "";
		String 							strFinalMsg = "";
		IPTSession						spJobSession = GetSession();

		InternalSession					spOpInternalSession	= GetInternalSession();

		// BEFORE PERFORMING CARD-LEVEL OPERATIONS, INITIALIZE TAXONOMIST OBJECT

		m_Taxonomist.Initialize(spJobSession);

		int					lNumTotalFoldersTraversed = 0;
		int					lNumTotalCardsMoved = 0;
		
		// Verify index server status.  If inaccessible, terminate operation.
		if(!PTCatalog.VerifyIndexServerStatusAndLogErrors(spJobSession))
			{
			strMsg = "The index Server is inaccessible.  Taxonomist cannot continue and will terminate.";
			spOpInternalSession.JobLogMsg(2, strMsg);
			// Returns before any folder is touched, so no start or summary message is logged.
			SetResultState(-2147204351, strMsg);
			return;
			}

		// GET TAXONOMIST OPERATION DETAILS AND LOG START OF OPERATION
		int lNumSourceFolders = m_Taxonomist.m_listSourceFolderIDs.GetSize();
		int lNumDestFolders = m_Taxonomist.m_listDestinationFolderIDs.GetSize();
		// 0x100: taxonomize whole folder branches
		boolean bTaxonomizeBranch = 0 != (m_Taxonomist.m_lSettings & 0x100);
		String strNumSourceFolders;
		if (bTaxonomizeBranch)
			strNumSourceFolders = " folder branches ";			
		else
			strNumSourceFolders = " folders ";			
			
		String strNumDest = "into "+lNumDestFolders+" folders.";

		StringBuffer sb = new StringBuffer();

		sb.setLength(0);
		// With 3 source folders, 2 destination folders and bit 0x100 set, this reads "Smart Sort
		// will attempt to classify cards from 3 folder branches into 2 folders."
		sb.append("Smart Sort will attempt to classify cards from ").append(lNumSourceFolders).append(strNumSourceFolders).append(strNumDest);
		strStartMsg = sb.toString();


		spOpInternalSession.JobLogMsg(2, strStartMsg);

		// TAXONOMIZE EACH SOURCE FOLDER
		if(lNumSourceFolders > 0)
			{
			int lFolderID;
			int lNumCardsMoved = 0;
			// Shutdown is checked only before each folder, so a folder already started is handed
			// to the taxonomist in full, with only the kill object to act on within the call.
			for(int i=0; i<lNumSourceFolders && !IsShutdownRequested(); i++)
				{
				lFolderID = XPConvert.ToInteger(m_Taxonomist.m_listSourceFolderIDs.GetElement(i));
				// A new kill object bound to this operation is built for each folder and passed to
				// whichever taxonomize call follows.
				final PTJobKilled taxKill = new PTJobKilled(this);

				if (bTaxonomizeBranch)
					{
					PTTaxonomist.TaxonomizeFolderBranchRetVals oRetVals = m_Taxonomist.TaxonomizeFolderBranch(lFolderID, taxKill);

					// Only branch mode counts folders traversed, so in folder mode this total
					// stays 0 and is never reported.
					lNumTotalFoldersTraversed += oRetVals.nNumFoldersTraversed;
					lNumTotalCardsMoved += oRetVals.nNumCardsMoved;					
					}
				else
					{
					lNumCardsMoved = m_Taxonomist.TaxonomizeFolder(lFolderID, taxKill);
					lNumTotalCardsMoved += lNumCardsMoved;					
					}
				}
			}
		
		// UPDATE THE JOB STATE WITH ACTIVITY SUMMARY AND CURRENT JOB STATUS
		if(!IsShutdownRequested())
			{
			// Shutdown is checked again after the loop, so a request during the last folder still
			// marks the job as halted with status 282611.
			String strCompleted = "Smart Sort has completed successfully after ";
			strFinalMsg = strFinalMsg + strCompleted;
			plStatus = 282609;
			}
		else
			{
			String strKilled = "Smart Sort operation has been halted after ";
			strFinalMsg = strFinalMsg + strKilled;
			plStatus = 282611;
			}


		// LOG TAXONOMY ACTIVITY SUMMARY
		if(bTaxonomizeBranch)
			{
			sb.setLength(0);
			// With 7 folders traversed from 2 sources and 15 cards moved, this adds "traversing a
			// total 7 folders (starting from the 2 source folders) and moving 15 cards."
			sb.append("traversing a total ").append(lNumTotalFoldersTraversed).append(" folders (starting from the ").append(lNumSourceFolders).append(" source folders) and moving ").append(lNumTotalCardsMoved).append(" cards.  ");
			String strTaxonomizedBranch = sb.toString();

			strFinalMsg = strFinalMsg + strTaxonomizedBranch;
			}
		else
			{
			sb.setLength(0);
			sb.append("moving ").append(lNumTotalCardsMoved).append(" cards, each from one or more of the ").append(lNumSourceFolders).append(" source folders.  ");
			String strTaxonomizedJustSourceFolders = sb.toString();

			strFinalMsg = strFinalMsg + strTaxonomizedJustSourceFolders;
			}
		
		// LOG STATUS OF CARDS IN SOURCE FOLDERS POST-TAXONOMY
		// 1: classified cards are moved; 8: unclassified cards deleted; 0x10: unclassified cards moved
		if(0 != (m_Taxonomist.m_lSettings & 1)) 
			{
			//the unclassified options are only valid if originals are to be removed
			if(0 != (m_Taxonomist.m_lSettings & 8))
				{
				// Bit 8 is tested before 0x10, so when both are set the message reports deletion.
				strFinalMsg = strFinalMsg + "All the cards which could not be moved into one or more of the destination has been deleted from the system.  ";
				}
			else if (0 != (m_Taxonomist.m_lSettings & 0x10)) 
				{
				strFinalMsg = strFinalMsg + "Every card that could not be moved into one or more of the destination folders has been placed in the Unclassified Cards folder.  ";
				}
			else
				{
				strFinalMsg = strFinalMsg + "Each card that could not be moved into one or more of the destination folders will remain in its source folder(s).  ";
				}
			// Appended after every one of the three unclassified-card messages, because bit 1
			// means the moved originals were removed.
			strFinalMsg = strFinalMsg + "The cards that could be moved into one or more of the destination folders have been removed from the source folders, except in cases where the card was placed, by Smart Sort, back into the source folder.";
			}
		else
			{
			// When bit 1 is clear, bits 8 and 0x10 are not looked at.
			strFinalMsg = strFinalMsg + "Each card that could not be moved into one or more of the destination folders will remain in its source folder.";		
			}

		// ONCE THE JOB STATE HAS BEEN UPDATED, ALSO LOG THE STATUS TO THE JOB LOG
		SetResultState(plStatus, strFinalMsg);

		spOpInternalSession.JobLogMsg(2, strFinalMsg);
		}

	}
