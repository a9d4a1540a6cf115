// Host stand-in: the server-wide shared state (environment, named tables, named objects, option lists).
package intradoc.shared;

import intradoc.common.StringUtils;
import intradoc.data.DataResultSet;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * One instance per JVM. The environment holds the configuration (the component's defaults, then
 * the runner's settings). Tables are kept as given, cursor included, so every caller shares the
 * same result set object.
 */
public class SharedObjects
{
	protected static Properties m_environment = new Properties();
	protected static Hashtable m_tables = new Hashtable();
	protected static Hashtable m_objects = new Hashtable();
	protected static Hashtable m_optLists = new Hashtable();

	public static Properties getEnvironment()
	{
		return m_environment;
	}

	public static String getEnvironmentValue(String key)
	{
		if (key == null)
		{
			return null;
		}
		return m_environment.getProperty(key);
	}

	public static void putEnvironmentValue(String key, String value)
	{
		if (key == null)
		{
			return;
		}
		if (value == null)
		{
			m_environment.remove(key);
		}
		else
		{
			m_environment.put(key, value);
		}
	}

	public static boolean getEnvValueAsBoolean(String key, boolean defValue)
	{
		String value = getEnvironmentValue(key);
		if (value == null || value.trim().length() == 0)
		{
			return defValue;
		}
		return StringUtils.convertToBool(value.trim(), defValue);
	}

	public static int getEnvironmentInt(String key, int defValue)
	{
		String value = getEnvironmentValue(key);
		if (value == null)
		{
			return defValue;
		}
		try
		{
			return Integer.parseInt(value.trim());
		}
		catch (NumberFormatException e)
		{
			return defValue;
		}
	}

	public static DataResultSet getTable(String name)
	{
		if (name == null)
		{
			return null;
		}
		return (DataResultSet)m_tables.get(name);
	}

	public static void putTable(String name, DataResultSet table)
	{
		if (table == null)
		{
			m_tables.remove(name);
		}
		else
		{
			m_tables.put(name, table);
		}
	}

	public static void removeTable(String name)
	{
		m_tables.remove(name);
	}

	public static Object getObject(String category, String name)
	{
		Hashtable objects = (Hashtable)m_objects.get(category);
		if (objects == null || name == null)
		{
			return null;
		}
		return objects.get(name);
	}

	public static void putObject(String category, String name, Object obj)
	{
		synchronized (m_objects)
		{
			Hashtable objects = (Hashtable)m_objects.get(category);
			if (objects == null)
			{
				objects = new Hashtable();
				m_objects.put(category, objects);
			}
			if (obj == null)
			{
				objects.remove(name);
			}
			else
			{
				objects.put(name, obj);
			}
		}
	}

	/** The values of an option list (see MetaFieldUtils.setOptionList); null when it is not defined. */
	public static Vector getOptList(String key)
	{
		if (key == null)
		{
			return null;
		}
		return (Vector)m_optLists.get(key);
	}

	public static void putOptList(String key, Vector options)
	{
		if (options == null)
		{
			m_optLists.remove(key);
		}
		else
		{
			m_optLists.put(key, options);
		}
	}
}
