// Host stand-in: conversions of script values.
package intradoc.common;

import java.util.Date;

public class ScriptUtils
{
	/** The value as text: "" for null, dates in the default format. */
	public static String getDisplayString(Object obj, ExecutionContext cxt)
	{
		if (obj == null)
		{
			return "";
		}
		if (obj instanceof Date)
		{
			return LocaleResources.m_defaultFormat.format((Date)obj);
		}
		if (obj instanceof Boolean)
		{
			return ((Boolean)obj).booleanValue() ? "1" : "0";
		}
		return obj.toString();
	}

	/** The value as a number: numbers as they are, booleans 1/0, text parsed (0 when it is not a number). */
	public static long getLongVal(Object obj, ExecutionContext cxt)
	{
		if (obj == null)
		{
			return 0;
		}
		if (obj instanceof Number)
		{
			return ((Number)obj).longValue();
		}
		if (obj instanceof Boolean)
		{
			return ((Boolean)obj).booleanValue() ? 1 : 0;
		}
		if (obj instanceof Date)
		{
			return ((Date)obj).getTime();
		}
		String str = obj.toString().trim();
		if (str.length() == 0)
		{
			return 0;
		}
		try
		{
			return Long.parseLong(str);
		}
		catch (NumberFormatException e)
		{
			try
			{
				return (long)Double.parseDouble(str);
			}
			catch (NumberFormatException e2)
			{
				return 0;
			}
		}
	}
}
