// Host stand-in: the values a named query takes its parameters from.
package intradoc.data;

public interface Parameters
{
	public String get(String key)
		throws DataException;

	public String getSystem(String key)
		throws DataException;
}
