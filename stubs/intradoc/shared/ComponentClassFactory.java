// Host stand-in: creates the instance of a server class by its class name.
package intradoc.shared;

import intradoc.common.ServiceException;

public class ComponentClassFactory
{
	/**
	 * A new instance of className (name is the class's role, e.g. "IdcExtendedLoader"). The error
	 * message is thrown, as a ServiceException, when the instance cannot be made.
	 */
	public static Object createClassInstance(String name, String className, String errMsg)
		throws ServiceException
	{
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
