// Host stand-in: the description of one result set field.
package intradoc.data;

public class FieldInfo
{
	public static final int BOOLEAN = 1;
	public static final int INT = 3;
	public static final int FLOAT = 4;
	public static final int DATE = 5;
	public static final int STRING = 6;

	public String m_name = "";
	/** The field's column in its result set; -1 when not (yet) in one. */
	public int m_index = -1;
	/** 1 boolean, 3 int, 4 float, 5 date, 6 string. */
	public int m_type = STRING;
	public boolean m_isFixedLen = false;
	public int m_maxLen = 0;

	public FieldInfo()
	{
	}

	public void copy(FieldInfo fi)
	{
		m_name = fi.m_name;
		m_index = fi.m_index;
		m_type = fi.m_type;
		m_isFixedLen = fi.m_isFixedLen;
		m_maxLen = fi.m_maxLen;
	}

	public String toString()
	{
		return m_name + "(" + m_index + "," + m_type + ")";
	}
}
