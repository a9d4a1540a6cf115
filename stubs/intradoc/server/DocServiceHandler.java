// Host stand-in: the document service actions the component overrides or calls (update of a revision's metadata, new revision class).
package intradoc.server;

import intradoc.common.LocaleResources;
import intradoc.common.LocaleUtils;
import intradoc.common.ServiceException;
import intradoc.data.DataException;
import intradoc.data.FieldInfo;
import intradoc.data.PropParameters;
import intradoc.data.ResultSet;
import intradoc.data.ResultSetUtils;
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
	 * from the local data keep their values; an empty value clears the field. Sets dAction=Update.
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
		m_binder.putLocal("dAction", "Update");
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

	/**
	 * A new item (parameter "new") must not have the name of an item that exists; a revision
	 * (parameter "revision") takes the class, name and next revision number of its item's latest
	 * revision, named by dID or dDocName. Without a parameter, an existing dDocName makes a revision.
	 */
	public void determineCheckin()
		throws ServiceException, DataException
	{
		String mode = m_currentAction.getNumParams() > 0 ? m_currentAction.getParamAt(0) : "";
		boolean isNew = mode.equals("new");
		String name = m_binder.getLocal("dDocName");
		String id = m_binder.getLocal("dID");
		if (!mode.equals("revision"))
		{
			// a new item takes a new revision class (populateMissingDocumentValues)
			m_binder.removeLocal("dRevClassID");
		}
		if (!mode.equals("revision") && (name == null || name.trim().length() == 0))
		{
			return;
		}
		java.util.Properties p = new java.util.Properties();
		p.put("dDocName", name == null ? "" : name.trim());
		p.put("dID", !mode.equals("revision") || id == null ? "" : id.trim());
		ResultSet rs = m_workspace.createResultSet("QlatestRevision", new PropParameters(p));
		boolean exists = rs.first();
		if (isNew && exists)
		{
			throw new ServiceException(LocaleUtils.encodeMessage("csCheckinItemExists", null, name));
		}
		if (!isNew && (exists || mode.equals("revision")))
		{
			if (!exists)
			{
				throw new ServiceException(LocaleUtils.encodeMessage("csUnableToFindLatestRev", null, name == null ? id : name));
			}
			m_binder.putLocal("dDocName", ResultSetUtils.getValue(rs, "dDocName"));
			m_binder.putLocal("dRevClassID", ResultSetUtils.getValue(rs, "dRevClassID"));
			String rev = String.valueOf(Integer.parseInt(ResultSetUtils.getValue(rs, "dRevisionID")) + 1);
			m_binder.putLocal("dRevisionID", rev);
			m_binder.putLocal("dRevLabel", rev);
		}
		rs.closeInternals();
	}

	/**
	 * Gives the fields still empty their defaults (type Document, group Public, the file's name as
	 * title), then fires the check-in validation hooks: validateStandard, validateCheckinData,
	 * postValidateCheckinData. Then the item name, when none is given (AutoNumberPrefix and the
	 * padded revision class when a hook or the request set IsAutoNumber).
	 */
	public void validateCheckinData()
		throws ServiceException, DataException
	{
		String[][] defaults = { { "dDocType", "Document" }, { "dSecurityGroup", "Public" }, { "dDocAccount", "" },
			{ "dDocTitle", m_binder.getLocal("dOriginalName") } };
		for (int i = 0; i < defaults.length; i++)
		{
			String value = m_binder.getLocal(defaults[i][0]);
			if (value == null || value.trim().length() == 0)
			{
				m_binder.putLocal(defaults[i][0], defaults[i][1]);
			}
		}
		String[] hooks = { "validateStandard", "validateCheckinData", "postValidateCheckinData" };
		for (int i = 0; i < hooks.length; i++)
		{
			if (m_service.executeFilter(hooks[i]) == -1)
			{
				throw new ServiceException("!csCheckinValidationFailed," + hooks[i]);
			}
		}
		String name = m_binder.getLocal("dDocName");
		if (name == null || name.trim().length() == 0)
		{
			if (!intradoc.common.StringUtils.convertToBool(m_binder.getAllowMissing("IsAutoNumber"), false))
			{
				throw new ServiceException("!csRequiredFieldMissing,dDocName");
			}
			String prefix = m_binder.getAllowMissing("AutoNumberPrefix");
			StringBuffer num = new StringBuffer(m_binder.getLocal("dRevClassID"));
			while (num.length() < intradoc.shared.SharedObjects.getEnvironmentInt("AutoNumberWidth", 6))
			{
				num.insert(0, '0');
			}
			m_binder.putLocal("dDocName", (prefix == null ? "" : prefix.trim()) + num);
		}
	}

	/**
	 * Fills what the request leaves out: the file's name, extension, format and size from
	 * primaryFile:path (primaryFile naming it to the client), its revision class, author and
	 * dates.
	 */
	public void populateMissingDocumentValues()
		throws ServiceException, DataException
	{
		String path = m_binder.getLocal("primaryFile:path");
		if (path == null || !new java.io.File(path).isFile())
		{
			throw new ServiceException("!csCheckinNoPrimaryFile");
		}
		String original = m_binder.getLocal("dOriginalName");
		if (original == null || original.length() == 0)
		{
			original = m_binder.getLocal("primaryFile");
			original = new java.io.File(original == null || original.length() == 0 ? path : original.replace('\\', '/')).getName();
			m_binder.putLocal("dOriginalName", original);
		}
		int dot = original.lastIndexOf('.');
		String ext = dot > 0 ? original.substring(dot + 1).toLowerCase() : "";
		m_binder.putLocal("dExtension", ext);
		m_binder.putLocal("dFormat", ext.length() == 0 ? "application/octet-stream" : "application/" + ext);
		m_binder.putLocal("dFileSize", String.valueOf(new java.io.File(path).length()));
		if (m_binder.getLocal("dRevClassID") == null)
		{
			makeNewRevClass();
			m_binder.putLocal("dRevisionID", "1");
			m_binder.putLocal("dRevLabel", "1");
		}
		String author = m_binder.getLocal("dDocAuthor");
		if (author == null || author.trim().length() == 0)
		{
			m_binder.putLocal("dDocAuthor", m_service.determineUser());
		}
		m_binder.putLocalDate("dInDate", new Date());
	}

	/** Refuses the check-in unless the user may write to the item's security group. */
	public void checkSecurity()
		throws ServiceException, DataException
	{
		if (!m_service.checkAccess(m_binder, null, 2))
		{
			throw new ServiceException(LocaleUtils.encodeMessage("csUserInsufficientAccess", null, m_service.determineUser()));
		}
	}

	/**
	 * Adds the revision: its Revisions, Documents and DocMeta rows (the earlier revisions of the
	 * item drop one rank), its metadata from local data, and the file copied into the vault as
	 * "<dID>.<extension>"; with isLocked the item stays checked out to the user. Sets
	 * dAction=Checkin, then fires addFiles, then indexRevision on the
	 * stored revision's values with an IndexerWorkObject holding the replaced revision's row as
	 * DemotedRevisionInfo.
	 */
	public void doCheckin()
		throws ServiceException, DataException
	{
		m_binder.putLocal("dID", String.valueOf(nextCounterValue(m_workspace, "DocID", "SELECT MAX(dID) FROM Revisions")));
		m_binder.putLocal("dDocID", String.valueOf(nextCounterValue(m_workspace, "DocDocID", "SELECT MAX(dDocID) FROM Documents")));
		m_binder.putLocalDate("dCreateDate", new Date());
		PropParameters params = new PropParameters(m_binder.getLocalData());
		intradoc.data.DataResultSet demoted = new intradoc.data.DataResultSet();
		demoted.copy(m_workspace.createResultSet("QcurrentRevision", params));
		m_workspace.execute("UrevisionsRank", params);
		m_workspace.execute("Irevision", params);
		m_workspace.execute("Idocument", params);
		m_workspace.execute("IdocMeta", params);
		updateDocInfo();
		if (intradoc.common.StringUtils.convertToBool(m_binder.getLocal("isLocked"), false))
		{
			// checked in under its user's lock (isLocked): the item stays checked out to the user
			setCheckout(m_binder.getLocal("dID"), "1", m_service.determineUser());
		}
		String vault = DirectoryLocator.computeVaultPath(DirectoryLocator.computeVaultFileName(m_binder), m_binder);
		try
		{
			new java.io.File(vault).getParentFile().mkdirs();
			java.nio.file.Files.copy(new java.io.File(m_binder.getLocal("primaryFile:path")).toPath(),
				new java.io.File(vault).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		}
		catch (java.io.IOException e)
		{
			throw new ServiceException("!csCheckinUnableToCopyFile," + vault, e);
		}
		m_binder.putLocal("dAction", "Checkin");
		m_service.executeFilter("addFiles");
		// the indexer's part: its filters get the stored revision's values and the one it replaced, if any
		intradoc.data.DataResultSet stored = new intradoc.data.DataResultSet();
		stored.copy(m_workspace.createResultSet("QdocInfo", params));
		intradoc.data.DataBinder indexed = new intradoc.data.DataBinder();
		for (int i = 0; i < stored.getNumFields(); i++)
		{
			indexed.putLocal(stored.getFieldName(i), stored.getStringValue(i));
		}
		intradoc.indexer.IndexerWorkObject work = new intradoc.indexer.IndexerWorkObject();
		work.setCachedObject("DemotedRevisionInfo", demoted.isEmpty() ? null : demoted);
		intradoc.shared.PluginFilters.filter("indexRevision", m_workspace, indexed, work);
	}

	/** Puts the revision dID (the latest of dDocName when no dID is given) as RS DOC_INFO, its metadata and file row. */
	public void loadDocInfo()
		throws ServiceException, DataException
	{
		String id = m_binder.getLocal("dID");
		java.util.Properties p = new java.util.Properties();
		p.put("dDocName", m_binder.getLocal("dDocName") == null ? "" : m_binder.getLocal("dDocName"));
		p.put("dID", id == null ? "" : id);
		ResultSet rs = m_workspace.createResultSet("QlatestRevision", new PropParameters(p));
		if (!rs.first())
		{
			throw new ServiceException(LocaleUtils.encodeMessage("csUnableToFindRevision", null, id == null ? p.getProperty("dDocName") : id));
		}
		p.put("dID", ResultSetUtils.getValue(rs, "dID"));
		intradoc.data.DataResultSet drs = new intradoc.data.DataResultSet();
		drs.copy(m_workspace.createResultSet("QdocInfo", new PropParameters(p)));
		m_binder.addResultSet("DOC_INFO", drs);
	}

	/** Refuses the request unless the user holds the service's access on the group of RS DOC_INFO. */
	public void checkDocAccess()
		throws ServiceException, DataException
	{
		m_service.checkSecurity(m_binder.getResultSet("DOC_INFO"));
	}

	/** Marks every revision of the item of RS DOC_INFO deleted; sets dAction=Delete. */
	public void deleteDoc()
		throws ServiceException, DataException
	{
		ResultSet rs = m_binder.getResultSet("DOC_INFO");
		java.util.Properties p = new java.util.Properties();
		p.put("dRevClassID", ResultSetUtils.getValue(rs, "dRevClassID"));
		m_workspace.execute("UrevisionsDeleted", new PropParameters(p));
		m_binder.putLocal("dAction", "Delete");
	}

	/** Marks the revision of RS DOC_INFO deleted; the older revisions of its item move up one rank; sets dAction=Delete. */
	public void deleteRev()
		throws ServiceException, DataException
	{
		ResultSet rs = m_binder.getResultSet("DOC_INFO");
		java.util.Properties p = new java.util.Properties();
		String[] keys = { "dID", "dRevClassID", "dRevRank" };
		for (int i = 0; i < keys.length; i++)
		{
			p.put(keys[i], ResultSetUtils.getValue(rs, keys[i]));
		}
		m_workspace.execute("UrevisionDeleted", new PropParameters(p));
		m_workspace.execute("UrevisionsRankUp", new PropParameters(p));
		m_binder.putLocal("dAction", "Delete");
	}

	/** Checks the item of RS DOC_INFO out to the user; refused when it is checked out already. */
	public void checkOut()
		throws ServiceException, DataException
	{
		ResultSet rs = m_binder.getResultSet("DOC_INFO");
		if ("1".equals(ResultSetUtils.getValue(rs, "dIsCheckedOut")))
		{
			throw new ServiceException(LocaleUtils.encodeMessage("csCheckoutAlreadyCheckedOut", null,
				ResultSetUtils.getValue(rs, "dDocName"), ResultSetUtils.getValue(rs, "dCheckoutUser")));
		}
		setCheckout(ResultSetUtils.getValue(rs, "dID"), "1", m_service.determineUser());
	}

	/** Undoes the check-out of the item of RS DOC_INFO; refused when it is not checked out. */
	public void undoCheckOut()
		throws ServiceException, DataException
	{
		ResultSet rs = m_binder.getResultSet("DOC_INFO");
		if (!"1".equals(ResultSetUtils.getValue(rs, "dIsCheckedOut")))
		{
			throw new ServiceException(LocaleUtils.encodeMessage("csIsNotCheckedOutError", null, ResultSetUtils.getValue(rs, "dDocName")));
		}
		setCheckout(ResultSetUtils.getValue(rs, "dID"), "0", null);
	}

	protected void setCheckout(String id, String isCheckedOut, String user)
		throws DataException
	{
		java.util.Properties p = new java.util.Properties();
		p.put("dIsCheckedOut", isCheckedOut);
		p.put("dCheckoutUser", user == null ? "" : user);
		p.put("dID", id);
		m_workspace.execute("UrevisionCheckout", new PropParameters(p));
	}

	/** Makes the primary file of the revision in local data (dID) this file service's download. */
	public void prepareDownload()
		throws ServiceException, DataException
	{
		loadDocInfo();
		ResultSet rs = m_binder.getResultSet("DOC_INFO");
		intradoc.data.DataBinder file = new intradoc.data.DataBinder();
		file.putLocal("dID", ResultSetUtils.getValue(rs, "dID"));
		file.putLocal("dExtension", ResultSetUtils.getValue(rs, "dExtension"));
		String vault = DirectoryLocator.computeVaultPath(DirectoryLocator.computeVaultFileName(file), m_binder);
		FileService fs = (FileService)m_service;
		fs.setFile(vault);
		fs.setSendFile(true);
		fs.setDownloadName(ResultSetUtils.getValue(rs, "dOriginalName"));
		fs.setDownloadFormat(ResultSetUtils.getValue(rs, "dFormat"));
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
		return "'" + intradoc.common.StringUtils.createQuotableString(value) + "'";
	}
}
