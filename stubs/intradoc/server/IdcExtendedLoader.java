// Host stand-in: the start-up context handed to install filters: the workspace, Config rows and table creation.
package intradoc.server;

import intradoc.common.ExecutionContextAdaptor;
import intradoc.data.DataException;
import intradoc.data.FieldInfo;
import intradoc.data.PropParameters;
import intradoc.data.ResultSet;
import intradoc.data.Workspace;
import java.util.Properties;

public class IdcExtendedLoader extends ExecutionContextAdaptor
{
	protected Workspace m_workspace;

	public IdcExtendedLoader()
	{
		intradoc.provider.Provider p = intradoc.provider.Providers.getProvider("SystemDatabase");
		m_workspace = p == null ? null : (Workspace)p.getProvider();
	}

	public Workspace getLoaderWorkspace()
	{
		return m_workspace;
	}

	protected PropParameters configParams(String section, String name, String version)
	{
		Properties p = new Properties();
		p.put("dSection", section);
		p.put("dName", name);
		p.put("dVersion", version);
		return new PropParameters(p);
	}

	/** The dValue of the Config row, or null when there is none. */
	public String getDBConfigValue(String section, String name, String version)
		throws DataException
	{
		ResultSet rs = m_workspace.createResultSet("QconfigValue", configParams(section, name, version));
		if (rs.isEmpty())
		{
			return null;
		}
		rs.first();
		return rs.getStringValue(0);
	}

	public void setDBConfigValue(String section, String name, String version, String value)
		throws DataException
	{
		PropParameters params = configParams(section, name, version);
		params.m_properties.put("dValue", value);
		m_workspace.execute("DconfigValue", params);
		m_workspace.execute("IconfigValue", params);
	}

	/** Creates a table from {name, type, length} column rows (type varchar, int, date, bool, memo). */
	public void createTable(String table, String[][] columns, String[] pk)
		throws DataException
	{
		FieldInfo[] fields = new FieldInfo[columns.length];
		for (int i = 0; i < columns.length; i++)
		{
			fields[i] = new FieldInfo();
			fields[i].m_name = columns[i][0];
			String type = columns[i][1];
			fields[i].m_type = type.equals("int") ? 3 : (type.equals("date") ? 5 : (type.equals("bool") ? 1 : 6));
			if (type.equals("varchar") && columns[i][2].length() > 0)
			{
				fields[i].m_isFixedLen = true;
				fields[i].m_maxLen = Integer.parseInt(columns[i][2]);
			}
		}
		m_workspace.createTable(table, fields, pk);
	}
}
