// Stand-in for the portal platform's card (the platform is absent): a row of PTCARDS (class 18);
// its card settings are kept as text in CARDSETTINGS, a list as "v,v" (setting 3: its folders).
// A new card has no row until it is stored.
package com.lansadex.server.impl.directory;

import com.lansadex.openfoundation.util.IXPPropertyBag;
import com.lansadex.server.IPTCard;
import com.lansadex.server.IPTPersist;
import com.lansadex.server.IPTTempfile;
import com.lansadex.server.PortalObjectsFactory;
import com.lansadex.server.impl.core.PTServerObject;
import com.lansadex.server.impl.core.PTSession;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

public class PTCard extends PTServerObject implements IPTCard, IPTPersist
{
	private boolean m_New = false;
	private boolean m_Dirty = false;

	PTCard(PTSession session, int cardID)
	{
		super(session, 18, "PTCARDS", cardID);
	}

	private PTCard(PTSession session, int newID, Map row)
	{
		super(session, 18, "PTCARDS", newID, row);
		m_New = true;
		m_Dirty = true;
	}

	/** A new card; it has no row until it is stored. */
	static PTCard NewCard(PTSession session, int newID)
	{
		Map row = new LinkedHashMap();
		row.put("OBJECTID", Integer.valueOf(newID));
		row.put("NAME", "");
		row.put("OWNERID", Integer.valueOf(session.GetUserID()));
		return new PTCard(session, newID, row);
	}

	/** Sets a column and marks the card changed. */
	void Change(String column, Object value)
	{
		Set(column, value);
		m_Dirty = true;
	}

	public boolean GetDirty()
	{
		return m_Dirty;
	}

	public void SetDirty(boolean dirty)
	{
		m_Dirty = dirty;
	}

	public String GetDocumentURL()
	{
		return Str("DOCUMENTURL");
	}

	/** 0 when the setting is not set. */
	public int GetCardSettingsAsInt(int setting)
	{
		Object value = PTCatalog.ParseSettings(Str("CARDSETTINGS")).get(Integer.valueOf(setting));
		return value == null ? 0 : Integer.parseInt(((String) value).split(",")[0]);
	}

	public void SetCardSettings(int setting, int value)
	{
		SetCardSetting(setting, String.valueOf(value));
	}

	public void SetCardSettings(int setting, int[] values)
	{
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < values.length; i++)
			text.append(i == 0 ? "" : ",").append(values[i]);
		SetCardSetting(setting, text.toString());
	}

	private void SetCardSetting(int setting, String value)
	{
		Map settings = PTCatalog.ParseSettings(Str("CARDSETTINGS"));
		settings.put(Integer.valueOf(setting), value);
		Change("CARDSETTINGS", PTCatalog.FormatSettings(settings));
	}

	public void SetCrawlerID(int crawlerID)
	{
		Change("CRAWLERID", Integer.valueOf(crawlerID));
	}

	public void SetContentLanguage(String language)
	{
		Change("CONTENTLANGUAGE", language);
	}

	public void SetCrawlerTag(String tag)
	{
		Change("CRAWLERTAG", tag);
	}

	/** Takes the file's name, size and time of last change; the card is then dirty. */
	void ReadDocument(File file)
	{
		Change("NAME", file.getName());
		Change("DOCUMENTSIZE", Long.valueOf(file.length()));
		Change("DOCUMENTMODIFIED", Long.valueOf(file.lastModified()));
	}

	/** Whether the file's size or time of last change differ from those last read. */
	boolean DocumentChanged(File file)
	{
		return !String.valueOf(file.length()).equals(Str("DOCUMENTSIZE")) || !String.valueOf(file.lastModified()).equals(Str("DOCUMENTMODIFIED"));
	}

	String IndexFilePath()
	{
		return Str("INDEXFILE");
	}

	public IPTTempfile GetIndexFile()
	{
		return new PTTempfile(this);
	}

	public void Store()
	{
		if (m_New)
		{
			PTCatalog.InsertRow("PTCARDS", m_Row);
			m_New = false;
		}
		super.Store();
		m_Dirty = false;
	}

	public IXPPropertyBag GetDocumentLocation()
	{
		IXPPropertyBag location = PortalObjectsFactory.CreatePropertyBag();
		location.Write("PTC_UNIQUE", GetDocumentURL());
		return location;
	}

	public int GetDocumentTypeID()
	{
		return Int("DOCUMENTTYPEID");
	}

	public int GetDataSourceID()
	{
		return Int("DATASOURCEID");
	}

	public IXPPropertyBag GetPropertyValues()
	{
		IXPPropertyBag properties = PortalObjectsFactory.CreatePropertyBag();
		Save(properties);
		return properties;
	}

	/** Writes the card's properties (its name, description and document URL) to the bag. */
	public void Save(IXPPropertyBag properties)
	{
		properties.Write("NAME", GetName());
		properties.Write("DESCRIPTION", GetDescription());
		properties.Write("DOCUMENTURL", GetDocumentURL());
	}
}
