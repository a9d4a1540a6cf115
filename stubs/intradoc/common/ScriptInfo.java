// Host stand-in: what the script engine knows of one script function or variable.
package intradoc.common;

public class ScriptInfo
{
	/** The function or variable name. */
	public String m_key;
	/** Its definition row (an int[] from the extension's definition table). */
	public Object m_entry;
	/** The extension that defines it. */
	public ScriptExtensionsAdaptor m_extension;

	public ScriptInfo()
	{
	}

	public ScriptInfo(String key, Object entry, ScriptExtensionsAdaptor extension)
	{
		m_key = key;
		m_entry = entry;
		m_extension = extension;
	}
}
