package collections;
import intradoc.common.LocaleResources;
import intradoc.common.LocaleUtils;
import intradoc.common.ServiceException;
import intradoc.common.SystemUtils;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.PropParameters;
import intradoc.data.ResultSet;
import intradoc.data.ResultSetUtils;
import intradoc.server.Service;
import intradoc.shared.SharedObjects;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * The collection user.
 */
public class CollectionUserHandler extends CollectionAdminHandler 
{

	public boolean isLatest(String dDocName, long dID)
	throws DataException
	{
		Properties p = new Properties();
		p.put("dDocName", dDocName);
		ResultSet rs = m_workspace.createResultSet("QlatestIDByName", new PropParameters(p));
		// True only when the newest dID for the name equals the given dID; an empty result gives
		// false.
		if (rs != null && rs.first() && dID == Long.valueOf(ResultSetUtils.getValue(rs, "dID")).longValue()) 
		{
			return true;
		}
		return false;
	}

	public void isContent()
	throws ServiceException, DataException
	{
		Vector path = getSpecifiedCollections();
		String strHard = m_binder.getLocal("hard");
		boolean bHard = getBool(strHard);
		CollectionStructure col = getCollectionAt(path, path.size() - 1);
		// The content lookup is skipped only for a type 2 or 3 collection with "hard" set, where
		// the path is no deeper than getCollectionSize(); in that case isContent is "false".
		if (col.getType() != 2 && col.getType() != 3 || !bHard || path.size() > getCollectionSize()) 
		{
			if (col.useOriginalName()) 
			{
				m_binder.putLocal("dOriginalName", m_binder.getLocal("filename"));
			} 
			else 
			{
				m_binder.putLocal("dDocName", m_binder.getLocal("contentid"));
			}
			m_binder.putLocal("current", "true");
			m_binder.putLocal("anyState", "true");
			// numlevels is the path depth minus one; for example, a path of three collections
			// gives "2". It is removed again after the search.
			m_binder.putLocal("numlevels", String.valueOf(getSpecifiedCollections().size() - 1));
			executeCommand("COLLECTION_SEARCH_CONTENT", m_binder);
			ResultSet rs = m_binder.getResultSet("content");
			if (rs != null && !rs.isEmpty()) 
			{
				m_binder.putLocal("isContent", "true");
			} 
			else 
			{
				m_binder.putLocal("isContent", "false");
			}
			m_binder.removeLocal("numlevels");
			return;
		}
		m_binder.putLocal("isContent", "false");
	}

	public void isCollection()
	throws ServiceException, DataException
	{
		if (getCollectionAt(getSpecifiedCollections()) == null) 
		{
			m_binder.putLocal("isCollection", "false");
		} 
		else 
		{
			m_binder.putLocal("isCollection", "true");
		}
	}

	protected void deleteSpecifiedContent(Properties p)
	throws ServiceException, DataException
	{
		String strDeleteAll = m_binder.getLocal("deleteComplete");
		// A missing deleteComplete means the whole item is deleted (DELETE_DOC) rather than one
		// revision.
		if (strDeleteAll == null) 
		{
			strDeleteAll = "true";
		}
		// The shallow copy keeps the local data of m_binder unchanged while the command runs on p.
		DataBinder db = m_binder.createShallowCopy();
		db.setLocalData(p);
		if (getBool(strDeleteAll)) 
		{
			executeCommand("DELETE_DOC", db);
		} 
		else 
		{
			executeCommand("DELETE_REV", db);
		}
	}

