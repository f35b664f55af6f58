// Stand-in for the portal platform's synchronization provider (the platform is absent): reads the
// users, groups, memberships and group signatures of an auth source from a text file, one a line
// ('#' starts a comment):
//   user|<unique name>|<login name>|<auth name>
//   group|<unique name>|<login name>|<auth name>
//   member|<group unique name>|<member unique name>
//   signature|<group unique name>|<value>
// and hands them out in batches. A member the file does not describe is reported as a user with
// only its unique name (a member of another source).
package com.lansadex.server.impl.users.providers;

import com.lansadex.server.marshalers.PTException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PTFileSyncProvider implements ISyncProvider
{
	private static final String SIGNATURE_MEMBER = "D6C3FB45-B90A-4795-A252-6403A784861F::";

	private final int m_BatchSize;
	/** Upper-cased unique name: {kind ("user" or "group"), unique name, login name, auth name}. */
	private final Map m_Entries = new LinkedHashMap();
	/** Upper-cased group unique name: the upper-cased unique names of its members. */
	private final Map m_Members = new HashMap();
	private final Map m_Signatures = new HashMap();
	/** The next entry each kind of call hands out. */
	private final Map m_Cursors = new HashMap();

	public PTFileSyncProvider(String fileName, int batchSize)
	{
		m_BatchSize = Math.max(batchSize, 1);
		if (fileName == null || !new File(fileName).isFile())
			throw new PTException("The synchronization provider's file " + fileName + " does not exist.", -2147024894);
		List lines;
		try
		{
			lines = Files.readAllLines(new File(fileName).toPath(), StandardCharsets.UTF_8);
		}
		catch (IOException e)
		{
			throw new PTException(e, "The synchronization provider cannot read " + fileName + ".", -2147024894);
		}
		for (int i = 0; i < lines.size(); i++)
		{
			String line = ((String) lines.get(i)).trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			String[] f = (line + "|||").split("\\|", -1);
			String key = f[1].trim().toUpperCase();
			if (f[0].equals("user") || f[0].equals("group"))
				m_Entries.put(key, new String[] {f[0], f[1].trim(), f[2].trim(), f[3].trim()});
			else if (f[0].equals("member"))
				Members(key).add(f[2].trim().toUpperCase());
			else if (f[0].equals("signature"))
				m_Signatures.put(key, f[2].trim());
			else
				throw new PTException("Line " + (i + 1) + " of " + fileName + " is not a user, group, member or signature: " + line, -2147024809);
		}
	}

	private List Members(String groupKey)
	{
		List members = (List) m_Members.get(groupKey);
		if (members == null)
			m_Members.put(groupKey, members = new ArrayList());
		return members;
	}

	public IMemberList GetGroups()
	{
		return Next("groups", All("group"));
	}

	public IMemberList GetUsers()
	{
		return Next("users", All("user"));
	}

	/** Null for a group the file does not name. */
	public IMemberList GetMembers(String groupName)
	{
		int delimiter = groupName.indexOf("::");
		String key = (delimiter < 0 ? groupName : groupName.substring(0, delimiter)).toUpperCase();
		String stored = delimiter < 0 ? null : groupName.substring(delimiter + 2);
		String[] group = (String[]) m_Entries.get(key);
		if (group == null || !group[0].equals("group"))
			return null;
		List entries = new ArrayList();
		String signature = (String) m_Signatures.get(key);
		if (signature != null)
			entries.add(new String[] {"user", SIGNATURE_MEMBER + signature, "signature", ""});
		if (signature == null || !signature.equals(stored))
		{
			List members = Members(key);
			for (int i = 0; i < members.size(); i++)
			{
				String[] member = (String[]) m_Entries.get(members.get(i));
				entries.add(member != null ? member : new String[] {"user", (String) members.get(i), "", ""});
			}
		}
		return Next("members of " + key, entries);
	}

	private List All(String kind)
	{
		List entries = new ArrayList();
		for (Object e : m_Entries.values())
		{
			if (((String[]) e)[0].equals(kind))
				entries.add(e);
		}
		return entries;
	}

	/** The next batch of the entries for this kind of call; after the last one the call starts again. */
	private IMemberList Next(String call, List entries)
	{
		Integer cursor = (Integer) m_Cursors.get(call);
		int start = cursor == null ? 0 : cursor.intValue();
		int end = Math.min(start + m_BatchSize, entries.size());
		boolean more = end < entries.size();
		if (more)
			m_Cursors.put(call, Integer.valueOf(end));
		else
			m_Cursors.remove(call);
		return new MemberList(entries.subList(start, end), more);
	}

	public void Shutdown()
	{
		m_Cursors.clear();
	}

	private static class MemberList implements IMemberList
	{
		private final List m_Entries;
		private final boolean m_More;

		MemberList(List entries, boolean more)
		{
			m_Entries = new ArrayList(entries);
			m_More = more;
		}

		private String Field(int index, int field)
		{
			return ((String[]) m_Entries.get(index))[field];
		}

		public int GetCount()
		{
			return m_Entries.size();
		}

		public boolean IsGroup(int index)
		{
			return Field(index, 0).equals("group");
		}

		public String GetUniqueName(int index)
		{
			return Field(index, 1);
		}

		public String GetLoginName(int index)
		{
			return Field(index, 2);
		}

		public String GetAuthName(int index)
		{
			return Field(index, 3);
		}

		public boolean HasMore()
		{
			return m_More;
		}
	}
}
