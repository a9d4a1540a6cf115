// Host stand-in: the definitions of the custom metadata fields (the DocMetaDefinition table as a result set).
package intradoc.shared;

import intradoc.data.DataResultSet;
import intradoc.data.FieldInfo;
import intradoc.data.ResultSet;
import java.util.Vector;

/**
 * One row per custom field: dName, dType (Text, BigText, Memo, Int, Decimal, Date), dIsRequired,
 * dIsEnabled, dIsSearchable, dCaption, dIsOptionList, dOptionListKey, dOptionListType,
 * dDefaultValue, dOrder (and dComponentName when the table has it). The flags are "0" or "1".
 */
public class MetaFieldData extends DataResultSet
{
	public static final String[] COLUMNS = { "dName", "dType", "dIsRequired", "dIsEnabled",
		"dIsSearchable", "dCaption", "dIsOptionList", "dOptionListKey", "dOptionListType",
		"dDefaultValue", "dOrder" };

	public int m_nameIndex = -1;
	public int m_typeIndex = -1;
	public int m_isRequiredIndex = -1;
	public int m_isEnabledIndex = -1;
	public int m_isSearchableIndex = -1;
	public int m_captionIndex = -1;
	public int m_isOptionListIndex = -1;
	public int m_optionsListKeyIndex = -1;
	public int m_optionListTypeIndex = -1;
	public int m_defaultValueIndex = -1;
	public int m_orderIndex = -1;
	public int m_componentNameIndex = -1;

	public MetaFieldData()
	{
		super(COLUMNS);
		initIndexes();
	}

	/** Fills the definitions from a result set with the definition columns. */
	public void load(ResultSet rs)
	{
		copy(rs);
		initIndexes();
		first();
	}

	public void initIndexes()
	{
		m_nameIndex = index("dName");
		m_typeIndex = index("dType");
		m_isRequiredIndex = index("dIsRequired");
		m_isEnabledIndex = index("dIsEnabled");
		m_isSearchableIndex = index("dIsSearchable");
		m_captionIndex = index("dCaption");
		m_isOptionListIndex = index("dIsOptionList");
		m_optionsListKeyIndex = index("dOptionListKey");
		m_optionListTypeIndex = index("dOptionListType");
		m_defaultValueIndex = index("dDefaultValue");
		m_orderIndex = index("dOrder");
		m_componentNameIndex = index("dComponentName");
	}

	protected int index(String name)
	{
		FieldInfo fi = new FieldInfo();
		if (getFieldInfo(name, fi))
		{
			return fi.m_index;
		}
		return -1;
	}

	/** The name of the field on the current row. */
	public String getName()
	{
		return getStringValue(m_nameIndex);
	}

	public boolean getIsRequired()
	{
		return isFlagSet(m_isRequiredIndex);
	}

	public boolean getIsEnabled()
	{
		return isFlagSet(m_isEnabledIndex);
	}

	protected boolean isFlagSet(int index)
	{
		if (index < 0 || !isRowPresent())
		{
			return false;
		}
		String value = getStringValue(index);
		return value != null && (value.trim().equals("1") || value.trim().equalsIgnoreCase("true"));
	}

	/** A second result set over the same rows with its own cursor (on the first row). */
	public MetaFieldData shallowClone()
	{
		MetaFieldData clone = new MetaFieldData();
		clone.copyFieldInfo(this);
		clone.initIndexes();
		for (int i = 0; i < getNumRows(); i++)
		{
			clone.addRow(getRowValues(i));
		}
		clone.first();
		return clone;
	}

	/** The row of the named field (the cursor is left on it); -1 when it is not defined. */
	public int findField(String name)
	{
		for (int i = 0; i < getNumRows(); i++)
		{
			Vector row = getRowValues(i);
			if (name.equalsIgnoreCase((String)row.elementAt(m_nameIndex)))
			{
				setCurrentRow(i);
				return i;
			}
		}
		return -1;
	}

	/**
	 * Compares the definitions with the columns of a table (the fields of rs). The fields defined
	 * but missing from the table go to addFields, the ones whose type differs to changeFields,
	 * and the table's columns that no definition names to deleteFields (all as FieldInfo).
	 */
	public void createDiffList(ResultSet rs, Vector addFields, Vector changeFields, Vector deleteFields)
	{
		int numFields = rs == null ? 0 : rs.getNumFields();
		FieldInfo[] columns = new FieldInfo[numFields];
		for (int i = 0; i < numFields; i++)
		{
			columns[i] = new FieldInfo();
			rs.getIndexFieldInfo(i, columns[i]);
		}
		Vector names = new Vector();
		for (int r = 0; r < getNumRows(); r++)
		{
			Vector row = getRowValues(r);
			String name = (String)row.elementAt(m_nameIndex);
			String type = (String)row.elementAt(m_typeIndex);
			names.addElement(name.toLowerCase());
			FieldInfo def = createFieldInfo(name, type);
			FieldInfo column = null;
			for (int i = 0; i < numFields; i++)
			{
				if (columns[i].m_name.equalsIgnoreCase(name))
				{
					column = columns[i];
					break;
				}
			}
			if (column == null)
			{
				addFields.addElement(def);
			}
			else if (column.m_type != def.m_type
				|| (def.m_type == 6 && column.m_maxLen > 0 && column.m_maxLen < def.m_maxLen))
			{
				def.m_name = column.m_name;
				changeFields.addElement(def);
			}
		}
		for (int i = 0; i < numFields; i++)
		{
			if (!names.contains(columns[i].m_name.toLowerCase()))
			{
				deleteFields.addElement(columns[i]);
			}
		}
	}

	/**
	 * The column for a field of a metadata type: Int an integer, Decimal a float, Date a date,
	 * Memo text of 2000, BigText text of 200, anything else text of 30.
	 */
	public static FieldInfo createFieldInfo(String name, String type)
	{
		FieldInfo fi = new FieldInfo();
		fi.m_name = name;
		String t = type == null ? "" : type.trim();
		if (t.equalsIgnoreCase("Int"))
		{
			fi.m_type = 3;
		}
		else if (t.equalsIgnoreCase("Decimal"))
		{
			fi.m_type = 4;
		}
		else if (t.equalsIgnoreCase("Date"))
		{
			fi.m_type = 5;
		}
		else
		{
			fi.m_type = 6;
			fi.m_isFixedLen = true;
			if (t.equalsIgnoreCase("Memo"))
			{
				fi.m_maxLen = 2000;
			}
			else if (t.equalsIgnoreCase("BigText"))
			{
				fi.m_maxLen = 200;
			}
			else
			{
				fi.m_maxLen = 30;
			}
		}
		return fi;
	}
}