	public void deleteContent()
	throws ServiceException, DataException
	{
		String prefix = m_binder.getLocal("metamap");
		if (prefix == null) 
		{
			prefix = "";
		}
		// Either prefix+"ContentisLink" or prefix+"isLink" marks the request as a link; when it is
		// a link, only the link is removed and the content is left alone.
		boolean bIsLink = getBool(m_binder.getLocal(prefix + "ContentisLink"));
		if (!bIsLink) 
		{
			bIsLink = getBool(m_binder.getLocal(prefix + "isLink"));
		}
		if (bIsLink) 
		{
			String strContentdLinkID = m_binder.getLocal(prefix + "ContentdLinkID");
			if (strContentdLinkID == null) 
			{
				strContentdLinkID = m_binder.getLocal(prefix + "dLinkID");
			}
			if (strContentdLinkID == null || strContentdLinkID.length() == 0) 
			{
				m_service.createServiceException(null, LocaleUtils.encodeMessage("csCollectionIDNotSpecified", null));
			}
			// A link id that is not numeric makes Integer.valueOf throw NumberFormatException.
			CollectionLink sc = getRootCollection().getLinkByID(this, Integer.valueOf(strContentdLinkID).intValue(), false);
			if (sc != null) 
			{
				CollectionStructure col = getRootCollection().getByID(this, sc.getParentID());
				removeLink(col, sc.getLinkID());
			}
			return;
		}
		Properties specified = m_binder.getLocalData();
		specified = getAllDefinedMeta(specified);
		String dDocName = (String)specified.get("dDocName");
		if (dDocName != null) 
		{
			// When a dDocName is known, every other field is dropped so the lookup matches on the
			// name alone.
			specified.clear();
			specified.put("dDocName", dDocName);
		}
		specified = getContentMeta(specified, true);
		if (!isForced()) 
		{
			verifyNotReadOnly(specified, specified.getProperty("dOriginalName"));
		}
		// Source links are only removed when dDelete is something other than "0"; a missing
		// dDelete makes this line throw.
		if (!specified.getProperty("dDelete").equals("0")) 
		{
			String strID = (String)specified.get(CollectionHelper.getUniqueContentMeta());
			if (strID != null && strID.length() != 0) 
			{
				removeContentLinksBySource(Integer.valueOf(strID));
			}
		}
		String collectionid = specified.getProperty(getHierarchyMeta());
		CollectionStructure col = null;
		if (collectionid != null) 
		{
			try 
			{
				col = getRootCollection().getByID(this, Integer.valueOf(collectionid));
			} catch (Exception e) 
			{
				// an unknown folder id leaves col null
			}
		}
		// whether the content already lies in the trash
		boolean bExists = false;
		if (getTrash() != null && col != null) 
		{
			bExists = col.isAncestor(this, getTrash()) || col.equals(getTrash());
		}
		if (collectionid != null && col != null && col.getType() == 0 && getTrash() != null && getTrash().getEnable()
				&& !bExists && !isForced() && !isDeleteImmediate()) 
		{
			// With AuthorDelete on, the security check only runs when QrevsNotAuthor finds a
			// revision by another user, so authors can trash their own items without it.
			boolean bAuthorDelete = SharedObjects.getEnvValueAsBoolean("AuthorDelete", false);
			if (bAuthorDelete) 
			{
				Properties p = new Properties();
				p.put("dDocName", specified.get("dDocName"));
				p.put("dDocAuthor", m_binder.get("dUser"));
				ResultSet rs = m_workspace.createResultSet("QrevsNotAuthor", new PropParameters(p));
				if (rs.first()) 
				{
					ResultSet rsSpecified = ResultSetUtils.createResultSetFromProperties(specified);
					m_service.checkSecurity(rsSpecified);
				}
			} 
			else 
			{
				ResultSet rsSpecified = ResultSetUtils.createResultSetFromProperties(specified);
				m_service.checkSecurity(rsSpecified);
			}
			// move the content into the trash instead of deleting it
			Properties init = (Properties)specified.clone();
			Properties change = new Properties();
			setDeleteMeta(change, init.getProperty("dOriginalName"), init.getProperty(getHierarchyMeta()));
			change.put(getHierarchyMeta(), String.valueOf(getTrash().getID()));
			String unique = generateUniqueName(getTrash(), init.getProperty("dOriginalName"));
			setContentTitle(init.getProperty("dDocName"), unique);
			init.put("dOriginalName", unique);
			// Moving to the trash is an update, not a delete: the original name, parent and
			// deleter go into the trash metadata so restoreContent can put the item back, and the
			// stored name becomes unique inside the trash.
			update(init, change);
			return;
		}
		// Reached when the trash is off or absent, the folder is not ordinary (type 0), the delete
		// is forced or immediate, or the item already lies in the trash; the item is then deleted
		// outright.
		deleteSpecifiedContent(specified);
		// After removing only a revision of an item that sits in the trash, the remaining revision
		// still points at the trash, so its folder is reset to 0.
		if (bExists) 
		{
			Properties p2 = new Properties();
			p2.put("dDocName", specified.getProperty("dDocName"));
			ResultSet rs2 = getAllContentMatching(p2, isWebView(), true, true);
			if (rs2 != null && !rs2.isEmpty()) 
			{
				Properties change = new Properties();
				change.put(getHierarchyMeta(), "0");
				Properties init = getLocalizedProperties(getProperties(rs2));
				update(init, change);
			}
		}
	}

