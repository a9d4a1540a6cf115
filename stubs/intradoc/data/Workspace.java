// Host stand-in: the database connection the component runs its queries through.
package intradoc.data;

public interface Workspace
{
	/** Runs a named select query, taking its parameters from params (may be null). */
	public ResultSet createResultSet(String query, Parameters params)
		throws DataException;

	public ResultSet createResultSetSQL(String sql)
		throws DataException;

	/** Runs a named update query; the number of rows changed. */
	public long execute(String query, Parameters params)
		throws DataException;

	public long executeSQL(String sql)
		throws DataException;

	/** Throws DataException when the named query is not defined; true otherwise. */
	public boolean checkQuery(String query, Parameters params)
		throws DataException;

	public void beginTran()
		throws DataException;

	public void commitTran()
		throws DataException;

	public void rollbackTran()
		throws DataException;

	public void alterTable(String table, FieldInfo[] fields, String[] dropColumns, String[] pk)
		throws DataException;

	public void createTable(String table, FieldInfo[] fields, String[] pk)
		throws DataException;

	public void deleteTable(String table)
		throws DataException;

	public boolean supportsSqlColumnChange()
		throws DataException;

	public FieldInfo[] getColumnList(String table)
		throws DataException;

	public String[] getTableList()
		throws DataException;

	public void releaseConnection()
		throws DataException;
}
