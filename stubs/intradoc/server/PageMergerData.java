// Host stand-in: loads the settings of a result template (a named page layout for result lists).
package intradoc.server;

import intradoc.data.DataResultSet;
import intradoc.data.FieldInfo;
import intradoc.shared.SharedObjects;
import java.util.Properties;
import java.util.Vector;

public class PageMergerData
{
	/**
	 * Puts ResultTemplate=<name> into the properties, and the columns of the template's row of the
	 * shared table "ResultTemplates" (first column the name) when there is one.
	 */
	public static void loadResultTemplateData(String name, Properties props)
	{
		if (name == null)
		{
			return;
		}
		props.put("ResultTemplate", name);
		DataResultSet templates = SharedObjects.getTable("ResultTemplates");
		if (templates == null)
		{
			return;
		}
		for (int i = 0; i < templates.getNumRows(); i++)
		{
			Vector row = templates.getRowValues(i);
			if (name.equals(row.elementAt(0)))
			{
				for (int j = 1; j < templates.getNumFields(); j++)
				{
					FieldInfo fi = new FieldInfo();
					templates.getIndexFieldInfo(j, fi);
					props.put(fi.m_name, (String)row.elementAt(j));
				}
				return;
			}
		}
	}
}
