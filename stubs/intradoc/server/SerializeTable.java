// Host stand-in: copies a database table to a binder file and back (used to rebuild a table).
package intradoc.server;

import intradoc.common.ExecutionContext;
import intradoc.common.LocaleUtils;
import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.FieldInfo;
import intradoc.data.ResultSet;
import intradoc.data.Workspace;
import intradoc.resource.ResourceUtils;

/** The file holds the table's rows as the result set named after the table. */
public class SerializeTable
{
	protected Workspace m_workspace;
	protected ExecutionContext m_cxt;

	public SerializeTable(Workspace ws, ExecutionContext cxt)
	{
		m_workspace = ws;
		m_cxt = cxt;
	}

	/**
	 * isWrite: writes the table's rows (those the where clause selects, when given) to dir/file.
	 * Otherwise inserts the file's rows into the table, each column by the table's own type.
	 */
	public void serialize(String dir, String file, String table, String whereClause, boolean isWrite)
		throws ServiceException, DataException
	{
		DataBinder binder = new DataBinder();
		if (isWrite)
		{
			String sql = "SELECT * FROM " + table;
			if (whereClause != null && whereClause.trim().length() > 0)
			{
				sql = sql + " WHERE " + whereClause;
			}
			ResultSet rs = m_workspace.createResultSetSQL(sql);
			DataResultSet drs = new DataResultSet();
			drs.copy(rs);
			rs.closeInternals();
			binder.addResultSet(table, drs);
			ResourceUtils.serializeDataBinder(dir, file, binder, true, false);
			return;
		}
		ResourceUtils.serializeDataBinder(dir, file, binder, false, true);
		ResultSet rs = binder.getResultSet(table);
		if (rs == null)
		{
			throw new DataException(LocaleUtils.encodeMessage("csTableNotInFile", null, table, file));
		}
		FieldInfo[] columns = m_workspace.getColumnList(table);
		int num = rs.getNumFields();
		FieldInfo[] fields = new FieldInfo[num];
		int[] types = new int[num];
		StringBuffer names = new StringBuffer();
		for (int i = 0; i < num; i++)
		{
			fields[i] = new FieldInfo();
			rs.getIndexFieldInfo(i, fields[i]);
			types[i] = FieldInfo.STRING;
			for (int j = 0; columns != null && j < columns.length; j++)
			{
				if (columns[j].m_name.equalsIgnoreCase(fields[i].m_name))
				{
					types[i] = columns[j].m_type;
				}
			}
			names.append(i == 0 ? "" : ", ").append(fields[i].m_name);
		}
		for (boolean more = rs.first(); more; more = rs.next())
		{
			StringBuffer values = new StringBuffer();
			for (int i = 0; i < num; i++)
			{
				values.append(i == 0 ? "" : ", ").append(sqlValue(rs, i, types[i]));
			}
			m_workspace.executeSQL("INSERT INTO " + table + " (" + names + ") VALUES (" + values + ")");
		}
	}

	protected String sqlValue(ResultSet rs, int index, int type)
	{
		String value = rs.getStringValue(index);
		if (value == null || (value.length() == 0 && type != FieldInfo.STRING))
		{
			return "NULL";
		}
		if (type == FieldInfo.DATE)
		{
			return LocaleUtils.formatODBC(rs.getDateValue(index));
		}
		if (type == FieldInfo.INT || type == FieldInfo.FLOAT || type == FieldInfo.BOOLEAN)
		{
			return value.trim();
		}
		return DocServiceHandler.quote(value);
	}
}
