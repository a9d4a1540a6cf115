// Host stand-in: the context that code runs in, holding named cached objects.
package intradoc.common;

public interface ExecutionContext
{
	public Object getCachedObject(String key);

	public void setCachedObject(String key, Object obj);
}
