// Host stand-in: the system workspace, running named queries and raw SQL through JDBC on an embedded H2 database.
package intradoc.jdbc;

import intradoc.common.SystemUtils;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.FieldInfo;
import intradoc.data.Parameters;
import intradoc.data.ResultSet;
import intradoc.data.Workspace;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.Vector;

public class JdbcWorkspace implements Workspace
{
	/** Named queries: name -> String[]{sql, params}. */
	protected static Hashtable m_queries = new Hashtable();

	/** FieldInfo types. */
	protected static final int BOOLEAN = 1;
	protected static final int INT = 3;
	protected static final int FLOAT = 4;
	protected static final int DATE = 5;
	protected static final int STRING = 6;

	protected Connection m_connection;
	protected Hashtable m_columnMap = new Hashtable();

	/**
	 * Opens one connection directly through DriverManager and keeps it for the life of the
	 * workspace; the host's workspace instead draws its connections from a pool that its provider
	 * configuration sets up.
	 */
	public JdbcWorkspace(String url)
		throws DataException
	{
		try
		{
			m_connection = DriverManager.getConnection(url, "sa", "");
		}
		catch (SQLException e)
		{
			throw new DataException("!csDbUnableToConnect," + e.getMessage(), e);
		}
	}

	/** Counts the updates run, so that a cache of query results sees that the data changed. */
	protected static long m_changeCount;

	public static long getChangeCount()
	{
		return m_changeCount;
	}

	/** Adds the queries of a query resource (blocks of name, sql, params). */
	public static void loadQueries(Vector blocks)
	{
		for (int i = 0; i < blocks.size(); i++)
		{
			Vector block = (Vector)blocks.elementAt(i);
			String name = intradoc.server.ResourceLoader.getValue(block, "name");
			String sql = intradoc.server.ResourceLoader.getValue(block, "sql");
			String params = intradoc.server.ResourceLoader.getValue(block, "params");
			m_queries.put(name, new String[] { sql, params == null ? "" : params });
		}
	}

	public String getDatabaseProductName()
		throws DataException
	{
		try
		{
			return m_connection.getMetaData().getDatabaseProductName();
		}
		catch (SQLException e)
		{
			throw new DataException(e.getMessage(), e);
		}
	}

	public void loadColumnMap(DataResultSet drs)
	{
		for (drs.first(); drs.isRowPresent(); drs.next())
		{
			m_columnMap.put(drs.getStringValue(0).toUpperCase(), drs.getStringValue(1));
		}
	}

	protected String[] getQuery(String name)
		throws DataException
	{
		String[] q = (String[])m_queries.get(name);
		if (q == null)
		{
			throw new DataException("!csQueryNotDefined," + name);
		}
		return q;
	}

	public boolean checkQuery(String name, Parameters params)
		throws DataException
	{
		getQuery(name);
		return true;
	}

	protected PreparedStatement prepare(String name, Parameters params)
		throws DataException, SQLException
	{
		String[] q = getQuery(name);
		PreparedStatement ps = m_connection.prepareStatement(q[0]);
		String[] defs = q[1].split(",");
		int index = 1;
		for (int i = 0; i < defs.length; i++)
		{
			String def = defs[i].trim();
			if (def.length() == 0)
			{
				continue;
			}
			String[] parts = def.split("\\s+");
			String value = params == null ? null : params.get(parts[0]);
			String type = parts.length > 1 ? parts[1] : "varchar";
			if (value == null || (value.length() == 0 && !type.equals("varchar")))
			{
				ps.setNull(index++, type.equals("int") ? Types.BIGINT : (type.equals("date") ? Types.TIMESTAMP : Types.VARCHAR));
			}
			else if (type.equals("int"))
			{
				try
				{
					ps.setLong(index++, Long.parseLong(value.trim()));
				}
				catch (NumberFormatException e)
				{
					throw new DataException("!csQueryBadInteger," + name + "," + parts[0] + "," + value);
				}
			}
			else if (type.equals("date"))
			{
				ps.setString(index++, stripDateLiteral(value));
			}
			else
			{
				ps.setString(index++, value);
			}
		}
		return ps;
	}

	/** Accepts both a plain date and the {ts '...'} literal the data layer writes. */
	protected static String stripDateLiteral(String value)
	{
		String v = value.trim();
		if (v.startsWith("{ts '") && v.endsWith("'}"))
		{
			v = v.substring(5, v.length() - 2);
		}
		return v;
	}

