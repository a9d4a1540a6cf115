// Host stand-in: the registry of providers.
package intradoc.provider;

import java.util.Hashtable;

public class Providers
{
	protected static Hashtable m_providers = new Hashtable();

	public static void addProvider(String name, Provider provider)
	{
		m_providers.put(name, provider);
	}

	public static Provider getProvider(String name)
	{
		return (Provider)m_providers.get(name);
	}

	/**
	 * Does nothing in this stub; the host's version releases the providers' database connections.
	 */
	public static void releaseConnections()
	{
	}
}
