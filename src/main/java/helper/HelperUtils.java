package helper;

import collections.HelperHandler;

import intradoc.common.ExecutionContext;
import intradoc.common.IdcDateFormat;
import intradoc.common.LocaleUtils;
import intradoc.common.ScriptInfo;
import intradoc.common.ServiceException;
import intradoc.common.SystemUtils;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.FieldInfo;
import intradoc.data.ResultSet;
import intradoc.data.ResultSetUtils;
import intradoc.data.Workspace;
import intradoc.server.Service;
import intradoc.server.ServiceData;
import intradoc.server.ServiceManager;
import intradoc.shared.PluginFilters;
import intradoc.shared.SharedObjects;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Static helpers shared by the folders classes, the install filter and the background threads:
 * running a service inside the current request, database checks, and copying between result
 * sets and binders.
 */
public class HelperUtils
{
	/**
	 * Runs the named service in this process on the given binder, as a child of parent (which
	 * may be null), and returns the child service. The child uses ws, or the parent's workspace
	 * when ws is null. It shares the parent's "sharedObjects" and condition variables, plus the
	 * condition variables named in condVars. With bSecure set it runs as the parent's user and
	 * passes the global security check. A failure of the child is thrown, except the status
	 * codes -64 to -66, which only end the child.
	 */
	public static Service executeService(String svc, Service parent, Workspace ws,
		DataBinder binder, boolean bSecure, String[] condVars)
		throws DataException, ServiceException
	{
		ServiceData serviceData = ServiceManager.getFullService(svc);
		if (serviceData == null)
		{
			// An unknown service name fails before anything is created.
			throw new ServiceException(LocaleUtils.encodeMessage("csNoServiceDefined", null, svc));
		}
		if (ws == null && parent != null)
		{
			ws = parent.getWorkspace();
		}

		DataBinder parentBinder = parent == null ? null : parent.getBinder();
		// Lets the child parse and format dates as the request does. This is skipped when the
		// child shares the parent's binder.
		if (parentBinder != null && parentBinder != binder)
		{
			binder.m_checkLocalLocalization = parentBinder.m_checkLocalLocalization;
			binder.m_localeDateFormat = parentBinder.m_localeDateFormat;
			binder.m_blDateFormat = parentBinder.m_blDateFormat;
		}

		// ws may still be null here when neither ws nor a parent was given.
		Service service = ServiceManager.createService(serviceData.m_classID, ws, null, binder, serviceData);

		// A new list: the parent's variables first, then condVars, without duplicates. Names the
		// child adds do not reach the parent's list.
		Vector vars = new Vector();
		if (parent != null)
		{
			Object shared = parent.getCachedObject("sharedObjects");
			if (shared != null)
			{
				service.setCachedObject("sharedObjects", shared);
			}
			addNames(vars, parent.getCachedObject("ConditionVariables"));
		}
		addNames(vars, condVars);
		service.setCachedObject("ConditionVariables", vars);

		// Without bSecure or a parent, no user is set here and no global security check runs.
		if (bSecure && parent != null)
		{
			service.setUserData(parent.getUserData());
		}

		service.setSendFlags(true, true);
		service.initDelegatedObjects();
		if (bSecure && parent != null)
		{
			// Needs the user set above, so it must follow setUserData.
			service.globalSecurityCheck();
		}

		boolean bError = false;
		try
		{
			service.preActions();
			service.doActions();
			service.postActions();
		}
		catch (ServiceException e)
		{
			bError = true;
			int code = e.m_errorCode;
			// Any other error cleans up as failed and is thrown without updating subject
			// information.
			if (code != -64 && code != -65 && code != -66)
			{
				service.cleanUp(true);
				throw e;
			}
		}
		// Runs after a swallowed -64 to -66 error too, and then cleanUp is told of the error.
		service.updateSubjectInformation(true);
		service.cleanUp(bError);
		return service;
	}

	/**
	 * Adds the condition variable names held in names (a Vector or a String[]) to vars.
	 */
	static void addNames(Vector vars, Object names)
	{
		// Other types, null included, add nothing. Order is kept and equal names are added once.
		if (names instanceof Vector)
		{
			Vector v = (Vector)names;
			for (int i = 0; i < v.size(); i++)
			{
				if (!vars.contains(v.elementAt(i)))
				{
					vars.addElement(v.elementAt(i));
				}
			}
		}
		else if (names instanceof String[])
		{
			String[] list = (String[])names;
			for (int i = 0; i < list.length; i++)
			{
				if (!vars.contains(list[i]))
				{
					vars.addElement(list[i]);
				}
			}
		}
	}

