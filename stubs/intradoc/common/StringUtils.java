// Host stand-in: string helpers (quoting, booleans, arrays, escaping, url encoding).
package intradoc.common;

import java.io.ByteArrayOutputStream;
import java.io.CharConversionException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

public class StringUtils
{
	/** Doubles single quotes so the text can sit inside an SQL string literal. */
	public static String createQuotableString(String str)
	{
		if (str == null)
		{
			return "";
		}
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < str.length(); i++)
		{
			char ch = str.charAt(i);
			if (ch == '\'')
			{
				buf.append('\'');
			}
			buf.append(ch);
		}
		return buf.toString();
	}

	/** 1/true/yes/on (any case, first letter enough for t and y) are true, 0/false/no/off false; else the default. */
	public static boolean convertToBool(String str, boolean defaultValue)
	{
		if (str == null)
		{
			return defaultValue;
		}
		String s = str.trim().toLowerCase();
		if (s.length() == 0)
		{
			return defaultValue;
		}
		if (s.equals("1") || s.equals("on") || s.startsWith("t") || s.startsWith("y"))
		{
			return true;
		}
		if (s.equals("0") || s.equals("off") || s.startsWith("f") || s.startsWith("n"))
		{
			return false;
		}
		return defaultValue;
	}

	public static int findStringIndex(String[] list, String str)
	{
		if (list == null || str == null)
		{
			return -1;
		}
		for (int i = 0; i < list.length; i++)
		{
			if (str.equals(list[i]))
			{
				return i;
			}
		}
		return -1;
	}

	public static String encodeXmlEscapeSequence(String str)
	{
		if (str == null)
		{
			return "";
		}
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < str.length(); i++)
		{
			char ch = str.charAt(i);
			switch (ch)
			{
				case '&':
					buf.append("&amp;");
					break;
				case '<':
					buf.append("&lt;");
					break;
				case '>':
					buf.append("&gt;");
					break;
				case '"':
					buf.append("&quot;");
					break;
				case '\'':
					buf.append("&#39;");
					break;
				default:
					buf.append(ch);
			}
		}
		return buf.toString();
	}

	/**
	 * Splits at the separator; the escape character makes the next character literal. When the
	 * escape character is the separator itself there is no escaping, so empty elements are kept.
	 */
	public static Vector parseArray(String str, char sep, char esc)
	{
		Vector v = new Vector();
		if (str == null)
		{
			return v;
		}
		StringBuffer cur = new StringBuffer();
		for (int i = 0; i < str.length(); i++)
		{
			char ch = str.charAt(i);
			if (ch == esc && esc != sep && i + 1 < str.length())
			{
				i++;
				cur.append(str.charAt(i));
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
		if (cur.length() > 0)
		{
			v.addElement(cur.toString());
		}
		return v;
	}

	public static String removeWhitespace(String str)
	{
		if (str == null)
		{
			return null;
		}
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < str.length(); i++)
		{
			char ch = str.charAt(i);
			if (!Character.isWhitespace(ch))
			{
				buf.append(ch);
			}
		}
		return buf.toString();
	}

	/** Percent-encodes (UTF-8) everything but letters, digits and -_.~ ; when strict is false '/' and ':' stay too. */
	public static String encodeHttpHeaderStyle(String str, boolean strict)
	{
		return encode(str, "UTF-8", false, strict ? "" : "/:");
	}

	/** Decodes %XX (UTF-8) and '+' as a space. */
	public static String decodeHttpHeaderStyle(String str)
		throws CharConversionException
	{
		if (str == null)
		{
			return null;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int i = 0; i < str.length(); i++)
		{
			char ch = str.charAt(i);
			if (ch == '%')
			{
				if (i + 2 >= str.length())
				{
					throw new CharConversionException("Bad escape at " + i + " in " + str);
				}
				try
				{
					bytes.write(Integer.parseInt(str.substring(i + 1, i + 3), 16));
				}
				catch (NumberFormatException e)
				{
					throw new CharConversionException("Bad escape at " + i + " in " + str);
				}
				i += 2;
			}
			else if (ch == '+')
			{
				bytes.write(' ');
			}
			else
			{
				byte[] b = String.valueOf(ch).getBytes(java.nio.charset.StandardCharsets.UTF_8);
				bytes.write(b, 0, b.length);
			}
		}
		return new String(bytes.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
	}

	/**
	 * URL-encodes in the given character encoding. Mode "full" (any case) encodes everything but
	 * letters, digits and -_.~ ; another mode also leaves / : @ alone. spaceAsPlus writes a space
	 * as '+' instead of %20.
	 */
	public static String urlEncodeEx(String str, boolean spaceAsPlus, String mode, String encoding)
	{
		String keep = (mode != null && mode.equalsIgnoreCase("full")) ? "" : "/:@";
		return encode(str, encoding, spaceAsPlus, keep);
	}

	protected static String encode(String str, String encoding, boolean spaceAsPlus, String keep)
	{
		if (str == null)
		{
			return null;
		}
		byte[] bytes;
		try
		{
			bytes = str.getBytes(encoding == null ? "UTF-8" : encoding);
		}
		catch (UnsupportedEncodingException e)
		{
			bytes = str.getBytes(java.nio.charset.StandardCharsets.UTF_8);
		}
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < bytes.length; i++)
		{
			int b = bytes[i] & 0xff;
			char ch = (char)b;
			if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')
				|| ch == '-' || ch == '_' || ch == '.' || ch == '~' || (b < 128 && keep.indexOf(ch) >= 0))
			{
				buf.append(ch);
			}
			else if (ch == ' ' && spaceAsPlus)
			{
				buf.append('+');
			}
			else
			{
				buf.append('%');
				buf.append(Character.toUpperCase(Character.forDigit(b >> 4, 16)));
				buf.append(Character.toUpperCase(Character.forDigit(b & 0xf, 16)));
			}
		}
		return buf.toString();
	}
}
