// Stand-in for the portal platform's XPFileWriter (the platform is absent).
package com.lansadex.openfoundation.io;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;

import com.lansadex.openfoundation.util.XPException;

/** Writes text to a file; I/O failures throw XPException. */
public class XPFileWriter
{
	private final Writer m_Writer;

	XPFileWriter(Writer writer)
	{
		m_Writer = new BufferedWriter(writer);
	}

	/** Writes the text; null writes nothing. */
	public void Write(String text)
	{
		if (text == null)
			return;
		try
		{
			m_Writer.write(text);
		}
		catch (IOException e)
		{
			throw new XPException("Could not write to the file", e);
		}
	}

	/** Writes the character with the given code, e.g. 10 for a line feed. */
	public void Write(int character)
	{
		try
		{
			m_Writer.write(character);
		}
		catch (IOException e)
		{
			throw new XPException("Could not write to the file", e);
		}
	}

	public void Flush()
	{
		try
		{
			m_Writer.flush();
		}
		catch (IOException e)
		{
			throw new XPException("Could not flush the file", e);
		}
	}

	public void Close()
	{
		try
		{
			m_Writer.close();
		}
		catch (IOException e)
		{
			throw new XPException("Could not close the file", e);
		}
	}
}