	public ResultSet createResultSet(String name, Parameters params)
		throws DataException
	{
		try
		{
			PreparedStatement ps = prepare(name, params);
			try
			{
				return toResultSet(ps.executeQuery());
			}
			finally
			{
				ps.close();
			}
		}
		catch (SQLException e)
		{
			throw new DataException("!csDbQueryError," + name + "," + e.getMessage(), e);
		}
	}

	public long execute(String name, Parameters params)
		throws DataException
	{
		try
		{
			PreparedStatement ps = prepare(name, params);
			try
			{
				m_changeCount++;
				return ps.executeUpdate();
			}
			finally
			{
				ps.close();
			}
		}
		catch (SQLException e)
		{
			throw new DataException("!csDbQueryError," + name + "," + e.getMessage(), e);
		}
	}

	public ResultSet createResultSetSQL(String sql)
		throws DataException
	{
		try
		{
			SystemUtils.trace("sql", sql);
			Statement st = m_connection.createStatement();
			try
			{
				return toResultSet(st.executeQuery(sql));
			}
			finally
			{
				st.close();
			}
		}
		catch (SQLException e)
		{
			throw new DataException("!csDbSqlError," + e.getMessage() + "," + sql, e);
		}
	}

	public long executeSQL(String sql)
		throws DataException
	{
		try
		{
			SystemUtils.trace("sql", sql);
			Statement st = m_connection.createStatement();
			try
			{
				m_changeCount++;
				return st.executeUpdate(sql);
			}
			finally
			{
				st.close();
			}
		}
		catch (SQLException e)
		{
			throw new DataException("!csDbSqlError," + e.getMessage() + "," + sql, e);
		}
	}

	/** Reads the whole JDBC result into a result set of string cells; dates are written as yyyy-MM-dd HH:mm:ss. */
	protected DataResultSet toResultSet(java.sql.ResultSet jrs)
		throws SQLException
	{
		ResultSetMetaData md = jrs.getMetaData();
		int count = md.getColumnCount();
		Vector infos = new Vector();
		Vector names = new Vector();
		boolean[] skip = new boolean[count + 1];
		for (int i = 1; i <= count; i++)
		{
			FieldInfo fi = new FieldInfo();
			String label = md.getColumnLabel(i);
			// a column that a join repeats (SELECT * over two tables) is kept once
			skip[i] = names.contains(label.toUpperCase());
			names.addElement(label.toUpperCase());
			if (skip[i])
			{
				continue;
			}
			String mapped = (String)m_columnMap.get(label.toUpperCase());
			fi.m_name = mapped != null && mapped.equalsIgnoreCase(label) ? mapped : label;
			fi.m_type = toFieldType(md.getColumnType(i));
			fi.m_maxLen = md.getPrecision(i);
			infos.addElement(fi);
		}
		DataResultSet drs = new DataResultSet();
		drs.mergeFieldsWithFlags(infos, 0);
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		while (jrs.next())
		{
			Vector row = new Vector();
			for (int i = 1; i <= count; i++)
			{
				if (skip[i])
				{
					continue;
				}
				Object o = jrs.getObject(i);
				String value;
				if (o == null)
				{
					value = "";
				}
				else if (o instanceof java.util.Date)
				{
					value = fmt.format(new Timestamp(((java.util.Date)o).getTime()));
				}
				else if (o instanceof java.time.temporal.TemporalAccessor)
				{
					value = fmt.format(jrs.getTimestamp(i));
				}
				else if (o instanceof Boolean)
				{
					value = ((Boolean)o).booleanValue() ? "1" : "0";
				}
				else
				{
					value = o.toString();
				}
				row.addElement(value);
			}
			drs.addRow(row);
		}
		drs.first();
		return drs;
	}

	protected static int toFieldType(int sqlType)
	{
		switch (sqlType)
		{
			case Types.INTEGER:
			case Types.BIGINT:
			case Types.SMALLINT:
			case Types.TINYINT:
			case Types.NUMERIC:
			case Types.DECIMAL:
				return INT;
			case Types.FLOAT:
			case Types.DOUBLE:
			case Types.REAL:
				return FLOAT;
			case Types.DATE:
			case Types.TIME:
			case Types.TIMESTAMP:
			case Types.TIMESTAMP_WITH_TIMEZONE:
				return DATE;
			case Types.BOOLEAN:
			case Types.BIT:
				return BOOLEAN;
			default:
				return STRING;
		}
	}

