// Host stand-in: a result set held in memory, a Vector of row Vectors (String cells).
package intradoc.data;

import intradoc.common.IdcDateFormat;
import intradoc.common.LocaleResources;
import intradoc.common.ParseStringException;

import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Rows are Vectors of cells, one per field; a cell is a String (a Date cell is also read). The
 * row Vectors handed out (getCurrentRowValues, getRowValues, findRow) are the live rows. Field
 * names are matched exactly, then ignoring case. Dates are kept as text in the set's date format.
 */
public class DataResultSet implements ResultSet
{
	/** The rows. */
	protected Vector m_values = new Vector();
	/** The fields, FieldInfo in column order. */
	protected Vector m_fieldList = new Vector();
	/** Field name to FieldInfo. */
	protected Hashtable m_fieldMapping = new Hashtable();
	protected int m_currentRow = 0;
	protected IdcDateFormat m_dateFormat = LocaleResources.m_defaultFormat;

	public DataResultSet()
	{
	}

	/** A set with these string fields and no rows. */
	public DataResultSet(String[] fields)
	{
		for (int i = 0; i < fields.length; i++)
		{
			FieldInfo fi = new FieldInfo();
			fi.m_name = fields[i];
			addField(fi);
		}
	}

	// ----- fields -----

	/** Adds a copy of fi as the last field (rows get an empty cell); sets fi.m_index. */
	protected void addField(FieldInfo fi)
	{
		FieldInfo copy = new FieldInfo();
		copy.copy(fi);
		copy.m_index = m_fieldList.size();
		fi.m_index = copy.m_index;
		m_fieldList.addElement(copy);
		m_fieldMapping.put(copy.m_name, copy);
		for (int i = 0; i < m_values.size(); i++)
		{
			Vector row = (Vector)m_values.elementAt(i);
			while (row.size() < m_fieldList.size())
			{
				row.addElement("");
			}
		}
	}

	protected void rebuildMapping()
	{
		m_fieldMapping = new Hashtable();
		for (int i = 0; i < m_fieldList.size(); i++)
		{
			FieldInfo fi = (FieldInfo)m_fieldList.elementAt(i);
			fi.m_index = i;
			m_fieldMapping.put(fi.m_name, fi);
		}
	}

	protected FieldInfo lookupFieldInfo(String name)
	{
		if (name == null)
		{
			return null;
		}
		FieldInfo fi = (FieldInfo)m_fieldMapping.get(name);
		if (fi == null)
		{
			for (int i = 0; i < m_fieldList.size(); i++)
			{
				FieldInfo f = (FieldInfo)m_fieldList.elementAt(i);
				if (f.m_name.equalsIgnoreCase(name))
				{
					return f;
				}
			}
		}
		return fi;
	}

	public int getNumFields()
	{
		return m_fieldList.size();
	}

	/** The name of the field, or null when there is no field at that index. */
	public String getFieldName(int index)
	{
		if (index < 0 || index >= m_fieldList.size())
		{
			return null;
		}
		return ((FieldInfo)m_fieldList.elementAt(index)).m_name;
	}

	public boolean getFieldInfo(String name, FieldInfo fi)
	{
		FieldInfo f = lookupFieldInfo(name);
		if (f == null)
		{
			fi.m_index = -1;
			return false;
		}
		fi.copy(f);
		return true;
	}

	/** Fills fi; leaves it as it is when there is no field at that index. */
	public void getIndexFieldInfo(int index, FieldInfo fi)
	{
		if (index < 0 || index >= m_fieldList.size())
		{
			return;
		}
		fi.copy((FieldInfo)m_fieldList.elementAt(index));
	}

	public int getFieldInfoIndex(String name)
	{
		FieldInfo f = lookupFieldInfo(name);
		return f == null ? -1 : f.m_index;
	}

	/** Makes the fields those of rs (copies); drops all rows. */
	public void copyFieldInfo(ResultSet rs)
	{
		m_values = new Vector();
		m_fieldList = new Vector();
		m_fieldMapping = new Hashtable();
		m_currentRow = 0;
		int num = rs.getNumFields();
		for (int i = 0; i < num; i++)
		{
			FieldInfo fi = new FieldInfo();
			rs.getIndexFieldInfo(i, fi);
			addField(fi);
		}
		if (rs.getDateFormat() != null)
		{
			m_dateFormat = rs.getDateFormat();
		}
	}

	/**
	 * Adds the fields (FieldInfo) that the set does not have yet, as last fields; every row gets
	 * an empty cell for each. Each FieldInfo's m_index is set to its field's index. The flags are
	 * not used.
	 */
	public void mergeFieldsWithFlags(List fields, int flags)
	{
		for (int i = 0; i < fields.size(); i++)
		{
			FieldInfo fi = (FieldInfo)fields.get(i);
			FieldInfo existing = lookupFieldInfo(fi.m_name);
			if (existing != null)
			{
				fi.m_index = existing.m_index;
			}
			else
			{
				addField(fi);
			}
		}
	}

