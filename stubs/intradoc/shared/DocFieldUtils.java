// Host stand-in: tells a binder which document fields hold dates.
package intradoc.shared;

import intradoc.data.DataBinder;
import java.util.Vector;

public class DocFieldUtils
{
	public static final String[] STANDARD_DATE_FIELDS = { "dCreateDate", "dInDate", "dOutDate", "dReleaseDate" };

	/** Marks the standard date fields, and the custom fields defined with type Date, as dates in the binder. */
	public static void setFieldTypes(DataBinder binder)
	{
		for (int i = 0; i < STANDARD_DATE_FIELDS.length; i++)
		{
			binder.setFieldType(STANDARD_DATE_FIELDS[i], "date");
		}
		MetaFieldData defs = (MetaFieldData)SharedObjects.getTable("DocMetaDefinition");
		if (defs == null)
		{
			return;
		}
		for (int i = 0; i < defs.getNumRows(); i++)
		{
			Vector row = defs.getRowValues(i);
			String type = (String)row.elementAt(defs.m_typeIndex);
			if (type != null && type.equalsIgnoreCase("Date"))
			{
				binder.setFieldType((String)row.elementAt(defs.m_nameIndex), "date");
			}
		}
	}
}
