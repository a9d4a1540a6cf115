/*
 * Builds a Vector of Strings kept in ascending order, inserting each element that an Enumeration
 * yields at its sorted place; non-String elements throw ClassCastException.
 */
package collections;

import java.util.Enumeration;
import java.util.Vector;

public class Sorted extends Vector
	{

	public Sorted( Enumeration e)
		{
		consume(e);
		}

	// add in sorted order
	public void addSortedElement( Object o)
		{
		int i;

		// Stops at the first element not less than o, so a duplicate goes before its equal; adding
		// "b" to ["a","c"] stops at 1, giving ["a","b","c"].
		for (i=0;i<size();i++)
			{
			String sE = (String)elementAt(i);

			if (sE.compareTo( (String)o) < 0)
				continue;
			else
				break;
			}

		insertElementAt( o, i);
		}

	public void consume( Enumeration e)
		{
		while (e.hasMoreElements())
			addSortedElement( e.nextElement());
		}

   /** Return the version information of this class */
   public static Object idcVersionInfo(Object revision)
   {
   	return "releaseInfo=dev,releaseRevision=$Rev: 62820 $";
   }
}
