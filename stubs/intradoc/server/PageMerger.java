// Host stand-in: evaluates the few forms of server script the component uses.
package intradoc.server;

import intradoc.common.ExecutionContext;
import intradoc.common.ScriptExtensionsAdaptor;
import intradoc.common.ScriptInfo;
import intradoc.common.ScriptUtils;
import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.shared.DocumentPathBuilder;
import intradoc.shared.UserData;
import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Text outside <$ ... $> is kept as it is. Inside a tag:
 * - "include name" inserts the registered include of that name, itself evaluated;
 * - "name" is the binder's value (local data, then the current rows of its result sets, then its
 *   environment), else a variable of a registered script extension, else "" ("dUser" falls back
 *   to the context's user);
 * - "fn(arg, ...)" calls dateCurrent([days]), computeDocUrl([absolute]) or a function of a
 *   registered script extension. An argument is a "string" or 'string', a number, a variable
 *   name or another call.
 */
public class PageMerger
{
	protected static Vector m_extensions = new Vector();
	protected static Hashtable m_includes = new Hashtable();

	static
	{
		m_includes.put("extra_url_parameters", "");
	}

	protected DataBinder m_binder;
	protected ExecutionContext m_cxt;
	protected int m_includeDepth;

	public PageMerger(DataBinder binder, ExecutionContext cxt)
	{
		m_binder = binder;
		m_cxt = cxt;
	}

	/** Adds a script extension whose functions and variables scripts may use. */
	public static void registerScriptExtension(ScriptExtensionsAdaptor extension)
	{
		if (extension != null && !m_extensions.contains(extension))
		{
			m_extensions.addElement(extension);
		}
	}

	/** Defines (or redefines) an include. */
	public static void registerInclude(String name, String script)
	{
		m_includes.put(name, script == null ? "" : script);
	}

	public String evaluateScript(String script)
		throws IOException
	{
		try
		{
			return evaluate(script);
		}
		catch (ServiceException e)
		{
			throw new IOException(e.getMessage(), e);
		}
	}

	public String evaluateScriptReportError(String script)
		throws ServiceException
	{
		return evaluate(script);
	}

	/** Nothing is held between evaluations, so there is nothing to release. */
	public void releaseAllTemporary()
	{
		m_includeDepth = 0;
	}

	protected String evaluate(String script)
		throws ServiceException
	{
		if (script == null)
		{
			return "";
		}
		StringBuffer out = new StringBuffer();
		int pos = 0;
		while (pos < script.length())
		{
			int start = script.indexOf("<$", pos);
			if (start < 0)
			{
				out.append(script.substring(pos));
				break;
			}
			out.append(script.substring(pos, start));
			int end = findTagEnd(script, start + 2);
			if (end < 0)
			{
				throw new ServiceException("!csScriptTagNotClosed," + script);
			}
			out.append(evaluateTag(script.substring(start + 2, end).trim()));
			pos = end + 2;
		}
		return out.toString();
	}

	/** The index of the "$>" closing the tag, skipping quoted text; -1 when there is none. */
	protected int findTagEnd(String script, int pos)
	{
		char quote = 0;
		for (int i = pos; i < script.length(); i++)
		{
			char ch = script.charAt(i);
			if (quote != 0)
			{
				if (ch == '\\')
				{
					i++;
				}
				else if (ch == quote)
				{
					quote = 0;
				}
			}
			else if (ch == '"' || ch == '\'')
			{
				quote = ch;
			}
			else if (ch == '$' && i + 1 < script.length() && script.charAt(i + 1) == '>')
			{
				return i;
			}
		}
		return -1;
	}

	protected String evaluateTag(String tag)
		throws ServiceException
	{
		if (tag.length() == 0)
		{
			return "";
		}
		if (tag.startsWith("include ") || tag.startsWith("include\t"))
		{
			String name = tag.substring(8).trim();
			String include = (String)m_includes.get(name);
			if (include == null)
			{
				throw new ServiceException("!csScriptIncludeNotFound," + name);
			}
			if (m_includeDepth > 50)
			{
				throw new ServiceException("!csScriptIncludeTooDeep," + name);
			}
			m_includeDepth++;
			try
			{
				return evaluate(include);
			}
			finally
			{
				m_includeDepth--;
			}
		}
		// This stub parses only includes, variable names, quoted strings, whole numbers and
		// function calls, so a tag that opens with a keyword such as if, else or loop, or that
		// holds an operator, is thrown back as a syntax error here, unlike Idoc Script in the
		// content server, which evaluates conditionals, loops and operators.
		int[] pos = new int[] { 0 };
		Object value = parseExpression(tag, pos);
		skipSpace(tag, pos);
		if (pos[0] < tag.length())
		{
			throw new ServiceException("!csScriptSyntaxError," + tag);
		}
		return ScriptUtils.getDisplayString(value, m_cxt);
	}

	protected void skipSpace(String text, int[] pos)
	{
		while (pos[0] < text.length() && Character.isWhitespace(text.charAt(pos[0])))
		{
			pos[0]++;
		}
	}

	protected Object parseExpression(String text, int[] pos)
		throws ServiceException
	{
		skipSpace(text, pos);
		if (pos[0] >= text.length())
		{
			throw new ServiceException("!csScriptSyntaxError," + text);
		}
		char ch = text.charAt(pos[0]);
		if (ch == '"' || ch == '\'')
		{
			StringBuffer sb = new StringBuffer();
			int i = pos[0] + 1;
			for (; i < text.length(); i++)
			{
				char c = text.charAt(i);
				if (c == '\\' && i + 1 < text.length())
				{
					i++;
					sb.append(text.charAt(i));
				}
				else if (c == ch)
				{
					break;
				}
				else
				{
					sb.append(c);
				}
			}
			if (i >= text.length())
			{
				throw new ServiceException("!csScriptSyntaxError," + text);
			}
			pos[0] = i + 1;
			return sb.toString();
		}
		if (Character.isDigit(ch) || ch == '-')
		{
			int i = pos[0] + 1;
			while (i < text.length() && Character.isDigit(text.charAt(i)))
			{
				i++;
			}
			String num = text.substring(pos[0], i);
			pos[0] = i;
			try
			{
				return new Long(Long.parseLong(num));
			}
			catch (NumberFormatException e)
			{
				throw new ServiceException("!csScriptSyntaxError," + text);
			}
		}
		int i = pos[0];
		while (i < text.length())
		{
			char c = text.charAt(i);
			if (!(Character.isLetterOrDigit(c) || c == '_' || c == ':' || c == '.' || c == '#'))
			{
				break;
			}
			i++;
		}
		if (i == pos[0])
		{
			throw new ServiceException("!csScriptSyntaxError," + text);
		}
		String name = text.substring(pos[0], i);
		pos[0] = i;
		skipSpace(text, pos);
		if (pos[0] < text.length() && text.charAt(pos[0]) == '(')
		{
			pos[0]++;
			Vector args = new Vector();
			skipSpace(text, pos);
			if (pos[0] < text.length() && text.charAt(pos[0]) == ')')
			{
				pos[0]++;
			}
			else
			{
				while (true)
				{
					args.addElement(parseExpression(text, pos));
					skipSpace(text, pos);
					if (pos[0] >= text.length())
					{
						throw new ServiceException("!csScriptSyntaxError," + text);
					}
					char c = text.charAt(pos[0]++);
					if (c == ')')
					{
						break;
					}
					if (c != ',')
					{
						throw new ServiceException("!csScriptSyntaxError," + text);
					}
				}
			}
			return callFunction(name, args);
		}
		return getVariable(name);
	}

	protected Object getVariable(String name)
		throws ServiceException
	{
		String value = m_binder == null ? null : m_binder.getAllowMissing(name);
		if (value != null)
		{
			return value;
		}
		for (int i = 0; i < m_extensions.size(); i++)
		{
			ScriptExtensionsAdaptor ext = (ScriptExtensionsAdaptor)m_extensions.elementAt(i);
			ScriptInfo info = ext.getVariableInfo(name);
			if (info != null)
			{
				boolean[] bools = new boolean[1];
				String[] strings = new String[1];
				if (ext.evaluateValue(info, bools, strings, m_cxt, false))
				{
					return strings[0];
				}
			}
		}
		if (name.equals("dUser"))
		{
			UserData user = UserProfileUtils.getUserData(m_cxt);
			if (user != null)
			{
				return user.m_name;
			}
		}
		return "";
	}

	protected Object callFunction(String name, Vector args)
		throws ServiceException
	{
		if (name.equals("dateCurrent"))
		{
			long days = args.size() > 0 ? ScriptUtils.getLongVal(args.elementAt(0), m_cxt) : 0;
			return new Date(System.currentTimeMillis() + days * 24L * 60L * 60L * 1000L);
		}
		if (name.equals("computeDocUrl"))
		{
			boolean isAbsolute = args.size() > 0 && ScriptUtils.getLongVal(args.elementAt(0), m_cxt) != 0;
			return computeDocUrl(isAbsolute);
		}
		for (int i = 0; i < m_extensions.size(); i++)
		{
			ScriptExtensionsAdaptor ext = (ScriptExtensionsAdaptor)m_extensions.elementAt(i);
			ScriptInfo info = ext.getFunctionInfo(name);
			if (info == null)
			{
				continue;
			}
			Object[] callArgs = new Object[args.size() + 1];
			args.copyInto(callArgs);
			boolean done;
			try
			{
				done = ext.evaluateFunction(info, callArgs, m_cxt);
			}
			catch (IllegalArgumentException e)
			{
				throw new ServiceException(e.getMessage(), e);
			}
			if (done)
			{
				return callArgs[callArgs.length - 1];
			}
		}
		throw new ServiceException("!csScriptUnknownFunction," + name);
	}

	/**
	 * The web address of the current revision's web file:
	 * "<web root>groups/<security group>/documents/<type>/<content id>.<web extension>", lower case.
	 */
	protected String computeDocUrl(boolean isAbsolute)
	{
		String group = value("dSecurityGroup");
		String type = value("dDocType");
		String name = value("dDocName");
		String ext = value("dWebExtension");
		if (ext.length() == 0)
		{
			ext = value("dExtension");
		}
		StringBuffer url = new StringBuffer();
		if (isAbsolute)
		{
			url.append(DocumentPathBuilder.getBaseAbsoluteRoot());
		}
		url.append(DocumentPathBuilder.getRelativeWebRoot());
		url.append("groups/").append(group.toLowerCase()).append("/documents/");
		url.append(type.toLowerCase()).append('/').append(name.toLowerCase());
		if (ext.length() > 0)
		{
			url.append('.').append(ext.toLowerCase());
		}
		return url.toString();
	}

	protected String value(String name)
	{
		String value = m_binder == null ? null : m_binder.getAllowMissing(name);
		return value == null ? "" : value.trim();
	}
}
