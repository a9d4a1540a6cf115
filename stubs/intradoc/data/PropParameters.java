// Host stand-in: query parameters taken from a Properties table.
package intradoc.data;

import java.util.Properties;

public class PropParameters implements Parameters
{
	public Properties m_properties;

	public PropParameters(Properties props)
	{
		m_properties = props == null ? new Properties() : props;
	}

	/** The value, or null when there is none. */
	public String get(String key)
		throws DataException
	{
		if (key == null)
		{
			return null;
		}
		Object value = m_properties.get(key);
		if (value == null)
		{
			return m_properties.getProperty(key);
		}
		return value.toString();
	}

	public String getSystem(String key)
		throws DataException
	{
		return get(key);
	}
}
