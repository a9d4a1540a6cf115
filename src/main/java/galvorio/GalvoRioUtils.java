package galvorio;

import intradoc.data.ResultSet;

import java.util.Properties;

public class GalvoRioUtils
{
	/**
	 * The current row of the result set as column name to value; empty (null) values are left
	 * out.
	 */
	public static Properties resultsetToProperties(ResultSet rs)
	{
		Properties p = new Properties();
		for (int i = 0; i < rs.getNumFields(); i++)
		{
			String value = rs.getStringValue(i);
			// Properties is a Hashtable, which rejects null values, so they are skipped rather
			// than stored.
			if (value != null)
			{
				p.put(rs.getFieldName(i), value);
			}
		}
		return p;
	}
}