	/** Removes the named fields (and their cells); names that are not fields are ignored. */
	public void removeFields(String[] names)
	{
		for (int n = 0; names != null && n < names.length; n++)
		{
			FieldInfo fi = lookupFieldInfo(names[n]);
			if (fi == null)
			{
				continue;
			}
			int index = fi.m_index;
			m_fieldList.removeElementAt(index);
			for (int i = 0; i < m_values.size(); i++)
			{
				Vector row = (Vector)m_values.elementAt(i);
				if (index < row.size())
				{
					row.removeElementAt(index);
				}
			}
			rebuildMapping();
		}
	}

	public boolean canRenameFields()
	{
		return true;
	}

	public boolean renameField(String from, String to)
	{
		FieldInfo fi = lookupFieldInfo(from);
		if (fi == null || to == null)
		{
			return false;
		}
		fi.m_name = to;
		rebuildMapping();
		return true;
	}

	// ----- cursor -----

	public boolean first()
	{
		m_currentRow = 0;
		return m_values.size() > 0;
	}

	public boolean next()
	{
		if (m_currentRow < m_values.size())
		{
			m_currentRow++;
		}
		return m_currentRow < m_values.size();
	}

	public int skip(int n)
	{
		int moved = 0;
		while (moved < n && m_currentRow < m_values.size())
		{
			m_currentRow++;
			moved++;
		}
		return moved;
	}

	public boolean isEmpty()
	{
		return m_values.size() == 0;
	}

	public boolean isRowPresent()
	{
		return m_currentRow >= 0 && m_currentRow < m_values.size();
	}

	public int getCurrentRow()
	{
		return m_currentRow;
	}

	public void setCurrentRow(int row)
	{
		m_currentRow = row;
	}

	public int getNumRows()
	{
		return m_values.size();
	}

	// ----- values -----

	protected Object getCell(int index)
	{
		if (!isRowPresent())
		{
			return null;
		}
		Vector row = (Vector)m_values.elementAt(m_currentRow);
		if (index < 0 || index >= row.size())
		{
			if (index >= 0 && index < m_fieldList.size())
			{
				return null;
			}
			throw new ArrayIndexOutOfBoundsException("No field at index " + index);
		}
		return row.elementAt(index);
	}

	/** The cell of the current row as text: "" for an empty cell or no current row. */
	public String getStringValue(int index)
	{
		Object cell = getCell(index);
		if (cell == null)
		{
			return "";
		}
		if (cell instanceof Date)
		{
			return m_dateFormat.format((Date)cell);
		}
		return cell.toString();
	}

	public String getStringValueByName(String name)
	{
		FieldInfo fi = lookupFieldInfo(name);
		if (fi == null)
		{
			return null;
		}
		return getStringValue(fi.m_index);
	}

	/** The cell as a date, read in the set's date format; null when empty or not a date. */
	public Date getDateValue(int index)
	{
		Object cell = getCell(index);
		if (cell == null)
		{
			return null;
		}
		if (cell instanceof Date)
		{
			return (Date)cell;
		}
		try
		{
			return m_dateFormat.parseDate(cell.toString(), null, null);
		}
		catch (ParseStringException e)
		{
			return null;
		}
	}

	public Date getDateValueByName(String name)
	{
		FieldInfo fi = lookupFieldInfo(name);
		if (fi == null)
		{
			return null;
		}
		return getDateValue(fi.m_index);
	}

	public void setDateFormat(IdcDateFormat fmt)
	{
		if (fmt != null)
		{
			m_dateFormat = fmt;
		}
	}

	public IdcDateFormat getDateFormat()
	{
		return m_dateFormat;
	}

	/** Sets a cell of the current row. */
	public void setCurrentValue(int index, String value)
		throws DataException
	{
		if (!isRowPresent())
		{
			throw new DataException("!csResultSetNoCurrentRow");
		}
		if (index < 0 || index >= m_fieldList.size())
		{
			throw new DataException("!csResultSetNoField," + index);
		}
		Vector row = (Vector)m_values.elementAt(m_currentRow);
		while (row.size() <= index)
		{
			row.addElement("");
		}
		row.setElementAt(value, index);
	}

	public void closeInternals()
	{
	}

	public boolean isMutable()
	{
		return true;
	}

	public boolean hasRawObjects()
	{
		return false;
	}

	// ----- rows -----

	/** Appends the Vector itself as the last row, padded with empty cells to the number of fields. */
	public void addRow(Vector row)
	{
		while (row.size() < m_fieldList.size())
		{
			row.addElement("");
		}
		m_values.addElement(row);
	}

	/** A new row (not added) with each field's value from the binder, "" when it has none. */
	public Vector createRow(DataBinder binder)
		throws DataException
	{
		Vector row = new Vector();
		for (int i = 0; i < m_fieldList.size(); i++)
		{
			String name = ((FieldInfo)m_fieldList.elementAt(i)).m_name;
			String value = binder.getAllowMissing(name);
			row.addElement(value == null ? "" : value);
		}
		return row;
	}

