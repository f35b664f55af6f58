/*
 * Reads an object's state back from a PTInputStream, one value per overload in a fixed layout.
 * Byte arrays are a length, the bytes, and padding to a 4-byte boundary, and strings are UTF-8
 * byte arrays. Dates are six ints, and bags, maps and sets are a count followed by entries whose
 * type code, mapped through PTVariant.Class, chooses how each value is read. Calls must follow the
 * order in which the data was written, and the end-of-state overload closes the source. When the
 * inherited m_sbdebug buffer is non-null, each read appends a tagged trace to it.
 */
package com.lansadex.automationserver.agents.state;

import com.lansadex.openfoundation.util.IXPPropertyBag;
import com.lansadex.openfoundation.util.XPDateTime;
import com.lansadex.openfoundation.util.XPPropertyBag;
import com.lansadex.server.PortalObjectsFactory;
import com.lansadex.server.impl.core.InternalSession;

import java.io.DataInput;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.Set;

public class PTDataInputStream extends PTDataStream implements IPTDataStream
{
	/**
	 * Scratch space for skipped padding, which is 1 to 3 bytes, so three bytes suffice; its
	 * contents are never used.
	 */
	static byte[] nil = new byte[3];

	PTInputStream m_inputstream;
	DataInput in;

	public PTDataInputStream(InternalSession is,int classid, int objectid, StringBuffer note) throws Exception
	{
		this(is, classid, objectid, note, null );
	}
	
	public PTDataInputStream(InternalSession is,int classid, int objectid, StringBuffer note, String auxdatapath) throws Exception
	{
		// m_inputstream is kept so the end-of-state overload can close it; all reads go through
		// the DataInput it returns.
		m_inputstream = new PTInputStream(is, classid, objectid, note, auxdatapath);
		in = m_inputstream.input();
	}

	public boolean IsInputStream()
	{
		return true;
	}


	public PTEndOfState stream(PTEndOfState eos) throws Exception 
	{ 
	    // Closing here ends reading, so this overload must be the last call; eos is returned
	    // unchanged.
	    m_inputstream.close(); 
        if (m_sbdebug != null) trace("PTDataInputStream read");
		return eos; 
	}
	
	/**
	 * Booleans, bytes, chars and shorts each occupy a full 4-byte int. Any nonzero value reads as
	 * true, and narrowing keeps the low bits, so a stored 300 read as a byte gives 44.
	 */
	public boolean stream						(boolean x) throws Exception { return stream(x ? 1 : 0) != 0; }
	public byte stream							(byte x) throws Exception { return (byte)stream((int)x); }
	public char stream							(char x) throws Exception { return (char)stream((int)x); }
	public short stream							(short x) throws Exception { return (short)stream((int)x); }

	public int stream(int x) throws Exception
	{
		// The argument is ignored; readInt consumes four big-endian bytes and throws EOFException
		// if fewer remain.
		x = in.readInt();
		if (m_sbdebug != null) m_sbdebug.append("I").append(x);
		return x;
	}
	
	public long stream(long x) throws Exception
	{
		x = in.readLong();
		if (m_sbdebug != null) m_sbdebug.append("J").append(x);
		return x;
	}
	
	public float stream(float x) throws Exception
	{
		x = in.readFloat();
		if (m_sbdebug != null) m_sbdebug.append("F").append(x);
		return x;
	}
	
	public double stream(double x) throws Exception
	{
		x = in.readDouble();
		if (m_sbdebug != null) m_sbdebug.append("D").append(x);
		return x;
	}
	
	public String stream(String x) throws Exception
	{
		byte data[];
		
		String result = "";
		
		if (m_sbdebug != null) m_sbdebug.append("s<");
		
		// A string is a length-prefixed UTF-8 byte array; a zero length gives an empty string,
		// never null.
		data = stream((byte[])null);
		if (data.length > 0) 
		{
			result = new String(data, "UTF8"); 
		}
		
		if (m_sbdebug != null) m_sbdebug.append('>');
		
		return result;
	}
	
	public Date stream(Date x) throws Exception
	{
		if (m_sbdebug != null) m_sbdebug.append("d<");
		
		// Month goes straight to Calendar.set, so it must use Calendar's zero-based months.
		int year = stream((int)0);
		int month = stream((int)0);
		int date = stream((int)0);
		int hour = stream((int)0);
		int minute = stream((int)0);
		int second = stream((int)0);
		
		if (m_sbdebug != null) m_sbdebug.append('>');

		// getInstance starts from the current time in the default zone, so milliseconds are
		// cleared to keep the result at whole seconds.
		Calendar c = Calendar.getInstance();
		c.set(year,month,date,hour,minute,second);
		c.set(Calendar.MILLISECOND,0);
		return c.getTime();
	}

