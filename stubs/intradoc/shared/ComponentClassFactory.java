// Host stand-in: creates the instance of a server class by its class name.
package intradoc.shared;

import intradoc.common.ServiceException;
import intradoc.server.ResourceLoader;
import java.util.Hashtable;
import java.util.Vector;

public class ComponentClassFactory
{
	/** Class role -> the class a component registers in its place (classes resource: class, location). */
	protected static Hashtable m_aliases = new Hashtable();

	public static void loadAliases(Vector blocks)
	{
		for (int i = 0; i < blocks.size(); i++)
		{
			Vector block = (Vector)blocks.elementAt(i);
			m_aliases.put(ResourceLoader.getValue(block, "class"), ResourceLoader.getValue(block, "location"));
		}
	}

	/**
	 * A new instance of className, or of the class registered for the role name (e.g. "SearchManager").
	 * The error message is thrown, as a ServiceException, when the instance cannot be made.
	 */
	public static Object createClassInstance(String name, String className, String errMsg)
		throws ServiceException
	{
		if (m_aliases.get(name) != null)
		{
			className = (String)m_aliases.get(name);
		}
		try
		{
			return Class.forName(className).getDeclaredConstructor().newInstance();
		}
		catch (Exception e)
		{
			throw new ServiceException(errMsg + (errMsg != null && errMsg.startsWith("!") ? "," + className : ""), e);
		}
	}
}
