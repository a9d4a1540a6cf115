/*
 * Holds a named column that serves per-row string and date values, each computed once per row and
 * then cached. getStringValue and getDateValue check their row cache first and call the matching
 * Buffered method only on a miss. The base Buffered methods ignore the result set and return the
 * default string or the current time. getField always describes the column as a variable-length
 * string field under its name.
 */
package collections;

import intradoc.common.IdcDateFormat;
import intradoc.data.FieldInfo;
import intradoc.data.ResultSet;

import java.util.Date;

public class Column
{
	IdcDateFormat   m_fmt         = null;
	String          m_name        = "";
	/**
	 * Optional object given to the three-argument-style constructor; only returned by getObject.
	 */
	Object          m_obj         = null;
	/**
	 * Returned for every row by the base getStringValueBuffered; empty unless the two-string
	 * constructor sets it.
	 */
	String          m_defaultValue = "";
	ResultSetWrapper m_rsw = null;

	Array m_aString = new Array();
	Array m_aDate   = new Array();

	public Column( String name )
	{
		m_name = name;
	}

	public Column( String name, String value )
	{
		m_name = name;
		m_defaultValue = value;
	}

	public Column( String name, Object obj )
	{
		m_name = name;
		m_obj = obj;
	}

	public String getStringValueBuffered( ResultSet rs, int nRow )
	{
		return m_defaultValue;
	}

	/**
	 * Yields a new current time on each call; getDateValue caches it, so a row keeps the time of
	 * its first request.
	 */
	public Date getDateValueBuffered( ResultSet rs, int nRow )
	{
		return new Date();
	}

	public String getStringValue( ResultSet rs, int nRow )
	{
		// A null from the cache counts as a miss, so a Buffered method that returns null is called
		// again on every request for that row.
		Object s = m_aString.getAt(nRow);
		if ( s == null )
		{
			s = getStringValueBuffered(rs, nRow);
			m_aString.putAt(nRow, s);
		}
		return (String)s;
	}

	public Date getDateValue( ResultSet rs, int nRow )
	{
		Object d = m_aDate.getAt(nRow);
		if ( d == null )
		{
			d = getDateValueBuffered(rs, nRow);
			m_aDate.putAt(nRow, d);
		}
		return (Date)d;
	}

	public ResultSet getCurrent( ResultSet rs )
	{
		return null;
	}

	public String getName()
	{
		return m_name;
	}

	public void getField( ResultSet rs, FieldInfo fi )
	{
		fi.m_type = FieldInfo.STRING;
		fi.m_name = getName();
		fi.m_isFixedLen = false;
	}

	public void setDateFormat( IdcDateFormat fmt )
	{
		m_fmt = fmt;
	}


	public Object getObject()
	{
		return m_obj;
	}

	public void setWrapper( ResultSetWrapper rsw )
	{
		m_rsw = rsw;
	}

	/**
	 * Returns the ResultSetWrapper given to setWrapper, typed as a ResultSet; null until set.
	 */
	public ResultSet getWrapper()
	{
		return m_rsw;
	}

    public static Object idcVersionInfo(Object id)
    {
		return "releaseInfo=dev,releaseRevision=$Rev: 63625 $";
    }
}
