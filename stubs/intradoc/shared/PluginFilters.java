// Host stand-in: runs the filter classes that the loaded resources register for a hook, in order.
package intradoc.shared;

import intradoc.common.ExecutionContext;
import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.Workspace;
import intradoc.server.ResourceLoader;
import java.util.Hashtable;
import java.util.Vector;

public class PluginFilters
{
	/** hook -> Vector of String[]{class name, parameter}. */
	protected static Hashtable m_filters = new Hashtable();

	/** Adds the registrations of a filter resource (blocks of filter, class, parameter). */
	public static void loadFilters(Vector blocks)
	{
		for (int i = 0; i < blocks.size(); i++)
		{
			Vector block = (Vector)blocks.elementAt(i);
			String hook = ResourceLoader.getValue(block, "filter");
			Vector list = (Vector)m_filters.get(hook);
			if (list == null)
			{
				list = new Vector();
				m_filters.put(hook, list);
			}
			String[] entry = { ResourceLoader.getValue(block, "class"), ResourceLoader.getValue(block, "parameter") };
			boolean found = false;
			for (int j = 0; j < list.size(); j++)
			{
				found |= java.util.Arrays.equals((String[])list.elementAt(j), entry);
			}
			if (!found)
			{
				list.addElement(entry);
			}
		}
	}

	/** Returns -1 (abort) or 1 (finished) as soon as a filter does, else 0 (continue). */
	public static int filter(String hook, Workspace ws, DataBinder binder, ExecutionContext cxt)
		throws DataException, ServiceException
	{
		Vector list = (Vector)m_filters.get(hook);
		if (list == null)
		{
			return 0;
		}
		for (int i = 0; i < list.size(); i++)
		{
			String[] entry = (String[])list.elementAt(i);
			FilterImplementor impl;
			try
			{
				impl = (FilterImplementor)Class.forName(entry[0]).getDeclaredConstructor().newInstance();
			}
			catch (Exception e)
			{
				throw new ServiceException("!csFilterClassNotFound," + entry[0], e);
			}
			Object prior = cxt == null ? null : cxt.getCachedObject("filterParameter");
			if (cxt != null)
			{
				cxt.setCachedObject("filterParameter", entry[1]);
			}
			int ret = impl.doFilter(ws, binder, cxt);
			if (cxt != null)
			{
				cxt.setCachedObject("filterParameter", prior);
			}
			if (ret != 0)
			{
				return ret;
			}
		}
		return 0;
	}
}
