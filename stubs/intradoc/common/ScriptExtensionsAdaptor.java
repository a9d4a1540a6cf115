// Host stand-in: base class of script extensions (script functions and variables defined in Java).
package intradoc.common;

/**
 * A subclass fills the name tables and the matching definition tables (one int[] row per name)
 * and answers evaluateFunction / evaluateValue. For a function, args holds the arguments and one
 * more slot for the result.
 */
public class ScriptExtensionsAdaptor
{
	public String[] m_variableTable;
	public int[][] m_variableDefinitionTable;
	public String[] m_functionTable;
	public int[][] m_functionDefinitionTable;

	public ScriptExtensionsAdaptor()
	{
	}

	/** The function of that name, or null when this extension has none. */
	public ScriptInfo getFunctionInfo(String name)
	{
		return find(name, m_functionTable, m_functionDefinitionTable);
	}

	/** The variable of that name, or null when this extension has none. */
	public ScriptInfo getVariableInfo(String name)
	{
		return find(name, m_variableTable, m_variableDefinitionTable);
	}

	protected ScriptInfo find(String name, String[] names, int[][] defs)
	{
		if (name == null || names == null || defs == null)
		{
			return null;
		}
		for (int i = 0; i < names.length && i < defs.length; i++)
		{
			if (name.equals(names[i]))
			{
				return new ScriptInfo(name, defs[i], this);
			}
		}
		return null;
	}

	/** Puts the result in args[args.length - 1]; false when the function is not this extension's. */
	public boolean evaluateFunction(ScriptInfo info, Object[] args, ExecutionContext context)
		throws ServiceException
	{
		return false;
	}

	/** Puts the value in stringValues[0] (or boolValues[0] when conditional); false when unknown. */
	public boolean evaluateValue(ScriptInfo info, boolean[] boolValues, String[] stringValues,
		ExecutionContext context, boolean isConditional)
		throws ServiceException
	{
		return false;
	}
}
