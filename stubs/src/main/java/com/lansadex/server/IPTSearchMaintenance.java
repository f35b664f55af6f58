// Stand-in for the portal platform's IPTSearchMaintenance (the platform is absent): the search
// maintenance object (global object 11) and its numbered settings.
package com.lansadex.server;

import com.lansadex.openfoundation.util.XPDateTime;

public interface IPTSearchMaintenance
{
	/** 0 when the setting is not set. */
	int GetSettingAsInt(int setting);

	/** Null when the setting is not set. */
	XPDateTime GetSettingAsXPDateTime(int setting);

	void SetSetting(int setting, int value);

	void SetSetting(int setting, XPDateTime value);
}
