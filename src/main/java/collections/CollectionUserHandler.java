package collections;
import intradoc.common.LocaleUtils;
import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.ResultSet;
import intradoc.shared.SecurityUtils;
import intradoc.shared.SharedObjects;
import intradoc.shared.UserData;
import java.util.Properties;
import java.util.Vector;

public class CollectionUserHandler extends CollectionAdminHandler
{

	static boolean bCreating = false;

	protected static int[] m_rootSync = { 0 };
	protected static int[] m_archiveSync = { 0 };

	Properties m_userCollections = null;

	public CollectionUserHandler() throws ServiceException, DataException
	{
	}

	private String[] getConfigs()
	{
		String[] options =
			{
				"exploreStyle",
				"deleteComplete",
				"showOnlyExisting",
				"showHidden",
				"advancedMetaOrder",
				"filenameMetaOrder",
				"displayDisabled",
				"webview",
				"deleteCompleteInCollections",
				"deleteImmediate",
				"showOnlyUserDeleted"
			};
		return options;
	}

	public void verifyNotSystemLocked() throws ServiceException
	{
		if (isSystemLocked())
		{
			m_service.createServiceException(null, LocaleUtils.encodeMessage("csCollectionSystemLocked", null));
		}
	}

	protected boolean isForced()
	{
		UserData ud = m_service.getUserData();
		if (ud != null && !SecurityUtils.isUserOfRole(ud, "admin"))
		{
			return false;
		}
		return getBool(m_binder.getLocal("force"));
	}


	public void verifyNotBrowseMode() throws DataException
	{
		if (isWebView())
		{
			throw new DataException("!csCollectionWrongMode");
		}
	}

	public void loadSystemOptions() throws ServiceException, DataException
	{
		if (getHiddenMeta() != null)
		{
			m_binder.putLocal("hasHidden", "true");
		}
		if (getTrash() != null)
		{
			m_binder.putLocal("hasTrash", "true");
			if (getTrashDeleterMeta() != null)
			{
				m_binder.putLocal("hasDeleter", "true");
			}
		}
		String server = getWebDAVServerMeta();
		if (server != null)
		{
			m_binder.putLocal("CollectionWebDAVServer", server);
		}

		if (!isMoveEnabled())
		{
			m_binder.putLocal("MoveEnabled", "false");
		}

		if (!isCopyEnabled())
		{
			m_binder.putLocal("CopyEnabled", "false");
		}

		if (!isDeleteEnabled())
		{
			m_binder.putLocal("DeleteEnabled", "false");
		}
	}


	protected boolean isShowOnlyUserDeleted()
	{
		return getBool(m_binder.getLocal("showOnlyUserDeleted"));
	}


	protected boolean isDeleteImmediate()
	{
		return getBool(m_binder.getLocal("deleteImmediate"));
	}

	protected void verifyNotStatic(CollectionStructure col) throws ServiceException, DataException
	{
		if (col.isStatic(this))
		{
			String strName = col.getName();
			m_service.createServiceException(null, LocaleUtils.encodeMessage("csCollectionCanNotChangeStatic", null, strName));
		}
	}

	protected void verifyNoChildManipulation(CollectionStructure col) throws ServiceException, DataException
	{
		if (col == null)
		{
			return;
		}

		if (!col.getChildManipulation())
		{
			m_service.createServiceException(null, LocaleUtils.encodeMessage("csCollectionCanNotManipulateCollection", null, col.getName()));
		}
	}

	public void verifyNotStatic() throws ServiceException, DataException
	{
		verifyNotStatic(getSpecifiedCollection());
	}

	protected void verifyNotReadOnly(CollectionStructure col) throws ServiceException, DataException
	{
		String strReadOnly = getReadOnlyMeta();
		if (strReadOnly != null)
		{
			String value = col.getAssociatedMeta(this).getProperty(strReadOnly);
			if (value != null)
			{
				boolean bValue = getBool(value);
				if (bValue)
				{
					m_service.createServiceException(null, LocaleUtils.encodeMessage("csCollectionReadOnlyCollection", null, col.getName()));
				}
			}
		}
	}

	protected void verifyNotReadOnly(Properties p, String title) throws ServiceException
	{
		String strReadOnly = getReadOnlyMeta();
		if (strReadOnly != null)
		{
			String value = p.getProperty(strReadOnly);
			if (value != null)
			{
				boolean bValue = getBool(value);
				if (bValue)
				{
					m_service.createServiceException(null, LocaleUtils.encodeMessage("csCollectionReadOnlyContent", null, title));
				}
			}
		}
	}