	/** The live current row, or null when there is none. */
	public Vector getCurrentRowValues()
	{
		if (!isRowPresent())
		{
			return null;
		}
		return (Vector)m_values.elementAt(m_currentRow);
	}

	/** The live row at that index, or null. */
	public Vector getRowValues(int index)
	{
		if (index < 0 || index >= m_values.size())
		{
			return null;
		}
		return (Vector)m_values.elementAt(index);
	}

	public void setRowValues(Vector row, int index)
	{
		while (row.size() < m_fieldList.size())
		{
			row.addElement("");
		}
		m_values.setElementAt(row, index);
	}

	/** Removes the row; the current row stays on the same row (or the one that took its place). */
	public void deleteRow(int index)
	{
		if (index < 0 || index >= m_values.size())
		{
			return;
		}
		m_values.removeElementAt(index);
		if (index < m_currentRow)
		{
			m_currentRow--;
		}
	}

	/** Removes the current row; the next row becomes current. */
	public void deleteCurrentRow()
	{
		deleteRow(m_currentRow);
	}

	/**
	 * The first row whose cell at the index equals the value; it becomes the current row. Null
	 * (and the current row unchanged) when there is none.
	 */
	public Vector findRow(int index, String value)
	{
		for (int i = 0; i < m_values.size(); i++)
		{
			Vector row = (Vector)m_values.elementAt(i);
			Object cell = index >= 0 && index < row.size() ? row.elementAt(index) : null;
			if (cell != null && value != null && cell.toString().equals(value))
			{
				m_currentRow = i;
				return row;
			}
		}
		return null;
	}

	// ----- copying -----

	public void copy(ResultSet rs)
	{
		copy(rs, 0);
	}

	/**
	 * Makes this set a copy of rs: its fields, date format and rows (at most maxRows when
	 * maxRows > 0), read from its first row. The current row is the first.
	 */
	public void copy(ResultSet rs, int maxRows)
	{
		if (rs == null)
		{
			m_values = new Vector();
			m_currentRow = 0;
			return;
		}
		copyFieldInfo(rs);
		int num = m_fieldList.size();
		if (rs instanceof DataResultSet)
		{
			DataResultSet drs = (DataResultSet)rs;
			for (int i = 0; i < drs.m_values.size() && (maxRows <= 0 || i < maxRows); i++)
			{
				Vector row = (Vector)((Vector)drs.m_values.elementAt(i)).clone();
				addRow(row);
			}
		}
		else
		{
			int count = 0;
			for (boolean more = rs.first(); more && (maxRows <= 0 || count < maxRows); more = rs.next())
			{
				if (!rs.isRowPresent())
				{
					break;
				}
				Vector row = new Vector(num);
				for (int i = 0; i < num; i++)
				{
					row.addElement(rs.getStringValue(i));
				}
				addRow(row);
				count++;
			}
		}
		m_currentRow = 0;
	}

	/**
	 * Merges the rows of rs in: fields this set lacks are added first. With a key field, a row of
	 * rs whose key matches a row here replaces that row's values, and other rows are appended
	 * unless replaceOnly. Without a key field every row is appended.
	 */
	public void merge(String keyField, ResultSet rs, boolean replaceOnly)
		throws DataException
	{
		if (rs == null)
		{
			return;
		}
		int num = rs.getNumFields();
		int[] map = new int[num];
		Vector newFields = new Vector();
		for (int i = 0; i < num; i++)
		{
			FieldInfo fi = new FieldInfo();
			rs.getIndexFieldInfo(i, fi);
			newFields.addElement(fi);
		}
		mergeFieldsWithFlags(newFields, 0);
		int srcKey = -1;
		int destKey = -1;
		for (int i = 0; i < num; i++)
		{
			FieldInfo fi = (FieldInfo)newFields.elementAt(i);
			map[i] = fi.m_index;
			if (keyField != null && fi.m_name.equalsIgnoreCase(keyField))
			{
				srcKey = i;
				destKey = fi.m_index;
			}
		}
		if (keyField != null && srcKey < 0)
		{
			throw new DataException("!csResultSetFieldMissing," + keyField);
		}
		int saved = m_currentRow;
		Vector incoming = new Vector();
		for (boolean more = rs.first(); more && rs.isRowPresent(); more = rs.next())
		{
			String[] values = new String[num];
			for (int i = 0; i < num; i++)
			{
				values[i] = rs.getStringValue(i);
			}
			incoming.addElement(values);
		}
		for (int r = 0; r < incoming.size(); r++)
		{
			String[] values = (String[])incoming.elementAt(r);
			Vector target = null;
			if (srcKey >= 0)
			{
				target = findRow(destKey, values[srcKey]);
			}
			if (target == null)
			{
				if (replaceOnly && srcKey >= 0)
				{
					continue;
				}
				target = new Vector();
				addRow(target);
			}
			for (int i = 0; i < num; i++)
			{
				target.setElementAt(values[i], map[i]);
			}
		}
		m_currentRow = saved;
	}

	public String toString()
	{
		return "DataResultSet" + m_fieldList + " " + m_values.size() + " rows";
	}
}
