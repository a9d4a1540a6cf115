// Host stand-in: message localization from the loaded string resources (a message without a text reads as its key and arguments) and date parsing.
package intradoc.common;

import java.util.Date;
import java.util.Properties;
import java.util.Vector;

public class LocaleResources
{
	/** The ODBC timestamp literal that goes straight into SQL: {ts 'yyyy-MM-dd HH:mm:ss.SSS'}. */
	public static IdcDateFormat m_odbcFormat = new IdcDateFormat("'{ts '''yyyy-MM-dd HH:mm:ss.SSS'''}'");

	/** ISO 8601. */
	public static IdcDateFormat m_iso8601Format = new IdcDateFormat("yyyy-MM-dd'T'HH:mm:ss");

	/** The format dates are shown and read in (binders, result sets, users). */
	/** The message texts of the loaded string resources: key -> text with {1}, {2}... for the arguments. */
	public static Properties m_strings = new Properties();

	public static IdcDateFormat m_defaultFormat = new IdcDateFormat("yyyy-MM-dd HH:mm:ss");

	/** The text for a key: without a catalogue, the key itself. */
	public static String getString(String key, ExecutionContext cxt)
	{
		if (key == null)
		{
			return "";
		}
		if (key.startsWith("!"))
		{
			return localizeMessage(key, cxt);
		}
		return key;
	}

	/**
	 * Turns an encoded message ("!key,arg1,arg2!priorKey,arg") into readable text: each message
	 * becomes its key followed by its arguments ("key: arg1, arg2"), the messages separated by a
	 * space. Text that is not an encoded message is returned as it is.
	 */
	public static String localizeMessage(String msg, ExecutionContext cxt)
	{
		if (msg == null)
		{
			return "";
		}
		if (!msg.startsWith("!"))
		{
			return msg;
		}
		Vector segments = LocaleUtils.splitEscaped(msg.substring(1), '!');
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < segments.size(); i++)
		{
			String seg = (String)segments.elementAt(i);
			if (seg.length() == 0)
			{
				continue;
			}
			Vector parts = LocaleUtils.splitEscaped(seg, ',');
			String key = LocaleUtils.unescape((String)parts.elementAt(0));
			StringBuffer text = new StringBuffer();
			if (key.startsWith("$"))
			{
				text.append(key.substring(1));
			}
			else if (m_strings.getProperty(key) != null)
			{
				String str = m_strings.getProperty(key);
				for (int j = 1; j < parts.size(); j++)
				{
					str = str.replace("{" + j + "}", LocaleUtils.unescape((String)parts.elementAt(j)));
				}
				text.append(str);
			}
			else
			{
				text.append(key);
				for (int j = 1; j < parts.size(); j++)
				{
					text.append(j == 1 ? ": " : ", ");
					text.append(LocaleUtils.unescape((String)parts.elementAt(j)));
				}
			}
			if (buf.length() > 0)
			{
				buf.append(" ");
			}
			buf.append(text);
		}
		return buf.toString();
	}

	/**
	 * Parses a date a user or the data gave, in the context's user date format when it has one
	 * (cached object "UserDateFormat"), else in the default format; IdcDateFormat also accepts the
	 * ODBC literal, ISO 8601 and the other common forms. Null or empty text gives null.
	 */
	public static Date parseDate(String text, ExecutionContext cxt)
		throws ServiceException
	{
		if (text == null || text.trim().length() == 0)
		{
			return null;
		}
		IdcDateFormat fmt = m_defaultFormat;
		if (cxt != null)
		{
			Object obj = cxt.getCachedObject("UserDateFormat");
			if (obj instanceof IdcDateFormat)
			{
				fmt = (IdcDateFormat)obj;
			}
		}
		try
		{
			return fmt.parseDate(text, null, null);
		}
		catch (ParseStringException e)
		{
			throw new ServiceException(e.getMessage(), e);
		}
	}
}
