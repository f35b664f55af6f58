/*
 * Collects written bytes in memory and, on close, saves them as the blob for a class and object
 * id. The row's note is updated, or the row is inserted, and then the blob column is written.
 * Writing a null array with zero offset and length instead deletes the row at once and stops close
 * from saving. close drops the database reference, so it must be the last call.
 */
package com.lansadex.automationserver.agents.state;

import com.lansadex.openkernel.db.IOKDBCommand;
import com.lansadex.openkernel.db.IOKDBCursor;
import com.lansadex.openkernel.db.IOKDBLOBUpdateCommand;
import com.lansadex.openkernel.db.IOKDBResultSet;
import com.lansadex.openkernel.db.IOKDatabaseService;

import java.io.ByteArrayOutputStream;

class PTBlobOutputStream extends ByteArrayOutputStream {
	
	IOKDatabaseService m_db;
	int m_classid;
	int m_objectid;
	String m_note;

	PTBlobOutputStream(IOKDatabaseService db, int classid, int objectid, String note) throws Exception
	{
		m_db = db;
		m_classid = classid;
		m_objectid = objectid;
		m_note = note;
	}

	public void close()
	{
		// Skipping the save after a delete keeps close from recreating the removed row.
		if (!m_deleted)
		{
		    WriteBlob(m_db, m_classid, m_objectid, m_note, toByteArray());
		}
		
		// release the database service reference
		m_db = null;
	}
	
	static void WriteBlob(IOKDatabaseService db, int classid, int objectid, String note, byte[] data)
	{
        String sqlGetBLOB = "SELECT DATANOTE,DATABLOB FROM PTOBJECTBLOBS WHERE CLASSID=? AND OBJECTID=?";
        String sqlInsertBLOB = "INSERT INTO PTOBJECTBLOBS(CLASSID,OBJECTID,DATANOTE) VALUES(?,?,?)";
        String sqlUpdateBLOB = "UPDATE PTOBJECTBLOBS SET DATANOTE=? WHERE CLASSID=? AND OBJECTID=?";

        IOKDBCursor cursor = db.CreatePTCursor(sqlGetBLOB);
        cursor.SetInt(0, classid);
        cursor.SetInt(1, objectid);
        IOKDBResultSet results = cursor.Open(1);
        // The select only decides between update and insert; the row must exist before the LOB
        // command addresses it by its key.
        if (results.GetNumRows() > 0)
        {
            IOKDBCommand updatecommand = db.CreatePTCommand(sqlUpdateBLOB);
            updatecommand.SetString(0, note);
            updatecommand.SetInt(1, classid);
            updatecommand.SetInt(2, objectid);
            updatecommand.Execute();
        }
        else
        {
            IOKDBCommand insertcommand = db.CreatePTCommand(sqlInsertBLOB);
            insertcommand.SetInt(0, classid);
            insertcommand.SetInt(1, objectid);
            insertcommand.SetString(2, note);
            insertcommand.Execute();
        }

        IOKDBLOBUpdateCommand blobcommand = db.CreatePTLOBCommand("PTOBJECTBLOBS", "CLASSID=" + classid + " AND OBJECTID=" + objectid, "DATABLOB", data, true);
        blobcommand.Execute();
	}

	
	public void write(byte[] b, int off, int len)
	{
		// The null, 0, 0 triple is a delete signal; the superclass write would throw on a null
		// array.
		if (b==null && off==0 && len==0)
			delete();
		else
			super.write(b,off,len);
	}

	void delete()
	{
		String sqlDelBLOB="DELETE FROM PTOBJECTBLOBS WHERE CLASSID=? AND OBJECTID=?";
	    IOKDBCommand command=m_db.CreatePTCommand(sqlDelBLOB);
	    command.SetInt(0,m_classid);
	    command.SetInt(1,m_objectid);
	    command.Execute();

		// The flag is set only after Execute returns, so a failed delete leaves close still saving
		// the buffer.
		m_deleted = true;
	}
	
	boolean m_deleted = false;
	
}