	public void getCollectionID() throws ServiceException, DataException
	{
		CollectionStructure col = getSpecifiedCollection();
		if (col != null)
		{
			m_binder.putLocal("dCollectionID", String.valueOf(col.getID()));
		}
	}

	public void getParentCollectionID() throws ServiceException, DataException
	{
		CollectionStructure col = getSpecifiedCollection();
		if (col != null)
		{
			CollectionStructure parent = col.getParent(this);
			if (parent != null)
			{
				m_binder.putLocal("dParentCollectionID", String.valueOf(parent.getID()));
			}
		}
	}

	protected boolean doQueryCollectionsExist() throws ServiceException, DataException
	{
		if (!doesTopicResultSetExist("collectionuserconfig", "collections"))
		{
			return false;
		}
		return true;
	}

	protected CollectionStructure getQueryRootCollection() throws ServiceException, DataException
	{
		CollectionStructure rootCollection = new CollectionStructure(this, "", 3, 0);
		rootCollection.loadQuery(this);
		return rootCollection;
	}

	public CollectionStructure getRootCollection() throws ServiceException, DataException
	{
		return getRootCollection(isWebView());
	}

	public CollectionStructure getRootCollection(boolean bWebView) throws ServiceException, DataException
	{
		EventManager.update("Refresh");
		synchronized(m_rootSync)
		{
			CollectionStructure rootCollection = null;
			String colName = "rootCollection";
			if (bWebView)
			{
				colName = "rootCollectionWebView";
			}

			if (isCached())
			{
				rootCollection = (CollectionStructure)SharedObjects.getObject("collections", colName);
			}
			else
			{
				rootCollection = (CollectionStructure)getSharedObjects().get(colName);
			}
			if (rootCollection == null)
			{
				if (bCreating)
				{
					return null;
				}
				try
				{
					bCreating = true;
					rootCollection = new CollectionStructure(this, "", 0, 0);
					rootCollection.setID(this, -1);
					if (getStyle().equals("basic"))
					{
						rootCollection.loadQuery(this);
						rootCollection.setQueriesContent(false);
					}
					else if (getStyle().equals("virtualfs"))
					{
						verifyVirtualFS();
						rootCollection.loadHierarchy(this);
					}
					else if (getStyle().equals("advanced"))
					{
						rootCollection.loadDynamic(this);
						rootCollection.setQueriesContent(false);
					}

					if (isCached())
					{
						SharedObjects.putObject("collections", colName, rootCollection);
					}
					else
					{
						getSharedObjects().put(colName, rootCollection);
					}
				}
				finally
				{
					bCreating = false;
				}
			}
			return rootCollection;
		}
	}

	// Shortens the name to the given length, keeping the extension where possible
	protected String trimFilename(String file, int len)
	{
		if (file.length() < len)
		{
			return file;
		}
		int index = file.lastIndexOf(".");
		int remove = file.length() - len;
		if (index > remove)
		{
			return new StringBuffer().append(file.substring(0, index - remove)).append(file.substring(index)).toString();
		}
		return file.substring(0, len);
	}

	public void getLinks() throws ServiceException, DataException
	{
		String strRS = getRequestResultSetName("LINKS");
		String dLinkID = m_binder.getLocal("dLinkID");
		int nLinkID = Integer.valueOf(dLinkID).intValue();
		CollectionLink sc = getRootCollection().getLinkByID(this, nLinkID);
		ResultSet rs = sc.getSecureResultSet(this);
		m_binder.addResultSet(strRS, rs);
	}

	public void addLink() throws ServiceException, DataException
	{
		verifyNotSystemLocked();

		String type = m_binder.getLocal("dLinkType");
		String collectionid = m_binder.getLocal("todCollectionID");
		String owner = m_binder.getLocal("dLinkOwner");
		String name = trimFilename(m_binder.getLocal("dLinkName"), 80);
		if (owner == null)
		{
			owner = m_service.getUserData().m_name;
		}

		int nCollectionID = Integer.valueOf(collectionid).intValue();
		CollectionStructure col = getRootCollection().getByID(this, nCollectionID);
		verifyContentNotMaxed(col, null);
		canPlaceInCollection(col, name);
		if (!isForced())
		{
			verifyNotStatic(col);
			verifyNoChildManipulation(col);
		}

		int nType = 0;
		int nId = 0;
		if (type.equals("CONTENT"))
		{
			nType = 0;
			nId = Integer.valueOf(m_binder.getLocal(CollectionHelper.getUniqueContentMeta())).intValue();
		}
		else if (type.equals("COLLECTION"))
		{
			nType = 1;
			nId = Integer.valueOf(m_binder.getLocal("dCollectionID")).intValue();
		}

		col.forceLink(this, name, nType, nId, owner);
		prepareRedirectToCollection(nCollectionID);
	}


