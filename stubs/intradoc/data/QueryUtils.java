// Host stand-in: query helpers; the column map says how a database column name is written.
package intradoc.data;

import java.util.Vector;

public class QueryUtils
{
	/**
	 * Adds a row to a column map result set (fields column, alias): the column name as the
	 * database may return it (upper case) and the name as the component writes it.
	 */
	public static void addColumnMapRow(DataResultSet drs, String column)
	{
		Vector row = new Vector();
		row.addElement(column.toUpperCase());
		row.addElement(column);
		drs.addRow(row);
	}
}
