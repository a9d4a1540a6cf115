// Host stand-in: raised when a string (such as a date) cannot be parsed.
package intradoc.common;

public class ParseStringException extends Exception
{
	public ParseStringException(String msg)
	{
		super(msg);
	}

	public ParseStringException(String msg, Throwable t)
	{
		super(msg, t);
	}
}
