// Host stand-in: a plain execution context backed by a Hashtable.
package intradoc.common;

import java.util.Hashtable;

/**
 * Caches named objects; a null key is ignored, and a null object removes its entry.
 */
public class ExecutionContextAdaptor implements ExecutionContext
{
	protected Hashtable m_cachedData = new Hashtable();

	public ExecutionContextAdaptor()
	{
	}

	public Object getCachedObject(String key)
	{
		if (key == null)
		{
			return null;
		}
		return m_cachedData.get(key);
	}

	public void setCachedObject(String key, Object obj)
	{
		if (key == null)
		{
			return;
		}
		if (obj == null)
		{
			m_cachedData.remove(key);
		}
		else
		{
			m_cachedData.put(key, obj);
		}
	}
}
