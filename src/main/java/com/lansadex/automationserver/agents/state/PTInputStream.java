/*
 * Opens a saved state for reading, either from a classid_objectid.dat file when the state
 * directory exists or from a PTBlobInputStream otherwise, and passes note to that source to be
 * filled from the stored header. Callers read through input() and close() when done.
 */
package com.lansadex.automationserver.agents.state;

import com.lansadex.automationserver.server.PTAutomationServer;
import com.lansadex.server.impl.core.InternalSession;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;

public class PTInputStream {
    public PTInputStream(InternalSession is,int classid,int objectid,StringBuffer note) throws Exception {
        this(is,classid,objectid,note,null);
    }
    public PTInputStream(InternalSession is,int classid,int objectid,StringBuffer note,String path) throws Exception {
        // note is cleared first, so afterwards it holds only this state's note or stays empty.
        note.setLength(0);
        // server config parameter 49 holds the state directory
        if (path==null)
            path = (String)is.GetServerConfigParameter(49);
        m_input = new DataInputStream((path != null && path.length() > 0 && (new File(path)).exists())
        ? new PTFileInputStream(path.endsWith(File.separator)?path:(path+File.separator),classid,objectid,note)
        : new PTBlobInputStream(PTAutomationServer.getDatabaseService(),classid,objectid,note));
    }

    public DataInput input() {
        return m_input;
    }

    public void close() throws IOException {
        m_input.close();
    }

    DataInputStream m_input;
}
