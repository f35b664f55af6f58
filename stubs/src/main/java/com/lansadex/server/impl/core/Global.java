// Stand-in for the portal platform's global helpers (the platform is absent).
package com.lansadex.server.impl.core;

import com.lansadex.openfoundation.util.XPArrayList;
import com.lansadex.openfoundation.util.XPDateTime;
import com.lansadex.openkernel.db.IOKDBResultSet;
import com.lansadex.openkernel.impl.db.OKDBRow;

import java.util.Calendar;

public class Global
{
	/** The date that means "none": 1 January 1900. */
	public static final XPDateTime INVALID_DATE = new XPDateTime(-2208988800000L);

	/** While false, saving user group properties does not mark the groups in PTUSERGROUPPROPMAP. */
	public static boolean PT_UPDATE_USERGROUPPROPMAP = true;

	/** While false, changing a group's members does not clear its stored signature. */
	public static boolean PT_CLEAR_GROUP_SIGNATURE = true;

	/** Replaces {0}, {1}... with the arguments, plainly. */
	public static String ReplaceTokens(String text, Object... args)
	{
		for (int i = 0; args != null && i < args.length; i++)
			text = text.replace("{" + i + "}", String.valueOf(args[i]));
		return text;
	}

	/** "Error in <function>: <the exception's message>". */
	public static String DescribeFuncForError(Exception e, Object[] function)
	{
		return "Error in " + function[0] + ": " + e.getMessage();
	}

	/** The Integer elements of the list as an array. */
	public static int[] ConvertToIntArray(XPArrayList list)
	{
		int[] result = new int[list.GetSize()];
		for (int i = 0; i < result.length; i++)
			result[i] = ((Number) list.GetElement(i)).intValue();
		return result;
	}

	/** The result set by columns: [column][row]; values as read, whole numbers as Integer. */
	public static Object[][] InvertToPortalResultSet(IOKDBResultSet results)
	{
		int rows = results.GetNumRows();
		int columns = rows == 0 ? 0 : ((OKDBRow) results.GetRow(0)).GetColumnCount();
		Object[][] data = new Object[columns][rows];
		for (int r = 0; r < rows; r++)
		{
			OKDBRow row = (OKDBRow) results.GetRow(r);
			for (int c = 0; c < columns; c++)
			{
				Object v = row.Get(c);
				data[c][r] = (v instanceof Long || v instanceof Short || v instanceof Byte) ? Integer.valueOf(((Number) v).intValue()) : v;
			}
		}
		return data;
	}

	/**
	 * The time a number of units after the given one. Units: 1 seconds, 2 minutes, 3 hours, 4 days,
	 * 5 weeks, 6 months, 7 years; any other unit adds nothing.
	 */
	public static XPDateTime CalculateNextTime(int units, int number, XPDateTime from)
	{
		int[] fields = {-1, Calendar.SECOND, Calendar.MINUTE, Calendar.HOUR_OF_DAY, Calendar.DAY_OF_MONTH, Calendar.WEEK_OF_YEAR, Calendar.MONTH, Calendar.YEAR};
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(from.GetTimeInMilliSeconds());
		if (units > 0 && units < fields.length)
			c.add(fields[units], number);
		return new XPDateTime(c.getTimeInMillis());
	}

	/** The ids as a list of Integer. */
	public static XPArrayList ConvertToXPArrayList(int[] array)
	{
		XPArrayList list = new XPArrayList(array.length);
		for (int i = 0; i < array.length; i++)
			list.Add(Integer.valueOf(array[i]));
		return list;
	}
}
