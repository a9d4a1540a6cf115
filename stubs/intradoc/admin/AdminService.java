// Host stand-in: the administration service; here only its list of variables a request may not set.
package intradoc.admin;

import intradoc.server.Service;

public class AdminService extends Service
{
	/** Environment values that are never copied into a request's local data. */
	public static final String[] UNSETTABLE_VARS = { "IdcService", "dUser", "DataDir", "IntradocDir",
		"StatusCode", "StatusMessage", "UserDateFormat", "UserTimeZone", "UserLocale" };

	public AdminService()
	{
	}
}
