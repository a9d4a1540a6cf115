/*
 * Event is a growable list of string values with an optional name. The name constructor leaves the
 * list empty; the array constructor copies values in order and leaves the name null.
 */
package collections;

import java.util.Vector;

/*
* Stores information about an event.
*/

public class Event extends Vector
{
	String m_name;
	public Event( String name )
	{
		m_name = name;
	}

	public String getName()
	{
		return m_name;
	}

	public Event( String values[] )
	{
		for ( int i = 0; i < values.length; i++ )
		{
			addElement( values[i] );
		}
	}

	public void addValue( String strValue )
	{
		addElement( strValue );
	}

	public String getValue( int nPos )
	{
		// Positions at or past the end give null instead of an exception; a negative position
		// still makes elementAt throw.
		if ( nPos >= size() )
			return null;
		return (String)elementAt( nPos );
	}

    public static Object idcVersionInfo(Object id)
    {
		return "releaseInfo=dev,releaseRevision=$Rev: 62820 $";
    }
}
