// Host stand-in: a named provider; the "SystemDatabase" provider hands out the workspace.
package intradoc.provider;

public class Provider
{
	protected String m_name;
	protected Object m_provider;

	public Provider(String name, Object provider)
	{
		m_name = name;
		m_provider = provider;
	}

	public Object getProvider()
	{
		return m_provider;
	}
}
