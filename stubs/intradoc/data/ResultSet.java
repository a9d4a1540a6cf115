// Host stand-in: a table of rows with named fields and a current row.
package intradoc.data;

import intradoc.common.IdcDateFormat;

import java.util.Date;

public interface ResultSet
{
	/** Moves to the first row; false when there is none. */
	public boolean first();

	/** Moves to the next row; false when there is none. */
	public boolean next();

	/** Moves forward n rows; the number of rows actually moved. */
	public int skip(int n);

	public boolean isEmpty();

	/** True when the current row is a row (not past the end). */
	public boolean isRowPresent();

	public int getCurrentRow();

	public int getNumFields();

	public String getFieldName(int index);

	/** Fills fi for the named field; false (and fi.m_index -1) when there is no such field. */
	public boolean getFieldInfo(String name, FieldInfo fi);

	public void getIndexFieldInfo(int index, FieldInfo fi);

	/** The index of the named field, or -1. */
	public int getFieldInfoIndex(String name);

	public String getStringValue(int index);

	public String getStringValueByName(String name);

	public Date getDateValue(int index);

	public Date getDateValueByName(String name);

	public void setDateFormat(IdcDateFormat fmt);

	public IdcDateFormat getDateFormat();

	/** Releases what the result set holds (a cursor). */
	public void closeInternals();

	public boolean isMutable();

	public boolean hasRawObjects();

	public boolean canRenameFields();

	public boolean renameField(String from, String to);
}
