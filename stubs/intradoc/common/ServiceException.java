// Host stand-in: the error raised by services; its message is an encoded message (see LocaleUtils).
package intradoc.common;

public class ServiceException extends Exception
{
	public int m_errorCode = -1;
	public int m_protocolCode = -1;

	public ServiceException(String msg)
	{
		super(msg);
	}

	public ServiceException(Throwable t)
	{
		super(t == null ? null : t.getMessage(), t);
	}

	public ServiceException(String msg, Throwable t)
	{
		super(msg, t);
	}

	/** The message is the key with its arguments, encoded as LocaleUtils.encodeMessage does. */
	public ServiceException(Throwable t, String key, Object[] args)
	{
		super(encode(key, args), t);
	}

	protected static String encode(String key, Object[] args)
	{
		if (key == null)
		{
			return null;
		}
		String[] strArgs = new String[args == null ? 0 : args.length];
		for (int i = 0; i < strArgs.length; i++)
		{
			strArgs[i] = args[i] == null ? "" : args[i].toString();
		}
		return LocaleUtils.encodeMessageArray(key, null, strArgs);
	}

	/** The readable messages of the throwable and all its causes, outermost first. */
	public static String getFullErrorMessage(Throwable t)
	{
		StringBuffer buf = new StringBuffer();
		while (t != null)
		{
			String msg = t.getMessage();
			if (msg == null)
			{
				msg = t.getClass().getName();
			}
			else
			{
				msg = LocaleResources.localizeMessage(msg, null);
			}
			if (buf.length() > 0)
			{
				buf.append(" ");
			}
			buf.append(msg);
			Throwable cause = t.getCause();
			if (cause == t)
			{
				break;
			}
			t = cause;
		}
		return buf.toString();
	}
}