	protected static String toSqlType(FieldInfo fi)
	{
		switch (fi.m_type)
		{
			case INT:
				return "BIGINT";
			case FLOAT:
				return "DOUBLE";
			case DATE:
				return "TIMESTAMP";
			case BOOLEAN:
				return "CHAR(1)";
			default:
				return "VARCHAR(" + (fi.m_isFixedLen && fi.m_maxLen > 0 ? fi.m_maxLen : 4000) + ")";
		}
	}

	/** The columns of a table, empty when the table does not exist. */
	public FieldInfo[] getColumnList(String table)
		throws DataException
	{
		try
		{
			ResultSet rs = createResultSetSQL("SELECT * FROM " + table + " WHERE 1=0");
			FieldInfo[] infos = new FieldInfo[rs.getNumFields()];
			for (int i = 0; i < infos.length; i++)
			{
				infos[i] = new FieldInfo();
				rs.getIndexFieldInfo(i, infos[i]);
			}
			return infos;
		}
		catch (DataException e)
		{
			return new FieldInfo[0];
		}
	}

	public String[] getTableList()
		throws DataException
	{
		try
		{
			Vector names = new Vector();
			java.sql.ResultSet tables = m_connection.getMetaData().getTables(null, null, null, new String[] { "TABLE" });
			try
			{
				while (tables.next())
				{
					names.addElement(tables.getString("TABLE_NAME"));
				}
			}
			finally
			{
				tables.close();
			}
			String[] list = new String[names.size()];
			names.copyInto(list);
			return list;
		}
		catch (SQLException e)
		{
			throw new DataException(e.getMessage(), e);
		}
	}

	public void createTable(String table, FieldInfo[] fields, String[] pk)
		throws DataException
	{
		StringBuffer sql = new StringBuffer("CREATE TABLE ").append(table).append(" (");
		for (int i = 0; i < fields.length; i++)
		{
			if (i > 0)
			{
				sql.append(", ");
			}
			sql.append(fields[i].m_name).append(' ').append(toSqlType(fields[i]));
		}
		if (pk != null && pk.length > 0)
		{
			sql.append(", PRIMARY KEY (");
			for (int i = 0; i < pk.length; i++)
			{
				sql.append(i > 0 ? ", " : "").append(pk[i]);
			}
			sql.append(')');
		}
		sql.append(')');
		executeSQL(sql.toString());
	}

	/** Adds the new columns, widens or retypes the existing ones and drops the named ones (a column both given and named is changed, not dropped). */
	public void alterTable(String table, FieldInfo[] fields, String[] drop, String[] pk)
		throws DataException
	{
		FieldInfo[] existing = getColumnList(table);
		for (int i = 0; fields != null && i < fields.length; i++)
		{
			boolean found = false;
			for (int j = 0; j < existing.length; j++)
			{
				found |= existing[j].m_name.equalsIgnoreCase(fields[i].m_name);
			}
			if (found)
			{
				executeSQL("ALTER TABLE " + table + " ALTER COLUMN " + fields[i].m_name + " SET DATA TYPE " + toSqlType(fields[i]));
			}
			else
			{
				executeSQL("ALTER TABLE " + table + " ADD COLUMN " + fields[i].m_name + " " + toSqlType(fields[i]));
			}
		}
		for (int i = 0; drop != null && i < drop.length; i++)
		{
			boolean changed = false;
			for (int j = 0; fields != null && j < fields.length; j++)
			{
				changed |= fields[j].m_name.equalsIgnoreCase(drop[i]);
			}
			if (!changed)
			{
				executeSQL("ALTER TABLE " + table + " DROP COLUMN " + drop[i]);
			}
		}
	}

	public void deleteTable(String table)
		throws DataException
	{
		executeSQL("DROP TABLE " + table);
	}

	public boolean supportsSqlColumnChange()
	{
		return true;
	}

	public void beginTran()
		throws DataException
	{
		try
		{
			m_connection.setAutoCommit(false);
		}
		catch (SQLException e)
		{
			throw new DataException(e.getMessage(), e);
		}
	}

	public void commitTran()
		throws DataException
	{
		try
		{
			m_connection.commit();
			m_connection.setAutoCommit(true);
		}
		catch (SQLException e)
		{
			throw new DataException(e.getMessage(), e);
		}
	}

	public void rollbackTran()
	{
		try
		{
			m_connection.rollback();
			m_connection.setAutoCommit(true);
		}
		catch (SQLException e)
		{
		}
	}

	/**
	 * Closes the single connection this stub holds, so any later query on the same workspace fails
	 * with a SQLException; the host's workspace instead hands its connection back to the pool.
	 */
	public void releaseConnection()
	{
		try
		{
			m_connection.close();
		}
		catch (SQLException e)
		{
		}
	}
}