	private boolean exists(ResultSet rs, String object, String strColumn)
	throws DataException
	{
		return exists(rs, object, ResultSetUtils.getIndexMustExist(rs, strColumn));
	}

	private boolean exists(ResultSet rs, String object, int nIndex)
	{
		if (rs != null) 
		{
			// The cursor is rewound, because each call scans the whole result set again.
			rs.first();
			if (!rs.isEmpty()) 
			{
				do 
				{
					String current = rs.getStringValue(nIndex);
					if (current.equalsIgnoreCase(object)) 
					{
						return true;
					}
				} while (rs.next());
			}
		}
		return false;
	}

	private String generateUniqueName(CollectionStructure col, String name)
	throws ServiceException, DataException
	{
		name = name.trim();
		// Quotes in the name are doubled for the SQL literal. Only names starting with the name
		// minus its extension are loaded, so collisions such as "a_2.txt" for "a.txt" are found.
		String query = "SELECT dCollectionName FROM Collections WHERE dCollectionName LIKE '"
				+ CollectionHelper.replace(getStaticName(name), "'", "''") + getMultipleWildcard()
				+ "' AND dParentCollectionID=" + col.getID();
		DataResultSet rscollection = new DataResultSet();
		rscollection.copy(getResultSetSQL(query));
		Properties p = new Properties();
		p.put(getHierarchyMeta(), String.valueOf(col.getID()));
		ResultSet rscontent = loadContentInCollection(col, false);
		if (rscontent != null && !rscontent.isEmpty() || rscollection != null && !rscollection.isEmpty()) 
		{
			int nRev = 1;
			// Names are compared case-insensitively against both the items and the subfolders of
			// the target folder.
			if (!exists(rscontent, name, "dOriginalName") && !exists(rscollection, name, "dCollectionName")) 
			{
				return name;
			}
			// Counts up from _1 until a name is free; for example, "a.txt" taken and "a_1.txt"
			// taken gives "a_2.txt".
			while (exists(rscontent, getRevisedName(name, nRev), "dOriginalName")
					|| exists(rscollection, getRevisedName(name, nRev), "dCollectionName")) 
			{
				nRev++;
			}
			return getRevisedName(name, nRev);
		}
		return name;
	}

	private String getStaticName(String name)
	{
		// An index of 0 means a leading dot, as in ".cfg", and the name is kept whole.
		int index = name.lastIndexOf(".");
		if (index <= 0) 
		{
			return name;
		}
		return name.substring(0, index);
	}

	// appends "_rev" before the extension, keeping the name within 80 characters
	private String getRevisedName(String name, int rev)
	{
		int index = name.lastIndexOf(".");
		if (index <= 0) 
		{
			int size = name.length() + String.valueOf(rev).length() + 1;
			if (size > 80) 
			{
				// For example, rev 12 needs 3 characters, so a name without an extension is cut to
				// 77 before "_12" is added.
				name = name.substring(0, 80 - (String.valueOf(rev).length() + 1));
			}
			return name + "_" + rev;
		}
		String front = name.substring(0, index);
		String back = name.substring(index);
		int size = String.valueOf(rev).length() + front.length() + back.length() + 1;
		if (size > 80) 
		{
			// The extension is kept and the front is shortened instead; with ".txt" and rev 5, the
			// front keeps at most 74 characters.
			front = front.substring(0, 80 - (String.valueOf(rev).length() + 1 + back.length()));
		}
		return front + "_" + rev + back;
	}

