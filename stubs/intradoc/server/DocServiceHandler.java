// Host stand-in: the document service actions the component overrides or calls (update of a revision's metadata, new revision class).
package intradoc.server;

import intradoc.common.LocaleResources;
import intradoc.common.LocaleUtils;
import intradoc.common.ServiceException;
import intradoc.data.DataException;
import intradoc.data.FieldInfo;
import intradoc.data.ResultSet;
import intradoc.data.Workspace;
import java.util.Date;

public class DocServiceHandler extends ServiceHandler
{
	/** The Revisions columns that an update of the document info may change. */
	public static final String[] UPDATABLE_REVISION_FIELDS = { "dDocTitle", "dDocType", "dDocAuthor",
		"dSecurityGroup", "dDocAccount", "dOutDate" };

	public DocServiceHandler()
		throws ServiceException, DataException
	{
	}

	/**
	 * Writes the request's values of the DocMeta columns and of the updatable Revisions columns
	 * onto the revision dID (the latest revision of dDocName when no dID is given). Fields absent
	 * from the local data keep their values; an empty value clears the field.
	 */
	public void updateDocInfo()
		throws ServiceException, DataException
	{
		String id = m_binder.getLocal("dID");
		if (id == null || id.trim().length() == 0)
		{
			String docName = m_binder.getLocal("dDocName");
			if (docName == null || docName.trim().length() == 0)
			{
				throw new ServiceException("!csRequiredFieldMissing,dID");
			}
			ResultSet rs = m_workspace.createResultSetSQL("SELECT MAX(dID) FROM Revisions WHERE dDocName="
				+ quote(docName.trim()) + " AND dStatus<>'DELETED'");
			id = rs.first() ? rs.getStringValue(0) : null;
			rs.closeInternals();
			if (id == null || id.length() == 0)
			{
				throw new ServiceException("!csUnableToFindLatestRev," + docName);
			}
			m_binder.putLocal("dID", id);
		}
		id = id.trim();
		if (!id.matches("-?\\d+"))
		{
			throw new ServiceException("!csInvalidFieldValue,dID," + id);
		}
		ResultSet rs = m_workspace.createResultSetSQL("SELECT dID FROM Revisions WHERE dID=" + id);
		boolean exists = rs.first();
		rs.closeInternals();
		if (!exists)
		{
			throw new ServiceException("!csUnableToFindRevision," + id);
		}

		String metaSet = buildSet(m_workspace.getColumnList("DocMeta"), null);
		if (metaSet.length() > 0)
		{
			m_workspace.executeSQL("UPDATE DocMeta SET " + metaSet + " WHERE dID=" + id);
		}
		String revSet = buildSet(m_workspace.getColumnList("Revisions"), UPDATABLE_REVISION_FIELDS);
		if (revSet.length() > 0)
		{
			m_workspace.executeSQL("UPDATE Revisions SET " + revSet + " WHERE dID=" + id);
		}
	}

	/** "col=value, ..." for the columns (other than dID; only the allowed ones when given) that local data holds. */
	protected String buildSet(FieldInfo[] columns, String[] allowed)
		throws ServiceException
	{
		StringBuffer set = new StringBuffer();
		for (int i = 0; columns != null && i < columns.length; i++)
		{
			FieldInfo fi = columns[i];
			if (fi.m_name.equalsIgnoreCase("dID"))
			{
				continue;
			}
			if (allowed != null && !contains(allowed, fi.m_name))
			{
				continue;
			}
			String value = m_binder.getLocal(fi.m_name);
			if (value == null)
			{
				continue;
			}
			if (set.length() > 0)
			{
				set.append(", ");
			}
			set.append(fi.m_name).append('=').append(sqlValue(fi, value));
		}
		return set.toString();
	}

	protected String sqlValue(FieldInfo fi, String value)
		throws ServiceException
	{
		value = value.trim();
		if (fi.m_type == 5)
		{
			if (value.length() == 0)
			{
				return "NULL";
			}
			Date date;
			try
			{
				date = LocaleResources.parseDate(value, m_service);
			}
			catch (Exception e)
			{
				throw new ServiceException("!csInvalidDate," + fi.m_name + "," + value, e);
			}
			return LocaleUtils.formatODBC(date);
		}
		if (fi.m_type == 3 || fi.m_type == 4 || fi.m_type == 1)
		{
			if (value.length() == 0)
			{
				return "NULL";
			}
			if (fi.m_type == 1)
			{
				return intradoc.common.StringUtils.convertToBool(value, false) ? "1" : "0";
			}
			if (!value.matches("-?\\d+(\\.\\d+)?"))
			{
				throw new ServiceException("!csInvalidFieldValue," + fi.m_name + "," + value);
			}
			return value;
		}
		if (fi.m_maxLen > 0 && value.length() > fi.m_maxLen)
		{
			throw new ServiceException("!csCheckinFieldTooLong," + fi.m_name + "," + fi.m_maxLen);
		}
		return quote(value);
	}

	/** Takes a new revision class ID (counter RevClassID) and puts it into local data as dRevClassID. */
	public void makeNewRevClass()
		throws ServiceException, DataException
	{
		int id = nextCounterValue(m_workspace, "RevClassID", "SELECT MAX(dRevClassID) FROM Revisions");
		m_binder.putLocal("dRevClassID", String.valueOf(id));
	}

	/**
	 * The next value of a counter of the Counters table (dCounterName, dNextIndex): the counter is
	 * incremented and its new value returned. A missing counter starts one above the value the
	 * query gives (its first column; 0 when empty).
	 */
	public static synchronized int nextCounterValue(Workspace ws, String name, String maxQuery)
		throws DataException
	{
		long updated = ws.executeSQL("UPDATE Counters SET dNextIndex=dNextIndex+1 WHERE dCounterName=" + quote(name));
		if (updated > 0)
		{
			ResultSet rs = ws.createResultSetSQL("SELECT dNextIndex FROM Counters WHERE dCounterName=" + quote(name));
			rs.first();
			int value = Integer.parseInt(rs.getStringValue(0).trim());
			rs.closeInternals();
			return value;
		}
		int start = 1;
		if (maxQuery != null)
		{
			ResultSet rs = ws.createResultSetSQL(maxQuery);
			if (rs.first())
			{
				String max = rs.getStringValue(0);
				if (max != null && max.trim().length() > 0)
				{
					start = Integer.parseInt(max.trim()) + 1;
				}
			}
			rs.closeInternals();
		}
		ws.executeSQL("INSERT INTO Counters (dCounterName, dNextIndex) VALUES (" + quote(name) + ", " + start + ")");
		return start;
	}

	protected static boolean contains(String[] list, String name)
	{
		for (int i = 0; i < list.length; i++)
		{
			if (list[i].equalsIgnoreCase(name))
			{
				return true;
			}
		}
		return false;
	}

	public static String quote(String value)
	{
		StringBuffer sb = new StringBuffer("'");
		for (int i = 0; i < value.length(); i++)
		{
			char ch = value.charAt(i);
			if (ch == '\'')
			{
				sb.append('\'');
			}
			sb.append(ch);
		}
		return sb.append('\'').toString();
	}
}
