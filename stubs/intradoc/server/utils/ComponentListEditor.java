// Host stand-in: the list of installed components and whether each is enabled.
package intradoc.server.utils;

import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import java.util.Properties;
import java.util.Vector;

/**
 * The list is the result set "Components" (name, location, status "enabled" or "disabled") of
 * "<DataDir>/components/components.hda". A new list holds the one component the server runs,
 * Folders_g, enabled.
 */
public class ComponentListEditor
{
	public static final String[] COLUMNS = { "name", "location", "status" };
	public static final String RUNNING_COMPONENT = "Folders_g";

	protected DataResultSet m_components;

	public ComponentListEditor()
	{
	}

	public void init()
		throws ServiceException, DataException
	{
		DataBinder binder = new DataBinder();
		boolean found = intradoc.resource.ResourceUtils.serializeDataBinder(CompInstallUtils.getComponentsDirectory(),
			"components.hda", binder, false, false);
		DataResultSet drs = found ? (DataResultSet)binder.getResultSet("Components") : null;
		if (drs == null)
		{
			drs = new DataResultSet(COLUMNS);
			Vector row = new Vector();
			row.addElement(RUNNING_COMPONENT);
			row.addElement(CompInstallUtils.computeAbsoluteComponentLocation(RUNNING_COMPONENT));
			row.addElement("enabled");
			drs.addRow(row);
			m_components = drs;
			save();
		}
		m_components = drs;
	}

	public DataResultSet getEnabledComponentList()
	{
		return select("enabled");
	}

	public DataResultSet getDisabledComponentList()
	{
		return select("disabled");
	}

	/** Removes the component named by the properties' "name" (and "status", when given) from the list. */
	public void deleteComponent(Properties props)
		throws ServiceException, DataException
	{
		String name = props.getProperty("name");
		String status = props.getProperty("status");
		for (int i = m_components.getNumRows() - 1; i >= 0; i--)
		{
			Vector row = m_components.getRowValues(i);
			if (row.elementAt(0).equals(name) && (status == null || row.elementAt(2).equals(status)))
			{
				m_components.deleteRow(i);
			}
		}
		save();
	}

	protected DataResultSet select(String status)
	{
		DataResultSet drs = new DataResultSet(COLUMNS);
		for (int i = 0; i < m_components.getNumRows(); i++)
		{
			Vector row = m_components.getRowValues(i);
			if (status.equalsIgnoreCase((String)row.elementAt(2)))
			{
				drs.addRow((Vector)row.clone());
			}
		}
		drs.first();
		return drs;
	}

	protected void save()
		throws ServiceException
	{
		DataBinder binder = new DataBinder();
		binder.addResultSet("Components", m_components);
		intradoc.resource.ResourceUtils.serializeDataBinder(CompInstallUtils.getComponentsDirectory(),
			"components.hda", binder, true, false);
	}
}