	public void removeLink(CollectionStructure col, int id) throws ServiceException, DataException
	{
		removeLink(col, id, true);
	}

	private void removeLink(CollectionStructure col, int id, boolean bSecure) throws ServiceException, DataException
	{
		if (!isForced())
		{
			verifyNotStatic(col);
			verifyNoChildManipulation(col);
		}

		if (bSecure)
		{
			CollectionLink cl = col.getLink(this, id);
			if (cl == null)
			{
				m_service.createServiceException(null, LocaleUtils.encodeMessage("csCollectionLinkDoesNotExist", null));
			}
			if (!cl.canDelete(this))
			{
				m_service.createServiceException(null, LocaleUtils.encodeMessage("csCollectionUnableToDeleteLink", null));
			}
		}
		col.forceDeleteLink(this, id);
	}

	public void removeContentLinksBySource(int id) throws ServiceException, DataException
	{
		CollectionStructure root = getRootCollection();
		root.forceDeleteContentLinksBySource(this, id);
	}

	public CollectionStructure getTrash() throws ServiceException, DataException
	{
		CollectionStructure col = getRootCollection();
		return col.getMarked(this, "TRASH");
	}

	public CollectionStructure createFolderPaths(String collectionPath, boolean useData) throws ServiceException, DataException
	{
		DataBinder this_binder = m_binder;
		m_binder = new DataBinder();
		if (useData)
		{
			m_binder.copyLocalDataStateClone(this_binder);
		}

		Vector cols = CollectionHelper.getSlashSeparatedList(collectionPath);
		CollectionStructure collection = getRootCollection();
		String parentCollectionID = "";
		int firstCollectionToCreate = -1;


		for (int i = 0; i < cols.size(); i++)
		{
			parentCollectionID = Integer.toString(collection.getID());
			collection = collection.getChildIgnoreCase(this, (String)cols.elementAt(i));
			if (collection == null)
			{
				firstCollectionToCreate = i;
				break;
			}
		}
		if (firstCollectionToCreate < 1 || firstCollectionToCreate >= cols.size())
		{
			m_binder = this_binder;
			return collection;
		}

		m_binder.putLocal("dParentCollectionID", parentCollectionID);
		m_binder.putLocal("hasParentCollectionID", "1");
		fillInUndefinedMetaFromParentCollection();
		m_binder.putLocal("transaction", "1");
		for (int j = firstCollectionToCreate; j < cols.size(); j++)
		{
			m_binder.removeLocal("dCollectionID");
			m_binder.removeLocal("hasCollectionID");
			m_binder.putLocal("dParentCollectionID", parentCollectionID);
			m_binder.putLocal("hasParentCollectionID", "1");
			m_binder.putLocal("dCollectionName", (String)cols.elementAt(j));
			addCollectionInCollection();
			parentCollectionID = m_binder.getLocal("dCollectionID");
			m_binder.removeLocal("hasParentCollectionID");
			m_binder.removeLocal("dParentCollectionID");
			m_binder.removeLocal("dCollectionName");
		}
		m_binder.removeLocal("transaction");
		collection = getSpecifiedCollection();
		m_binder.removeLocal("dCollectionID");
		m_binder.removeLocal("hasCollectionID");
		m_binder = this_binder;
		return collection;
	}


