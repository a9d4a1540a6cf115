// Host stand-in: logging to stderr, tracing and version checks.
package intradoc.common;

import java.util.Vector;

/**
 * Trace sections are switched on with the system property standin.trace (comma separated, "all" for
 * every section) or setActiveTraces. A trace without a section is always written.
 */
public class SystemUtils
{
	protected static Vector m_activeTraces = new Vector();

	static
	{
		setActiveTraces(System.getProperty("standin.trace"));
	}

	public static synchronized void setActiveTraces(String list)
	{
		m_activeTraces = StringUtils.parseArray(list == null ? "" : list, ',', ',');
		for (int i = 0; i < m_activeTraces.size(); i++)
		{
			m_activeTraces.setElementAt(((String)m_activeTraces.elementAt(i)).trim().toLowerCase(), i);
		}
	}

	public static synchronized boolean isActiveTrace(String section)
	{
		if (section == null)
		{
			return true;
		}
		return m_activeTraces.contains("all") || m_activeTraces.contains(section.toLowerCase());
	}

	public static void trace(String section, String msg)
	{
		if (isActiveTrace(section))
		{
			write((section == null ? "trace" : section), msg, null);
		}
	}

	public static void info(String msg)
	{
		write("info", msg, null);
	}

	public static void err(Throwable t, String msg)
	{
		write("error", msg, t);
	}

	public static void error(Throwable t, String msg)
	{
		write("error", msg, t);
	}

	public static void fatal(Throwable t, String msg)
	{
		write("fatal", msg, t);
	}

	protected static synchronized void write(String level, String msg, Throwable t)
	{
		StringBuffer buf = new StringBuffer();
		buf.append('[').append(level).append("] ");
		if (msg != null)
		{
			buf.append(LocaleResources.localizeMessage(msg, null));
		}
		if (t != null)
		{
			buf.append(msg == null ? "" : " ").append(ServiceException.getFullErrorMessage(t));
		}
		System.err.println(buf.toString());
		if (t != null && isActiveTrace("stacktrace"))
		{
			t.printStackTrace();
		}
	}

	public static String getProductVersion()
	{
		return VersionInfo.getProductVersion();
	}

	public static String getProductVersionInfo()
	{
		return VersionInfo.getProductVersionInfo();
	}

	/**
	 * True when version1 is older than version2. Dotted versions are compared part by part as
	 * numbers (the leading digits of each part); a missing part counts as 0.
	 */
	public static boolean isOlderVersion(String version1, String version2)
	{
		int[] v1 = parseVersion(version1);
		int[] v2 = parseVersion(version2);
		int n = Math.max(v1.length, v2.length);
		for (int i = 0; i < n; i++)
		{
			int a = i < v1.length ? v1[i] : 0;
			int b = i < v2.length ? v2[i] : 0;
			if (a != b)
			{
				return a < b;
			}
		}
		return false;
	}

	protected static int[] parseVersion(String version)
	{
		Vector parts = StringUtils.parseArray(version == null ? "" : version.trim(), '.', '.');
		int[] result = new int[parts.size()];
		for (int i = 0; i < result.length; i++)
		{
			String part = ((String)parts.elementAt(i)).trim();
			int end = 0;
			while (end < part.length() && Character.isDigit(part.charAt(end)))
			{
				end++;
			}
			result[i] = end == 0 ? 0 : Integer.parseInt(part.substring(0, end));
		}
		return result;
	}
}