	private void setDeleteMeta(Properties change, String oldName, String oldParent)
	throws ServiceException, DataException
	{
		// Each trash field is written only when its metadata name is configured.
		String deleter = getTrashDeleterMeta();
		if (deleter != null) 
		{
			change.put(deleter, m_service.getUserData().m_name);
		}
		String date = getTrashDeleteDateMeta();
		if (date != null) 
		{
			change.put(date, LocaleUtils.formatODBC(new Date()));
		}
		String location = getTrashDeleteLocationMeta();
		if (location != null) 
		{
			change.put(location, oldParent);
		}
		String name = getTrashDeleteOldName();
		if (name != null) 
		{
			change.put(name, oldName);
		}
	}

	public void restoreCollection()
	throws ServiceException, DataException
	{
		CollectionStructure col = getSpecifiedCollection();
		if (col.getType() == 0) 
		{
			Properties meta = col.getAssociatedMeta(this);
			String location = getTrashDeleteLocationMeta();
			if (location != null) 
			{
				String strLocation = meta.getProperty(location);
				if (strLocation == null || strLocation.length() == 0) 
				{
					SystemUtils.trace("folders", "Location is blank");
					m_service.createServiceException(null, "!csCollectionUnableToRestoreCollection");
				}
				// The stored location is the parent id at the time of deletion and must be
				// numeric.
				CollectionStructure dest = getRootCollection().getByID(this, Integer.valueOf(strLocation));
				String oldname = getTrashDeleteOldName();
				if (oldname != null) 
				{
					if (canPlaceIn(dest, meta.getProperty(oldname), isWebView())) 
					{
						// With an old-name field, the folder is restored under that name;
						// otherwise it keeps its current name. A name conflict in the destination
						// aborts the restore.
						col.forceParent(this, dest);
						col.forceName(this, meta.getProperty(oldname));
					} 
					else 
					{
						SystemUtils.trace("folders", "Can not place in folder, naming conflict with previous name.");
						m_service.createServiceException(null, "!csCollectionUnableToRestoreCollection");
					}
				} 
				else if (canPlaceIn(dest, col.getName(), isWebView())) 
				{
					col.forceParent(this, dest);
				} 
				else 
				{
					SystemUtils.trace("folders", "Can not place in folder, naming conflict.");
					m_service.createServiceException(null, "!csCollectionUnableToRestoreCollection");
				}
			}
		}
	}

	protected Properties getContentMeta(Properties meta, boolean bSecure)
	throws ServiceException, DataException
	{
		ResultSet rs = addSecurity(getAllContentMatching(meta, isWebView(), false, true), false);
		return getLocalizedProperties(getProperties(rs));
	}

	protected Properties getContentMeta(Properties meta)
	throws ServiceException, DataException
	{
		ResultSet rs = getAllContentMatching(meta, isWebView(), false, true);
		return getLocalizedProperties(getProperties(rs));
	}

	public void restoreContent()
	throws ServiceException, DataException
	{
		CollectionStructure col = getSpecifiedCollection();
		if (col != null && col.getType() == 0) 
		{
			Properties init = new Properties();
			init.put(getHierarchyMeta(), String.valueOf(col.getID()));
			init.put("dOriginalName", m_binder.getLocal("contentName"));
			Properties original = getContentMeta(init);
			Properties change = (Properties)original.clone();
			String location = getTrashDeleteLocationMeta();
			if (location != null) 
			{
				String strLocation = change.getProperty(location);
				if (strLocation == null || strLocation.length() == 0) 
				{
					m_service.createServiceException(null, "!csCollectionUnableToRestoreContent");
				}
				CollectionStructure dest = getRootCollection().getByID(this, Integer.valueOf(strLocation));
				// The restored item goes back to its recorded parent folder, and its title reverts
				// when an old name was stored.
				change.put(getHierarchyMeta(), change.getProperty(location));
				String oldname = getTrashDeleteOldName();
				if (oldname != null) 
				{
					if (canPlaceIn(dest, change.getProperty(oldname), isWebView())) 
					{
						setContentTitle(change.getProperty("dDocName"), change.getProperty(oldname));
						update(original, change);
					} 
					else 
					{
						m_service.createServiceException(null, "!csCollectionUnableToRestoreContent");
					}
				} 
				else if (canPlaceIn(dest, change.getProperty("dOriginalName"), isWebView())) 
				{
					update(original, change);
				} 
				else 
				{
					m_service.createServiceException(null, "!csCollectionUnableToRestoreContent");
				}
			}
		}
	}