	public XPDateTime stream(XPDateTime x) throws Exception
	{
		Date d = stream((Date)null);
		return new XPDateTime(d);
	}
	
	public boolean[] stream(boolean x[]) throws Exception
	{
		int len;
		
		if (m_sbdebug != null) m_sbdebug.append("Z[");

		// Reads len values into a new array of that length.
		len = stream((int)0);
		// A negative stored length throws NegativeArraySizeException; the passed array is
		// replaced, never filled.
		x = new boolean[len];
		for (int i = 0; i < len; i++)
		{
			x[i] = stream(x[i]);
		}
		
		if (m_sbdebug != null) m_sbdebug.append(']');

		return x;
	}

	public byte[] stream(byte x[]) throws Exception
	{
		int datalen;
		byte data[];
		
		if (m_sbdebug != null) m_sbdebug.append("B[");

		// For 5 bytes this reads the int 5 and five data bytes, then pad skips 3, so 12 bytes are
		// consumed.
		datalen = stream((int)0);
		data = new byte[datalen];
		if (datalen > 0)
		{
			in.readFully(data);
			if (m_sbdebug != null) m_sbdebug.append('"').append(new String(data, "UTF8")).append('"');
			pad(datalen);
		}

		if (m_sbdebug != null) m_sbdebug.append(']');

		return data;
	}

	public char[] stream(char x[]) throws Exception
	{
		// char arrays are stored as strings, so an empty one reads back as a zero-length array.
		String s = stream((String)null);
		return s.toCharArray();
	}
	
	public short[] stream(short x[]) throws Exception
	{
		int len;
		
		if (m_sbdebug != null) m_sbdebug.append("S[");

		len = stream((int)0);
		x = new short[len];
		for (int i = 0; i < len; i++)
		{
			x[i] = stream(x[i]);
		}
		
		if (m_sbdebug != null) m_sbdebug.append(']');
		
		return x;
	}

	public int[] stream(int x[]) throws Exception
	{
		int len;
		
		if (m_sbdebug != null) m_sbdebug.append("I[");

		len = stream((int)0);
		x = new int[len];
		for (int i = 0; i < len; i++)
		{
			x[i] = stream(x[i]);
		}
		
		if (m_sbdebug != null) m_sbdebug.append(']');
		
		return x;
	}

	public long[] stream(long x[]) throws Exception
	{
		int len;
		
		if (m_sbdebug != null) m_sbdebug.append("J[");

		len = stream((int)0);
		x = new long[len];
		for (int i = 0; i < len; i++)
		{
			x[i] = stream(x[i]);
		}
		
		if (m_sbdebug != null) m_sbdebug.append(']');
		
		return x;
	}

	public float[] stream(float x[]) throws Exception
	{
		int len;
		
		if (m_sbdebug != null) m_sbdebug.append("F[");

		len = stream((int)0);
		x = new float[len];
		for (int i = 0; i < len; i++)
		{
			x[i] = stream(x[i]);
		}
		
		if (m_sbdebug != null) m_sbdebug.append(']');
		
		return x;
	}

	public double[] stream(double x[]) throws Exception
	{
		int len;
		
		if (m_sbdebug != null) m_sbdebug.append("D[");

		len = stream((int)0);
		x = new double[len];
		for (int i = 0; i < len; i++)
		{
			x[i] = stream(x[i]);
		}
		
		if (m_sbdebug != null) m_sbdebug.append(']');
		
		return x;
	}

	public IXPPropertyBag stream(IXPPropertyBag x) throws Exception
	{
		// A null bag gets a new one from the factory; a passed bag is emptied and refilled, so the
		// caller's instance is reused.
		if (x == null) x = PortalObjectsFactory.CreatePropertyBag();
		else x.RemoveAll();

		if (m_sbdebug != null) m_sbdebug.append("b<");

		int len = stream((int)0);

		for (int i = 0; i < len; i++)
		{
			// Each entry is a key string and an int type code, then the value read as the class
			// PTVariant.Class maps that code to.
			String key = stream((String)null);
			int type = stream(0);
			Class c = PTVariant.Class(type);
			Object value = stream(c);
			x.Write(key,value);
		}
		
		if (m_sbdebug != null) m_sbdebug.append('>');

		return x;
	}
	
	public Map stream(Map x) throws Exception
	{
		// The map must be non-null; it is emptied first, and a repeated key keeps the last value
		// put.
		x.clear();
		
		if (m_sbdebug != null) m_sbdebug.append("m<");
		
		int size = stream(0);
		for (int i = 0; i < size; i++)
		{
			int keytype = stream(0);
			Class keyclass = PTVariant.Class(keytype);
			Object key = stream(keyclass);
			
			int valuetype = stream(0);
			Class valueclass = PTVariant.Class(valuetype);
			Object value = stream(valueclass);
			
			x.put(key,value);
		}

		if (m_sbdebug != null) m_sbdebug.append('>');
		
		return x;
	}

