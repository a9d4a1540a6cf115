// Host stand-in: the error raised by the data layer; its message is an encoded message.
package intradoc.data;

public class DataException extends Exception
{
	public DataException(String msg)
	{
		super(msg);
	}

	public DataException(String msg, Throwable t)
	{
		super(msg == null && t != null ? t.getMessage() : msg, t);
	}
}
