// Stand-in for a portal profile provider (the platform is absent): reads user attributes and
// signatures from a local text file, one user a line:
//   <unique key or login name> | <signature> | <attribute>=<value> | ...
// A line "* | <signature>" gives the source's global signature; lines starting with # are comments.
package com.lansadex.server.impl.users.providers;

import com.lansadex.openfoundation.util.IXPPropertyBag;
import com.lansadex.server.IPTSession;
import com.lansadex.server.marshalers.PTException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PTFileProfileProvider implements IProfileProvider
{
	/** The profile provider of a source whose file is a local text file. */
	public static final String CLSID = "LocalFileProfiles";

	private String m_File;
	private final Map m_Lines = new HashMap();
	private String[] m_User;

	public void Initialize(IPTSession session, String[] attributes, IXPPropertyBag providerInfo, IXPPropertyBag authSourceInfo, int webServiceID)
	{
		m_File = providerInfo.ReadAsString("File");
		Path file = Paths.get(m_File == null ? "" : m_File);
		if (!Files.isRegularFile(file))
			throw new PTException("The profile file '" + m_File + "' does not exist.", -2147024894);
		try
		{
			List lines = Files.readAllLines(file, StandardCharsets.UTF_8);
			for (int i = 0; i < lines.size(); i++)
			{
				String line = ((String) lines.get(i)).trim();
				if (line.length() > 0 && !line.startsWith("#"))
				{
					String[] fields = line.split("\\|");
					for (int f = 0; f < fields.length; f++)
						fields[f] = fields[f].trim();
					m_Lines.put(fields[0].toUpperCase(), fields);
				}
			}
		}
		catch (IOException e)
		{
			throw new PTException(e, "The profile file '" + m_File + "' cannot be read: " + e.getMessage(), -2147467259);
		}
	}

	public String GetGlobalSignature()
	{
		String[] global = (String[]) m_Lines.get("*");
		return global == null || global.length < 2 ? null : global[1];
	}

	/** Finds the user's line by the unique key, else by the login name. */
	public String AttachToUser(int userID, String loginName, String uniqueKey, String lastSignature)
	{
		String key = uniqueKey != null && uniqueKey.length() > 0 && m_Lines.containsKey(uniqueKey.toUpperCase()) ? uniqueKey : loginName;
		m_User = (String[]) m_Lines.get(key.toUpperCase());
		if (m_User == null)
			throw new PTException("The profile file '" + m_File + "' has no line for '" + key + "'.", -2147203837);
		return "Read the profile of '" + key + "' from '" + m_File + "'.";
	}

	public String GetUserSignature()
	{
		return m_User.length < 2 ? null : m_User[1];
	}

	public Object[][] GetUserProperties()
	{
		int n = Math.max(m_User.length - 2, 0);
		Object[][] properties = new Object[2][n];
		for (int i = 0; i < n; i++)
		{
			String pair = m_User[i + 2];
			int eq = pair.indexOf('=');
			properties[0][i] = eq < 0 ? pair : pair.substring(0, eq).trim();
			properties[1][i] = eq < 0 ? "" : pair.substring(eq + 1).trim();
		}
		return properties;
	}

	public void Shutdown()
	{
		m_Lines.clear();
		m_User = null;
	}
}
