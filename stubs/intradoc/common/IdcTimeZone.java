// Host stand-in: a time zone given by its raw offset (milliseconds) and id.
package intradoc.common;

import java.util.SimpleTimeZone;

public class IdcTimeZone extends SimpleTimeZone
{
	public IdcTimeZone(int rawOffset, String id)
	{
		super(rawOffset, id);
	}
}
