package com.lansadex.automationserver.agents.state;

import java.io.FileInputStream;
import java.util.Arrays;

class PTFileInputStream extends FileInputStream {
    /**
     * Opens path + classid_objectid.dat (for example 12_345.dat) and reads the note header, so
     * later reads start at the data.
     */
    PTFileInputStream(String path,int classid,int objectid,StringBuffer note) throws Exception {
        super(path+String.valueOf(classid)+'_'+String.valueOf(objectid)+".dat");
        int MAXNOTECHARS = 255;
        byte[] buf = new byte[MAXNOTECHARS*2];
        Arrays.fill(buf,(byte)0);
        int len = read(buf);
        // The writer zero-pads the note to the header size; the padding is not part of the note.
        while (len > 0 && buf[len-1] == 0)
            len--;
        if (len > 0) {
            byte[] buf2 = new byte[len];
            System.arraycopy(buf,0,buf2,0,len);
            note.append(new String(buf2,"UTF8"));
        }
    }
}
