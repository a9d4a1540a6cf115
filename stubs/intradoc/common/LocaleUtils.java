// Host stand-in: encoded messages and the ODBC date form.
package intradoc.common;

import java.util.Date;
import java.util.Vector;

/**
 * An encoded message is "!key,arg1,arg2", a prior message appended after it ("!key,arg!prior,arg").
 * Backslash escapes a '\', ',' or '!' inside a key or argument. LocaleResources.localizeMessage
 * makes it readable.
 */
public class LocaleUtils
{
	/** The ODBC timestamp form, as LocaleResources.m_odbcFormat. */
	public static IdcDateFormat m_odbcDateFormat = LocaleResources.m_odbcFormat;

	/** The date as the ODBC timestamp literal {ts 'yyyy-MM-dd HH:mm:ss.SSS'}, for SQL; NULL for no date. */
	public static String formatODBC(Date date)
	{
		if (date == null)
		{
			return "NULL";
		}
		return m_odbcDateFormat.format(date);
	}

	public static String encodeMessage(String key, String prior)
	{
		return encodeMessageArray(key, prior, new String[0]);
	}

	public static String encodeMessage(String key, String prior, String arg1)
	{
		return encodeMessageArray(key, prior, new String[] { arg1 });
	}

	public static String encodeMessage(String key, String prior, String arg1, String arg2)
	{
		return encodeMessageArray(key, prior, new String[] { arg1, arg2 });
	}

	public static String encodeMessage(String key, String prior, String arg1, String arg2, String arg3)
	{
		return encodeMessageArray(key, prior, new String[] { arg1, arg2, arg3 });
	}

	public static String encodeMessageArray(String key, String prior, String[] args)
	{
		StringBuffer buf = new StringBuffer();
		if (key != null && key.startsWith("!"))
		{
			// an encoded message already: the arguments go to its last key
			buf.append(key);
		}
		else
		{
			buf.append('!');
			buf.append(escape(key == null ? "" : key));
		}
		for (int i = 0; args != null && i < args.length; i++)
		{
			buf.append(',');
			buf.append(escape(args[i] == null ? "" : args[i]));
		}
		if (prior != null && prior.length() > 0)
		{
			if (prior.startsWith("!"))
			{
				buf.append(prior);
			}
			else
			{
				// plain text kept as a literal message
				buf.append("!$").append(escape(prior));
			}
		}
		return buf.toString();
	}

	public static String escape(String str)
	{
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < str.length(); i++)
		{
			char ch = str.charAt(i);
			if (ch == '\\' || ch == ',' || ch == '!')
			{
				buf.append('\\');
			}
			buf.append(ch);
		}
		return buf.toString();
	}

	public static String unescape(String str)
	{
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < str.length(); i++)
		{
			char ch = str.charAt(i);
			if (ch == '\\' && i + 1 < str.length())
			{
				i++;
				ch = str.charAt(i);
			}
			buf.append(ch);
		}
		return buf.toString();
	}

	/** Splits at the separator where it is not escaped; the parts keep their escapes. */
	public static Vector splitEscaped(String str, char sep)
	{
		Vector v = new Vector();
		StringBuffer cur = new StringBuffer();
		for (int i = 0; i < str.length(); i++)
		{
			char ch = str.charAt(i);
			if (ch == '\\' && i + 1 < str.length())
			{
				cur.append(ch).append(str.charAt(i + 1));
				i++;
			}
			else if (ch == sep)
			{
				v.addElement(cur.toString());
				cur.setLength(0);
			}
			else
			{
				cur.append(ch);
			}
		}
		v.addElement(cur.toString());
		return v;
	}
}
