// Host stand-in: defines, changes and hides custom metadata fields, and writes option lists.
package intradoc.shared;

import intradoc.common.ExecutionContext;
import intradoc.common.ServiceException;
import intradoc.data.DataException;
import intradoc.data.FieldInfo;
import intradoc.data.ResultSet;
import intradoc.data.Workspace;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The definitions live in the database table DocMetaDefinition (created here when missing, flags
 * as '0'/'1' text or numbers) and,
 * for everyone to read, in the shared table "DocMetaDefinition" (a MetaFieldData). A defined
 * field is a column of DocMeta. Option lists live in the OptionsList table (dKey, dOption) and in
 * the shared option lists.
 */
public class MetaFieldUtils
{
	public static final String TABLE = "DocMetaDefinition";

	/** Loads the definitions and the option lists from the database into the shared objects. */
	public static void loadMetaDefinitions(Workspace ws)
		throws DataException
	{
		checkDefinitionTable(ws);
		reloadDefinitions(ws);
		loadOptionLists(ws);
	}

	public static boolean hasDocMetaDef(String name)
	{
		MetaFieldData defs = (MetaFieldData)SharedObjects.getTable(TABLE);
		if (defs == null || name == null)
		{
			return false;
		}
		for (int i = 0; i < defs.getNumRows(); i++)
		{
			Vector row = defs.getRowValues(i);
			if (name.equalsIgnoreCase((String)row.elementAt(defs.m_nameIndex)))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Defines the field or changes its definition, and adds its DocMeta column when DocMeta has
	 * none. The flags are "0" or "1". isNew tells that the caller expects a new field; the stored
	 * definition decides whether the row is inserted or updated.
	 */
	public static void updateMetaData(Workspace ws, ExecutionContext cxt, String name, String caption,
		String type, String isRequired, String isEnabled, String isSearchable, String isOptionList,
		String defaultValue, String optionListKey, String optionListType, String order, boolean isNew)
		throws ServiceException, DataException
	{
		if (name == null || name.trim().length() == 0)
		{
			throw new ServiceException("!csMetaFieldNameMissing");
		}
		name = name.trim();
		if (type == null || type.trim().length() == 0)
		{
			type = "Text";
		}
		checkDefinitionTable(ws);

		String where = " WHERE dName=" + quote(name);
		ResultSet rs = ws.createResultSetSQL("SELECT dName FROM " + TABLE + where);
		boolean exists = rs.first();
		rs.closeInternals();
		String flags = "dType=" + quote(type)
			+ ", dIsRequired=" + flag(isRequired)
			+ ", dIsEnabled=" + flag(isEnabled)
			+ ", dIsSearchable=" + flag(isSearchable)
			+ ", dCaption=" + quote(caption)
			+ ", dIsOptionList=" + flag(isOptionList)
			+ ", dOptionListKey=" + quote(optionListKey)
			+ ", dOptionListType=" + quote(optionListType)
			+ ", dDefaultValue=" + quote(defaultValue)
			+ ", dOrder=" + number(order);
		if (exists)
		{
			ws.executeSQL("UPDATE " + TABLE + " SET " + flags + where);
		}
		else
		{
			ws.executeSQL("INSERT INTO " + TABLE + " (dName, dType, dIsRequired, dIsEnabled, dIsSearchable,"
				+ " dCaption, dIsOptionList, dOptionListKey, dOptionListType, dDefaultValue, dOrder)"
				+ " VALUES (" + quote(name) + ", " + quote(type) + ", " + flag(isRequired) + ", "
				+ flag(isEnabled) + ", " + flag(isSearchable) + ", " + quote(caption) + ", "
				+ flag(isOptionList) + ", " + quote(optionListKey) + ", " + quote(optionListType) + ", "
				+ quote(defaultValue) + ", " + number(order) + ")");
		}

		if (!hasColumn(ws, "DocMeta", name))
		{
			FieldInfo fi = MetaFieldData.createFieldInfo(name, type);
			ws.alterTable("DocMeta", new FieldInfo[] { fi }, null, new String[] { "dID" });
		}
		reloadDefinitions(ws);
	}

	/** Disables the field (not enabled, not searchable); its column and values stay. */
	public static void hideMetaData(Workspace ws, ExecutionContext cxt, String name)
		throws ServiceException, DataException
	{
		checkDefinitionTable(ws);
		ws.executeSQL("UPDATE " + TABLE + " SET dIsEnabled='0', dIsSearchable='0' WHERE dName=" + quote(name));
		reloadDefinitions(ws);
	}

	/** Replaces the option list: one option per line of the text (blank lines are dropped). */
	public static void setOptionList(Workspace ws, ExecutionContext cxt, String key, String options)
		throws ServiceException, DataException
	{
		if (key == null)
		{
			throw new ServiceException("!csOptionListKeyMissing");
		}
		Vector list = new Vector();
		if (options != null)
		{
			String[] lines = options.split("\r?\n");
			for (int i = 0; i < lines.length; i++)
			{
				String option = lines[i].trim();
				if (option.length() > 0)
				{
					list.addElement(option);
				}
			}
		}
		ws.executeSQL("DELETE FROM OptionsList WHERE dKey=" + quote(key));
		for (int i = 0; i < list.size(); i++)
		{
			ws.executeSQL("INSERT INTO OptionsList (dKey, dOption) VALUES (" + quote(key) + ", "
				+ quote((String)list.elementAt(i)) + ")");
		}
		SharedObjects.putOptList(key, list);
	}

	/** Reads every option list of the OptionsList table into the shared option lists. */
	public static void loadOptionLists(Workspace ws)
		throws DataException
	{
		if (!hasTable(ws, "OptionsList"))
		{
			return;
		}
		ResultSet rs = ws.createResultSetSQL("SELECT dKey, dOption FROM OptionsList");
		Hashtable lists = new Hashtable();
		for (boolean more = rs.first(); more; more = rs.next())
		{
			String key = rs.getStringValue(0);
			Vector list = (Vector)lists.get(key);
			if (list == null)
			{
				list = new Vector();
				lists.put(key, list);
			}
			list.addElement(rs.getStringValue(1));
		}
		rs.closeInternals();
		for (java.util.Enumeration e = lists.keys(); e.hasMoreElements();)
		{
			String key = (String)e.nextElement();
			SharedObjects.putOptList(key, (Vector)lists.get(key));
		}
	}

	protected static void reloadDefinitions(Workspace ws)
		throws DataException
	{
		ResultSet rs = ws.createResultSetSQL("SELECT * FROM " + TABLE + " ORDER BY dOrder, dName");
		MetaFieldData defs = new MetaFieldData();
		defs.load(rs);
		rs.closeInternals();
		SharedObjects.putTable(TABLE, defs);
	}

	protected static void checkDefinitionTable(Workspace ws)
		throws DataException
	{
		if (hasTable(ws, TABLE))
		{
			return;
		}
		String[] names = MetaFieldData.COLUMNS;
		FieldInfo[] fields = new FieldInfo[names.length];
		for (int i = 0; i < names.length; i++)
		{
			fields[i] = new FieldInfo();
			fields[i].m_name = names[i];
			if (names[i].equals("dOrder"))
			{
				fields[i].m_type = FieldInfo.INT;
			}
			else
			{
				fields[i].m_type = FieldInfo.STRING;
				fields[i].m_isFixedLen = true;
				fields[i].m_maxLen = names[i].startsWith("dIs") ? 1 : names[i].equals("dName") || names[i].equals("dType") ? 50 : 255;
			}
		}
		ws.createTable(TABLE, fields, new String[] { "dName" });
	}

	public static boolean hasTable(Workspace ws, String table)
		throws DataException
	{
		String[] tables = ws.getTableList();
		for (int i = 0; tables != null && i < tables.length; i++)
		{
			if (tables[i].equalsIgnoreCase(table))
			{
				return true;
			}
		}
		return false;
	}

	public static boolean hasColumn(Workspace ws, String table, String column)
		throws DataException
	{
		FieldInfo[] columns = ws.getColumnList(table);
		for (int i = 0; columns != null && i < columns.length; i++)
		{
			if (columns[i].m_name.equalsIgnoreCase(column))
			{
				return true;
			}
		}
		return false;
	}

	protected static String quote(String value)
	{
		return "'" + intradoc.common.StringUtils.createQuotableString(value) + "'";
	}

	protected static String flag(String value)
	{
		if (value == null)
		{
			return "0";
		}
		value = value.trim();
		return value.equals("1") || value.equalsIgnoreCase("true") ? "'1'" : "'0'";
	}

	protected static String number(String value)
	{
		try
		{
			return String.valueOf(Integer.parseInt(value == null ? "" : value.trim()));
		}
		catch (NumberFormatException e)
		{
			return "0";
		}
	}
}