	void update(Properties inital, Properties change)
	throws ServiceException, DataException
	{
		// skip the update when nothing changes
		boolean bSame = true;
		Enumeration en = change.keys();
		while (en.hasMoreElements()) 
		{
			String name = (String)en.nextElement();
			String value = change.getProperty(name);
			String initvalue = inital.getProperty(name);
			if (initvalue == null || !initvalue.equals(value)) 
			{
				bSame = false;
				break;
			}
		}
		if (bSame) 
		{
			return;
		}
		DataBinder db = m_binder.createShallowCopy();
		db.setLocalData(inital);
		// Together with the change values, these go into a copy of the binder so that m_binder is
		// left untouched.
		db.putLocal("isFinished", "0");
		Enumeration e = change.propertyNames();
		while (e.hasMoreElements()) 
		{
			String key = (String)e.nextElement();
			String value = change.getProperty(key);
			db.putLocal(key, value);
		}
		executeCommand("UPDATE_DOCINFO_BYFORM", db);
		String statuscode = db.getLocal("StatusCode");
		// UPDATE_DOCINFO_BYFORM reports failure through StatusCode -1 instead of throwing, so the
		// error is raised here with its message.
		if (statuscode != null && statuscode.equals("-1")) 
		{
			m_service.createServiceException(null, db.getLocal("StatusMessage"));
		}
	}

	public void deleteCollection()
	throws ServiceException, DataException
	{
		deleteCollection(false);
	}

	protected void deleteCollection(boolean bImmediate)
	throws ServiceException, DataException
	{
		if (SharedObjects.getEnvValueAsBoolean("CollectionIsConsumptionOnly", false)
				&& (8 & m_service.getPrivilege()) == 0) 
		{
			m_service.createServiceException(null, "!csCollectionCannotAdmin");
		}
		CollectionStructure col = getSpecifiedCollection();
		if (col.getType() == 5) 
		{
			m_service.createServiceException(null, "!csCollectionUnableToDeleteCollection");
		}
		if (!isForced()) 
		{
			verifyNotReadOnly(col);
			verifyNoChildManipulation(col.getParent(this));
		}
		if (col.getParent(this) != null && !isForced()) 
		{
			verifyNotStatic(col.getParent(this));
		}
		// The non-short-circuit & still evaluates both sides; type 3 folders can be deleted only
		// at level 0 unless forced.
		if ((col.getType() == 3 & col.getLevel() != 0) && !isForced()) 
		{
			m_service.createServiceException(null, "!csCollectionUnableDeleteQueryCollection");
		}
		if (col.getMark().equals("TRASH") && !isForced()) 
		{
			m_service.createServiceException(null,
					LocaleResources.localizeMessage("!csCollectionCanNotDeleteTrash", m_service));
		}
		if (!bImmediate && col.getType() == 0 && getTrash() != null && getTrash().getEnable()
				&& (getTrash() == null || !col.isAncestor(this, getTrash()))) 
		{
			// Trashing is refused only when AuthorDelete and CollectionDeleteEnabled are both
			// explicitly false.
			if (!SharedObjects.getEnvValueAsBoolean("AuthorDelete", true)
					&& !SharedObjects.getEnvValueAsBoolean("CollectionDeleteEnabled", true)) 
			{
				m_service.createServiceException(null, "!csCollectionUnableToDeleteCollection");
			}
			if (!col.canDelete(this)) 
			{
				getService().createServiceException(null,
						LocaleUtils.encodeMessage("!csUserInsufficientAccess", null, getService().determineUser()));
			}
			if (SharedObjects.getEnvValueAsBoolean("FolderToTrashDeleteAccessIsStrict", false)) 
			{
				// The check runs on a fresh binder that holds only dUser, because
				// verifyCanDeleteContents writes locals and replaces the "content" result set. The
				// saved binder is not restored if an exception is thrown.
				DataBinder saveBinder = m_binder;
				m_binder = new DataBinder();
				m_binder.putLocal("dUser", saveBinder.getLocal("dUser"));
				boolean bAuthorDelete = SharedObjects.getEnvValueAsBoolean("AuthorDelete", false);
				if (!verifyCanDeleteContents(col, bAuthorDelete)) 
				{
					getService().createServiceException(null,
							LocaleUtils.encodeMessage("!csCollectionDeleteBlockedByInternalItem", null, col.getName()));
				}
				m_binder = saveBinder;
			}
			// move the folder into the trash instead of deleting it
			m_binder.putLocal("DeleteImmediate", "0");
			executeFilterStart("removeCollectionInCollection", "!csCollectionUnableToRemoveCollection");
			Properties change = new Properties();
			setDeleteMeta(change, col.getName(), String.valueOf(col.getParentID(this)));
			String unique = generateUniqueName(getTrash(), col.getName());
			col.forceName(this, unique);
			col.forceMeta(this, getDatabaseStyle(change));
			// The name and metadata are set before the folder is reparented into the trash, so the
			// unique name is valid there.
			col.forceParent(this, getTrash(), false);
			return;
		}
		m_binder.putLocal("DeleteImmediate", "1");
		executeFilterStart("removeCollectionInCollection", "!csCollectionUnableToRemoveCollection");
		col.forceDelete(this, isForced());
		if (col.getType() == 3) 
		{
			DataBinder db = new DataBinder();
			db.putLocal("oldcollection", col.getName());
			Service service = executeCommand("COLLECTION_PROFILE_DELETE_COLLECTION", db);
			// The profile delete runs in its own service, so its UserTopicEdits are copied back
			// into this one.
			m_service.setCachedObject("UserTopicEdits", service.getCachedObject("UserTopicEdits"));
		}
	}