	public void addCollectionInCollection() throws ServiceException, DataException
	{
		// For Consumption only environments, adding a folder is considered a system administration task and
		// requires that the user have the proper roles/privileges to do system admin tasks.
		if (SharedObjects.getEnvValueAsBoolean("CollectionIsConsumptionOnly", false) && (m_service.getPrivilege() & 8) == 0)
		{
			m_service.createServiceException(null, "!csCollectionCannotAdmin");
		}

		verifyNotSystemLocked();
		executeFilterStart("addCollectionInCollection", "!csCollectionUnableToCreateCollection");

		if (getStyle().equals("basic"))
		{
			m_service.createServiceException(null, "!csCollectionUnableToCreateCollection");
		}
		if (getStyle().equals("virtualfs"))
		{
			CollectionStructure parent = null;
			String hasCollectionPath = m_binder.getLocal("hasParentCollectionPath");
			String hasCollectionID = m_binder.getLocal("hasParentCollectionID");
			String hasCollectionGUID = m_binder.getLocal("hasParentCollectionGUID");
			GUID guid = null;
			String strGUID = m_binder.getLocal("dCollectionGUID");
			if (strGUID != null)
			{
				guid = new GUID(strGUID);
			}
			String name = m_binder.getLocal("dCollectionName");

			if (getBool(hasCollectionID))
			{
				parent = getRootCollection().getByID(this, Integer.valueOf(m_binder.getLocal("dParentCollectionID")));

			}
			else if (getBool(hasCollectionGUID))
			{
				parent = getRootCollection().getByGUID(this, m_binder.getLocal("dParentCollectionGUID"));
			}
			else if (getBool(hasCollectionPath))
			{
				Vector cols = CollectionHelper.getSlashSeparatedList(m_binder.getLocal("dParentCollectionPath"));
				parent = getCollectionAt(cols, cols.size());
			}
			else
			{
				Vector cols = getSpecifiedCollections();
				if (cols.size() == 0)
				{
					return;
				}
				parent = getCollectionAt(cols, cols.size() - 1);
				name = (String)cols.elementAt(cols.size() - 1);
			}
			name = (name != null ? name.trim() : null);

			if (name == null || name.length() < 1)
			{
				m_service.createServiceException(null, "!csCollectionFolderHasNoName");
			}

			if (parent != null)
			{
				if (!isForced())
				{
					verifyNotStatic(parent);
					verifyNoChildManipulation(parent);
				}
				verifyCollectionNotMaxed(parent);
				canPlaceInCollection(parent, name);

				if (parent.getID() == -1 && !isForced())
				{
					m_service.createServiceException(null, "!csCollectionCanNotCreateCollectionInSystem");
				}

				CollectionStructure child = null;

				if (SharedObjects.getEnvValueAsBoolean("CollectionIsConsumptionOnly", false))
				{
					String strId = m_binder.getAllowMissing("dCollectionID");
					if (strId == null)
					{
						m_service.createServiceException(null, "!csCollectionMissingId");
					}
					long id = Long.valueOf(strId).longValue();
					child = parent.forceChild(this, name, 0, guid, true, id);
				}
				else
				{
					child = parent.forceChild(this, name, 0, guid);
				}

				if (child == null)
				{
					m_service.createServiceException(null, "!csCollectionUnableToCreateCollection");
				}

				Properties p = new Properties();

				UserData ud = m_service.getUserData();
				if (m_binder.getLocal("dCollectionOwner") == null && ud != null)
				{
					p.put("dCollectionOwner", ud.m_name);
				}

				child.forceMeta(this, getDatabaseStyle(p), false);

				String mark = m_binder.getLocal("mark");
				if (mark != null)
				{
					child.setMark(this, mark);
				}

				String dCollectionType = m_binder.getLocal("dCollectionType");
				if (dCollectionType != null)
				{
					child.setType(this, Integer.valueOf(dCollectionType));
				}
				String dCollectionQueries = m_binder.getLocal("dCollectionQueries");
				if (dCollectionQueries != null)
				{
					child.setQueriesContent(getBool(dCollectionQueries));
				}

				String dCollectionGUID = m_binder.getLocal("dCollectionGUID");
				if (dCollectionGUID != null)
				{
					child.setGUID(this, dCollectionGUID);
				}

				child.forceSettings(this, false);

				m_binder.putLocal("hasCollectionID", "true");
				m_binder.putLocal("dCollectionID", String.valueOf(parent.getChildIgnoreCase(this, name).getID()));
			}
		} // virtualfs

		updateCollection(false);
		executeFilterStop("addCollectionInCollection");
	}

	public void checkQueryFolder() throws ServiceException, DataException
	{
		try
		{
			CollectionStructure col = getRootCollection().getMarked(this, m_binder.getLocal("mark"));
			if (col == null)
			{
				new Exception().printStackTrace();
			}
			else
			{
				System.out.println("Not null!!!!");
			}
		}
		catch (Exception e)
		{
		}
	}