	/**
	 * True when the table has the column, in any case.
	 */
	public static boolean hasField(Workspace ws, String table, String column)
		throws DataException
	{
		FieldInfo[] fields = ws.getColumnList(table);
		// A table with no column list counts as lacking the column.
		if (fields == null)
		{
			return false;
		}
		for (int i = 0; i < fields.length; i++)
		{
			if (fields[i].m_name.equalsIgnoreCase(column))
			{
				return true;
			}
		}
		return false;
	}

	public static boolean doesTableExist(Workspace ws, String table)
	{
		return HelperHandler.doesTableExist(ws, table);
	}

	/**
	 * The SQL expression for the upper case of x.
	 */
	public static String getUpper(String x)
	{
		// x goes into the SQL as given, so it must be a column or an expression, not a value.
		return "UPPER(" + x + ")";
	}

	/**
	 * Columns (without table prefix) that the database keeps in upper case already, so that a
	 * case-insensitive comparison need not wrap them in upper(): the comma-separated
	 * configuration value UpperCaseColumns. Null when it is not set.
	 */
	public static Set getUpperCaseColumns()
	{
		String list = SharedObjects.getEnvironmentValue("UpperCaseColumns");
		if (list == null || list.trim().length() == 0)
		{
			return null;
		}
		Set columns = new HashSet();
		// Commas and spaces both separate names. For example, "dDocName, dSecurityGroup" gives two
		// names. They are kept as written and looked up with case.
		StringTokenizer st = new StringTokenizer(list, ", ");
		while (st.hasMoreTokens())
		{
			columns.add(st.nextToken());
		}
		return columns;
	}

	/**
	 * Gives a binder made for a sub-request the environment (request headers) and date settings
	 * of the request binder; environment values already set in it are kept.
	 */
	public static void setBinderHeaders(DataBinder to, DataBinder from)
	{
		Properties env = from.getEnvironment();
		if (env != null)
		{
			for (Enumeration e = env.keys(); e.hasMoreElements(); )
			{
				String key = (String)e.nextElement();
				// Values already in the target win; the date settings below are always
				// overwritten.
				if (to.getEnvironmentValue(key) == null)
				{
					to.setEnvironmentValue(key, env.getProperty(key));
				}
			}
		}
		to.m_checkLocalLocalization = from.m_checkLocalLocalization;
		to.m_localeDateFormat = from.m_localeDateFormat;
		to.m_blDateFormat = from.m_blDateFormat;
	}

	/**
	 * Copies the values of the result set's current row (the first row when none is current)
	 * into the binder's local data, for the locals not defined yet.
	 *
	 * @param fields the columns to copy; null for all
	 * @param prefix put before each column name to give the local's name; null for none
	 * @param bEmptyIsUndefined a local holding "" counts as not defined
	 * @param bSkipEmpty empty values are not copied
	 */
	public static void fillInLocalIfNotDefinedFromResultSet(DataBinder binder, ResultSet rs,
		String[] fields, String prefix, boolean bEmptyIsUndefined, boolean bSkipEmpty)
	{
		if (!toCurrentRow(rs))
		{
			return;
		}
		for (int i = 0; i < rs.getNumFields(); i++)
		{
			String name = rs.getFieldName(i);
			// Field names are matched ignoring case.
			if (fields != null && !contains(fields, name))
			{
				continue;
			}
			String value = rs.getStringValue(i);
			// Null values are never copied, even without bSkipEmpty.
			if (value == null || (bSkipEmpty && value.length() == 0))
			{
				continue;
			}
			// With prefix "parent_", column dID fills the local parent_dID.
			String key = prefix == null ? name : prefix + name;
			String old = binder.getLocal(key);
			if (old == null || (bEmptyIsUndefined && old.length() == 0))
			{
				binder.putLocal(key, value);
			}
		}
	}