	// checks recursively that every item and subfolder of the folder may be deleted
	protected boolean verifyCanDeleteContents(CollectionStructure col, boolean bAuthorDelete)
	throws ServiceException, DataException
	{
		// Denies as soon as one item or direct subfolder cannot be deleted; the items are checked
		// first, then every subfolder, and only then does it recurse.
		col.refreshContentEx(this);
		m_binder.putLocal(getHierarchyMeta(), Integer.toString(col.getID()));
		// The security clause is skipped so that every item is listed, including those the user
		// cannot see, and each one is then checked with canDeleteContent.
		m_binder.putLocal("skipSecurityClause", "1");
		getContents();
		ResultSet rsContent = m_binder.getResultSet("content");
		if (rsContent.first()) 
		{
			Properties specified = new Properties();
			do 
			{
				specified.put("dSecurityGroup", rsContent.getStringValueByName("dSecurityGroup"));
				specified.put("dDocAccount", rsContent.getStringValueByName("dDocAccount"));
				specified.put("dDocName", rsContent.getStringValueByName("dDocName"));
				if (!canDeleteContent(specified, bAuthorDelete)) 
				{
					SystemUtils.info(LocaleUtils.encodeMessage("csCollectionInternalItemNotDeleteable", null,
							specified.toString(), m_binder.get("dUser")));
					return false;
				}
			} while (rsContent.next());
		}
		Hashtable childFolders = col.getChildren(this);
		Enumeration e = childFolders.keys();
		while (e.hasMoreElements()) 
		{
			CollectionStructure child = (CollectionStructure)childFolders.get(e.nextElement());
			if (!child.canDelete(this)) 
			{
				SystemUtils.info(LocaleUtils.encodeMessage("csCollectionInternalItemNotDeleteable", null,
						"{" + CollectionHelper.getSlashSeperatedString(child.getPath(this)) + "}",
						m_binder.get("dUser")));
				return false;
			}
		}
		Enumeration e1 = childFolders.keys();
		while (e1.hasMoreElements()) 
		{
			CollectionStructure child = (CollectionStructure)childFolders.get(e1.nextElement());
			if (!verifyCanDeleteContents(child, bAuthorDelete)) 
			{
				return false;
			}
		}
		return true;
	}
}
