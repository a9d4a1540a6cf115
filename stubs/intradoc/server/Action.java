// Host stand-in: one action of a service definition (a Java method on a handler, or a named query).
package intradoc.server;

import java.util.Vector;

public class Action
{
	public static final int JAVA = 3;
	public static final int SELECT = 5;
	public static final int EXECUTE = 2;

	public int m_type;
	public String m_function;
	public String m_resultSetName;
	public Vector m_params = new Vector();

	public Action(int type, String function)
	{
		m_type = type;
		m_function = function;
	}

	public String getParamAt(int index)
	{
		if (index < 0 || index >= m_params.size())
		{
			return null;
		}
		return (String)m_params.elementAt(index);
	}

	public int getNumParams()
	{
		return m_params.size();
	}

	public Vector getParams()
	{
		return m_params;
	}
}
