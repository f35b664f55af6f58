/*
 * Chooses where a state record goes and exposes it as a DataOutput: a PTFileOutputStream in the
 * state directory when that directory exists, otherwise a PTBlobOutputStream from the database
 * service. PTInputStream uses the same test, so a reader given the same path and ids picks the
 * same kind of source.
 */
package com.lansadex.automationserver.agents.state;

import com.lansadex.automationserver.server.PTAutomationServer;
import com.lansadex.server.impl.core.InternalSession;

import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

public class PTOutputStream {
    public PTOutputStream(InternalSession is,int classid,int objectid,String note) throws Exception {
        this(is,classid,objectid,note,null);
    }
    public PTOutputStream(InternalSession is,int classid,int objectid,String note,String path) throws Exception {
        // server config parameter 49 holds the state directory
        if (path==null)
            path = (String)is.GetServerConfigParameter(49);
        m_output = new DataOutputStream((path != null && path.length() > 0 && (new File(path)).exists())
        ? new PTFileOutputStream(path.endsWith(File.separator)?path:(path+File.separator),classid,objectid,note)
        : new PTBlobOutputStream(PTAutomationServer.getDatabaseService(),classid,objectid,note));
    }

    public DataOutput output() {
        return m_output;
    }

    public void close() throws IOException {
        m_output.close();
    }

    /**
     * Deletion travels as write(null,0,0), which the file stream treats as close and remove.
     */
    public void delete() throws Exception {
        m_output.write(null,0,0);
    }
    DataOutputStream m_output;
}
