// Stand-in for the portal platform's admin catalog (the platform is absent): the admin folders
// are rows of PTADMINFOLDERS, the objects in each rows of PTADMINFOLDEROBJECTS; an admin folder's
// access list is kept under class 20.
package com.lansadex.server.impl.directory;

import com.lansadex.openkernel.impl.db.OKDBRow;
import com.lansadex.server.IPTAdminCatalog;
import com.lansadex.server.IPTAdminFolder;
import com.lansadex.server.IPTObjectManager;
import com.lansadex.server.impl.core.PTDatabase;
import com.lansadex.server.impl.core.PTSession;
import com.lansadex.server.marshalers.PTException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PTAdminCatalog implements IPTAdminCatalog
{
	private final PTSession m_Session;

	public PTAdminCatalog(PTSession session)
	{
		m_Session = session;
	}

	public IPTAdminFolder OpenAdminFolder(int folderID, boolean lock)
	{
		PTAdminFolder folder = new PTAdminFolder(m_Session, folderID);
		if (lock)
			folder.LockObject();
		return folder;
	}

	/**
	 * Moves objects (row 0 their class ids, row 1 their ids) from one admin folder to another; a
	 * user or group also records its new folder on its own row.
	 */
	public void MoveObjectsBetweenAdminFolders(Object[][] objects, int fromFolderID, int toFolderID)
	{
		for (int i = 0; i < objects[0].length; i++)
		{
			int classID = ((Number) objects[0][i]).intValue();
			int objectID = ((Number) objects[1][i]).intValue();
			PTDatabase.Update("DELETE FROM PTADMINFOLDEROBJECTS WHERE FOLDERID = ? AND CLASSID = ? AND OBJECTID = ?", fromFolderID, classID, objectID);
			PTDatabase.Update("MERGE INTO PTADMINFOLDEROBJECTS (FOLDERID, CLASSID, OBJECTID) KEY (FOLDERID, CLASSID, OBJECTID) VALUES (?, ?, ?)", toFolderID, classID, objectID);
			if (classID == 1 || classID == 2)
				PTDatabase.Update("UPDATE " + (classID == 1 ? "PTUSERS" : "PTUSERGROUPS") + " SET ADMINFOLDERID = ? WHERE OBJECTID = ?", toFolderID, objectID);
		}
	}

	/** Deletes the admin folder, the admin folders below it and the objects in them, each through its class's manager. */
	public void DeleteAdminFolder(int folderID)
	{
		List folders = PTCatalog.FolderTree("PTADMINFOLDERS", folderID, true);
		List objects = new ArrayList();
		for (Iterator it = folders.iterator(); it.hasNext();)
			objects.addAll(PTDatabase.Query("SELECT CLASSID, OBJECTID FROM PTADMINFOLDEROBJECTS WHERE FOLDERID = ?", it.next()));
		List managers = new ArrayList();
		for (Iterator it = objects.iterator(); it.hasNext();)
			managers.add(Manager(((OKDBRow) it.next()).GetInt("CLASSID")));
		for (int i = 0; i < objects.size(); i++)
		{
			OKDBRow o = (OKDBRow) objects.get(i);
			((IPTObjectManager) managers.get(i)).Delete(o.GetInt("OBJECTID"));
			PTDatabase.Update("DELETE FROM PTOBJECTSECURITY WHERE CLASSID = ? AND OBJECTID = ?", o.GetInt("CLASSID"), o.GetInt("OBJECTID"));
		}
		for (Iterator it = folders.iterator(); it.hasNext();)
		{
			Object id = it.next();
			PTDatabase.Update("DELETE FROM PTADMINFOLDEROBJECTS WHERE FOLDERID = ?", id);
			PTDatabase.Update("DELETE FROM PTOBJECTSECURITY WHERE CLASSID = 20 AND OBJECTID = ?", id);
			PTDatabase.Update("DELETE FROM PTADMINFOLDERS WHERE OBJECTID = ?", id);
		}
	}

	/** The manager of the objects of a class that admin folders hold. */
	private IPTObjectManager Manager(int classID)
	{
		switch (classID)
		{
			case 1: return m_Session.GetUsers();
			case 2: return m_Session.GetUserGroups();
			case 3: return m_Session.GetAuthSources();
			case 7: return m_Session.GetProfileSources();
			case 35: return m_Session.GetDataSources();
			case 38: return m_Session.GetCrawlers();
			case 42: return m_Session.GetTaxonomists();
			case 43: return m_Session.GetGadgets();
			case 54: return m_Session.GetCommunityTemplates();
			case 56: return m_Session.GetPageTemplates();
			case 58: return m_Session.GetExternalOperations();
			default: throw new PTException("Objects of class " + classID + " cannot be deleted from an admin folder.", -2147024809);
		}
	}

	/**
	 * Replaces the access lists of the admin folders below the folder (only its sub-folders if not
	 * recursive) with the folder's; mode 1 also those of the objects in the folder and in them,
	 * mode 2 (admin-only) only the folders'.
	 */
	public void PropagateAdminFoldersSecurity(int folderID, int mode, boolean recursive)
	{
		PTAccessList acl = new PTAccessList(20, folderID);
		List folders = PTCatalog.FolderTree("PTADMINFOLDERS", folderID, recursive);
		for (int i = 0; i < folders.size(); i++)
		{
			int id = ((Integer) folders.get(i)).intValue();
			if (i > 0)
				Replace(new PTAccessList(20, id), acl);
			for (Iterator it = PTDatabase.Query("SELECT CLASSID, OBJECTID FROM PTADMINFOLDEROBJECTS WHERE FOLDERID = ?", id).iterator(); it.hasNext() && mode == 1;)
			{
				OKDBRow o = (OKDBRow) it.next();
				Replace(new PTAccessList(o.GetInt("CLASSID"), o.GetInt("OBJECTID")), acl);
			}
		}
	}

	private static void Replace(PTAccessList list, PTAccessList acl)
	{
		list.Clear();
		list.Merge(acl);
	}
}