	/**
	 * Copies the values of the result set's current row (the first row when none is current)
	 * into the binder's local data.
	 */
	public static void fillInLocalFromResultSet(DataBinder binder, ResultSet rs)
	{
		if (!toCurrentRow(rs))
		{
			return;
		}
		for (int i = 0; i < rs.getNumFields(); i++)
		{
			String value = rs.getStringValue(i);
			if (value != null)
			{
				binder.putLocal(rs.getFieldName(i), value);
			}
		}
	}

	/**
	 * A new binder whose local data is the current row of the result set.
	 */
	public static DataBinder getDataBinderFromResultSet(DataResultSet drs)
	{
		DataBinder binder = new DataBinder();
		fillInLocalFromResultSet(binder, drs);
		return binder;
	}

	/**
	 * False for a null or empty set. Otherwise it may leave the set on its first row.
	 */
	static boolean toCurrentRow(ResultSet rs)
	{
		if (rs == null)
		{
			return false;
		}
		return rs.isRowPresent() || rs.first();
	}

	static boolean contains(String[] list, String name)
	{
		for (int i = 0; i < list.length; i++)
		{
			if (list[i].equalsIgnoreCase(name))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Moves the result set to its first row whose columns hold all the given values. False, and
	 * no row current, when none does.
	 */
	public static boolean find(DataResultSet drs, Properties values)
		throws DataException
	{
		Vector keys = new Vector();
		for (Enumeration e = values.keys(); e.hasMoreElements(); )
		{
			keys.addElement(e.nextElement());
		}
		int[] index = new int[keys.size()];
		for (int i = 0; i < index.length; i++)
		{
			// Every key must be a column, or DataException is thrown before any row is read.
			index[i] = ResultSetUtils.getIndexMustExist(drs, (String)keys.elementAt(i));
		}
		for (boolean bRow = drs.first(); bRow; bRow = drs.next())
		{
			boolean bMatch = true;
			for (int i = 0; i < index.length && bMatch; i++)
			{
				String value = values.getProperty((String)keys.elementAt(i));
				// Exact, case-sensitive comparison. Empty values match the first row.
				bMatch = value.equals(drs.getStringValue(index[i]));
			}
			if (bMatch)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * The result set that holds the rows: ResultSetWrapper.appendResultSet switches the date
	 * format of the very set it appends, so this is the set itself.
	 */
	public static ResultSet getDataResultSet(ResultSet rs)
	{
		// Returns its argument unchanged.
		return rs;
	}

	public static void setDateFormat(ResultSet rs, IdcDateFormat fmt)
	{
		if (rs != null)
		{
			rs.setDateFormat(fmt);
		}
	}

	/**
	 * Runs before each folders script function: the "executeFunctionBegin" filters see the
	 * function as the cached objects "ScriptFunctionInfo" and "ScriptFunctionArgs". A filter that
	 * returns 1 (finished) has computed the result into the last slot of the arguments; that
	 * result is returned and replaces the function's own evaluation. Null otherwise.
	 */
	public static Object[] executeFunctionBegin(ScriptInfo info, Object[] args, ExecutionContext context)
		throws DataException, ServiceException
	{
		int ret = runFunctionFilter("executeFunctionBegin", info, args, context);
		if (ret == 1)
		{
			// args must have at least one slot, since its last slot holds the filter's result.
			return new Object[] { args[args.length - 1] };
		}
		return null;
	}

	/**
	 * Runs after each folders script function, with the result in the last slot of the
	 * arguments: the "executeFunctionEnd" filters, which may change it.
	 */
	public static void executeFunctionEnd(ScriptInfo info, Object[] args, ExecutionContext context)
		throws DataException, ServiceException
	{
		runFunctionFilter("executeFunctionEnd", info, args, context);
	}

	/**
	 * Outside a Service the filters get a null workspace and binder. The cached objects stay set
	 * until the next function replaces them.
	 */
	static int runFunctionFilter(String hook, ScriptInfo info, Object[] args, ExecutionContext context)
		throws DataException, ServiceException
	{
		Workspace ws = null;
		DataBinder binder = null;
		if (context instanceof Service)
		{
			ws = ((Service)context).getWorkspace();
			binder = ((Service)context).getBinder();
		}
		context.setCachedObject("ScriptFunctionInfo", info);
		context.setCachedObject("ScriptFunctionArgs", args);
		return PluginFilters.filter(hook, ws, binder, context);
	}

	public static String getProductVersionInfo()
	{
		return SystemUtils.getProductVersionInfo();
	}
}
