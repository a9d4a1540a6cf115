// Host stand-in: number parsing helpers.
package intradoc.common;

/**
 * Null or unparsable text gives the default.
 */
public class NumberUtils
{
	public static int parseInteger(String str, int defaultValue)
	{
		if (str == null)
		{
			return defaultValue;
		}
		try
		{
			return Integer.parseInt(str.trim());
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}
}
