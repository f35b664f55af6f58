// Stand-in for the portal platform's XPPropertyBag (the platform is absent).
package com.lansadex.openfoundation.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** A synchronized property bag; names are case-sensitive and keep the order they were first written in. */
public class XPPropertyBag implements IXPPropertyBag
{
	private final LinkedHashMap m_Values = new LinkedHashMap();

	public synchronized void Write(String name, String value)
	{
		m_Values.put(name, value);
	}

	public synchronized void Write(String name, int value)
	{
		m_Values.put(name, Integer.valueOf(value));
	}

	public synchronized void Write(String name, Object value)
	{
		m_Values.put(name, value);
	}

	public synchronized Object ReadAsObject(String name)
	{
		return m_Values.get(name);
	}

	public synchronized String ReadAsString(String name)
	{
		return XPConvert.ToString(m_Values.get(name));
	}

	public synchronized int ReadAsInt(String name)
	{
		Object value = m_Values.get(name);
		try
		{
			return XPConvert.ToInteger(value);
		}
		catch (NumberFormatException e)
		{
			throw new XPException("Property '" + name + "' is not an integer: '" + value + "'", e);
		}
	}

	public synchronized int GetCount()
	{
		return m_Values.size();
	}

	public synchronized IXPEnumerator GetEnumerator()
	{
		XPArrayList names = new XPArrayList(m_Values.size());
		for (Iterator i = m_Values.keySet().iterator(); i.hasNext();)
			names.Add(i.next());
		return names.GetEnumerator();
	}

	public synchronized void RemoveAll()
	{
		m_Values.clear();
	}

	/**
	 * Writes one "name=value" line per entry in UTF-8, escaped as java.util.Properties reads
	 * them (so line breaks in a value appear as \n); a null value is written as an empty value.
	 */
	public synchronized void SaveToFile(String path)
	{
		try
		{
			Writer out = new OutputStreamWriter(new FileOutputStream(path), StandardCharsets.UTF_8);
			try
			{
				for (Iterator i = m_Values.entrySet().iterator(); i.hasNext();)
				{
					Map.Entry e = (Map.Entry) i.next();
					out.write(Escape(String.valueOf(e.getKey()), true));
					out.write('=');
					out.write(Escape(XPConvert.ToString(e.getValue()), false));
					out.write('\n');
				}
			}
			finally
			{
				out.close();
			}
		}
		catch (IOException e)
		{
			throw new XPException("Could not save the property bag to '" + path + "'", e);
		}
	}

	private static String Escape(String s, boolean isName)
	{
		if (s == null)
			return "";
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '\\': sb.append("\\\\"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				case '\f': sb.append("\\f"); break;
				case ' ':
					if (isName || i == 0)
						sb.append('\\');
					sb.append(c);
					break;
				case '=': case ':': case '#': case '!':
					if (isName)
						sb.append('\\');
					sb.append(c);
					break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
