// Host stand-in: typed reads of binder values.
package intradoc.server;

import intradoc.common.StringUtils;
import intradoc.data.DataBinder;

public class DataUtils
{
	/** The binder's value (local data, result sets, environment) as a boolean; defValue when absent. */
	public static boolean getBoolean(DataBinder binder, String key, boolean defValue)
	{
		String value = binder.getAllowMissing(key);
		if (value == null || value.trim().length() == 0)
		{
			return defValue;
		}
		return StringUtils.convertToBool(value.trim(), defValue);
	}
}
