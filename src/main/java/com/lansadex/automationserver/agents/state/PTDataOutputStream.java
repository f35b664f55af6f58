/*
 * Writes an object's state as a binary record through the DataOutput of a PTOutputStream, with one
 * overloaded stream method per type that writes the value and returns it unchanged. Narrow
 * primitives widen to a 4-byte int. Strings and char arrays go out as length-prefixed UTF-8 bytes
 * padded to a multiple of four. Arrays, maps, sets and property bags write a count and then their
 * elements, and collections put a PTVariant type code before each untyped element. When m_sbdebug
 * is set, each call also appends a short tag to a trace that stream(PTEndOfState) prints after it
 * closes the output, so that call must come last.
 */
package com.lansadex.automationserver.agents.state;

import com.lansadex.openfoundation.util.IXPEnumerator;
import com.lansadex.openfoundation.util.IXPPropertyBag;
import com.lansadex.openfoundation.util.XPDateTime;
import com.lansadex.server.impl.core.InternalSession;

import java.io.DataOutput;
import java.lang.reflect.Array;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class PTDataOutputStream extends PTDataStream implements IPTDataStream {
    /**
     * A null path lets PTOutputStream take the destination from the session's server
     * configuration.
     */
    public PTDataOutputStream(InternalSession is,int classid,int objectid,String note) throws Exception {
        this(is,classid,objectid,note,null);
    }
    /**
     * The destination opens here, so a file target gets its note header before any stream call;
     * out is the view every stream method writes through.
     */
    public PTDataOutputStream(InternalSession is,int classid,int objectid,String note,String path) throws Exception {
        m_outputstream = new PTOutputStream(is,classid,objectid,note,path);
        out = m_outputstream.output();
    }
    public boolean IsInputStream() {
        return false;
    }
    /**
     * PTOutputStream.delete writes a null, zero-length buffer, which PTFileOutputStream takes as a
     * request to close and remove its file.
     */
    public void delete() throws Exception {
        m_outputstream.delete();
    }
    /**
     * The output is closed before the trace is printed, so no further stream call can follow this
     * one.
     */
    public PTEndOfState stream(PTEndOfState eos) throws Exception {
        m_outputstream.close();
        if (m_sbdebug != null)
            trace("PTDataOutputStream wrote");
        return eos;
    }
    /**
     * true is written as int 1 and false as 0, so a boolean takes four bytes.
     */
    public boolean stream(boolean x) throws Exception {
        return stream(x?1:0) != 0;
    }
    /**
     * Byte and short sign-extend on widening and char zero-extends, and each is cast back on
     * return: (byte)-1 goes out as 0xFFFFFFFF and comes back as -1.
     */
    public byte stream(byte x) throws Exception {
        return (byte)stream((int)x);
    }
    public char stream(char x) throws Exception {
        return (char)stream((int)x);
    }
    public short stream(short x) throws Exception {
        return (short)stream((int)x);
    }
    /**
     * Every narrow type ends here, and DataOutput.writeInt writes the four bytes high byte first.
     */
    public int stream(int x) throws Exception {
        if (m_sbdebug != null)
            m_sbdebug.append("I").append(x);
        out.writeInt(x);
        return x;
    }
    public long stream(long x) throws Exception {
        if (m_sbdebug != null)
            m_sbdebug.append("J").append(x);
        out.writeLong(x);
        return x;
    }
    public float stream(float x) throws Exception {
        if (m_sbdebug != null)
            m_sbdebug.append("F").append(x);
        out.writeFloat(x);
        return x;

    }
    public double stream(double x) throws Exception {
        if (m_sbdebug != null)
            m_sbdebug.append("D").append(x);
        out.writeDouble(x);
        return x;
    }
    /**
     * null and "" both go out as a zero-length byte array, so a reader cannot tell them apart.
     */
    public String stream(String x) throws Exception {
        int len = (x==null)?0:x.length();
        if (m_sbdebug != null)
            m_sbdebug.append("s<");
        if (len > 0) {
            // The prefix counts UTF-8 bytes, not chars: "é" is written as length 2, two data bytes
            // and two pad bytes.
            byte[] data = x.getBytes("UTF8");
            stream(data);
        } else
            stream(new byte[0]);

        if (m_sbdebug != null)
            m_sbdebug.append('>');
        return x;

    }
    /**
     * Six ints in this JVM's default time zone, with no milliseconds and no zone; MONTH is
     * zero-based in Calendar, so January is written as 0.
     */
    public Date stream(Date x) throws Exception {
        Calendar c = Calendar.getInstance();
        c.setTime(x);
        if (m_sbdebug != null)
            m_sbdebug.append("d<");
        stream(c.get(Calendar.YEAR));
        stream(c.get(Calendar.MONTH));
        stream(c.get(Calendar.DAY_OF_MONTH));
        stream(c.get(Calendar.HOUR_OF_DAY));
        stream(c.get(Calendar.MINUTE));
        stream(c.get(Calendar.SECOND));
        if (m_sbdebug != null)
            m_sbdebug.append('>');
        return x;
    }
    /**
     * Goes through stream(Object), which picks the encoding from the runtime type of the
     * underlying object.
     */
    public XPDateTime stream(XPDateTime x) throws Exception {
        stream(x.GetUnderlyingObject());
        return x;
    }
    /**
     * A null array writes count 0, the same as an empty one.
     */
    public boolean[] stream(boolean[] x) throws Exception {
        int len = (x==null)?0:x.length;
        if (m_sbdebug != null)
            m_sbdebug.append("Z[");
        stream(len);
        for (int i = 0 ; i < len ; i++) {
            stream(x[i]);
        }
        if (m_sbdebug != null)
            m_sbdebug.append(']');
        return x;
    }
    /**
     * Layout is an int length, the raw bytes, then zero padding: 5 bytes take 4 + 5 + 3 = 12 bytes
     * in the record.
     */
    public byte[] stream(byte[] x) throws Exception {
        int len = (x==null)?0:x.length;
        if (m_sbdebug != null)
            m_sbdebug.append("B[");
        stream(len);
        if (len > 0) {
            if (m_sbdebug != null) {
                // The trace decodes the bytes as UTF-8 whatever they hold.
                m_sbdebug.append('\"').append(new String(x,"UTF8")).append('\"');
            }
            out.write(x);
            pad(len);
        }
        if (m_sbdebug != null)
            m_sbdebug.append(']');
        return x;
    }
    /**
     * Writes 4 - len%4 zero bytes when len is not a multiple of four: len 6 adds 2 and len 8 adds
     * none.
     */
    void pad(int len) throws Exception {
        if ((len %4)!=0)
            out.write(nil,0,4-(len%4));
    }
    /**
     * Three zeros are enough, since pad never needs more than three.
     */
    static final byte[] nil = {0,0,0};
    /**
     * Written exactly like a String, so null goes out as zero length.
     */
    public char[] stream(char[] x) throws Exception {
        stream(x==null?null:new String(x));
        return x;
    }
    /**
     * Each short is widened to an int, so n shorts take 4 + 4n bytes.
     */
    public short[] stream(short[] x) throws Exception {
        int len = (x==null)?0:x.length;
        if (m_sbdebug != null)
            m_sbdebug.append("S[");
        stream(len);
        for (int i = 0 ; i < len ; i++) {
            stream(x[i]);
        }
        if (m_sbdebug != null)
            m_sbdebug.append(']');
        return x;
    }
    public int[] stream(int[] x) throws Exception {
        int len = (x==null)?0:x.length;
        if (m_sbdebug != null)
            m_sbdebug.append("I[");
        stream(len);
        for (int i = 0 ; i < len ; i++) {
            stream(x[i]);
        }
        if (m_sbdebug != null)
            m_sbdebug.append(']');
        return x;
    }
    /**
     * Each long takes eight bytes after the 4-byte count.
     */
    public long[] stream(long[] x) throws Exception {
        int len = (x==null)?0:x.length;
        if (m_sbdebug != null)
            m_sbdebug.append("J[");
        stream(len);
        for (int i = 0 ; i < len ; i++) {
            stream(x[i]);
        }
        if (m_sbdebug != null)
            m_sbdebug.append(']');
        return x;
    }
    public float[] stream(float[] x) throws Exception {
        int len = (x==null)?0:x.length;
        if (m_sbdebug != null)
            m_sbdebug.append("F[");
        stream(len);
        for (int i = 0 ; i < len ; i++) {
            stream(x[i]);
        }
        if (m_sbdebug != null)
            m_sbdebug.append(']');
        return x;
    }
    public double[] stream(double[] x) throws Exception {
        int len = (x==null)?0:x.length;
        if (m_sbdebug != null)
            m_sbdebug.append("D[");
        stream(len);
        for (int i = 0 ; i < len ; i++) {
            stream(x[i]);
        }
        if (m_sbdebug != null)
            m_sbdebug.append(']');
        return x;
    }
    /**
     * Writes GetCount first, then for each enumerated key the key string, the value's PTVariant
     * type code and the value; the count must match the keys the enumerator returns, and a null
     * value makes stream(Object) throw.
     */
    public IXPPropertyBag stream(IXPPropertyBag x) throws Exception {
        int len = x.GetCount();
        if (m_sbdebug != null)
            m_sbdebug.append("b<");
        stream(len);
        IXPEnumerator i = x.GetEnumerator();
        for (;i.MoveNext();) {
            String key = (String)i.GetCurrent();
            stream(key);
            Object data = x.ReadAsObject(key);
            int type = PTVariant.Type(data);
            stream(type);
            stream(data);
        }
        if (m_sbdebug != null)
            m_sbdebug.append('>');
        return x;
    }
    /**
     * Unlike a property bag, keys carry their own type code and need not be strings; entries
     * follow the map's iteration order.
     */
    public Map stream(Map x) throws Exception {
        if (m_sbdebug != null)
            m_sbdebug.append("m<");
        stream(x.size());
        Set s = x.entrySet();
        for (Iterator i=s.iterator() ; i.hasNext() ;) {
            Map.Entry e = (Map.Entry)i.next();
            Object key = e.getKey();
            Object value = e.getValue();
            int keytype = PTVariant.Type(key);
            stream(keytype);
            stream(key);
            int valuetype = PTVariant.Type(value);
            stream(valuetype);
            stream(value);
        }
        if (m_sbdebug != null)
            m_sbdebug.append('>');
        return x;
    }
    /**
     * Each element is written as its type code followed by its value, in iteration order.
     */
    public Set stream(Set x) throws Exception {
        if (m_sbdebug != null)
            m_sbdebug.append("t<");
        stream(x.size());
        for (Iterator i=x.iterator() ; i.hasNext() ;) {
            Object value = i.next();
            int valuetype = PTVariant.Type(value);
            stream(valuetype);
            stream(value);
        }
        if (m_sbdebug != null)
            m_sbdebug.append('>');
        return x;
    }
    /**
     * A null at the top level is refused here; null elements inside an array are handled by the
     * flag below.
     */
    public Object stream(Object x) throws Exception {
        if (x==null)
            throw new RuntimeException("PTDataOutputStream cannot store null object references");
        Class c = x.getClass();
        if (c.isArray()) {
            if (m_sbdebug != null)
                m_sbdebug.append("a<");
            // Arrays are walked reflectively, so primitive elements come back boxed and are
            // written through the scalar branch.
            int len = Array.getLength(x);
            stream(len);
            boolean hasNulls = false;
            // The scan stops at the first null, since only whether any exists matters.
            for(int i = 0 ; i < len && !hasNulls ; i++) {
                Object elem = Array.get(x,i);
                if (elem==null)
                    hasNulls = true;
            }
            stream(hasNulls);
            // With nulls present each element has a boolean marker: {"a", null} writes 2, true,
            // false, "a", true.
            for(int i = 0 ; i < len ; i++) {
                Object elem = Array.get(x,i);
                if (hasNulls) {
                    if (elem==null)
                        stream(true);
                    else {
                        stream(false);
                        stream(elem);
                    }
                } else {
                    stream(elem);
                }
            }
            if (m_sbdebug != null)
                m_sbdebug.append('>');
            return x;
        } else {
            if (m_sbdebug != null)
                m_sbdebug.append("o<");
            // The first matching type wins, so an object that is both IXPPropertyBag and
            // IPTStreamable is written as a property bag; no type code is written here, which is
            // why collection callers write PTVariant.Type first.
            if (x instanceof Boolean)
                stream(((Boolean)x).booleanValue());
            else if (x instanceof Byte)
                stream(((Byte)x).byteValue());
            else if (x instanceof Character)
                stream(((Character)x).charValue());
            else if (x instanceof Short)
                stream(((Short)x).shortValue());
            else if (x instanceof Integer)
                stream(((Integer)x).intValue());
            else if (x instanceof Long)
                stream(((Long)x).longValue());
            else if (x instanceof Float)
                stream(((Float)x).floatValue());
            else if (x instanceof Double)
                stream(((Double)x).doubleValue());
            else if (x instanceof String)
                stream((String)x);
            else if (x instanceof Date)
                stream((Date)x);
                else if (x instanceof XPDateTime)
                stream((XPDateTime)x);
            else if (x instanceof IXPPropertyBag)
                stream((IXPPropertyBag)x);
            else if (x instanceof IPTStreamable)
                super.stream((IPTStreamable)x);
            else
                throw new RuntimeException("PTDataOutputStream unsupported type "+c.getName());
            if (m_sbdebug != null)
                m_sbdebug.append('>');
            return x;
        }
    }
    /**
     * Owns the destination; out is the DataOutput taken from it.
     */
    PTOutputStream m_outputstream;
    DataOutput out;
}
