// Stand-in for the portal platform's XPStringBuilder (the platform is absent).
package com.lansadex.openfoundation.util;

/** A mutable string; toString() and ToString() both return the text built so far. */
public class XPStringBuilder
{
	private final StringBuffer m_Buffer;

	public XPStringBuilder()
	{
		m_Buffer = new StringBuffer();
	}

	public XPStringBuilder(int initialCapacity)
	{
		m_Buffer = new StringBuffer(Math.max(0, initialCapacity));
	}

	public XPStringBuilder(String text)
	{
		m_Buffer = new StringBuffer(text);
	}

	public void Append(String s)
	{
		m_Buffer.append(s);
	}

	public void Append(char c)
	{
		m_Buffer.append(c);
	}

	/** Appends the decimal digits of i. */
	public void Append(int i)
	{
		m_Buffer.append(i);
	}

	/** Appends the text built so far in sb. */
	public void Append(XPStringBuilder sb)
	{
		m_Buffer.append(sb == null ? "null" : sb.ToString());
	}

	public String ToString()
	{
		return m_Buffer.toString();
	}

	public String toString()
	{
		return ToString();
	}
}
