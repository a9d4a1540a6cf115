// Host stand-in: helpers that read and build result sets.
package intradoc.data;

import intradoc.common.LocaleUtils;

import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class ResultSetUtils
{
	/** The value of the field in the current row; null when there is no such field or no current row. */
	public static String getValue(ResultSet rs, String name)
	{
		if (rs == null)
		{
			return null;
		}
		FieldInfo fi = new FieldInfo();
		if (!rs.getFieldInfo(name, fi) || fi.m_index < 0 || !rs.isRowPresent())
		{
			return null;
		}
		return rs.getStringValue(fi.m_index);
	}

	/** The date value of the field in the current row; null when there is none. */
	public static Date getDateValue(ResultSet rs, String name)
	{
		if (rs == null)
		{
			return null;
		}
		FieldInfo fi = new FieldInfo();
		if (!rs.getFieldInfo(name, fi) || fi.m_index < 0 || !rs.isRowPresent())
		{
			return null;
		}
		return rs.getDateValue(fi.m_index);
	}

	/** The index of the field; throws when the result set has no such field. */
	public static int getIndexMustExist(ResultSet rs, String name)
		throws DataException
	{
		FieldInfo fi = new FieldInfo();
		if (rs == null || !rs.getFieldInfo(name, fi) || fi.m_index < 0)
		{
			throw new DataException(LocaleUtils.encodeMessage("csResultSetFieldMissing", null, name));
		}
		return fi.m_index;
	}

	/**
	 * The value of valueField in the first row whose keyField equals keyValue; null when no row
	 * matches. The current row is not changed.
	 */
	public static String findValue(DataResultSet drs, String keyField, String keyValue, String valueField)
		throws DataException
	{
		if (drs == null)
		{
			return null;
		}
		int keyIndex = getIndexMustExist(drs, keyField);
		int valueIndex = getIndexMustExist(drs, valueField);
		for (int i = 0; i < drs.getNumRows(); i++)
		{
			Vector row = drs.getRowValues(i);
			Object cell = row.elementAt(keyIndex);
			if (cell != null && keyValue != null && cell.toString().equals(keyValue))
			{
				Object value = row.elementAt(valueIndex);
				return value == null ? "" : value.toString();
			}
		}
		return null;
	}

	/** The FieldInfo of each named field, in order; a missing field throws when mustExist, else is left out. */
	public static FieldInfo[] createInfoList(ResultSet rs, String[] names, boolean mustExist)
		throws DataException
	{
		Vector list = new Vector();
		for (int i = 0; i < names.length; i++)
		{
			FieldInfo fi = new FieldInfo();
			if (rs.getFieldInfo(names[i], fi) && fi.m_index >= 0)
			{
				list.addElement(fi);
			}
			else if (mustExist)
			{
				throw new DataException(LocaleUtils.encodeMessage("csResultSetFieldMissing", null, names[i]));
			}
		}
		FieldInfo[] infos = new FieldInfo[list.size()];
		list.copyInto(infos);
		return infos;
	}

	/** A one-row result set with a field for each property. */
	public static DataResultSet createResultSetFromProperties(Properties props)
	{
		Vector names = new Vector();
		Vector row = new Vector();
		for (Enumeration e = props.propertyNames(); e.hasMoreElements();)
		{
			String key = (String)e.nextElement();
			names.addElement(key);
			row.addElement(props.getProperty(key, ""));
		}
		String[] fields = new String[names.size()];
		names.copyInto(fields);
		DataResultSet drs = new DataResultSet(fields);
		drs.addRow(row);
		drs.first();
		return drs;
	}

	/**
	 * The binder's result set of that name as a DataResultSet; null when there is none. A result
	 * set of another kind is copied into a DataResultSet that replaces it in the binder (when
	 * convert is true; otherwise null is returned for it); alwaysCopy copies a DataResultSet too.
	 */
	public static DataResultSet getMutableResultSet(DataBinder binder, String name, boolean convert, boolean alwaysCopy)
	{
		ResultSet rs = binder.getResultSet(name);
		if (rs == null)
		{
			return null;
		}
		if (rs instanceof DataResultSet && !alwaysCopy)
		{
			return (DataResultSet)rs;
		}
		if (!convert && !(rs instanceof DataResultSet))
		{
			return null;
		}
		DataResultSet drs = new DataResultSet();
		drs.copy(rs);
		binder.addResultSet(name, drs);
		return drs;
	}
}
