// Host stand-in: rewrites the dates of a binder in the user's date format.
package intradoc.serialize;

import intradoc.common.ExecutionContext;
import intradoc.common.IdcDateFormat;
import intradoc.common.ParseStringException;
import intradoc.data.DataBinder;
import intradoc.data.DataResultSet;
import intradoc.data.ResultSet;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The target format is the context's cached "UserDateFormat" when it is an IdcDateFormat, else
 * the binder's m_blDateFormat.
 */
public class DataBinderLocalizer
{
	public static final int LOCAL_DATA = 1;
	public static final int RESULT_SETS = 2;

	protected DataBinder m_binder;
	protected ExecutionContext m_cxt;

	public DataBinderLocalizer(DataBinder binder, ExecutionContext cxt)
	{
		m_binder = binder;
		m_cxt = cxt;
	}

	protected IdcDateFormat getTargetFormat()
	{
		Object obj = m_cxt == null ? null : m_cxt.getCachedObject("UserDateFormat");
		if (obj instanceof IdcDateFormat)
		{
			return (IdcDateFormat)obj;
		}
		return m_binder.m_blDateFormat;
	}

	/**
	 * Flag 1: local values whose field type is "date" are rewritten; flag 2: the date fields of
	 * every result set (a result set that is not a DataResultSet is replaced by a copy).
	 */
	public void localizeBinder(int flags)
	{
		IdcDateFormat to = getTargetFormat();
		if (to == null)
		{
			return;
		}
		if ((flags & LOCAL_DATA) != 0)
		{
			Vector keys = new Vector(m_binder.getLocalData().keySet());
			for (int i = 0; i < keys.size(); i++)
			{
				String key = keys.elementAt(i).toString();
				String type = m_binder.getFieldType(key);
				if (type == null || !type.equalsIgnoreCase("date"))
				{
					continue;
				}
				String value = m_binder.getLocal(key);
				if (value == null || value.length() == 0)
				{
					continue;
				}
				try
				{
					Date d = m_binder.m_blDateFormat.parseDate(value, null, null);
					if (d != null)
					{
						m_binder.putLocal(key, to.format(d));
					}
				}
				catch (ParseStringException e)
				{
					// not a date: left as it is
				}
			}
		}
		if ((flags & RESULT_SETS) != 0)
		{
			for (Enumeration e = m_binder.getResultSetList(); e.hasMoreElements();)
			{
				String name = (String)e.nextElement();
				ResultSet rs = m_binder.getResultSet(name);
				DataResultSet drs;
				if (rs instanceof DataResultSet)
				{
					drs = (DataResultSet)rs;
				}
				else
				{
					drs = new DataResultSet();
					drs.copy(rs);
					m_binder.addResultSet(name, drs);
				}
				DataBinder.convertDates(drs, to);
			}
		}
	}
}