	public Set stream(Set x) throws Exception
	{
		// The set must be non-null; equal values collapse on add, so the set can end up smaller
		// than size.
		x.clear();
		
		if (m_sbdebug != null) m_sbdebug.append("t<");
		
		int size = stream(0);
		for (int i = 0; i < size; i++)
		{
			int valuetype = stream(0);
			Class valueclass = PTVariant.Class(valuetype);
			Object value = stream(valueclass);
			x.add(value);
		}

		if (m_sbdebug != null) m_sbdebug.append('>');
		
		return x;
	}

	public Object stream(Object x) throws Exception
	{
		Class c;
			
		Object result = null;
		
		// A null argument reads nothing; a Class argument names the type to read, and any other
		// object supplies its runtime class.
		if (x == null) return null;
		
		c = (x instanceof Class) ? (Class)x : x.getClass();

		if (c.isArray())
		{
			if (m_sbdebug != null) m_sbdebug.append("a<");
			
			// Array layout is the length, a hasNulls flag, and, when that flag is set, a null
			// marker before each element; String[]{"a", null} reads as 2, true, false, "a", true.
			int len = stream(0);
			
			boolean hasNulls = stream(false);
			
			Class componentClass = c.getComponentType();
			// Elements are read through this method with the component class, so nested arrays
			// such as int[][] recurse.
			result = java.lang.reflect.Array.newInstance(componentClass, len);
				
			for (int i = 0; i < len; i++)
			{
				Object elem = null;
				if (hasNulls) 
				{
					boolean isNull = stream(false);
					if (!isNull)
					{
						elem = stream(componentClass);
					}
				}
				else
				{
					elem = stream(componentClass);
				}
				
				java.lang.reflect.Array.set(result,i,elem);
			}
			
			if (m_sbdebug != null) m_sbdebug.append('>');
		}
		else 
		{
			if (m_sbdebug != null) m_sbdebug.append("o<");

			// Primitive and boxed classes read alike.
			if (c.equals(boolean.class) || c.equals(Boolean.class))
			{
				result = new Boolean(stream(false));
			}
			else if (c.equals(byte.class) || c.equals(Byte.class))
			{
				result = new Byte(stream((byte)0));
			}
			else if (c.equals(char.class) || c.equals(Character.class))
			{
				result = new Character(stream((char)0));
			}
			else if (c.equals(short.class) || c.equals(Short.class))
			{
				result = new Short(stream((short)0));
			}
			else if (c.equals(int.class) || c.equals(Integer.class))
			{
				result = new Integer(stream(0));
			}
			else if (c.equals(long.class) || c.equals(Long.class))
			{
				result = new Long(stream(0L));
			}
			else if (c.equals(float.class) || c.equals(Float.class))
			{
				result = new Float(stream(0.F));
			}
			else if (c.equals(double.class) || c.equals(Double.class))
			{
				result = new Double(stream(0.0));
			}
			else if (c.equals(String.class))
			{
				result = stream((String)null);
			}
			else if (c.equals(Date.class))
			{
				result = stream((Date)null);
			}
			else if (c.equals(XPDateTime.class))
			{
				result = stream((XPDateTime)null);
			}
			else if (c.equals(XPPropertyBag.class) ||
						c.equals(IXPPropertyBag.class))
			{
				result = stream((IXPPropertyBag)null);
			}
			else if (x instanceof IPTStreamable)
			{
				// An existing IPTStreamable instance fills itself through the inherited stream
				// method.
				result = super.stream((IPTStreamable)x);
			}
			else if (Arrays.asList(c.getInterfaces()).contains(IPTStreamable.class))
			{
				// A Class that declares IPTStreamable directly is instantiated with its
				// no-argument constructor. getInterfaces lists only directly declared interfaces,
				// so a class inheriting it from a superclass reaches the exception.
				x = c.newInstance();
				result = super.stream((IPTStreamable)x);
			}
			else
			{
				throw new RuntimeException("PTDataInputStream unsupported type "+c.getName());
			}
			
			if (m_sbdebug != null) m_sbdebug.append('>');
		}
		
		return result;
	}
	
	// skip the padding that aligns byte data to a 4-byte boundary
	void pad(int len) throws Exception
	{
		// For len 5 the remainder is 1, so 3 bytes are read; lengths divisible by 4 read nothing.
		if (len % 4 != 0)
		{
			in.readFully(nil, 0, 4 - (len % 4));
		}
	}
}
