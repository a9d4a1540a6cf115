// Host stand-in: records deleted rows (table, key) in the DeletedRows table, for replication to other servers.
package intradoc.server.utils;

import intradoc.common.LocaleUtils;
import intradoc.data.DataException;
import intradoc.data.FieldInfo;
import intradoc.data.Workspace;
import intradoc.server.DocServiceHandler;
import intradoc.shared.MetaFieldUtils;
import java.util.Date;

public class DeletesTableUtils
{
	public static final String TABLE = "DeletedRows";

	/** Records that the row of the table whose key column has the key value was deleted; the table is made when missing. */
	public static void insertEntry(Workspace ws, String table, String keyValue, String keyColumn, String keyType)
		throws DataException
	{
		if (!MetaFieldUtils.hasTable(ws, TABLE))
		{
			String[] names = { "drTable", "drKeyColumn", "drKeyValue", "drKeyType" };
			FieldInfo[] fields = new FieldInfo[names.length + 1];
			for (int i = 0; i < names.length; i++)
			{
				fields[i] = new FieldInfo();
				fields[i].m_name = names[i];
				fields[i].m_type = FieldInfo.STRING;
				fields[i].m_isFixedLen = true;
				fields[i].m_maxLen = 255;
			}
			fields[names.length] = new FieldInfo();
			fields[names.length].m_name = "drDeleteDate";
			fields[names.length].m_type = FieldInfo.DATE;
			ws.createTable(TABLE, fields, new String[0]);
		}
		ws.executeSQL("INSERT INTO " + TABLE + " (drTable, drKeyColumn, drKeyValue, drKeyType, drDeleteDate) VALUES ("
			+ DocServiceHandler.quote(table) + ", " + DocServiceHandler.quote(keyColumn) + ", "
			+ DocServiceHandler.quote(keyValue) + ", " + DocServiceHandler.quote(keyType == null ? "" : keyType) + ", "
			+ LocaleUtils.formatODBC(new Date()) + ")");
	}
}
