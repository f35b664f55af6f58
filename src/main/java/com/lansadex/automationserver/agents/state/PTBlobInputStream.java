/*
 * Loads the stored blob for a class and object id from the database and serves it as an in-memory
 * byte stream. It also appends the row's trimmed note to the caller's buffer. A missing row or a
 * null blob yields an empty stream rather than a null array.
 */
package com.lansadex.automationserver.agents.state;

import com.lansadex.automationserver.agents.AgentsPkgSQL;
import com.lansadex.openkernel.db.IOKDBCursor;
import com.lansadex.openkernel.db.IOKDBResultSet;
import com.lansadex.openkernel.db.IOKDBRow;
import com.lansadex.openkernel.db.IOKDatabaseService;

import java.io.ByteArrayInputStream;

class PTBlobInputStream extends ByteArrayInputStream {

	PTBlobInputStream(IOKDatabaseService db, int classid, int objectid, StringBuffer note) throws Exception
	{
		// ReadBlob is static so it can run inside the super call, which must be the constructor's
		// first statement.
		super( ReadBlob(db, classid, objectid, note) );
	}

	static byte[] ReadBlob(IOKDatabaseService db, int classid, int objectid, StringBuffer note)
	{
	    byte[] result=null;
	    String sqlGetBLOB=AgentsPkgSQL.GetQuery("GET_BLOB");

        IOKDBCursor cursor=db.CreatePTCursor(sqlGetBLOB);
        cursor.SetInt(0,classid);
        cursor.SetInt(1,objectid);

        IOKDBResultSet results=cursor.Open(1);
        if (results.GetNumRows() > 0)
        {
            IOKDBRow row = results.GetRow(0);
            note.append( row.GetString("DATANOTE").trim() );
            result = row.GetBlob("DATABLOB");
        }
        
        // don't allow this blob pointer to be NULL
        if (result == null) result = new byte[0];
        
        return result;
	}

}
