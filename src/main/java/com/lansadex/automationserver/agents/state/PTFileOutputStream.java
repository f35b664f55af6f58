/*
 * Writes state to a file named classid_objectid.dat under the given directory path, starting with
 * a 510-byte header that holds the note in UTF-8, zero-filled and cut off if too long.
 */
package com.lansadex.automationserver.agents.state;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

class PTFileOutputStream extends FileOutputStream {
    PTFileOutputStream(String path,int classid,int objectid,String note) throws Exception {
        super(path+String.valueOf(classid)+'_'+String.valueOf(objectid)+".dat");
        m_fullpath = path+String.valueOf(classid)+'_'+String.valueOf(objectid)+".dat";
        int MAXNOTECHARS = 255;
        byte[] buf = new byte[MAXNOTECHARS*2];
        Arrays.fill(buf,(byte)0);
        if (note != null) {
            byte[] tmp = note.getBytes("UTF8");
            int len = tmp.length;
            if (len > buf.length)
                len = buf.length;
            System.arraycopy(tmp,0,buf,0,len);
        }
        write(buf);
    }
    /**
     * PTOutputStream.delete sends write(null,0,0) through its DataOutputStream, which passes it on
     * unchanged; here that call closes and removes the file instead of writing.
     */
    public void write(byte[] b,int off,int len) throws IOException {
        if (b==null && off==0 && len==0)
            delete();
        else
            super.write(b,off,len);
    }
    String fullpath() {
        return m_fullpath;
    }
    void delete() throws IOException {
        close();
        (new File(m_fullpath)).delete();
    }
    String m_fullpath;
}
