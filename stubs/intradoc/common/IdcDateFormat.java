// Host stand-in: a date format backed by SimpleDateFormat.
package intradoc.common;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Formats with its own pattern. Parsing tries its own pattern first and then the other forms
 * that dates take in the stand-in (the ODBC literal {ts '...'}, ISO 8601, yyyy-MM-dd HH:mm:ss,
 * M/d/yy h:mm a ...), so a date written by any part of the stand-in reads back.
 */
public class IdcDateFormat implements Cloneable
{
	/** The forms tried after the format's own pattern, longest first. */
	protected static final String[] FALLBACK_PATTERNS = {
		"yyyy-MM-dd HH:mm:ss.SSS",
		"yyyy-MM-dd HH:mm:ss",
		"yyyy-MM-dd HH:mm",
		"yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
		"yyyy-MM-dd'T'HH:mm:ssXXX",
		"yyyy-MM-dd'T'HH:mm:ss.SSS",
		"yyyy-MM-dd'T'HH:mm:ss",
		"yyyy-MM-dd'T'HH:mm",
		"yyyy-MM-dd",
		"M/d/yy h:mm:ss a",
		"M/d/yy h:mm a",
		"M/d/yy H:mm:ss",
		"M/d/yy H:mm",
		"M/d/yy",
		"EEE, d MMM yyyy HH:mm:ss z"
	};

	protected String m_pattern;
	protected TimeZone m_timeZone;

	public IdcDateFormat()
	{
		this("yyyy-MM-dd HH:mm:ss");
	}

	public IdcDateFormat(String pattern)
	{
		new SimpleDateFormat(pattern);
		m_pattern = pattern;
		m_timeZone = TimeZone.getDefault();
	}

	public synchronized void setPattern(String pattern)
	{
		// Checks the pattern; a bad one throws IllegalArgumentException.
		new SimpleDateFormat(pattern);
		m_pattern = pattern;
	}

	public synchronized String toPattern()
	{
		return m_pattern;
	}

	public synchronized void setTimeZone(TimeZone tz)
	{
		if (tz != null)
		{
			m_timeZone = tz;
		}
	}

	public synchronized TimeZone getTimeZone()
	{
		return m_timeZone;
	}

	protected SimpleDateFormat create(String pattern, TimeZone tz)
	{
		SimpleDateFormat fmt = new SimpleDateFormat(pattern, java.util.Locale.US);
		fmt.setLenient(false);
		fmt.setTimeZone(tz == null ? m_timeZone : tz);
		return fmt;
	}

	public String format(Date date)
	{
		return format(date, null);
	}

	/** Formats in the given time zone, or in the format's own when tz is null. */
	public synchronized String format(Date date, TimeZone tz)
	{
		if (date == null)
		{
			return "";
		}
		return create(m_pattern, tz).format(date);
	}

	public Date parseDate(String text)
		throws ParseStringException
	{
		return parseDate(text, null, null);
	}

	/**
	 * Parses text in the given time zone (the format's own when null). The third argument is not
	 * used. An empty text gives null; text in none of the known forms throws.
	 */
	public synchronized Date parseDate(String text, TimeZone tz, Object unused)
		throws ParseStringException
	{
		if (text == null)
		{
			return null;
		}
		String str = text.trim();
		if (str.length() == 0)
		{
			return null;
		}
		Date d = tryParse(m_pattern, str, tz);
		if (d != null)
		{
			return d;
		}
		// The other forms are the stand-in's own data, written in the JVM's time zone.
		String inner = stripLiteral(str);
		TimeZone dataTz = tz != null ? tz : TimeZone.getDefault();
		for (int i = 0; i < FALLBACK_PATTERNS.length; i++)
		{
			d = tryParse(FALLBACK_PATTERNS[i], inner, dataTz);
			if (d != null)
			{
				return d;
			}
		}
		if (inner.endsWith("Z"))
		{
			// ISO 8601 in UTC written with a literal Z
			String noZ = inner.substring(0, inner.length() - 1);
			TimeZone utc = TimeZone.getTimeZone("UTC");
			for (int i = 3; i < 9; i++)
			{
				d = tryParse(FALLBACK_PATTERNS[i], noZ, utc);
				if (d != null)
				{
					return d;
				}
			}
		}
		throw new ParseStringException(LocaleUtils.encodeMessage("csDateParseError", null, text, m_pattern));
	}

	protected Date tryParse(String pattern, String str, TimeZone tz)
	{
		ParsePosition pos = new ParsePosition(0);
		Date d = null;
		try
		{
			d = create(pattern, tz).parse(str, pos);
		}
		catch (RuntimeException e)
		{
			return null;
		}
		if (d == null || pos.getIndex() != str.length())
		{
			return null;
		}
		return d;
	}

	/** Takes the date out of {ts '...'}, {d '...'}, TIMESTAMP '...' or DATE '...'. */
	protected static String stripLiteral(String str)
	{
		String s = str;
		if (s.startsWith("{") && s.endsWith("}"))
		{
			s = s.substring(1, s.length() - 1).trim();
			int sp = s.indexOf(' ');
			if (sp > 0)
			{
				s = s.substring(sp + 1).trim();
			}
		}
		else
		{
			String upper = s.toUpperCase();
			if (upper.startsWith("TIMESTAMP ") || upper.startsWith("DATE "))
			{
				s = s.substring(s.indexOf(' ') + 1).trim();
			}
		}
		if (s.length() >= 2 && s.startsWith("'") && s.endsWith("'"))
		{
			s = s.substring(1, s.length() - 1);
		}
		return s;
	}

	public synchronized Object clone()
	{
		try
		{
			return super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new RuntimeException(e);
		}
	}

	public boolean equals(Object obj)
	{
		if (!(obj instanceof IdcDateFormat))
		{
			return false;
		}
		IdcDateFormat other = (IdcDateFormat)obj;
		return toPattern().equals(other.toPattern()) && getTimeZone().equals(other.getTimeZone());
	}

	public int hashCode()
	{
		return toPattern().hashCode();
	}

	public String toString()
	{
		return toPattern();
	}
}