	public void updateCollection() throws ServiceException, DataException
	{
		updateCollection(true);
	}

	protected void updateCollection(boolean bSecure) throws ServiceException, DataException
	{
		// For Consumption only environments, editing a folder is considered a system administration task and
		// requires that the user have the proper roles/privileges to do system admin tasks.
		if (bSecure && SharedObjects.getEnvValueAsBoolean("CollectionIsConsumptionOnly", false) && (m_service.getPrivilege() & 8) == 0)
		{
			m_service.createServiceException(null, "!csCollectionCannotAdmin");
		}

		executeFilterStart("updateCollectionInCollection", "!csCollectionUnableToUpdateCollection");
		CollectionStructure col = getSpecifiedCollection();
		if (col.getType() != 0 && (col.getLevel() != 0 || col.getParent(this) == null))
		{
			executeFilterStop("updateCollectionInCollection");
			return;
		}

		String name = m_binder.getLocal("dCollectionName");

		String parentid = m_binder.getLocal("dParentCollectionID");

		if (parentid != null)
		{
			CollectionStructure src = col.getParent(this);
			if (src.getID() != Integer.valueOf(parentid).intValue())
			{
				CollectionStructure dest = getRootCollection().getByID(this, Integer.valueOf(parentid));
				if (!isForced())
				{
					verifyNotReadOnly(col);
					verifyNotStatic(dest);
					verifyNoChildManipulation(dest);
					if (src != null)
					{
						verifyNotStatic(src);
					}
				}

				if (name != null && dest != null)
				{
					canPlaceInCollection(dest, name);
				}

				if (dest != null && !dest.equals(col))
				{
					col.forceParent(this, dest);
				}
			}
		}

		if (name != null)
		{
			if (!isForced() && !col.getName().equals(name))
			{
				verifyNoChildManipulation(col.getParent(this));
				verifyNotReadOnly(col);
			}
			col.forceName(this, name, bSecure);
		}

		String enabled = m_binder.getLocal("dCollectionEnabled");
		if (enabled != null)
		{
			col.setEnable(getBool(enabled));
		}

		if (isDynamicInherit())
		{
			String inherit = m_binder.getLocal("dCollectionInherit");
			if (inherit != null)
			{
				col.setInherit(getBool(inherit));
			}
		}

		String manipulate = m_binder.getLocal("dChildManipulation");
		if (manipulate != null)
		{
			col.setChildManipulation(getBool(manipulate));
		}

		Properties p = getAllDefinedMeta();
		String owner = m_binder.getLocal("dCollectionOwner");
		if (owner != null)
		{
			p.put("dCollectionOwner", owner);
		}

		String promptForMetadata = m_binder.getLocal("dPromptForMetadata");
		if (promptForMetadata == null)
        {
            promptForMetadata = "0";
		}
		p.put("dPromptForMetadata", promptForMetadata);

		p = getDatabaseStyle(p);

		col.forceSettings(this, bSecure);
		col.forceMeta(this, p, bSecure);
		col.refresh(this);

		executeFilterStop("updateCollectionInCollection");
	}

	protected int getCollectionSize() throws ServiceException, DataException
	{
		if (getStyle().equals("basic"))
		{
			return 1;
		}
		else if (getStyle().equals("advanced"))
		{
			return getRegularList().size();
		}
		return 0;
	}


	public void verifyLevel() throws ServiceException, DataException
	{
		int level = getSpecifiedLevel();
		if (getStyle().equals("basic") && level != getCollectionSize())
		{
			m_service.createServiceException(null, "!csCollectionInvalidPath");
		}
	}

	public void loadUserQueryCollectionNames() throws ServiceException, DataException
	{
		if (!doQueryCollectionsExist())
		{
			m_binder.putLocal("collectionsDefaulted", "true");
		}
		else
		{
			m_binder.putLocal("collectionsDefaulted", "false");
		}

		DataResultSet noDateRs = new DataResultSet();
		noDateRs.copy(getQueryRootCollection().getChildrenAsResultSet(this));

		String[] removeFieldNames = { "dInDate", "dOutDate", "dCreateDate", "dReleaseDate" };
		noDateRs.removeFields(removeFieldNames);

		m_binder.addResultSet(
			"COLLECTIONS", noDateRs);
	}
}
