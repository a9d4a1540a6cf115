package collections;
import backgroundthread.BackgroundThreadHandler;
import backgroundthread.BackgroundThreadManager;
import helper.HelperUtils;
import intradoc.common.ExecutionContext;
import intradoc.common.FileUtils;
import intradoc.common.IdcDateFormat;
import intradoc.common.LocaleResources;
import intradoc.common.LocaleUtils;
import intradoc.common.ServiceException;
import intradoc.common.StringUtils;
import intradoc.common.SystemUtils;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.FieldInfo;
import intradoc.data.Parameters;
import intradoc.data.PropParameters;
import intradoc.data.ResultSet;
import intradoc.data.ResultSetUtils;
import intradoc.server.DocProfileManager;
import intradoc.server.DocProfileStorage;
import intradoc.server.FileService;
import intradoc.server.PageMerger;
import intradoc.server.Service;
import intradoc.server.UserProfileUtils;
import intradoc.server.script.ScriptExtensionUtils;
import intradoc.shared.MetaFieldData;
import intradoc.shared.SecurityUtils;
import intradoc.shared.SharedObjects;
import intradoc.shared.TopicInfo;
import intradoc.shared.UserData;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

/**
 *
 * A CollectionUserHandler handles user requests that involve collections, and
 * is a subclass of <code>CollectionAdminHandler</code>.
 *
 * <p>A binder handler class for user-centric operations.</p>
 * 
 * <p>Depending on how the logged in user and the folder's configuration, user-centric
 * operations on the folder differ (eg what contents are available).</p>
 *
 * @see CollectionAdminHandler
 *
 */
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
		CollectionStructure rootCollection = new CollectionStructure(this, "", CollectionStructure.QUERY_BASED_COLLECTION, 0);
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
			// each browse style keeps its own root; the folder tree's keeps the plain name
			if (!getStyle().equals("virtualfs"))
			{
				colName += getStyle();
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
					rootCollection = new CollectionStructure(this, "", CollectionStructure.HIERARCHY_COLLECTION, 0);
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
			return file.substring(0, index - remove) + file.substring(index);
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
			nType = CollectionStructure.CONTENT_LINK;
			nId = Integer.valueOf(m_binder.getLocal(CollectionHelper.getUniqueContentMeta())).intValue();
		}
		else if (type.equals("COLLECTION"))
		{
			nType = CollectionStructure.COLLECTION_LINK;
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
					child = parent.forceChild(this, name, CollectionStructure.HIERARCHY_COLLECTION, guid, true, id);
				}
				else
				{
					child = parent.forceChild(this, name, CollectionStructure.HIERARCHY_COLLECTION, guid);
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
		if (col.getType() != CollectionStructure.HIERARCHY_COLLECTION && (col.getLevel() != 0 || col.getParent(this) == null))
		{
			executeFilterStop("updateCollectionInCollection");
			return;
		}

		String name = m_binder.getLocal("dCollectionName");

		String parentid = m_binder.getLocal("dParentCollectionID");

		if (parentid != null)
		{
			CollectionStructure src = col.getParent(this);
			if (src != null && src.getID() != Integer.valueOf(parentid).intValue())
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

   public void loadUserQueryCollection()
      throws ServiceException, DataException
   {
      loadCollection(getQueryRootCollection());
   }

   public void removeUserQueryCollection()
      throws ServiceException, DataException
   {
      CollectionStructure query =  getQueryRootCollection();
      removeFolder(query);
      saveCollection(query);
   }

   public void saveCollection(CollectionStructure col)
      throws ServiceException, DataException
   {
      Properties strings = col.generateProperties(this);
      propertiesToTopic("collectionuserconfig","collections",strings, false);
   }

   public void saveUserQueryCollection()
      throws ServiceException, DataException
   {
      CollectionStructure col = getQueryRootCollection();
      addFolder(col);
      if(getMaxCollectionsAllowed() !=  -1 && col.getChildren(this, false).size() > getMaxCollectionsAllowed())
         m_service.createServiceException(null, "!csCollectionUnableToAddCollection");
      saveCollection(col);
   }

   public void resetUserQueryCollectionsToDefault()
      throws ServiceException, DataException
   {
      propertiesToTopic("collectionuserconfig","collections",null, false);
   }

   public void saveUserDefaults()
      throws ServiceException, DataException
   {
      propertiesToTopic("collectionuserconfig", "defaults", getAllDefinedMeta(), false);
   }

   public void loadUserDefaults()
      throws ServiceException, DataException
   {
      Properties def = CollectionHelper.removeBlank(topicToProperties("collectionuserconfig","defaults", true));
      if(def.isEmpty())
         def.put("dInDate", "<$dateCurrent()$>");
      CollectionHelper.merge(m_binder.getLocalData(),def);
   }

   public void saveUserRevisionDefaults()
      throws ServiceException, DataException
   {
         propertiesToTopic("collectionuserconfig", "revisiondefaults", getAllDefinedMeta(), false);
   }

   public Properties getUserRevisionDefaults()
      throws ServiceException, DataException
   {
      Properties rev = CollectionHelper.removeBlank(topicToProperties("collectionuserconfig", "revisiondefaults", true));
      if(rev.isEmpty())
      {
          rev.put("dInDate", "<$dateCurrent()$>");
          rev.put("dDocAuthor", "<$dUser$>");
      }
      return rev;
   }
   public void loadUserRevisionDefaultsEvaluated()
      throws ServiceException, DataException
   {
      Properties p = getUserRevisionDefaults();
      p = evaluateScript(p);
      m_binder.setLocalData(CollectionHelper.merge(m_binder.getLocalData(), p, false));
   }

   public void loadUserRevisionDefaults()
      throws ServiceException, DataException
   {
      m_binder.setLocalData(CollectionHelper.merge(m_binder.getLocalData(), getUserRevisionDefaults(), true));
   }

   public void saveUserConfig()
      throws ServiceException, DataException
   {
      propertiesToTopic("collectionuserconfig", "config", getAllConfig(getConfigs()), true);
   }

   public void loadUserConfig()
      throws ServiceException, DataException
   {
      String overrideUserDeleteImmediate = (String)m_binder.getLocalData().get("deleteImmediate");
      CollectionHelper.merge(m_binder.getLocalData(), topicToProperties("collectionuserconfig", "config", true));
      if(overrideUserDeleteImmediate != null)
         m_binder.putLocal("deleteImmediate", overrideUserDeleteImmediate);
      if(m_binder.getLocal("exploreStyle") == null)
      {
         String value = SharedObjects.getEnvironmentValue("exploreStyle");
         if(value == null)
            value = "virtualfs";
         m_binder.putLocal("exploreStyle", value);
      }
      if(m_binder.getLocal("showHidden") == null)
      {
         String value = SharedObjects.getEnvironmentValue("showHidden");
         if(value == null)
            value = "false";
         m_binder.putLocal("showHidden", value);
      }
      if(m_binder.getLocal("deleteComplete") == null)
      {
         String value = SharedObjects.getEnvironmentValue("deleteComplete");
         if(value == null)
            value = "true";
         m_binder.putLocal("deleteComplete", value);
      }
      if(m_binder.getLocal("deleteCompleteInCollections") == null)
      {
         String value = SharedObjects.getEnvironmentValue("deleteCompleteInCollections");
         if(value == null)
            value = "true";
         m_binder.putLocal("deleteCompleteInCollections", value);
      }
      setHasTypes();
   }

   public void metaToFilename()
     throws ServiceException, DataException
   {
      Vector list = getRegularFilenameList();
      for(int i = 0; i < list.size(); i++)
      {
         String key = (String)list.elementAt(i);
         m_binder.putLocal("filename" + i, key);
      }
      String[] fields = {"dFileName"};
      DataResultSet drs = new DataResultSet(fields);
      for(int i = 0; i< list.size(); i++)
      {
         Vector row = new Vector();
         row.addElement(list.elementAt(i));
         drs.addRow(row);
      }
      m_binder.addResultSet("FILENAME", drs);
   }
   public void clearCollections()
      throws ServiceException, DataException
   {
      String collection;
      int i = 0;
      do
      {
         collection = m_binder.getLocal("level" + i);
         if(collection != null)
            m_binder.removeLocal("level" + i);
         i++;
      }
      while(collection != null);
      m_binder.removeLocal("numlevels");
      m_binder.removeLocal("hasCollectionID");
      m_binder.removeLocal("hasCollectionPath");
   }

   public void fillInUndefinedMetaFromOverride()
      throws ServiceException, DataException
   {
      ResultSet rs = getMetadataOverrideAsResultSet();
      if(rs != null && rs.first() && !rs.isEmpty())
      {
         do
         {
             String meta = rs.getStringValue(0);
             String value = m_binder.getLocal(meta);
             if(value == null)
                m_binder.putLocal(meta, evaluateScript(rs.getStringValue(1)));
         } while(rs.next());
      }
   }

   public void fillInUndefinedMetaFromParentCollection()
      throws ServiceException, DataException
   {
      boolean bEnabled = m_binder.getLocal("dCollectionEnabled") != null;
      boolean bQueries = m_binder.getLocal("dCollectionQueries") != null;
      boolean bManip = m_binder.getLocal("dChildManipulation") != null;
      boolean bOwner = m_binder.getLocal("dCollectionOwner") != null;
      boolean bGUID = m_binder.getLocal("dCollectionGUID") != null;
      CollectionStructure col;
      if(m_binder.getAllowMissing("hasParentCollectionID") != null)
         col = getRootCollection().getByID(this, Integer.valueOf(m_binder.get("dParentCollectionID")));
      else
      {
         Vector path = getSpecifiedCollections();
         col = getCollectionAt(path, path.size() - 1);
      }

      Properties meta = getFromDatabaseStyle(col.getAssociatedMeta(this));
      meta.remove("dCollectionName");
      meta.remove("dCollectionID");
      meta.remove("dParentCollectionID");
      if(!bEnabled)
         meta.remove("dCollectionEnabled");
      if(!bQueries)
         meta.remove("dCollectionQueries");
      if(!bManip)
         meta.remove("dChildManipulation");
      if(!bOwner)
         meta.remove("dCollectionOwner");
      if(!bGUID)
         meta.remove("dCollectionGUID");
      if(isDynamicInherit())
      {
         String inheritchild = m_binder.getLocal("dCollectionInherit");
         String inheritparent = meta.getProperty("dCollectionInherit");
         if(inheritchild != null && getBool(inheritchild) || inheritparent != null && getBool(inheritparent))
         {
             m_binder.putLocal("dCollectionInherit", "true");
             return;
         }
      }
      m_binder.setLocalData(CollectionHelper.merge(meta, m_binder.getLocalData()));
   }

   public void fillInUndefinedMetaFromCollection()
      throws ServiceException, DataException
   {
      fillInUndefinedMetaFromCollection(getSpecifiedCollection(), false);
   }

   public void fillInUndefinedMetaFromCollection_EmptyUndefined()
      throws ServiceException, DataException
   {
      fillInUndefinedMetaFromCollection(getSpecifiedCollection(), true);
   }

   protected void fillInUndefinedMetaFromCollection(CollectionStructure col, boolean removeBlanks)
      throws ServiceException, DataException
   {
      if(col == null)
         return;
      collectionToMeta(col);
      m_binder.setLocalData(CollectionHelper.merge(col.getAssociatedMeta(this), m_binder.getLocalData(), removeBlanks));
   }

   public void loadProfileForRequest()
      throws ServiceException, DataException
   {
      if(getClass() != CollectionUserHandler.class)
         return;

      m_service.doCodeEx("loadProfileForRequest", this);
      String nearestAncestorFolder = m_binder.getLocal("nearestAncestorFolder");
      if(nearestAncestorFolder != null)
      {
         //remove blank values
         m_binder.setLocalData(CollectionHelper.removeBlank(m_binder.getLocalData()));
         m_binder.putLocal("dCollectionID", nearestAncestorFolder);
         m_binder.putLocal("hasCollectionID", "1");
         fillInUndefinedMetaFromCollection();
         m_binder.removeLocal("hasCollectionID");
         if(m_binder.getLocal("dDocTitle") == null)
         {
            String fileName = m_binder.getLocal("dOriginalName");
            if(fileName != null)
               m_binder.putLocal("dDocTitle", fileName);
         }
      } 
   }


   public void checkSecurity()
      throws ServiceException, DataException
   {
      if(getClass() != CollectionUserHandler.class)
         return;
      //check to see if this checkin is for CHECKIN_UNIVERSAL
      if(getCheckinUniveralFolderPath() != null && m_binder.getLocal("primaryFile") == null)
      {
         return;
      }     
      m_service.doCodeEx("checkSecurity", this);
   }

   public void determineCheckin()
      throws ServiceException, DataException
   {
      if(getClass() != CollectionUserHandler.class)
         return;
      //check to see if this checkin is for CHECKIN_UNIVERSAL
      if(getCheckinUniveralFolderPath() != null && m_binder.getLocal("primaryFile") == null)
      {
         return;
      }
      m_service.doCodeEx("determineCheckin", this);
   }

   public void populateMissingDocumentValues()
      throws ServiceException, DataException
   {
      if(getClass() != CollectionUserHandler.class)
         return;

      m_service.doCodeEx("populateMissingDocumentValues", this);
      //check to see if this checkin is for CHECKIN_UNIVERSAL
      String collectionPath = getCheckinUniveralFolderPath();
      if(collectionPath != null)
      {
         m_binder.removeLocal("hasCollectionID");
         m_binder.removeLocal("xCollectionID");
         m_binder.putLocal("hasCollectionPath", "1");
         m_binder.putLocal("dCollectionPath", collectionPath);
         CollectionStructure col = getSpecifiedCollection(false, "");
         m_binder.removeLocal("hasCollectionPath");         
         if(col == null)
         {
            boolean useData = m_binder.getLocal("primaryFile") == null;
            col = createFolderPaths(collectionPath,useData);
         }
         if(col == null)
         {
            m_service.createServiceException(null,
                                             LocaleUtils.encodeMessage("!csCollectionUnableToCreateCollectionPath",null,collectionPath));
         }
         else
         {
            m_binder.putLocal("xCollectionID", Integer.toString(col.getID()));
            m_binder.putLocal("hasCollectionID", "1");
            m_binder.putLocal("dCollectionID", m_binder.getLocal("xCollectionID"));
            setUndefinedMetaData();
            m_binder.putLocal("IsAutoNumber", "1");
         }
      }     
   }

   protected String getCheckinUniveralFolderPath()
   {
      String idcservice = m_binder.getLocal("IdcService");
      if(idcservice != null && idcservice.equals("CHECKIN_UNIVERSAL"))
      {
         String collectionPath = m_binder.getLocal("folderPath");
         if(collectionPath != null)
            return collectionPath;
         else
            return m_binder.getLocal("dCollectionPath");
      }
      else
         return null;
   }

   // splits folderPath at the last / into dCollectionPath and
   // dOriginalName
   public void resolveFolderPath()
      throws ServiceException
   {
      String folderPath = m_binder.getLocal("folderPath");

      if( (folderPath == null) || (folderPath.trim().length() == 0))
         return;
      int pathEnd = folderPath.lastIndexOf("/");
      if(pathEnd == folderPath.length()-1)
         //Folder created with trailing slash!!!
         ;
      String collectionPath = folderPath.substring(0,Math.max(pathEnd, 0));
      String originalName = folderPath.substring(pathEnd + 1);
      m_binder.putLocal("dCollectionPath", collectionPath);
      m_binder.putLocal("dOriginalName", originalName);
      m_binder.putLocal("hasCollectionPath", "true");
   }

   protected void setUndefinedMetaData()
            throws ServiceException, DataException
   {
            fillInUndefinedMetaFromOverride();
            //a dInDate filled in from the collection is dropped
            //unless one was already set
            boolean isReleaseDateSet = m_binder.getLocal("dInDate") != null;
            fillInUndefinedMetaFromCollection();
            if(!isReleaseDateSet)
               m_binder.removeLocal("dInDate");
            fillInUndefinedMeta();
            fillInUndefinedMetaFromSystem();
            fillInUndefinedAuthor();
            if(m_binder.getLocal("dDocTitle") == null)
            {
               String originalName = m_binder.getLocal("dOriginalName");
               if(originalName == null)
               {
                  originalName = titleFromPrimaryFile(new String[] {"primaryFile"});
               }
               if(originalName != null)
               {
                  m_binder.putLocal("dDocTitle", originalName);
               }

            }
            m_binder.removeLocal("dCreateDate");
            m_binder.putLocal("isFinished", "0");
            evaluateMeta();
   }

   protected void collectionToMeta(CollectionStructure col)
      throws ServiceException, DataException
   {
      if(col == null)
         return;
      if(!col.getQueriesContent())
      {
         m_binder.putLocal("nocontent", "true");
         return;
      }
      m_binder.putLocal("numlevels", String.valueOf(col.getLevel()));
      Properties criteria = null;
      Vector v = m_currentAction.getParams();
      boolean bAll = false;
      if(v.size() != 0)
         bAll = getBool((String)v.elementAt(0));
      if(col.getType() == CollectionStructure.DYNAMIC_BASED_COLLECTION || col.getType() == CollectionStructure.QUERY_BASED_COLLECTION)
      {
         criteria = evaluateScript(col.getCriteria(this, bAll));
      }
      else if(col.getType() == CollectionStructure.HIERARCHY_COLLECTION)
      {
         criteria = new Properties();
         if(col.getID() !=  -1)
            criteria.put(getHierarchyMeta(), String.valueOf(col.getID()));
      }
      m_binder.setLocalData(CollectionHelper.merge(m_binder.getLocalData(), criteria));

   }

   public void collectionToMeta()
      throws ServiceException, DataException
   {
      if(m_binder.getLocal("collectionconverted") != null)
         return;
      m_binder.putLocal("collectionconverted", "true");
      CollectionStructure col = getSpecifiedCollection();
      if(col == null)
         return;
      collectionToMeta(col);
   }

   public void getReferenceMeta()
      throws ServiceException, DataException
   {
      boolean byID = getBool(m_binder.getLocal("byid"));
      Vector path = getSpecifiedCollections();
      CollectionStructure col = null;
      if(!byID)
         col = getCollectionAt(path);
      Properties p = null;
      if(col == null)
      {
         m_binder.putLocal("isCollection", "false");
         if(path.size() > 0)
            col = getCollectionAt(path, path.size() - 1);
         else
            col = getRootCollection();
         //shortcut if the collection is a content collection
         if(col != null)
         {
            if(col.getType() == CollectionStructure.SYSTEM_COLLECTION)
            {
               m_binder.putLocal("useOriginalName", "true");
               m_binder.putLocal("isContent", "true");
            }
            else
            {
               CollectionLink sc = null;
               if(path.size() > 0)
                  sc = col.getLinkIgnoreCase(this, (String)path.elementAt(path.size() - 1));
               if(sc != null)
               {
                  Properties service = new Properties();
                  service.put(CollectionHelper.getUniqueContentMeta(), String.valueOf(sc.getItemID()));
                  p = getContentMeta(service);
                  p.put("isLink", "true");
                  p.put("isContent", "true");
                  p.put("dLinkID", String.valueOf(sc.getLinkID()));
                  p.put("useOriginalName", "true");
                  p.put("dOriginalName", sc.getName());
               }
               else
               {
                  Properties service;
                  if(!byID)
                  {
                     if(col.getType() == CollectionStructure.HIERARCHY_COLLECTION)
                     {
                        service = new Properties();
                        service.put(getHierarchyMeta(), String.valueOf(col.getID()));
                     }
                     else
                     {
                        service = evaluateScript(col.getCriteria(this, false));
                     }
                  }
                  else
                  {
                     service = new Properties();
                  }
                  String strIsWebView = m_binder.getLocal("webview");
                  if(col.useOriginalName() && !byID)
                  {
                     String strdOriginalName = (String)path.elementAt(path.size() - 1);
                     service.put("dOriginalName", strdOriginalName);
                  }
                  else
                  {
                     service.put("dDocName", m_binder.getLocal("contentid"));
                  }
                  service.put("current", "true");
                  service.put("collectionconverted", "true");
                  service.put("anyState", "true");
                  if(strIsWebView != null)
                  {
                     service.put("webview", strIsWebView);
                  }
                  DataBinder db = new DataBinder();
                  db.setLocalData(service);
                  HelperUtils.setBinderHeaders(db, m_binder);
                  executeCommand("COLLECTION_SEARCH_CONTENT", db);
                  ResultSet rs = db.getResultSet("content");
                  ResultSetWrapper rsw = new ResultSetWrapper(rs);
                  if(col.useOriginalName() && !byID)
                  {
                     //Handle the filtering of the useOriginal Name = true case
                     ResultSetRow rsr = new ResultSetRow()
                     {
                        public boolean contains(ResultSet theRs)
                        {
                           String strOriginalName = ResultSetUtils.getValue(theRs, "dOriginalName");
                           return strOriginalName.equals(getObject());
                        }
                     };
                     rsr.setObject(path.elementAt(path.size() - 1));
                     rsw.addFilterRow(rsr);
                  }

                  boolean atFirstRow = rsw.first();
                  if(!atFirstRow && (byID || col.getContent(this, (String)path.elementAt(path.size() - 1)) == null && col.getType() != CollectionStructure.SYSTEM_COLLECTION))
                      m_binder.putLocal("isContent", "false");
                  else
                  {
                     if(!getService().checkAccess(new DataBinder(), rsw, 1))
                        m_service.createServiceException(null, "!csUserInsufficientAccess");
                     String dDocName = ResultSetUtils.getValue(rsw, "dDocName");
                     long dID = Long.valueOf(ResultSetUtils.getValue(rsw, "dID")).longValue();
                     if(isLatest(dDocName, dID))
                     {
                         if(col.useOriginalName())
                            m_binder.putLocal("useOriginalName", "true");
                         m_binder.putLocal("isContent", "true");
                         if(rsw != null && rsw.first())
                         {
                            p = getProperties(rsw);
                            p = getLocalizedProperties(p);
                         } else
                         {
                            p = new Properties();
                         }
                     }
                  }
               }
            }
         }
      } else
      {
         if(!col.canRead(this))
            m_service.createServiceException(null, "!csCollectionCannotRead");

         if(path.size() != 0)
         {
            CollectionStructure parent = getCollectionAt(path, path.size() - 1);
            if(parent != null)
            {
               CollectionLink sc = parent.getLinkIgnoreCase(this, (String)path.elementAt(path.size() - 1));
               if(sc != null)
               {
                  m_binder.putLocal("isLink", "true");
                  m_binder.putLocal("dLinkID", String.valueOf(sc.getLinkID()));
               }
            }
         }

         m_binder.putLocal("isCollection", "true");
         m_binder.putLocal("isContent", "false");
         if(col.useOriginalName())
            m_binder.putLocal("useOriginalName", "true");
         p = col.getAssociatedMeta(this);
      }
      if(p != null)
         CollectionHelper.merge(m_binder.getLocalData(), p);
   }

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
		if (col.getType() != CollectionStructure.DYNAMIC_BASED_COLLECTION && col.getType() != CollectionStructure.QUERY_BASED_COLLECTION || !bHard || path.size() > getCollectionSize()) 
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
		if (collectionid != null && col != null && col.getType() == CollectionStructure.HIERARCHY_COLLECTION && getTrash() != null && getTrash().getEnable()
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
		if (col.getType() == CollectionStructure.HIERARCHY_COLLECTION) 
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
		if (col != null && col.getType() == CollectionStructure.HIERARCHY_COLLECTION) 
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
		if (col.getType() == CollectionStructure.SYSTEM_COLLECTION) 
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
		if ((col.getType() == CollectionStructure.QUERY_BASED_COLLECTION & col.getLevel() != 0) && !isForced()) 
		{
			m_service.createServiceException(null, "!csCollectionUnableDeleteQueryCollection");
		}
		if (col.getMark().equals("TRASH") && !isForced()) 
		{
			m_service.createServiceException(null,
					LocaleResources.localizeMessage("!csCollectionCanNotDeleteTrash", m_service));
		}
		if (!bImmediate && col.getType() == CollectionStructure.HIERARCHY_COLLECTION && getTrash() != null && getTrash().getEnable()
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
		if (col.getType() == CollectionStructure.QUERY_BASED_COLLECTION) 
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

  /**
   * Tests whether the user may delete the specified content.
   * When author deletion applies and no revision is by another author,
   * deletion is allowed without a further access check.
   */
  protected boolean canDeleteContent(Properties specified, boolean free)
    throws DataException
  {
    ResultSet rs;
    try
    {
      ResultSet rsSpecified = null;
      if( free )
      {
        Properties p = new Properties();
        p.put("dDocName", specified.get("dDocName"));
        p.put("dDocAuthor", m_binder.get("dUser"));
        // QrevsNotAuthor is asked for revisions of this dDocName whose author is not the current
        // user; if none exist, the author may delete without the access check.
        rs = m_workspace.createResultSet("QrevsNotAuthor",
                                         new PropParameters(p));
        if( !rs.first() )
        {
           return true;
        }
        // Both branches build the same result set; the free branch differs only by the early
        // return above.
        rsSpecified = ResultSetUtils.createResultSetFromProperties(specified);
      }
      else
      {
        rsSpecified = ResultSetUtils.createResultSetFromProperties(specified);
      }
      // 4 is the delete access mode
      return( m_service.checkAccess( m_binder, rsSpecified, 4) );
    }
    catch( ServiceException se )
    {
      // no rights
      return false;
    }
  }

  public void canCheckin()
    throws ServiceException, DataException
  {
    CollectionStructure col = getSpecifiedCollection(false, "");
    if( col != null && col.equals(getTrash()) )
    {
      m_service.createServiceException(null, "!csCollectionCopyToTrash");
    }
  }

  /**
   * CollectionCopy copies a folder and all of its contents to a new
   * location.
   */
  public void copyCollection()
    throws ServiceException, DataException
  {
    // check if is collection manager
    if( SharedObjects.getEnvValueAsBoolean( "CollectionIsConsumptionOnly",
                                            false))
    {
      // The privilege bit 8 gates copying only when CollectionIsConsumptionOnly is set; otherwise
      // any caller that reaches here may copy.
      if( (8 & m_service.getPrivilege()) == 0 )
      {
        // not allowed.
        m_service.createServiceException(null, "!csCollectionCannotAdmin");
      }
    }
    verifyNotSystemLocked();

    CollectionStructure col = getSpecifiedCollection("from");
    CollectionStructure dest = getSpecifiedCollection(false, "to");


    boolean bIsLink = getBool(m_binder.getLocal("fromCollectionisLink"));
    if( !bIsLink )
      bIsLink = getBool(m_binder.getLocal("fromisLink"));

    // links are copied without the filter
    if( !bIsLink )
    {
      executeFilterStart( "copyCollectionInCollection",
                          "!csCollectionUnableToCopyCollection" );
    }

    String newName = null;
    // When "to" names no existing collection, the last path element is the new name and the
    // element before it is the destination, so copying to a/b/new puts a copy named "new" under
    // a/b.
    if( dest == null )
    {
      Vector newPath = getSpecifiedCollections("to");
      dest = getCollectionAt(newPath, newPath.size()-1);
      newName = (String)newPath.elementAt(newPath.size()-1);
    }
    else if( !bIsLink )
    {
      newName = col.getName();
    }
    verifyCollectionNotMaxed(dest);

    if( !isForced() )
    {
      verifyNotStatic(dest); //keep tests outside of other func
    }
    if( dest.equals(getTrash()) )
    {
      m_service.createServiceException(null, "!csCollectionCopyToTrash");
    }
    // only plain folders may receive a copy
    if( dest.getType() != CollectionStructure.HIERARCHY_COLLECTION )
    {
      m_service.createServiceException(null, "!csCollectionMismatchedType");
    }
    if( !isForced() )
    {
      verifyNoChildManipulation(dest);
    }
    if( bIsLink )
    {
      String strCollectiondLinkID = m_binder.getLocal("fromCollectiondLinkID");
      if( strCollectiondLinkID == null )
        strCollectiondLinkID = m_binder.getLocal("fromdLinkID");

      CollectionLink sc = getRootCollection().getLinkByID(this,
                               Integer.valueOf(strCollectiondLinkID).intValue());
      if( newName == null )
      {
        newName = sc.getName();
      }
      dest.forceCopyLink(this, sc, newName);
    }
    else
    {
      canPlaceInCollection(dest, newName);
      col.forceGetCopy(this, newName, dest);
      // The stop filter runs only on the non-link path, matching the start filter that was also
      // skipped for links.
      executeFilterStop( "copyCollectionInCollection" );
    }

  }


  /**
   * Move a collection from one place to another
   * and rename a collection simultaneously.
   */
  public void moveCollection()
    throws ServiceException, DataException
  {
    // check if is collection manager
    if( SharedObjects.getEnvValueAsBoolean( "CollectionIsConsumptionOnly",
                                            false))
    {
      // The same privilege bit 8 gate as in copyCollection; it applies only when
      // CollectionIsConsumptionOnly is true.
      if( (8 & m_service.getPrivilege()) == 0 )
      {
        // not allowed.
        m_service.createServiceException(null, "!csCollectionCannotAdmin");
      }
    }
    verifyNotSystemLocked();

    boolean bIsLink = getBool(m_binder.getLocal("fromCollectionisLink"));
    if( !bIsLink )
      bIsLink = getBool(m_binder.getLocal("fromisLink"));
    CollectionStructure dest;
    CollectionStructure col = getSpecifiedCollection("from");
    // Collections of type 5 can never be moved.
    if( col.getType() == CollectionStructure.SYSTEM_COLLECTION )
    {
      m_service.createServiceException(null,
                                       "!csCollectionUnableToMoveCollection");
    }
    // if you are moving a link, you do not need to check to see if
    //  you were not a the site.
    if( !bIsLink )
    {
      executeFilterStart( "moveCollectionInCollection",
                          "!csCollectionUnableToMoveCollection" );
      if( !isForced() )
      {
        verifyNotReadOnly(col);
        verifyNoChildManipulation(col.getParent(this));
      }
    }

    // types 2 and 3 of the same type as their parent are moved as a whole
    if( (col.getType() == CollectionStructure.DYNAMIC_BASED_COLLECTION || col.getType() == CollectionStructure.QUERY_BASED_COLLECTION) &&
        col.isSameTypeAsParent(this) )
    {
      // This hands the whole move to COLLECTION_MOVE_ALL and returns before any destination or
      // name checks in this method.
      executeCommand("COLLECTION_MOVE_ALL", m_binder);
      return;
    }
    else
    {
      dest = getSpecifiedCollection(false, "to");
      String newName = null;
      if( dest == null )
      {
        Vector newPath = getSpecifiedCollections("to");
        dest = getCollectionAt(newPath, newPath.size()-1);
        newName = (String)newPath.elementAt(newPath.size()-1);
      }
      else
      {
        newName = col.getName();
      }
      // if we are not just changing the name...
      if( !col.getParent(this).equals(dest) )
      {
        verifyCollectionNotMaxed(dest);
        // they are not necessary if the user is performing
        //   a name change only operation
        if( !isForced() )
        {
          verifyNoChildManipulation(dest);
          verifyNotStatic(dest);
          if( col.getParent(this) != null )
          {
            verifyNotStatic(col.getParent(this));
          }
        }
      }
      else if (col.getName().equalsIgnoreCase(newName))
      {
        col.forceName(this, newName);
        return;
      }
      // A type mismatch is tolerated when the destination has the same type as the current parent,
      // and also when there is no parent.
      if( dest.getType() != col.getType() )
      {
        CollectionStructure parent = col.getParent(this);
        // only complain if the parent type is not the dest type.
        if( parent != null && dest.getType() != parent.getType() )
        {
          m_service.createServiceException(null, "!csCollectionMismatchedType");
        }
      }
      if( bIsLink )
      {
        String strCollectiondLinkID = m_binder.getLocal("fromCollectiondLinkID");
        if( strCollectiondLinkID == null )
          strCollectiondLinkID = m_binder.getLocal("fromdLinkID");

        CollectionLink sc = getRootCollection().getLinkByID(this,
                                 Integer.valueOf(strCollectiondLinkID).intValue());

        CollectionStructure current = getRootCollection().getByID(this,
                                                             sc.getParentID());

        // A link moved within its current parent is renamed; a link moved elsewhere keeps its name
        // and only changes parent.
        if( dest.equals(current) )
        {
          canPlaceInCollection(dest, newName);
          dest.forceNameLink(this, sc, newName);
          return;
        }
        else
        {
          canPlaceInCollection(dest, sc.getName());
          current.forceParentLink(this, sc, dest);
          return;
        }
      }
      canPlaceInCollection(dest, newName);
      // Moving into the trash records the old name and parent ID as delete metadata before the
      // parent changes.
      if( dest.equals(getTrash()) )
      {
        Properties change = new Properties();
        setDeleteMeta(change,
                      col.getName(),
                      String.valueOf(col.getParentID(this)));
        col.forceMeta(this, getDatabaseStyle(change));
      }
      col.forceParent(this, dest);
      // The rename comes after the reparent and only when the name differs exactly, including
      // case.
      if( !col.getName().equals(newName) )
      {
        col.forceName(this, newName);
      }
      executeFilterStop( "moveCollectionInCollection" );
    }
  }

  protected boolean canPlaceIn(CollectionStructure dest, String name,
                               boolean isWebView)
    throws ServiceException, DataException
  {
    return canPlaceIn(dest, name, null, isWebView);
  }

  protected boolean canPlaceIn(CollectionStructure dest, String name,
                                              String dDocName, boolean isWebView)
    throws ServiceException, DataException
  {
    boolean ret = true;
      {
        Properties p;
        // if its useoriginal name, then we only allow one doc per collection
        if ( dest.useOriginalName() )
        {
           p = new Properties();
           p.put( "dOriginalName", name );
           p.put( "dCollectionID", String.valueOf( dest.getID()) );

            // get the list of placed original names
            //  that are in this collection.
            Parameters params = new PropParameters( p );
            ResultSet rs;
            // The ranked query variant is chosen only when the Revisions table has a dRevRank
            // column, so one code path serves both database layouts.
            if( HelperUtils.hasField(getWorkspace(), "Revisions", "dRevRank") )
               rs = getWorkspace().createResultSet(caseCorrected("dRevRank.QdocInCollectionByName"),params);
            else
               rs = getWorkspace().createResultSet(caseCorrected("QdocInCollectionByName"),params);

             // filter the result again
             if( !rs.isEmpty() )
               {
                 // The filter result is read from its current row without a first() call, so the
                 // do/while examines that row before any advance.
                 ResultSetFilter rsf = new ResultSetFilter( rs, "dDocName", "dID" );
                 ResultSet retrs = rsf.filter( null, new DataBinder[0] );
                 do {             // does a doc's original name conflict with this one?
                    String strDocName = ResultSetUtils.getValue(retrs, "dDocName");
                    String strOriginalName = ResultSetUtils.getValue(retrs, "dOriginalName");
                    // A conflict needs a different dDocName and the same original name, both
                    // ignoring case, so a new revision of the same item under its old name is
                    // allowed.
                    if( !strDocName.equalsIgnoreCase(dDocName) &&
                        strOriginalName.equalsIgnoreCase(name) )
                    {
                      return false;
                    }
                 } while( retrs.next() );
               }

            // now check the link-docnames; we want the links only
             p = new Properties();
             p.put( "dOriginalName", name );
             p.put( "dCollectionID", String.valueOf( dest.getID()) );
             Parameters params1 = new PropParameters(p);
             ResultSet rs1 = getWorkspace().createResultSet(caseCorrected("QlinkDocnameInCollectionByName"),params1);
             if( !rs1.isEmpty() )
             do {             // does a link's doc name conflict with this one?
               String strDocName = ResultSetUtils.getValue(rs1, "dDocName");
                if( !strDocName.equalsIgnoreCase(dDocName) )
                {
                  return false;
                }
             } while(rs1.next());

             // A child collection with the same name, ignoring case, also blocks placement, so
             // content and subfolders share one namespace.
             if( null != dest.getChildIgnoreCase(this,name))
                ret = false;

        }
      }

    return ret;
  }

  /**
   * Add the string "PRESERVECASE." to SQL queries if
   * a global is set that allows case preservation.
   */
  private String caseCorrected(String dbQuery)
  {
    if( SharedObjects.getEnvValueAsBoolean("DatabasePreserveCase", false ))
    {
      return ("PRESERVECASE."+dbQuery);
    }
    return dbQuery;
  }



  /*
   * verify that the content item named by the result set in the first
   * action parameter is not in a workflow.
   */
  public void verifyNotInWorkflow()
    throws ServiceException, DataException
  {
    Vector v = m_currentAction.getParams();
    String strResultSet = (String)v.elementAt(0);
    ResultSet rs = m_binder.getResultSet( strResultSet );

    if( rs == null || rs.isEmpty() )
    {
      return;
    }
    String strReleaseState = ResultSetUtils.getValue(rs, "dReleaseState");
    if( strReleaseState.equals("E") )
    {
      m_service.createServiceException (null, "!csCollectionItemInWorkflow");
    }
  }

  public void verifyIfMarkedFolderCanChange()
    throws ServiceException, DataException
  {
    Vector v = m_currentAction.getParams();
    CollectionStructure col = null;
    if( v.size() == 0 )
    {
      col = getSpecifiedCollection();
    }
    else
    {
      col = getSpecifiedCollection((String)v.elementAt(0));
    }
    // A marked folder blocks changes only when CollectionReadOnlyMarkedFolders is true; an empty
    // mark counts as unmarked.
    if( col.getMark() != null && col.getMark().length() != 0 )
    {
      if( SharedObjects.getEnvValueAsBoolean("CollectionReadOnlyMarkedFolders",
                                            false))
      {
        m_service.createServiceException(null, "!csCollectionMarkedFolderIsReadOnly");
      }
    }
  }

  public void verifyCollectionExists()
    throws ServiceException, DataException
  {
    CollectionStructure col = null;
    try
    {
      col = getSpecifiedCollection();
    }
    catch( Exception ignore )
    {
      // col is always null here because the exception came from the only assignment, so any
      // failure to resolve the collection reports it as missing.
      if( col == null )
      {
        m_service.createServiceException(null, "!csCollectionDoesNotExist");
      }
    }
  }

  public void canReadInCollection()
    throws ServiceException, DataException
  {
    CollectionStructure col = getSpecifiedCollection();
    // may read 'Trash' actions.
    if( !col.equals(getTrash()) && !col.canRead(this))
    {
      reassessSecurity();
      m_service.createServiceException(null, "!csCollectionCannotRead");
    }
  }

  public void verifyPreviousRevisionSameName()
    throws ServiceException, DataException
  {
  }

  /*
   * check if able to edit the collection
   */
  public void canModifyCollection()
    throws ServiceException, DataException
  {
    CollectionStructure col = getSpecifiedCollection();
    boolean canModifyCollection = false;
    // if collaboation, then you can change folders...
    if (HelperHandler.useCollaboration())
    {
		canModifyCollection = col.canWrite(this);
    }
    else
    {
		/*If not using collaboration only allow users who have 
		 * delete or admin rights to a folder.
		 */
		canModifyCollection = col.canDelete(this) || col.canAdmin(this);
    }
    if (!canModifyCollection)
    {
    	// Security is reassessed before the error is thrown so that the failure is reported
    	// against current rights.
    	reassessSecurity();
	    String msg = LocaleUtils.encodeMessage(
    				"!$\n!csCollectionUserLacksFolderUpdateRights",
    				null, 
    				getService().getUserData().m_name,
    				col.getName());
    	throw new ServiceException(msg);
    }
  }

  public void canWriteInCollection()
    throws ServiceException, DataException
  {
    CollectionStructure col = getSpecifiedCollection();
    // may write to the 'Trash'.
    if( !col.equals(getTrash()) && !col.canWrite(this))
    {
      reassessSecurity();
      m_service.createServiceException(null, "!csCollectionCannotWrite");
    }
  }

  /**
   * Falls back to the root collection when the specified one is not readable.
   */
  public void setRootIfNotReadable()
    throws ServiceException, DataException
  {
    try
    {
      canReadInCollection();
    }
    catch( Exception e )
    {
      // On any read failure the specified collections are cleared and -1 is set as dCollectionID,
      // pointing the request at the root.
      clearCollections();
      m_binder.putLocal("hasCollectionID", "true");
      m_binder.putLocal("dCollectionID", "-1");
    }
  }

  public void removeCollectionID()
    throws ServiceException, DataException
  {
    m_binder.removeLocal(getHierarchyMeta());
  }

  public void verifyContentNotMaxed()
    throws ServiceException, DataException
  {
    String strDocName = null;
    if (m_currentAction.getNumParams() > 0)
    {
      strDocName = m_binder.getLocal(m_currentAction.getParamAt(0));
    }
    verifyContentNotMaxed(getSpecifiedCollection(), strDocName);
  }

  protected void verifyContentNotMaxed(CollectionStructure col, String strDocName)
    throws ServiceException, DataException
  {
    if (getTrash() != null && getTrash().equals(col))
    {
      return;
    }
    // Only type 0 collections are limited, and a limit of -1 means no limit; with a limit of 100,
    // the hundredth item already fails.
    if(col.getType() == CollectionStructure.HIERARCHY_COLLECTION &&
       getMaxContentPerCollectionAllowed() != -1 &&
       col.getNumContent(this, strDocName) >=
       getMaxContentPerCollectionAllowed())
    {
      m_service.createServiceException(null, "!csCollectionContentMaxed");
    }
  }

  protected void verifyCollectionNotMaxed(CollectionStructure col)
    throws ServiceException, DataException
  {
    // allow trash to become fully maxed
    if( getTrash() != null && getTrash().equals(col) )
    {
      return;
    }
    // if is a folder and is not all done, throw error
    if(col.getType() == CollectionStructure.HIERARCHY_COLLECTION &&
       getMaxCollectionsAllowed() != -1 &&
       col.getNumCollections(this) >=
       getMaxCollectionsAllowed())
    {
      m_service.createServiceException(null, "!csCollectionCollectionMaxed");
    }
  }

  public void verifyCollectionNotMaxed()
    throws ServiceException, DataException
  {
    CollectionStructure col = getSpecifiedCollection();
    verifyCollectionNotMaxed(col);
  }

  protected void canPlaceInCollection(CollectionStructure col, String title)
    throws ServiceException, DataException
  {
      CollectionStructure.verifyTitle(title);
      String dDocName = m_binder.getLocal("dDocName");
      boolean bIsWebView = isWebView();

      // This runs after verifyTitle, so verifyTitle gets null or empty titles first.
      if (title == null || title.length() == 0)
      {
        m_service.createServiceException(null, "!csCollectionContentHasNoName");
      }

      if (!canPlaceIn(col, title, dDocName, bIsWebView))
      {
        m_service.createServiceException(
          null, LocaleUtils.encodeMessage("csCollectionContentAlreadyExists",
        		  								null, 
        		  								title, col.getSlashSeparatedPath(this)));
      }
  }

  public void canPlaceInCollection()
    throws ServiceException, DataException
  {
    String title;

    CollectionStructure col = getSpecifiedCollection();
    // Only type 0 collections are checked; other types accept any title.
    if( col.getType() != CollectionStructure.HIERARCHY_COLLECTION )
      return;

    // The title is taken from the first source present: toContentName, a non-empty dOriginalName,
    // the primary file name, then DOC_INFO.
    title = m_binder.getLocal("toContentName");
    if( title == null )
    {
      title = m_binder.getLocal("dOriginalName");
      if (title != null && title.length() == 0)
        title = null;
    }
    if (title == null)
    {
      final String stdloc[] = { "primaryFile", "primaryFile:path" };
      title = titleFromPrimaryFile(stdloc);  	
    }
    if( title == null )
    {
      ResultSet rs = m_binder.getResultSet( "DOC_INFO" );
      if( rs != null && !rs.isEmpty() )
      {
        rs.first();
        title = ResultSetUtils.getValue(rs, "dOriginalName");
      }
    }

    if( title == null )
    {
      throw new ServiceException("Title not defined");
    }

    canPlaceInCollection(col, title);
  }

  protected String titleFromPrimaryFile(String[] primaryFileKeys)
  throws ServiceException, DataException
  {
	  String title = null;
  	
      for (int i=0; i < primaryFileKeys.length; i++)
      {
    	  String path = m_binder.getLocal(primaryFileKeys[i]);
	      if (path != null && path.length() > 0)
	      {
	    	  // we could have a primary file of name "foo/bar"
	    	  // or "c:\foo\bar" or perhaps "/foo/bar".
	    	  // and we need to strip off the beginning.
	    	  path = FileUtils.fileSlashes(path);
	    	  // strip off the slashes and anything before them.
	    	  int index = path.lastIndexOf("/");
	    	  // With no slash, lastIndexOf gives -1 and index becomes 0, so the whole path is
	    	  // kept; a trailing slash leaves nothing and the next key is tried. For
	    	  // "c:/foo/bar.txt" the title is "bar.txt".
	    	  index++; // require it to be > 0
	    	  if (path.length() > index)
	    	  {
	    		  title = path.substring(index);
	    		  return title;
	    	  }
	      }
      }
      // we reach here if we don't find any good file names for a title.
	  return title;    
  }
/**
 * this will verify that the Content Title given as the first action
 * parameter is valid.
 */
  public void verifyTitle()
    throws ServiceException, DataException
  {
       CollectionStructure.verifyTitle(m_currentAction.getParamAt(0));
  }

  protected void setContentTitle(String strDocName, String strOriginalName)
    throws ServiceException, DataException
  {
    DataBinder db = new DataBinder();
    db.putLocal("dDocName", strDocName);
    db.putLocal("dOriginalName", strOriginalName);
    HelperUtils.executeService("COLLECTION_UPDATE_CONTENT_NAME_SUB",
                               m_service, null, db, true, null);
    // All content is refreshed so later lookups see the new original name.
    getRootCollection().refreshAllContent(this); //ensure original name is set
  }

  /**
   * Copies the specified content into the target collection, either as
   * a link or as a newly checked in content item.
   */
  public void collectionCopyContent()
    throws ServiceException, DataException
  {
    String prefix = m_binder.getLocal("metamap");
    if( prefix == null )
    {
      prefix = "";
    }
    Properties specified = CollectionHelper.getPrefixedProperties(prefix, m_binder.getLocalData());
    String title;
    Properties copyto = null;

    boolean bIsLink = getBool(m_binder.getLocal(prefix+"ContentisLink"));
    if( !bIsLink )
      bIsLink = getBool(m_binder.getLocal("isLink"));
    // the title may come under several names.
    title = m_binder.getLocal("toContentName");
    if( title == null )
    {
      title = m_binder.getLocal("todOriginalName");
      if( title == null )
      {
        title = m_binder.getLocal("dOriginalName"); 
        if( title == null )
        {
          // Only when no title was supplied is specified replaced by the stored content metadata,
          // which then also feeds the copy.
          Properties contentmeta = getAllDefinedMeta(specified);
          specified = getContentMeta(contentmeta);
          title = specified.getProperty("dOriginalName");
        }
      }
    }
    // Identity, status and revision fields are removed so the checkin creates a new item with a
    // new auto-numbered dDocName.
    copyto = (Properties)specified.clone();
    copyto.remove("dStatus");
    copyto.remove( "dDocName" );
    copyto.remove( "dRevisionID" );
    copyto.remove( "dRevLabel" );
    //we make sure no renditions are checked in as part of the new content

    for( int nCount = 1;
         copyto.containsKey("dRendition"+nCount);
         nCount++)
    {
      copyto.remove("dRendition"+nCount);
    }

    CollectionStructure dest =  getSpecifiedCollection("to");

    // if the content is marked as a link, we just add it to the parent.
    if( bIsLink )
    {
      String strContentdLinkID = m_binder.getLocal(prefix+"ContentdLinkID");
      if( strContentdLinkID == null )
        strContentdLinkID = m_binder.getLocal("dLinkID");

      CollectionLink sc = getRootCollection().getLinkByID(this,
                               Integer.valueOf(strContentdLinkID).intValue());
      dest.forceCopyLink(this, sc, title);
      return;
    }

    if( dest.getType() == CollectionStructure.HIERARCHY_COLLECTION )
    {
      // only folders are checked for name conflicts here.
      if(!canPlaceIn(dest, title, isWebView()))
      {
        m_service.createServiceException(null,
          LocaleUtils.encodeMessage("csCollectionContentAlreadyExists", null,
        		  								title, dest.getSlashSeparatedPath(this)));
      }

      copyto.put( getHierarchyMeta(), String.valueOf(dest.getID()));
      if( dest.equals(getTrash()) )
      {
        // entering the trash by copying in, must set the delete meta data.
        setDeleteMeta(   copyto,
                         m_binder.getLocal("dOriginalName"),
                         m_binder.getLocal(getHierarchyMeta()));
      }
    }
    else if( dest.getType() == CollectionStructure.DYNAMIC_BASED_COLLECTION ||
             dest.getType() == CollectionStructure.QUERY_BASED_COLLECTION )
    {
      // set up the criteria
      CollectionHelper.merge(copyto, dest.getCriteria(this, false));
      // -2 is stored as the hierarchy value for type 2 and 3 destinations, whose membership comes
      // from the merged criteria; "to"-prefixed request values then override the criteria.
      copyto.put( getHierarchyMeta(), "-2");
      Properties set = CollectionHelper.getPrefixedProperties("to", m_binder.getLocalData());
      CollectionHelper.merge(copyto, set);

    }
    copyto.put( "dOriginalName", title);
    addCollectionReference(copyto, dest);
    // make cgi request primaryFile
    DataBinder dbmap = new DataBinder();
    dbmap.setLocalData((Properties)specified.clone());//used for mapPrimaryFile
    mapPrimaryFile(dbmap);
    copyto.put( "primaryFile:path", dbmap.getLocal("primaryFile:path"));

    // The primary file name is the source's original name, not the new title, while the file path
    // comes from mapPrimaryFile.
    copyto.put( "primaryFile", specified.get("dOriginalName") );
    copyto.put( "IsAutoNumber", "1" );
    String strPrefix = SharedObjects.getEnvironmentValue("AutoNumberPrefix");
    if( strPrefix != null )
    {
      copyto.put( "AutoNumberPrefix", strPrefix );
    }
    copyto.put( "current", "true" );

     // make this just as if a new content check in
    DataBinder db = m_binder.createShallowCopy();
    Properties userrevdefault = getUserRevisionDefaults();
    userrevdefault = evaluateScript( userrevdefault );
    // Where keys overlap, the values built here meet the evaluated user revision defaults through
    // CollectionHelper.merge.
    db.setLocalData( CollectionHelper.merge(copyto, userrevdefault));
    executeCommand("COLLECTION_CHECKIN_NEW", db);
  }

	/**
	 * Move the content in/out of the specified collection
	 *
	 * @throws DataException
	 * @throws ServiceException
	 */
	public void moveContent() throws ServiceException, DataException
	{
		String prefix = m_binder.getLocal("metamap");
		if( prefix == null )
		{
			prefix = "";
		}
		// Only the binder entries carrying this prefix make up the content's current metadata; an
		// absent metamap means no prefix, so every local entry is used.
		Properties specified = CollectionHelper.getPrefixedProperties(prefix, m_binder.getLocalData());
		Properties moveto = null;
		boolean bIsWebView = isWebView();

		// Two parameter names are accepted for the link flag; the "Content"-prefixed one is
		// checked first.
		boolean bIsLink = getBool( m_binder.getLocal( prefix + "ContentisLink"));
		if( bIsLink == false )
		{
			bIsLink = getBool( m_binder.getLocal( prefix + "isLink"));
		}


		//destination
		CollectionStructure dest = getSpecifiedCollection(false, "to");
		String title = m_binder.getLocal("toContentName");
		boolean titleUpdate = false;

		String strDocName = m_binder.getLocal( "dDocName" );

		if( title == null )
		{
			title = m_binder.getLocal("dOriginalName");
			if( title == null )
			{
				// Without any name supplied, the stored metadata is loaded so the original name
				// can be taken from it; this also replaces the specified properties used by the
				// later update.
				Properties contentmeta = getAllDefinedMeta( specified );
				specified = getContentMeta( contentmeta );
				title = specified.getProperty("dOriginalName");
			}
		}
		else
		{
			titleUpdate = true;
		}

		// Links are exempt from the read-only check because only the link record changes, not the
		// content item.
		if( isForced() == false && bIsLink == false )
		{
			verifyNotReadOnly( specified, title );
		}

		if( dest != null )
		{
			// Type 0 places the item by setting its hierarchy field to the destination id; types 2
			// and 3 instead give the item the destination's criteria and a hierarchy value of -2.
			if( dest.getType() == CollectionStructure.HIERARCHY_COLLECTION )
			{
				if( bIsLink == false && canPlaceIn( dest, title, strDocName, bIsWebView) == false )
				{
					m_service.createServiceException(null, LocaleUtils.encodeMessage("csCollectionContentAlreadyExists", null, title, dest.getSlashSeparatedPath( this )));
				}

				moveto = new Properties();
				moveto.put( getHierarchyMeta(), String.valueOf( dest.getID() ) );
				// Moving into the trash records delete metadata from the item's original name and
				// previous collection so it can be identified later.
				if( dest.equals( getTrash() ) )
				{
					setDeleteMeta( moveto, specified.getProperty("dOriginalName"), specified.getProperty(getHierarchyMeta()) );
				}
			}
			else if( dest.getType() == CollectionStructure.DYNAMIC_BASED_COLLECTION || dest.getType() == CollectionStructure.QUERY_BASED_COLLECTION )
			{
				moveto = dest.getCriteria( this, false );
				// "to"-prefixed binder values are merged after the criteria, so explicit values
				// override the destination's criteria.
				moveto.put( getHierarchyMeta(), "-2");

				Properties set = CollectionHelper.getPrefixedProperties( "to", m_binder.getLocalData() );
				CollectionHelper.merge(moveto, set);
			}

			// The old collection reference is cleared before the new one is added so that no stale
			// levelN entries from the source path remain.
			removeCollectionReference();
			addCollectionReference( m_binder.getLocalData(), dest );
		}

		if( moveto != null )
		{
			moveto = evaluateScript( moveto );
		}
		else
		{
			// With no destination the item is moved to hierarchy value 0.
			moveto = new Properties();
			moveto.put(getHierarchyMeta(), "0");
		}

		if( bIsLink )
		{
			String strContentdLinkID = m_binder.getLocal( prefix + "ContentdLinkID" );
			if( strContentdLinkID == null )
			{
				strContentdLinkID = m_binder.getLocal( prefix + "dLinkID" );
			}
			// The link id must be present and numeric; a missing value fails in Integer.valueOf.
			CollectionLink sc = getRootCollection().getLinkByID( this, Integer.valueOf( strContentdLinkID ).intValue() );

			CollectionStructure col = getRootCollection().getByID( this, sc.getParentID() );

			// A link lives in a folder, so it needs a destination that exists.
			if( dest == null )
			{
				m_service.createServiceException(null, "!csCollectionUnableToOpenCollection");
			}

			// The link is reparented only when the destination differs from its current
			// collection, so a rename alone does not trigger a placement check on the move.
			if( dest.equals( col ) == false )
			{
				if( canPlaceIn( dest, sc.getName(), bIsWebView) == false )
				{
					m_service.createServiceException(null, LocaleUtils.encodeMessage("csCollectionContentAlreadyExists", null, title, dest.getSlashSeparatedPath( this )));
				}

				col.forceParentLink( this, sc, dest );
			}

			if( titleUpdate == true )
			{
				if( canPlaceIn( dest, title, bIsWebView) == false )
				{
					m_service.createServiceException(null, LocaleUtils.encodeMessage("csCollectionContentAlreadyExists", null, title, dest.getSlashSeparatedPath( this )));
				}

				col.forceNameLink( this, sc, title );
			}

			// Links return here; the content item itself is never updated for a link move.
			return;
		}

		if( titleUpdate == true )
		{
			// In collections that display the original name, a new title means renaming the
			// content name, which is done after the move and after the security check. Without a
			// destination the title is updated.
			if( dest != null && dest.useOriginalName() == true )
			{
				//move the document
				update( specified, moveto );
				if( dest != getTrash() )
				{
					// Security is checked against the item's metadata except when moving to the
					// trash.
					m_service.checkSecurity( ResultSetUtils.createResultSetFromProperties( specified ) );
				}

				setContentTitle( m_binder.getLocal( "dDocName" ) , title );
			}
			else
			{
				//update the title
				moveto.put( "dDocTitle", title );
				update( specified, moveto );
			}
		}
		else
		{
			//move the document
			update( specified, moveto );
		}
	}

	/**
	 * Adapts check in information placed as a link
	 *
	 * @throws DataException
	 * @throws ServiceException
	 */
	public void linkCheckinSelAdapt() throws DataException, ServiceException
	{
		boolean bIsLink = getBool( m_binder.getLocal( "isLink" ) );

		if( bIsLink )
		{

			String dID = m_binder.getLocal( "dID" );
			// only a numeric id is placed in the query
			long lID;
			try
			{
				lID = Long.parseLong( dID );
			}
			catch( NumberFormatException ex )
			{
				return;
			}
			// The id is embedded in the SQL as a parsed long, so only digits reach the query; a
			// non-numeric dID returns before any query runs and leaves the binder untouched.
			String query = "SELECT dOriginalName," + getHierarchyMeta() + " FROM Documents,Docmeta WHERE dIsPrimary=1 AND Documents.dID=" + lID + " AND Docmeta.dID=" + lID;
			ResultSet rs = getResultSetSQL( query );

			if( rs.isEmpty() == false && rs.first() == true )
			{
				// Column indexes follow the SELECT order: 0 is dOriginalName, 1 is the hierarchy
				// field.
				String collectionID = rs.getStringValue( 1 );
				String originalName = rs.getStringValue( 0 );

				m_binder.putLocal( getHierarchyMeta(), collectionID );
				m_binder.putLocal( "dOriginalName", originalName );
			}
		}
	}

	/**
	 * Remove collection information from params
	 *
	 */
	public void removeCollectionReference()
	{
		int i = 0;
		String level = null;
		do
		{
			// Removes level0, level1, ... in sequence and stops at the first missing index, so
			// entries after a gap are left.
			level = m_binder.getLocal( "level" + i );
			if( level != null )
			{
				m_binder.removeLocal( "level" + i );
				i++;
			}
		}
		while( level != null );

		m_binder.removeLocal( "hasCollectionPath" );
		m_binder.removeLocal( "hasCollectionID" );
	}

	/**
	 * Add collection information to params
	 *
	 * @param p
	 * @param col
	 * @throws ServiceException
	 * @throws DataException
	 */
	protected void addCollectionReference( Properties p, CollectionStructure col ) throws ServiceException, DataException
	{
		CollectionHelper.merge( p, col.getReference( this ) );
	}

	/**
	 * Update Content
	 *
	 * @throws ServiceException
	 * @throws DataException
	 */
	public void updateContent() throws ServiceException, DataException
	{
		Enumeration e = m_binder.getLocalData().propertyNames();

		Properties moveto = new Properties();
		while( e.hasMoreElements() )
		{
			String key = ( String )e.nextElement();
			// Every local key starting with "to" is copied with the prefix stripped, e.g.
			// "toxTitle" becomes "xTitle".
			if( key.startsWith( "to" ) )
			{
				String value = m_binder.getLocal( key );
				moveto.put( key.substring( 2 ), value );
			}
		}

		String strInhibit = m_binder.getLocal( "inhibit" );

		// The update is skipped only when both the request's inhibit flag and the item's own
		// inhibit field are true.
		if( strInhibit != null && getInhibitUpdateMeta() != null )
		{
			String strxInhibit = m_binder.getLocal( getInhibitUpdateMeta() );
			if( getBool( strInhibit ) && getBool( strxInhibit ) )
			{
				return;
			}
		}

		update( m_binder.getLocalData(), moveto );

		String strID = m_binder.getLocal( getHierarchyMeta() );
		// Both the source and destination collections are refreshed so each shows the item's new
		// placement.
		if( strID != null )
		{
			getRootCollection().getByID( this, Integer.valueOf( strID ) ).refreshContent( this );
		}

		strID = moveto.getProperty( getHierarchyMeta() );
		if( strID != null )
		{
			getRootCollection().getByID( this, Integer.valueOf( strID ) ).refreshContent( this );
		}
	}

	/**
	 * Redirect to a collection using the id of the collection.
	 *
	 * @param dCollectionID
	 * @throws ServiceException
	 * @throws DataException
	 */
	protected void prepareRedirectToCollection( int dCollectionID ) throws ServiceException, DataException
	{
		CollectionStructure col = getRootCollection().getByID( this, dCollectionID );
		prepareRedirectToCollection( col );
	}

	/**
	 * Redirect to the parent collection starting from the collection being
	 * referred to in binder parameters.
	 *
	 * @throws ServiceException
	 * @throws DataException
	 */
	public void prepareRedirectToParentCollection() throws ServiceException, DataException
	{
		// An earlier action that already set a redirect takes precedence over this one.
		if( isRedirected() == true )
		{
			return;
		}
		String prefix = "";
		if( m_currentAction.getNumParams() > 0 )
		{
			prefix = m_currentAction.getParamAt( 0 );
		}

		CollectionStructure col = getSpecifiedCollection( prefix );
		prepareRedirectToCollection( col.getParent( this ) );
	}

	/**
	 * Redirect to a collection
	 *
	 * @throws ServiceException
	 * @throws DataException
	 */
	public void prepareRedirectToCollection() throws ServiceException, DataException
	{
		if( isRedirected() == true )
		{
			return;
		}

		String prefix = "";

		if( m_currentAction.getNumParams() > 0 )
		{
			prefix = m_currentAction.getParamAt( 0 );
		}

		boolean bMustExist = true;
		if( m_currentAction.getNumParams() > 1 )
		{
			// The optional second action parameter controls whether a missing collection is an
			// error; when it is not, the root is used instead.
			bMustExist = Boolean.valueOf( m_currentAction.getParamAt( 1 ) );
		}

		CollectionStructure col = getSpecifiedCollection( bMustExist, prefix );

		if( col == null )
		{
			col = getRootCollection();
		}
		prepareRedirectToCollection( col );
	}

	/**
	 * Given a collction, create a redirect url string
	 *
	 * @param col
	 * @throws ServiceException
	 * @throws DataException
	 */
	protected void prepareRedirectToCollection( CollectionStructure col ) throws ServiceException, DataException
	{
		Properties p = col.getReference( this );
		String strService = "IdcService=COLLECTION_DISPLAY";
		Enumeration e = p.keys();
		while( e.hasMoreElements() )
		{
			String value = ( String )e.nextElement();
			// Reference values are concatenated as-is, without URL encoding.
			strService += "&" + value + "=" + p.getProperty( value );
		}

		//preserve ordering information
		String orderby = m_binder.getLocal("orderby");
		if( orderby != null )
		{
			strService += "&orderby=" + orderby;
		}

		String direction = m_binder.getLocal("direction");
		if( direction != null )
		{
			strService += "&direction=" + direction;
		}

		strService += evaluateScript("<$include extra_url_parameters$>");
		m_binder.putLocal( "RedirectParams", strService);
	}

	/**
	 * Redirect to COLLECTION_DISPLAY using the collection path specified in
	 * the binder
	 *
	 * @throws ServiceException
	 * @throws DataException
	 */
	public void prepareRedirectCollection() throws ServiceException, DataException
	{
		String strService = "IdcService=COLLECTION_DISPLAY" +
				"&hasCollectionPath=true&dCollectionPath=" + m_binder.getLocal( "collection" ) + evaluateScript("<$include extra_url_parameters$>");

		m_binder.putLocal( "RedirectParams", strService );
	}

	/**
	 * Redirect to COLLECTION_DISPLAY using the root collection
	 *
	 * @throws ServiceException
	 * @throws DataException
	 */
	public void prepareRedirectCollections() throws ServiceException, DataException
	{
		CollectionStructure col = getRootCollection();
		// A root of type 3 sends the user to profile selection instead of the collection display.
		if( col.getType() == CollectionStructure.QUERY_BASED_COLLECTION )
		{
			m_binder.putLocal( "RedirectParams", "IdcService=COLLECTION_PROFILE_SELECT_COLLECTION" +
					evaluateScript("<$include extra_url_parameters$>"));
		}
		else
		{
			m_binder.putLocal( "RedirectParams", "IdcService=COLLECTION_DISPLAY" +
					evaluateScript("<$include extra_url_parameters$>"));
		}
	}

	/**
	 * Populate binder with a listing of all marked collections
	 *
	 * @throws ServiceException
	 * @throws DataException
	 */
	public void loadMarkedCollections() throws ServiceException, DataException
	{
		CollectionStructure col = getRootCollection();
		ResultSet rs = col.getAllMarkedCollectionsAsResultSet( this );
		DataResultSet drs = new DataResultSet();
		// The result set is copied into a DataResultSet before it is added to the binder.
		drs.copy( rs );
		m_binder.addResultSet("MARKED_COLLECTIONS", drs);
	}

	/**
	 * Return the specified collection's id
	 *
	 * @param prefix
	 * @return id if it exists, -2 if no id is specified, -1 for root collection
	 */
	protected int getSpecifiedCollectionID( String prefix )
	{
		String hasCollectionID = m_binder.getLocal( prefix + "hasCollectionID" );
		if( hasCollectionID == null || hasCollectionID.length() == 0 || getBool( hasCollectionID ) == false )
		{
			return -2;
		}

		String strID = m_binder.getLocal( prefix + "dCollectionID" );

		if( strID == null || strID.length() == 0 )
		{
			strID = m_binder.getLocal( prefix + getHierarchyMeta() );
			if( strID == null || strID.length() == 0 )
			{
				return -1;
			}
		}
		// Integer.valueOf throws NumberFormatException on a non-numeric id; no fallback is applied
		// here.
		return Integer.valueOf( strID ).intValue();
	}

	protected String getSpecifiedCollectionGUID(String prefix)
	{
		String hasCollectionGUID = m_binder.getLocal( prefix + "hasCollectionGUID" );
		// Same resolution rule as getSpecifiedCollectionID, but a GUID request with no value
		// returns null rather than falling back to the root.
		if( hasCollectionGUID == null || hasCollectionGUID.length() == 0 || getBool( hasCollectionGUID ) == false )
		{
			return null;
		}

		String strID = m_binder.getLocal( prefix + "dCollectionGUID" );

		if( strID == null || strID.length() == 0 )
		{
			// Falls back to the hierarchy field, so that field's value is treated as a GUID here.
			strID = m_binder.getLocal( prefix + getHierarchyMeta() );
			if( strID == null || strID.length() == 0 )
			{
				return null;
			}
		}
		return strID;
	}

	protected String getSpecifiedMark(String prefix)
	{
		return m_binder.getLocal(prefix + "mark");
	}

	/**
	 * Return the collection at the given path of collection names
	 *
	 * @param collections
	 * @return the collection, or null if it does not exist
	 */
	private CollectionStructure getCollectionAt(Vector collections) throws ServiceException, DataException
	{
		return getCollectionAt(collections, -1);
	}

	/**
	 * Return the collection at the given path of collection names, at a given
	 * depth
	 *
	 * @param collections
	 * @param size depth to follow, -1 for the whole path
	 * @return the collection, or null if it does not exist
	 */
	private CollectionStructure getCollectionAt(Vector collections, int size) throws ServiceException, DataException
	{
		CollectionStructure collection = getRootCollection();

		// A size of -1 follows every name; otherwise at most size names are followed, so size 0
		// returns the root.
		for( int i = 0; i < collections.size() && ( i < size || size == -1 ); i++ )
		{
			// Lookup is case-insensitive, so "Docs" and "docs" resolve to the same child.
			collection = collection.getChildIgnoreCase( this, (String) collections.elementAt(i) );
			if( collection == null )
			{
				return null;
			}
		}

		return collection;
	}

	/**
	 * Return the specified collection given a prefix, and options
	 *
	 * @param bMustExist If the collection must exist
	 * @param bRecent Search Recently visited
	 * @param prefix
	 * @return CollectionStructure
	 * @throws ServiceException
	 * @throws DataException
	 */
	protected CollectionStructure getSpecifiedCollection( boolean bMustExist, boolean bRecent, String prefix) throws ServiceException, DataException
	{
		CollectionStructure col = null;
		// A mark takes priority over a GUID, which takes priority over a numeric id or path.
		String mark = getSpecifiedMark(prefix);
		if( mark != null )
		{
			col = getRootCollection().getMarked( this, mark );
		}
		else
		{
			String dCollectionGUID = getSpecifiedCollectionGUID(prefix);
			if( dCollectionGUID == null || dCollectionGUID.length() == 0 )
			{
				int dCollectionID = getSpecifiedCollectionID( prefix );
				// -1 means hasCollectionID was set but no id value was given, so the root
				// collection is used; -2 means no id was requested and the path parameters decide.
				if( dCollectionID == -1 )
				{
					col = getRootCollection();
				}
				else if( dCollectionID <= -1 )
				{
					Vector v = getSpecifiedCollections( prefix );
					// Resolves the full path first; when "recent" is set and that fails, the last
					// name is dropped and the parent tried, so a path a/b/c falls back to a/b,
					// then a. Without "recent" only the full path is tried once.
					do
					{
						col = getCollectionAt( v );
						if( v.size() > 0 )
						{
							v.remove( v.size() - 1 );
						}
					}
					while( bRecent == true && col == null && v.size() > 0 );
				}
				else
				{
					col = getRootCollection().getByID( this, dCollectionID );
				}
			}
			else
			{
				col = getRootCollection().getByGUID( this, dCollectionGUID );
			}
		}

		// With bMustExist false a missing collection is returned as null, and callers must handle
		// that.
		if( bMustExist == true && col == null )
		{
			m_service.createServiceException( null, "!csCollectionUnableToOpenCollection");
		}

		return col;
	}

	/**
	 * Return the specified collection
	 *
	 * @param bMustExist
	 * @param prefix
	 * @return CollectionStructure
	 * @throws ServiceException
	 * @throws DataException
	 * @see #getSpecifiedCollection(boolean, boolean, String)
	 */
	public CollectionStructure getSpecifiedCollection( boolean bMustExist, String prefix) throws ServiceException, DataException
	{
		// "recent" defaults to false, so the parent fallback applies only when it is requested.
		boolean bRecent = StringUtils.convertToBool(m_binder.getAllowMissing("recent"), false);
		return getSpecifiedCollection( bMustExist, bRecent, prefix );
	}

	/**
	 * Return the specified collection given a prefix
	 *
	 * @param prefix
	 * @return CollectionStructure
	 * @throws ServiceException
	 * @throws DataException
	 * @see #getSpecifiedCollection(boolean, String)
	 */
	public CollectionStructure getSpecifiedCollection( String prefix) throws ServiceException, DataException
	{
		// "mustexist" defaults to true, so a missing collection raises an error unless the request
		// allows otherwise.
		boolean bMustExist = StringUtils.convertToBool(m_binder.getAllowMissing("mustexist"), true);
		return getSpecifiedCollection( bMustExist, prefix );
	}

	/**
	 * Return the specified collection
	 *
	 * @return CollectionStructure
	 * @throws ServiceException
	 * @throws DataException
	 * @see #getSpecifiedCollection(String)
	 */
	public CollectionStructure getSpecifiedCollection() throws ServiceException, DataException
	{
		return getSpecifiedCollection( "" );
	}

	/**
	 * Return the specified collection given a boolean to indicate
	 * if must exist
	 *
	 * @param bMustExist
	 * @return CollectionStructure
	 * @throws ServiceException
	 * @throws DataException
	 * @see #getSpecifiedCollection(boolean, String)
	 */
	public CollectionStructure getSpecifiedCollection( boolean bMustExist ) throws ServiceException, DataException
	{
		return getSpecifiedCollection( bMustExist, "" );
	}

	/**
	 * Check the 'mustExist' local binder parameter
	 *
	 * @return boolean
	 */
	public boolean mustExist()
	{
		//if collection must exist
		boolean bMustExist = true;
		// Note the different key casing from the "mustexist" parameter read in
		// getSpecifiedCollection.
		String strMustExist = m_binder.getLocal( "mustExist" );
		if( strMustExist != null )
		{
			bMustExist = getBool( strMustExist );
		}
		return bMustExist;
	}

	/**
	 * Get the collection and load it's properties
	 *
	 * @throws ServiceException
	 * @throws DataException
	 */
	public void loadSpecificCollectionMeta() throws ServiceException, DataException
	{
		Vector params = m_service.getCurrentAction().getParams();
		boolean bInherit = true;
		// The first action parameter chooses whether inherited metadata from parent collections is
		// merged; it defaults to true.
		if( params.size() > 0 )
		{
			bInherit = getBool( (String)params.elementAt( 0 ) );
		}

		CollectionStructure col = getSpecifiedCollection( mustExist() );

		if( col == null )
		{
			return;
		}

		if( bInherit == true )
		{
			CollectionHelper.merge( m_binder.getLocalData(), col.getAssociatedMeta( this ) );
		}
		else
		{
			CollectionHelper.merge( m_binder.getLocalData(), col.getAssociatedMeta( this, false ) );
		}
		col.setFieldType( this, m_binder );

		m_binder.putLocal( "collectionName", col.getName() );
		m_binder.putLocal( "collectionType", col.getTypeName() );
		m_binder.putLocal( "useOriginalName", String.valueOf( col.useOriginalName() ) );
		m_binder.putLocal( "collectionEnabled", String.valueOf( col.getEnable() ) );

		if( col.isRoot() )
		{
			m_binder.putLocal( "isRoot", "true" );
			m_binder.putLocal( "dParentCollectionID", String.valueOf( col.getParentID( this ) ) );
			m_binder.putLocal( "dCollectionID", String.valueOf( col.getID() ) );
		}

		if( col.isStatic( this ) )
		{
			m_binder.putLocal( "isStatic", "true" );
		}

		if( col.hasParent() )
		{
			m_binder.putLocal( "hasParent", "true" );
		}
		else
		{
			m_binder.putLocal( "hasParent", "false" );
		}

		mapMeta( m_binder.getLocalData() );
	}

	/**
	 * Add Criteria
	 *
	 * @param list
	 * @param criteria
	 * @param p
	 * @return criteria
	 */
	protected Properties addCriteria( Vector list, Properties criteria, Properties p )
	{
		for( int i=0;i<list.size();i++ )
		{
			FieldInfo fi = (FieldInfo)list.elementAt( i );
			String strName = fi.m_name;

			// Field type 5 counts as criteria when either date bound is non-empty; types 3 and 4
			// use the numeric bounds; all other types need a non-empty value.
			if( fi.m_type == 5 )
			{
				String opbefore = p.getProperty( strName + "Before" );
				if( opbefore == null )
				{
					opbefore = p.getProperty( strName + "dateLE" );
				}
				String opafter = p.getProperty( strName + "After" );
				if( opafter == null )
				{
					opafter = p.getProperty( strName + "dateGE" );
				}
				if( (opbefore != null && opbefore.length() != 0) || (opafter != null && opafter.length() != 0) )
				{
					criteria.put( strName, "true" );
				}
			}
			else if( fi.m_type == 3 || fi.m_type == 4 )
			{
				String opless = p.getProperty( strName + "LessEqual" );
				if( opless == null )
				{
					opless = p.getProperty( strName + "numberLE" );
				}
				String opgreater = p.getProperty( strName + "GreaterEqual" );
				if( opgreater == null )
				{
					opgreater = p.getProperty( strName + "numberGE" );
				}
				if( (opless != null && opless.length() != 0) || (opgreater != null && opgreater.length() != 0) )
				{
					criteria.put( strName, "true" );
				}
			}
			else
			{
				String value = p.getProperty( strName );
				if( value != null && value.length() != 0 )
				{
					criteria.put( strName, value );
				}
			}
		}
		return criteria;
	}

	/**
	 * Get a query string
	 *
	 * @param p
	 * @return query string
	 * @throws ServiceException
	 * @throws DataException
	 */
	protected String getCollectionQueryCriteria( Properties p ) throws ServiceException, DataException
	{
		String queryText = "" ;

		Enumeration e = p.keys() ;
		while ( e.hasMoreElements() )
		{
			String key = ( String )e.nextElement() ;
			if ( isOfType( key, "date" ) )
			{
				// A missing binder value appears as the text "null" in the query string.
				queryText += "&" + key + "Before="+ m_binder.getLocal ( key + "Before") ;
				queryText += "&" + key + "After="+ m_binder.getLocal ( key + "After") ;
				queryText += "&op" + key + "=" + m_binder.getLocal ( "op" + key );
			}
			else if ( isOfType( key, "int" ) )
			{
				queryText += "&" + key + "LessEqual="+ m_binder.getLocal ( key + "LessEqual") ;
				queryText += "&" + key + "GreaterEqual="+ m_binder.getLocal ( key + "GreaterEqual") ;
				queryText += "&op" + key + "=" + m_binder.getLocal ( "op" + key );
			}
			else
			{
				queryText += "&" + key + "=" + m_binder.getLocal ( key ) ;
				queryText += "&op" + key + "=" + m_binder.getLocal ( "op" + key );
			}
		}
		return queryText ;
    }


	public void searchCollections() throws ServiceException, DataException
	{
		executeFilterStart("searchCollections", "!csCollectionUnableToSearchCollections");

		//resolve Sorting Info
		String strSortField = m_binder.getLocal("SortField");
		// only plain column names may go into the ORDER BY clause
		if (strSortField == null || !strSortField.matches("[A-Za-z0-9_.]+"))
		{
			strSortField = "dCollectionName";
		}
		String strSortOrder = m_binder.getLocal("SortOrder");
		if (strSortOrder == null
				|| !(strSortOrder.equalsIgnoreCase("ASC") || strSortOrder.equalsIgnoreCase("DESC")))
		{
			strSortOrder = "ASC";
		}
		String order = "ORDER BY " + strSortField + " " + strSortOrder;

		//retrieve Search Info 
		Properties criteria = m_binder.getLocalData();
		Properties p = new Properties();
		// The field lists are copies, so appending the meta table's fields to the first list does
		// not alter the cached table definitions.
		Vector list = getTableFieldInfoCopy(getCollectionTableName());
		addCriteria(list, p, criteria);
		Vector list2 = getTableFieldInfoCopy(getCollectionMetaTableName());
		addCriteria(list2, p, criteria);
		for (int i = 0; i < list2.size(); ++i)
		{
			list.addElement(list2.elementAt(i));
		}

		// retrieve all results and filter for collections 
		Vector v = new Vector();
		v.addElement(getCollectionTableName());
		v.addElement(getCollectionMetaTableName());
		DataResultSet drs = new DataResultSet();
		// getMaxResults caps how many matching rows are copied. TotalRows and the paging below
		// count only this capped set.
		drs.copy(getRootCollection().where(this, getCriteria(p, v, list), order), getMaxResults());
		ResultSetWrapper rsw = new ResultSetWrapper(drs);
		// Every search result is reported with the fixed format string, so the result templates
		// can tell collections apart from content items.
		Column c = new Column("dFormat")
		{
			public String getStringValue(ResultSet rs, int row)
			{
				return "collection/hieararchy";
			}
		};
		rsw.addColumn(c);
		
		//get result info
		int rows = drs.getNumRows();
		DataResultSet drs2 = new DataResultSet();
		int nResultCount = 25;
		String strResultCount = m_binder.getLocal("ResultCount");
		if (strResultCount != null)
		{
			// Integer.valueOf throws NumberFormatException for a value that is not a number. Only
			// values below 1 are reset to the defaults below.
			nResultCount = Integer.valueOf(strResultCount);
		}
		int nPageNumber = 1;
		String strPageNumber = m_binder.getLocal("PageNumber");
		if (strPageNumber != null)
		{
			nPageNumber = Integer.valueOf(strPageNumber);			
		}
		int nStartRow = 1;
		String strStartRow = m_binder.getLocal("StartRow");
		if (strStartRow != null)
		{
			nStartRow = Integer.valueOf(strStartRow);			
		}
		if (nResultCount < 1)
		{
			nResultCount = 25;
		}
		if (nPageNumber < 1)
		{
			nPageNumber = 1;
		}
		if (nStartRow < 1)
		{
			nStartRow = 1;
		}
		else if (nStartRow > rows + 1)
		{
			nStartRow = rows + 1;
		}
		// A page never holds more rows than the result has, so nEndRow stays inside the result
		// even before the clamp below.
		int nPageRows = Math.min(nResultCount, rows);
		int nEndRow = nStartRow + nPageRows - 1;
		if (nEndRow > rows)
		{
			nEndRow = rows;
		}
		// An EndRow sent with the request replaces the computed value, unchecked, and is echoed
		// back to the binder as it was sent.
		String strEndRow = m_binder.getLocal("EndRow");
		if (strEndRow != null)
		{
			nEndRow = Integer.valueOf(strEndRow);
		}

		// get which items to retrieve
		drs2.copy(rsw, nStartRow - 1 + nPageRows);
		
		// delete the ones before the current page
		for (int i = 1; i < nStartRow && drs2.getNumRows() > 0; ++i)
		{
			drs2.deleteRow(0);
		}		
				
		// at this point we have the list that we want to display.  
		getRootCollection();		
		//fill in any unknown columns with a default value, such as type
		m_binder.addResultSet("SearchResults", CollectionStructure.verifyColumns(this, drs2));
		
		//calculate result navigation info
		int nNumPages = rows/nResultCount;
		
		// Rounds the page count up when the last page is partial. Example: 53 rows at 25 per page
		// gives 2 by integer division, 2.12 as a float, so 3 pages. With 0 rows this gives 0
		// pages.
		if ((float)rows/(float)nResultCount != nNumPages)
		{
			nNumPages += 1;
		}
		// Clamps the page number to the last page, but never below 1 so that an empty result still
		// reports page 1.
		if (nPageNumber > nNumPages)
		{
			nPageNumber = Math.max(nNumPages, 1);
		}
		
		//put values in binder
		m_binder.putLocal("PageNumber", String.valueOf(nPageNumber));
		m_binder.putLocal("StartRow", String.valueOf(nStartRow));
		m_binder.putLocal("EndRow", String.valueOf(nEndRow));
		m_binder.putLocal("NumPages", String.valueOf(nNumPages));
		m_binder.putLocal("ResultCount", String.valueOf(nResultCount));
		m_binder.putLocal("TotalRows", String.valueOf(rows));
		m_binder.putLocal("TotalDocsProcessed", LocaleResources.localizeMessage("!csAll", m_service));
		String[] fields = { 	"HeaderPageNumber",
																"PageReference", 
																"PageNumber", 
																"StartRow", 
																"EndRow" };
		DataResultSet page = new DataResultSet(fields);
		for (int i = 1; i < nPageNumber; ++i)
		{
			// Earlier pages are counted backwards from the current StartRow rather than from row
			// 1, so a StartRow that is not on a page boundary shifts every page by the same
			// offset. Starts that would fall before row 1 are clamped to 1.
			int startrow = nStartRow - nResultCount *(nPageNumber - i);			
			int endrow = startrow + nResultCount - 1;
			if (startrow < 1)
			{
				startrow = 1;
			}
			if (endrow > rows)
			{
				endrow = rows;
			}
			Vector row = new Vector();
			row.addElement(String.valueOf(i));
			row.addElement(String.valueOf(i));
			row.addElement(String.valueOf(nPageNumber));
			row.addElement(String.valueOf(startrow));
			row.addElement(String.valueOf(endrow));			
			page.addRow(row);
		}
		for (int i = nPageNumber; i <= nNumPages; ++i)
		{
			int startrow = nStartRow  + nResultCount *(i - nPageNumber);			
			int endrow = startrow + nResultCount - 1;
			if (startrow < 1)
			{
				startrow = 1;
			}
			if (endrow > rows)
			{
				endrow = rows;
			}
			Vector row = new Vector();
			row.addElement(String.valueOf(i));
			row.addElement(String.valueOf(i));
			row.addElement(String.valueOf(nPageNumber));
			row.addElement(String.valueOf(startrow));
			row.addElement(String.valueOf(endrow));			
			page.addRow(row);
		}
		m_binder.addResultSet("NavigationPages", page);

		//Make query text for saving the search query
		String queryText = getCollectionQueryCriteria(p);
		m_binder.putLocal("QueryText", queryText);
	}

	public void loadCollection() throws ServiceException, DataException
	{
		CollectionStructure col = getSpecifiedCollection();		
		String strRS = getRequestResultSetName("COLLECTIONS");
		ResultSet rs = col.getAsResultSet(this);
		if (rs != null)
		{
			m_binder.addResultSet(strRS, mapResultSetColumns(rs));
		}
	}

	public void loadCollectionsInCollection() throws ServiceException, DataException
	{
		CollectionStructure col = getSpecifiedCollection();
		String strRS = getRequestResultSetName("COLLECTIONS");
		ResultSet rs = col.getChildrenAsResultSet(this, m_binder.getLocal("orderby"), m_binder.getLocal("direction"));
		ResultSetWrapper rsw = new ResultSetWrapper(rs);

		// apply additional filtering
		if (col.getMark().equals("TRASH") && isShowOnlyUserDeleted())
		{
			ResultSetRow rsr = new ResultSetRow()
			{
				public boolean contains(ResultSet theRs)
				{
					String strDeleter = ResultSetUtils.getValue(theRs, getTrashDeleterMeta());
					if (strDeleter != null)
					{
						return strDeleter.equalsIgnoreCase(getService().getUserData().m_name);
					}
					return false;
				}
			};
			rsw.addFilterRow(rsr);
		}

		m_binder.addResultSet(strRS, mapResultSetColumns(rsw));
	}

	public void loadCollectionBranchInCollection() throws ServiceException, DataException
	{
		String strRS = getRequestResultSetName("COLLECTIONBRANCH");
		CollectionStructure col = getSpecifiedCollection();
		ResultSet rs = col.getBranchAsResultSet(this, m_binder.getLocal("orderby"), m_binder.getLocal("direction"), 
				SharedObjects.getEnvironmentInt("CollectionMaxBranch", 100));
		m_binder.addResultSet(strRS, rs);
	}

	public void removeCollectionInCollection() throws ServiceException, DataException
	{
		// In consumption-only mode, removal requires privilege bit 8.
		if (SharedObjects.getEnvValueAsBoolean("CollectionIsConsumptionOnly", false) && (8 & m_service.getPrivilege()) == 0)
		{
			m_service.createServiceException(null, "!csCollectionCannotAdmin");
		}
		
		verifyNotSystemLocked();
		CollectionStructure col = getSpecifiedCollection();
		// The parent lookup has no use for its result here. Its only effect is to run any check or
		// load that getParent performs before the delete.
		col.getParent(this);
		boolean bIsLink = getBool(m_binder.getLocal("CollectionisLink"));
		
		if (!bIsLink)
		{
			bIsLink = getBool(m_binder.getLocal("isLink"));	
		}
		
		// A link is removed from the collection that owns it, found through the link's parent ID,
		// not from the specified collection. A link ID that cannot be found is skipped silently.
		// This branch returns before the stop filter runs.
		if (bIsLink)
		{
			String strCollectiondLinkID = m_binder.getLocal("CollectiondLinkID");
			if (strCollectiondLinkID == null)
			{
				strCollectiondLinkID = m_binder.getLocal("dLinkID");
			}
			CollectionLink sc = getRootCollection().getLinkByID(this, Integer.valueOf(strCollectiondLinkID).intValue());
			if (sc != null)
			{
				CollectionStructure src = getRootCollection().getByID(this, sc.getParentID());
				removeLink(src, sc.getLinkID());
			}
			return;
		}
		else
		{
			// Marked system collections such as the trash are only disabled unless the request is
			// forced. Unmarked collections are deleted outright only when delete-immediate is set.
			if (col.getMark().length() != 0)
			{
				if (isForced())
				{
					deleteCollection(true);
				}
				else
				{
					col.setEnable(false);
					col.forceSettings(this);
				}
			}
			else
			{
				if (isDeleteImmediate())
				{
					deleteCollection(true);
				}
				else
				{
					deleteCollection(false);
				}
			}
		}
		executeFilterStop("removeCollectionInCollection");
	}

	public void setContentAsCollectionMetadata() throws ServiceException, DataException
	{
		CollectionStructure col = getSpecifiedCollection();
		setContentAsCollectionMetadata(col);
	}

	/**
	 * Applies only to collections of type 0. It pushes the collection's update-enabled meta values
	 * onto its children and onto its content through COLLECTION_UPDATE_ALL, and then recurses into
	 * each child. Children that set the inhibit-update meta to true are skipped, together with
	 * their whole subtrees.
	 */
	protected void setContentAsCollectionMetadata(CollectionStructure col) throws ServiceException, DataException
	{
		if (col.getType() == CollectionStructure.HIERARCHY_COLLECTION)
		{
			if (!col.canAdmin(this) && !col.canEntityAdmin(this))
			{
				m_service.createServiceException(null, "!csCollectionCannotAdmin");						
			}
			Properties colprop = col.getAssociatedMeta(this);
			Vector v = getUpdateEnabledMeta();
			Properties service = new Properties();
			Properties meta = new Properties();
			for (int i = 0; i < v.size(); ++i)
			{
				String name = (String)v.elementAt(i);
				String value = colprop.getProperty(name);
				if (value == null)
				{
					value = "";
				}					
				
				// Empty values are passed on only when CollectionPropagateEmptyValues is set.
				// Otherwise an empty parent value leaves the child's value unchanged.
				if (value.length() > 0 ||
						SharedObjects.getEnvValueAsBoolean("CollectionPropagateEmptyValues", false))
				{
					service.put("to"+v.elementAt(i),value);
					meta.put(v.elementAt(i),value);
				}
			}

			// pass on the metadata for our children
			Hashtable children = col.getChildren(this);
			Enumeration e = children.elements();
			while(e.hasMoreElements())
			{
				CollectionStructure child = (CollectionStructure)e.nextElement();
				Properties childprop = child.getAssociatedMeta(this);
				String strInhibit = childprop.getProperty(getInhibitUpdateMeta());
				if (strInhibit == null || getBool(strInhibit) == false)
				{
					child.forceMeta(this, getDatabaseStyle(meta));
				}
			}

			service.put("IdcService", "COLLECTION_UPDATE_ALL");
			service.put("inhibit", "true");
			service.put(getHierarchyMeta(),String.valueOf(col.getID()));
			executeCommand(service);

			// now we have to go in and fix the children<->content
			children = col.getChildren(this);
			e = children.elements();
			while(e.hasMoreElements())
			{
				CollectionStructure child = (CollectionStructure)e.nextElement();
				Properties childprop = child.getAssociatedMeta(this);
				String strInhibit = childprop.getProperty(getInhibitUpdateMeta());
				if (strInhibit == null || getBool(strInhibit) == false)
				{
					setContentAsCollectionMetadata(child);
				}
			}
		}
	}

	public void evaluateLink() throws ServiceException, DataException
	{
		boolean bIsLink = getBool(m_binder.getLocal("isLink"));
		if (bIsLink)
		{
			CollectionStructure col = getSpecifiedCollection();
			String strName = m_binder.getLocal("dLinkName");
			CollectionLink sc = null;
			if (strName != null)
			{
				sc = col.getLinkIgnoreCase(this, strName);
			}
			else
			{
				String id = m_binder.getLocal("dLinkID");
				if (id != null)
				{
					sc = col.getLinkByID(this, Integer.valueOf(id).intValue());
					m_binder.removeLocal("dLinkID");
				}
			}
			// The link type selects what the request resolves to. Type 0 points at a content item,
			// replacing any existing content reference. Type 1 points at another collection. If
			// neither dLinkName nor dLinkID is given, or no link has the name, sc stays null here.
			if (sc == null)
			{
				m_service.createServiceException(null, "!csCollectionLinkDoesNotExist");
			}
			if (sc.getType() == CollectionStructure.CONTENT_LINK)
			{
				removeContentReference();
				m_binder.putLocal(CollectionHelper.getUniqueContentMeta(), String.valueOf(sc.getItemID()));
			}
			else if (sc.getType() == CollectionStructure.COLLECTION_LINK)
			{
				m_binder.putLocal("dCollectionID", String.valueOf(sc.getItemID()));
				m_binder.putLocal("hasCollectionID", "1");
			}
		}
	}

	public void loadFileInCollection() throws ServiceException, DataException
	{
		CollectionStructure col = getSpecifiedCollection();

		FileService service = null;
		if (col.getType() == CollectionStructure.SYSTEM_COLLECTION)
		{
			String original = m_binder.getLocal("dOriginalName");
			if (original != null)
			{
				m_binder.putLocal("filename", original);
			}
			service = (FileService)executeCommand("COLLECTION_GET_SYSTEM_FILE", m_binder);
		}
		else
		{
			service = (FileService)executeCommand("COLLECTION_GET_CONTENT_FILE", m_binder);
		}

		try
		{
			// The download stream is moved to the outer service through reflection, so the code
			// runs where getDownloadStream or setDownloadStream are absent. When any reflective
			// step fails, the file fields are copied onto the outer service instead.
			Method getDownloadStream = service.getClass().getMethod("getDownloadStream", new Class[]{ Boolean.TYPE });
			Object o = getDownloadStream.invoke(service, new Object[]{ Boolean.FALSE });
			Method setDownloadStream = m_service.getClass().getMethod("setDownloadStream", 
					new Class[] { Class.forName("intradoc.common.DataStreamWrapper") });
			setDownloadStream.invoke(m_service, new Object[]{ o });
		}
		catch (Exception ignore)
		{
			((FileService)m_service).setFile(service.getFile());
			((FileService)m_service).setSendFile(service.getSendFile());
			((FileService)m_service).setDownloadFormat(service.getDownloadFormat());
			((FileService)m_service).setDownloadName(service.getDownloadName());
		}
	}

	public void saveCollectionArchive() throws ServiceException, DataException
	{
		// One shared lock serialises archive imports and exports across all handler instances,
		// because both use the same background-thread tables and the COLLECTIONARCHIVE cached
		// object.
		synchronized (m_archiveSync)
		{

			DataResultSet thread = new DataResultSet(BackgroundThreadManager.m_backgroundThreadFields);
			Vector vRow = new Vector();
			vRow.add("folders_archive");
			vRow.add("Folders Import");
			vRow.add("0");
			vRow.add("Folders_BackgroundThreadSteps");
			vRow.add("0");
			vRow.add(LocaleUtils.formatODBC(new Date()));
			thread.addRow(vRow);
			SharedObjects.putTable("Folders_BackgroundThreads", thread);

			try
			{
				// A binder that a caller has already cached under archiveBinder is used instead of
				// reading the uploaded file.
				DataBinder db = (DataBinder)m_service.getCachedObject("archiveBinder");
				if (db == null)
				{
					db = new DataBinder();
					FileInputStream fis = new FileInputStream(m_binder.getLocal("archiveFile:path"));
					BufferedReader in = new BufferedReader(new InputStreamReader(fis, "UTF8"));
					db.receive(in);
					in.close();
				}

				m_service.setCachedObject("COLLECTIONARCHIVE", db);
				executeFilterStart("importCollectionArchive", "!csCollectionUnableToArchive");

				DataResultSet rs = (DataResultSet)db.getResultSet("BRANCH");
				DataResultSet step = new DataResultSet(BackgroundThreadManager.m_backgroundThreadStepFields);
				vRow = new Vector();
				vRow.add("Folders Import");
				vRow.add("");
				vRow.add("0");
				// The step total is the number of BRANCH rows (none without BRANCH), and each
				// imported row advances the position by one.
				vRow.add(String.valueOf(rs == null ? 0 : rs.getNumRows()));
				step.addRow(vRow);
				SharedObjects.putTable("Folders_BackgroundThreadSteps", step);

				if (rs != null && rs.first())
				{
					String strID = ResultSetUtils.getValue(rs, "dCollectionID");
					if (strID.length() == 0)
					{
						strID = "-1";
					}
					CollectionStructure col = null;
					try
					{
						int nID = Integer.valueOf(strID);
						if (nID == -1)
						{
							col = getRootCollection();
						}
						else
						{
							col = getRootCollection().getByID(this, nID);
						}
					}
					catch (Exception ignore)
					{
					}
					// The target collection named by the first row is force-deleted before import,
					// so the archive replaces the existing branch instead of merging into it. An
					// ID that cannot be parsed or found leaves col null, and nothing is deleted.
					if (col != null)
					{
						col.forceDeleteEx(this, true);
					}
					do
					{
						Properties p = getLocalizedProperties(getProperties(rs));
						String strQueries = p.getProperty("dCollectionQueries");
						if (strQueries.equals(""))
						{
							p.put("dCollectionQueries", "0");
						}
						strQueries = p.getProperty("dCollectionEnabled");
						if (strQueries.equals(""))
						{
							p.put("dCollectionEnabled", "0");
						}

						// skip rows without an ID and the root entry
						String strCID = p.getProperty("dCollectionID");
						if (strCID.length() == 0 || strCID.equals("-1"))
						{
							// Here continue still runs the while condition, so rs.next() moves on
							// to the next row. Skipped rows do not advance the progress position.
							continue;
						}
						String strType = p.getProperty("dCollectionType");
						String strParentID = (String)p.remove("dParentCollectionID");

						// determine the parent collection
						int nParent = Integer.valueOf(strParentID).intValue();
						col = getRootCollection().getByID(this, nParent);
						int nType = 0;
						if (strType.length() != 0)
						{
							nType = Integer.valueOf(strType).intValue();
						}
						else
						{
							p.setProperty("dCollectionType", "0");
						}

						// Rows are imported in archive order, so each parent must already exist,
						// either because it survived the delete or because it was created by an
						// earlier row. Each child is recreated under its archived ID.
						CollectionStructure child = col.forceChild(this, p.getProperty("dCollectionName"), nType, null, false, (Integer.valueOf(strCID).intValue()));
						Properties dbp = getDatabaseStyle(p, db);
						child.forceMeta(this, dbp, false);
						BackgroundThreadHandler.positionAdvance("Folders_BackgroundThreads");
					}
					while (rs.next());
				}
			}
			catch (Exception e)
			{
				SystemUtils.error(e, "csFoldersArchiveError");
				e.printStackTrace();
				m_service.createServiceException(e, "!csFoldersArchiveError");
			}
			finally
			{

				// The background thread is always marked finished, even after an error. Exceptions
				// are logged and then fail the request, so the stop filter runs only on success.
				BackgroundThreadHandler.finished("Folders_BackgroundThreads");

			}

			executeFilterStop("importCollectionArchive");
		}
	}

	public void loadCollectionArchive() throws ServiceException, DataException
	{
		synchronized (m_archiveSync)
		{
			String strFilename = "CollectionArchive.hda";
			String strAlterfilename = m_binder.getLocal("archivefilename");
			if (strAlterfilename != null)
			{
				strFilename = strAlterfilename;
			}

			CollectionStructure col = getSpecifiedCollection(true);
			DataBinder db = new DataBinder();
			ResultSet rs = col.getBranchAsResultSet(this, null, null, -1);
			db.addResultSet("BRANCH", rs);
			// The branch binder is cached before the export filter runs and read back afterwards,
			// so a filter can replace or change the archive contents.
			m_service.setCachedObject("COLLECTIONARCHIVE", db);

			executeFilterStart("exportCollectionArchive", "!csCollectionUnableToArchive");

			db = (DataBinder)m_service.getCachedObject("COLLECTIONARCHIVE");

			String tempfile = DataBinder.getTemporaryDirectory() + DataBinder.getNextFileCounter();
			try
			{
				FileOutputStream fw = new FileOutputStream(tempfile);
				OutputStreamWriter osw = new OutputStreamWriter(fw, "UTF8");
				db.sendWithEncoding(osw, "UTF8");
				osw.close();
			}
			catch (Exception e)
			{
				m_service.createServiceException(null, e.getMessage());
			}

			// Registering the file as temporary ties its removal to the request, after it has been
			// sent under the requested archive name.
			m_binder.addTempFile(tempfile);
			((FileService)m_service).setFile(tempfile);
			((FileService)m_service).setSendFile(true);
			((FileService)m_service).setDownloadName(strFilename);
		}
	}

    /**
     * <p>Copy a file of a system collection to a temporary file and set it up
     * as the download of the file service.</p>
     * 
     * @throws ServiceException on content retrieval failure.
     * @throws DataException on content retrieval failure.
     */
    public void getSystemFile()
          throws ServiceException, DataException
    {
        CollectionStructure col = getSpecifiedCollection();
        // Only type 5 collections are served; for any other type the method does nothing and sets
        // no download.
        if (col.getType() == CollectionStructure.SYSTEM_COLLECTION)
        {
            String filename = m_binder.getLocal("filename");
            CollectionContent con = col.getContent(this, filename);
            InputStream is = con.getInputStream(this);
            // The temporary file is named from the temp directory plus a counter and is registered
            // with the binder after copying so it can be removed along with the request.
            String tempFilename = DataBinder.getTemporaryDirectory() + DataBinder.getNextFileCounter();
            // The copy buffer is borrowed from a shared pool and must be given back in the finally
            // block on every path.
            CollectionBuffer wb = (CollectionBuffer)m_lr.getResource();
            byte[] buffer = wb.getBuffer();
            FileOutputStream fw = null;
            try
            {
                fw = new FileOutputStream(tempFilename);
                for (;;)
                {
                    int c = is.read(buffer);
                    if (c == -1)
                    {
                        break;
                    }
                    fw.write(buffer, 0, c);
                }
            }
            catch (Exception e)
            {
                // The copy error is turned into a service exception; the stream close and the
                // download setup below still run.
                m_service.createServiceException(null, e.getMessage());
            }
            finally
            {
                m_lr.release(wb);
                try
                {
                    is.close();
                    // If the FileOutputStream could not be opened, fw is null and this close
                    // fails, which is then also reported as a service exception.
                    fw.close();
                }
                catch (Exception errClose)
                {
                    m_service.createServiceException(null, errClose.getMessage());
                }
            }

            m_binder.addTempFile(tempFilename);
            ((FileService)m_service).setFile(tempFilename);
            ((FileService)m_service).setDownloadName(filename);
            // Only the two system service content types get an explicit download format; other
            // system collections keep the default.
            if (col.getContentType().equals("folder/system service"))
            {
                ((FileService)m_service).setDownloadFormat("text/xml");
            }
            else if (col.getContentType().equals("folder/system page service"))
            {
                ((FileService)m_service).setDownloadFormat("text/html");
            }
        }
    }

    /**
     * <p>Load the registered links for a given collection to the collection binder.</p>
     * 
     * @throws ServiceException on data lookup failure
     * @throws DataException on data lookup failure
     */
    public void loadContentLinksInCollection()
          throws ServiceException, DataException
    {
        CollectionStructure col = getSpecifiedCollection();
        String strRS = getRequestResultSetName("CONTENT_LINKS");
        m_binder.addResultSet(strRS, col.getContentLinksAsResultSet(this));
    }

    /**
     * <p>Load the registered links to collections within a collection to the collection binder.</p>
     * 
     * @throws ServiceException on data lookup failure
     * @throws DataException on data lookup failure
     */
    public void loadCollectionLinksInCollection()
          throws ServiceException, DataException
    {
        CollectionStructure col = getSpecifiedCollection();
        String strRS = getRequestResultSetName("COLLECTION_LINKS");
        m_binder.addResultSet(strRS, col.getCollectionLinksAsResultSet(this));
    }

    /**
     * <p>Retrieve the contents of the specified collection into a result set</p>
     * 
     * @throws ServiceException as thrown from called methods.
     * @throws DataException as thrown from called methods.
     */
    public void loadContentInCollection()
        throws ServiceException, DataException
    {
        CollectionStructure col = getSpecifiedCollection();
        loadContentInCollection(col, true);
    }

    /**
     * Load the contents of a collection into the binder, optionally filtered by security.
     * 
     * @throws ServiceException as thrown from called methods.
     * @throws DataException as thrown from called methods.
     */
    public ResultSet loadContentInCollection(CollectionStructure col, boolean bSecure)
        throws ServiceException, DataException
    {
        String strRS = getRequestResultSetName("CONTENTS");
        ResultSet rsRet = null;
        if (col.getQueriesContent())
        {
            if (col.getType() == CollectionStructure.HIERARCHY_COLLECTION)
            {
                String strOrderBy = m_binder.getLocal("orderby");
                String strDirection = m_binder.getLocal("direction");
                ResultSet rs = col.getContentAsResultSet(this, strOrderBy, strDirection, bSecure);
                if (rs == null)
                {
                    // The criteria script is run with the ODBC date format so dates it produces
                    // can be used in a query; the caller's format is put back in the finally block
                    // even if the script or query fails.
                    IdcDateFormat idf = m_binder.m_localeDateFormat;
                    m_binder.m_localeDateFormat = LocaleUtils.m_odbcDateFormat;
                    try
                    {
                        Properties p = evaluateScript(col.getCriteria(this, true));
                        rs = getAllContentMatching(p, isWebView());
                        // The query result is cached on the collection and read back in the
                        // requested order. The security flag is false here because security is
                        // applied just below when bSecure is set.
                        col.setContent(this, rs);
                        rs = col.getContentAsResultSet(this, strOrderBy, strDirection, false);
                    }
                    finally
                    {
                        m_binder.m_localeDateFormat = idf;
                        //Release the temporary results set created during
                        //execution of the script above.
                        CollectionHelper.releaseAllTemporary(m_service.getPageMerger());
                    }
                }
                // Raw values are synchronized with the binder's locale before filtering and column
                // mapping.
                m_binder.attemptRawSynchronizeLocale(rs);
                if (bSecure)
                {
                    rs = addContentSecurity(rs);
                }
                ResultSetWrapper rsw = new ResultSetWrapper(rs);
                // For a trash can folder, show only content deleted by the current user.
                if  ("TRASH".equals(col.getMark()) && isShowOnlyUserDeleted())
                {
                    ResultSetRow rsr = new ResultSetRow()
                    {
                        public boolean contains(ResultSet theRs)
                        {
                            String strDeleter = ResultSetUtils.getValue(theRs,
                                CollectionUserHandler.this.getTrashDeleterMeta());
                            if (strDeleter != null)
                            {
                                return strDeleter.equalsIgnoreCase(CollectionUserHandler.this.getService().getUserData().m_name);
                            }
                            else
                            {
                                return false;
                            }
                        }
                    };
                    rsw.addFilterRow(rsr);
                }
                rsRet = mapResultSetColumns(rsw);
                m_binder.addResultSet(strRS, rsRet);
            }
            else if (col.getMark() == null || col.getMark().length() == 0)
            {
                //We are looking up a collection within database
                DataBinder db = new DataBinder();
                db.putLocal("dCollectionPath", col.getSlashSeparatedPathAt(this, 0));
                db.putLocal("hasCollectionPath", "true");
                String strIsWebView = m_binder.getLocal("webview");
                if (strIsWebView != null)
                {
                    db.putLocal("webview", strIsWebView);
                }
                // the search runs in this browse style, so that it finds the folder under the same root
                db.putLocal("exploreStyle", getStyle());
                String strField = getHierarchyMeta();
                db.putLocal("field", strField);
                db.putLocal("current", "true");
                String strOrderBy = m_binder.getLocal("orderby");
                String strDirection = m_binder.getLocal("direction");
                executeCommand("COLLECTION_SEARCH_CONTENT", db);
                ResultSet rs = db.getResultSet("content");
                if (strOrderBy != null)
                {
                    // Any direction other than "ASC" sorts down, as for a folder's own content.
                    boolean bDirection = !"ASC".equals(strDirection);
                    rs = CollectionStructure.reSort(rs, strOrderBy, bDirection);
                }
                rsRet = mapResultSetColumns(rs);
                m_binder.addResultSet(strRS, rsRet);
                // The FILENAME result set from the same search is passed on next to the contents.
                m_binder.addResultSet("FILENAME", db.getResultSet("FILENAME"));
            }
        }
        else
        {
            rsRet = mapResultSetColumns(col.getContentAsResultSet(this));
            m_binder.addResultSet(strRS, rsRet);
        }
        return rsRet;
    }

    /**
     * Load the path of the specified collection into the binder.
     * 
     * @throws ServiceException when CollectionHandler.getRequestResultSetName or
     *     CollectionStructure.getPathAsResultSet does.
     * @throws DataException when CollectionHandler.getRequestResultSetName or
     *     CollectionStructure.getPathAsResultSet does.
     */
    public void loadPathForCollection()
        throws ServiceException, DataException
    {
        // Whether the collection must exist is decided by mustExist; when it is allowed to be
        // missing, an empty path is set and no PATH result set is added.
        CollectionStructure col = getSpecifiedCollection(mustExist());
        if (col == null)
        {
            m_binder.putLocal("dCollectionPath", "");
            return;
        }
        String strRS = getRequestResultSetName("PATH");
        m_binder.addResultSet(strRS, col.getPathAsResultSet(this));
        m_binder.putLocal("dCollectionPath", col.getSlashSeparatedPath(this));
        m_binder.putLocal("hasCollectionPath", "true");
    }

    /**
     * Returns a vector which contains what definitions of columns to use for columns in a hierachy
     * control.
     */
    protected Vector getColumns(Properties p)
    {
        Vector v = new Vector();
        // Keys are tried as "columnN" first and then "column,N", with N from 0 up to the number of
        // properties minus one; indexes with neither key are skipped, so the order of the found
        // columns is kept.
        for (int i = 0; i < p.size(); i++)
        {
            String column = p.getProperty("column" + i);
            if (column == null)
            {
                column = p.getProperty("column," + i);
            }

            if (column != null)
            {
                v.addElement(column);
            }
        }
        return v;
    }

    /**
     * Returns the definition of the columns to display in a hierarchy control.
     */
    public void getUserHierarchyColumns()
        throws ServiceException, DataException
    {
        Properties p = null;
        if (!doesTopicResultSetExist("collectionuserconfig", "COLUMNS"))
        {
            p = getDefaultColumns();
        }
        else
        {
            p = topicToProperties("collectionuserconfig", "COLUMNS", true);
        }

        //Now, load up a resultset with the columns so that the dynamic
        //list command can format
        m_binder.putLocal("numcolumns", String.valueOf(p.size()));
        m_binder.addResultSet("COLUMNS", getCollectionMetaOf(getColumns(p)));
    }

    /**
     * Stores what columns are to be shown to the user for their hierarchy control.
     */
    public void putUserHierarchyColumns()
        throws ServiceException, DataException
    {
        // The defined metadata list is reversed before it is stored as the user's column topic.
        propertiesToTopic("collectionuserconfig", "COLUMNS", CollectionHelper.reverse(getAllDefinedMeta()), false);
    }

    /**
     * Fail with an error if the document is checked out by the current user
     *
     * @throws ServiceException as thrown from called methods, or when the
     *     document is checked out by the current user.
     * @throws DataException as thrown from called methods.
     */
    public void skipIfCheckedOutByUser()
        throws ServiceException, DataException
    {
        Properties specified = new Properties();
        specified.put("dDocName", m_binder.getLocal("dDocName"));
        Properties p = getContentMeta(specified);
        // The check fails only when the document is checked out and the checkout user matches the
        // current user exactly; a checkout by anyone else passes.
        if (getBool(p.getProperty("dIsCheckedOut")))
        {
            if (p.getProperty("dCheckoutUser").equals(m_service.getUserData().m_name))
            {
                m_service.createServiceExceptionEx(null, "csCollectionAlreadyCheckedOut",
                                                   -65);
            }
        }
    }

    /**
     * <p>Find out what documents require the metadata prompt to run.</p>
     * 
     */
    public void getRequiredMetadataPromptSet()
          throws ServiceException, DataException
    {
        String basePath = m_binder.getLocal("folderPath");
        if (basePath == null)
        {
            basePath = m_binder.getLocal("dCollectionPath");
        }
        // folderPath takes precedence over dCollectionPath; the path found is written back as
        // dCollectionPath before the base collection is looked up.
        if (basePath == null)
        {
            m_service.createServiceException(null, "!csCollectionCollectionPathMissing");
        }
        m_binder.putLocal("dCollectionPath", basePath);

        ResultSet contents = m_binder.getResultSet("CONTENTS");
        if (contents == null)
        {
            m_service.createServiceException(null, "!csCollectionCONTENTSMissing");
        }

        DataResultSet requiresMetadataPrompt = new DataResultSet(new String[]
        {
            "FLAG", "DP_TRIGGER_VALUE"
        });
        m_binder.putLocal("hasCollectionPath", "1");

        // If the base collection is missing or CONTENTS is empty, the loop is skipped and an empty
        // REQUIRES_METADATA_PROMPT is returned.
        CollectionStructure baseCol = getSpecifiedCollection("");
        // No point processing.
        if ((baseCol != null) && (!contents.isEmpty()))
        {
            //Find field, whose value is used to trigger document profiles.
            String triggerField = DocProfileManager.getTriggerField();
            // If the profile trigger field is defined.
            boolean hasTriggerField = (triggerField != null && triggerField.trim().length() > 0);

            // Find out if a more suitable way to do this. At very least going to have to
            // do this once for each item at the moment.
            contents.first();
            // Each row in CONTENTS adds exactly one row here in the same order, so callers can
            // match results to requests by position.
            do
            {
                // The base collection has to be created so its a safe assumption it exists.
                String exists = "1";
                // The base collection has to be ok with us prompting (who would not be.)
                String prompt = "1";
                String dptrigger = "";

                // Find out what the item is (all names left of last / or the whole thing.)
                String itemPath = contents.getStringValue(0);
                    Vector itemVector = CollectionHelper.getSlashSeparatedList(itemPath);

                String file = null;
                // Is the last / to the right of the final character
                // (tells us its a folder.)
                if (itemPath.charAt(itemPath.length() - 1) != '/')
                {
                    // No, so the last word is the full filename, lose it.
                    file = (String)itemVector.lastElement();
                    itemVector.removeElementAt(itemVector.size() - 1);
                }

                SystemUtils.trace(
                        "foldersdisprompt",
                        "item = " + itemPath + "  [ " + (file == null ? "folder" : "FILE") + " ]");

                // Walk down from the base collection through each path element.
                int size = itemVector.size();
                CollectionStructure collection = baseCol;

                // If we dont find anything inside (i.e. its a new folder),
                // then the properties from the parent need to be inherited if its a file.
                CollectionStructure lowestExistingCollection = baseCol;
                // The base collection's flag and trigger value are the defaults, and each deeper
                // existing folder overrides them, so the deepest existing folder wins.
                prompt =
                    collection.getSelf(this, false).getProperty("dPromptForMetadata", "0");
                if (hasTriggerField)
                {
                    dptrigger = collection.getSelf(this, false).getProperty(triggerField, "");
                }
                for (int i = 0; i < size; i++)
                {
                    collection =
                            collection.getChildIgnoreCase(this, (String)itemVector.elementAt(i));
                    if (collection != null)
                    {
                        // Set as user settable ('fake the result')
                        prompt =
                            collection.getSelf(this, false).getProperty("dPromptForMetadata",
                                                                        "0");
                        // If the profile trigger field is defined.
                        if (hasTriggerField)
                        {
                            dptrigger =
                                    collection.getSelf(this, false).getProperty(triggerField, "");
                        }
                        lowestExistingCollection = collection;
                    }
                    else
                    {
                        // The walk stops at the first missing path element, which leaves the
                        // prompt and trigger values of the last folder found and marks the item as
                        // not existing.
                        exists = "0";
                        break;
                    }
                }
                //Just in case it DIDNT get defined in the properties.
                prompt = (prompt.equals("")) ? "0" : prompt;
                SystemUtils.trace(
                        "foldersdisprompt",
                        "Prompting set manually on folder: " + prompt.equals("1"));

                // If a filename is being looked for (its a file) and the file exists
                // then get the prompt information from the collection.
                if (file != null && exists.equals("1"))
                {
                    //If the file exists in the collection, did the user put it there
                    //or was it placed there automatically (in which case we don't prompt)  
                    String query =
                        "SELECT Documents.dID FROM Documents,DocMeta,Revisions WHERE "
                            + "Documents.dID=Revisions.dID AND "
                            + "Documents.dID=DocMeta.dID AND dIsWebFormat=0 AND "
                            + "dIsPrimary<>0 AND dOriginalName = '"
                            + StringUtils.createQuotableString(file) + "' AND ("
                            + " ((DocMeta.xCollectionID="
                            + collection.getID() + ")))";
    
                    // Does it have to be a live document?
                    query += " AND NOT " + "(dStatus='EXPIRED' OR dStatus='DELETED')";
    
                    // Is it a simple user, or ok to show not not-complete docs
                    // (eg with admin)
                    if (isReleasedOnly())
                    {
                        query += " AND NOT (dReleaseState='O')"
                                + " AND ((dStatus='RELEASED')" + " OR " + "(dDocAuthor='"
                                + StringUtils.createQuotableString(getUserName())
                                + "' AND NOT(" + "dStatus='EXPIRED' OR dStatus='DELETED')" + "))";
                    }
        
                    // The query only matches primary, non-web-format revisions with the same
                    // original name in this folder that are not expired or deleted. Released-only
                    // users also see only released items or their own live items.
                    ResultSet rs = m_workspace.createResultSetSQL(query);
        
                    if (!collection.isContentLoaded())
                    {
                        collection.refreshContent(this);
                    }
        
                    // No rows means it doesnt exist in the collection.
                    exists = (rs != null && !rs.isEmpty()) ? "1" : "0";
                }

                // Work out if we need to automatically validate the contents of the folder or not.
                // A file needs to be created.
                // It doesnt exist in the folder.
                // The folder isnt set to be prompted for.
                boolean autoCalculatePrompt = (file != null && exists.equals("0") && prompt.equals("0"));
                SystemUtils.trace("foldersdisprompt", "autoCalculatePrompt = " + autoCalculatePrompt);
                if (autoCalculatePrompt)
                {
                    // The parent's settings decide the prompt only for a new file in a folder that
                    // is not set to prompt; the nearest existing ancestor and the last trigger
                    // value found on the way down are used.
                    prompt = (isPromptDialogNeeded(lowestExistingCollection, dptrigger)) ? "1" : "0";
                }

                // Row is in the form
                // "XY" where X is if the item exists in the collection (0 No, 1 Yes)
                // and Y is if a prompt is needed (0 No, 1 Yes).
                Vector row = new Vector();
                // The flag is two characters, first whether the item exists and second whether a
                // prompt is needed; for example "01" is a new item that needs the prompt and "10"
                // is an existing item with no prompt.
                row.add(exists + prompt);

                // Second column holds the document profile trigger value.
                row.add(dptrigger);
                requiresMetadataPrompt.addRow(row);
                SystemUtils.trace("foldersdisprompt",
                        "___ " + (prompt.equals("1") ? "*PROMPT*" : "no prompt"));
            }
            while (contents.next());
        }

        // Replace the request data with the prompt results only.
        m_binder.removeResultSet("CONTENTS");
        m_binder.addResultSet("REQUIRES_METADATA_PROMPT", requiresMetadataPrompt);
        // Local data and field types are cleared after the work is done, so the response carries
        // only the prompt result set and nothing from the request's local fields.
        m_binder.setLocalData(new Properties());
        m_binder.setFieldTypes(new HashMap());
    }

    /**
     * Determine if the document profile dialog is to be shown when
     * auto-determining if it is needed.
     *
     * <p>The current method is to test if the required fields of the profile
     * exist, which provides an indication of if the whole profile is populated.</p>
     *
     * @param col Collection to calculate from.
     * @param colDpTrigger Document profile trigger value to load the profile with.
     * @return If prompted is needed for the given document profile.
     * @throws ServiceException as thrown from called methods.
     * @throws DataException as thrown from called methods.
     */
    protected boolean isPromptDialogNeeded(CollectionStructure col, String colDpTrigger)
        throws ServiceException, DataException
    {
        // Calculate the values of the application specific fields.
        DataBinder saveBinder = m_binder;
        // The handler binder and the service binder are both swapped for a fresh one so the
        // profile load and required-field check see only the values set here; both are restored
        // before returning so the caller's request data is untouched.
        DataBinder saveServiceBinder = getService().getBinder();
        // A new binder starts empty, so any required field that the profile or
        // setUndefinedMetaData does not fill counts as missing in allFieldsContainData.
        m_binder = new DataBinder();
        getService().setBinder(m_binder);
        try
        {
            m_binder.putLocal("nearestAncestorFolder", Integer.toString(col.getID()));
            m_binder.putLocal("dpTriggerValue", colDpTrigger);
            SystemUtils.trace("foldersdisprompt", "DocumentProfile trigger value ='" + colDpTrigger + "'");
            SystemUtils.trace("foldersdisprompt",
                "nearestAncestorFolder ='" + Integer.toString(col.getID()) + "', " + col.getSlashSeparatedPath(this));
            // The profile is loaded into the fresh binder using the nearest existing folder and the
            // trigger value put just above, so those two locals must be set before this call.
            DocProfileManager.loadDocumentProfile(m_binder, getService(), false);
            // Use the nearest existing folder as the collection.
            m_binder.putLocal("dCollectionID", m_binder.getLocal("nearestAncestorFolder"));
            m_binder.putLocal("hasCollectionID", "1");

            // Set the stock fields they may need. Otherwise a load of spurious prompting may occur.
            setUndefinedMetaData();

            // A prompt is needed when at least one required field is still null or empty after
            // defaults are applied.
            boolean promptNeeded = !allFieldsContainData(getRequiredFields());
            return promptNeeded;
        }
        finally
        {
            // Recover the binders, also when a call above throws.
            m_binder = saveBinder;
            getService().setBinder(saveServiceBinder);
        }
    }

    /**
     * Provide a list of available profiles to show to the current user
     * @throws ServiceException as per called methods
     * @throws DataException as per called methods
     */
    public void getDocumentProfilesForUser() throws ServiceException, DataException
    {
        try
        {
            getDocumentProfilesForUser(m_binder, m_service, ScriptExtensionUtils.getPageMerger(m_service));
        }
        catch (DataException de)
        {
            throw new ServiceException("!csDpUnableToGetProfiles", de);
        }
    }

    /**
     * Provide a list of document profiles available for use by the user, setting up a dataset
     * for use by the user interface
     * @param binder where to put the assembled result set
     * @param cxt execution context for calling services
     * @param pageMerger merger for resolving variables in template files
     * @throws DataException if unable to resolve user interface pieces
     */
    protected static void getDocumentProfilesForUser(DataBinder binder, ExecutionContext cxt, PageMerger pageMerger)
             throws DataException
    {
        // check if Profile usage table exists, if not all profiles are used
        TopicInfo topicInfo = UserProfileUtils.getTopicInfo(cxt, "pne_portal");
        // With no pne_portal topic or no PneDocumentProfiles table, every profile counts as
        // allowed for both check-in and search.
        DataResultSet pneDocumentProfiles =
                topicInfo == null || topicInfo.m_data == null ? null : (DataResultSet)topicInfo.m_data
                        .getResultSet("PneDocumentProfiles");

        String[] navColumns = { "dpOrder" };
        int navNum = navColumns.length;
        int num = DocProfileStorage.DOCPROFILE_COLUMNS.length;
        // concat the 2 lists into one array
        String[] columns = new String[num + navNum];
        // The columns are the standard profile columns followed by dpOrder, so each row records
        // the profile's position in DocumentProfiles.
        for (int i = 0; i < num + navNum; i++)
        {
            if (i < num)
            {
                columns[i] = DocProfileStorage.DOCPROFILE_COLUMNS[i];
            }
            else
            {
                columns[i] = navColumns[i - num];
            }
        }

        // separate result sets for check-in and search
        DataResultSet pneSetCheckin = new DataResultSet(columns);
        DataResultSet pneSetSearch = new DataResultSet(columns);
        try
        {
            int checkinCount = 0;
            int searchCount = 0;

            DataResultSet dpSet = SharedObjects.getTable("DocumentProfiles");

            if (dpSet != null && !dpSet.isEmpty())
            {
                int index = ResultSetUtils.getIndexMustExist(dpSet, "dpName");
                int count = 0;

                DataBinder params = new DataBinder();
                params.setLocalData(new Properties());
                params.addResultSet("DocumentProfiles", dpSet);

                for (dpSet.first(); dpSet.isRowPresent(); dpSet.next(), count++)
                {
                    String pName = dpSet.getStringValue(index);

                    boolean isCheckin = true;
                    boolean isSearch = true;
                    if (pneDocumentProfiles != null)
                    {
                        String checkinProfileLinkEnabled =
                                ResultSetUtils.findValue(pneDocumentProfiles, "dpName", pName, "dpIsCheckin");
                        // A profile is turned off only by the exact value "false"; a missing row
                        // or any other value leaves it on.
                        if (checkinProfileLinkEnabled != null && checkinProfileLinkEnabled.equals("false"))
                        {
                            isCheckin = false;
                        }
                        String searchProfileLinkEnabled =
                                ResultSetUtils.findValue(pneDocumentProfiles, "dpName", pName, "dpIsSearch");
                        if (searchProfileLinkEnabled != null && searchProfileLinkEnabled.equals("false"))
                        {
                            isSearch = false;
                        }

                    }

                    params.putLocal("dpOrder", count + "");
                    // defaults for the profile link flags
                    params.putLocal("dpIsCheckin", "1");
                    params.putLocal("dpCheckinEnabled", "1");
                    params.putLocal("dpIsSearch", "1");
                    params.putLocal("dpSearchEnabled", "1");
                    // Check only if we are going to use it. Checking is expensive.
                    if (isCheckin || isSearch)
                    {
                        // The link check may set dpCheckinEnabled and dpSearchEnabled to false,
                        // which removes the profile from that list even when it is allowed by the
                        // user's settings.
                        DocProfileManager.checkProfileLinks(pName, params, cxt, pageMerger, true);
                    }
                    // test if profile is enabled
                    boolean isCheckinEnabled =
                            StringUtils.convertToBool(params.get("dpCheckinEnabled"), false);
                    if (isCheckin && isCheckinEnabled)
                    {
                        // Rows are built from the shared params binder, so each row takes the
                        // values the current profile has just set in it.
                        Vector row = pneSetCheckin.createRow(params);
                        pneSetCheckin.addRow(row);
                        checkinCount++;
                    }
                    // test if profile is enabled
                    boolean isSearchEnabled = StringUtils.convertToBool(params.get("dpSearchEnabled"), false);
                    if (isSearch && isSearchEnabled)
                    {
                        Vector row = pneSetSearch.createRow(params);
                        pneSetSearch.addRow(row);
                        searchCount++;
                    }
                }
            }

            binder.putLocal("enabledCheckinCount", checkinCount + "");
            binder.putLocal("enabledSearchCount", searchCount + "");
            binder.addResultSet("DocumentProfilesForUserCheckin", pneSetCheckin);
            binder.addResultSet("DocumentProfilesForUserSearch", pneSetSearch);
        }
        catch (DataException e)
        {
            SystemUtils.trace(null,
                    "The DocumentProfiles table 'DocumentProfilesForUser' is badly defined. " + e.getMessage());
            // The error is logged and rethrown; the public wrapper turns it into a
            // ServiceException.
            throw e;
        }
    }

    /**
     * Iterate over the supplied required fields to determine if any are not populated.   
     *
     * <p>To be decided if this is a bit to easy. Potentially use the full generic
     * compiled value method.</p>
     *
     * @param requiredFields List of fields that have to be populated
     * @return Are all the required fields populated.
     */
    protected boolean allFieldsContainData(ArrayList requiredFields)
    {
        boolean allRequiredFieldsSet = true;
        for (Iterator i = requiredFields.iterator(); i.hasNext();)
        {
            String field = (String)i.next();
            String value = m_binder.getLocal(field);
            // A field counts as missing when it is absent or empty; whitespace counts as data.
            boolean isMissing = (value == null || value.length() < 1);

            SystemUtils.trace(
                    "foldersdisprompt",
                    "Required field '" + field + "' set to value '" + value + "' isMissing="
                    + isMissing);

            if (isMissing)
            {
                // The loop goes on after the first missing field so every required field is
                // traced.
                allRequiredFieldsSet = false;
            }
        }

        return allRequiredFieldsSet;
    }


 	/**
	 * Collects the names of the required fields: those marked required in the
	 * metadata definition, dDocType and dSecurityGroup, and any field flagged
	 * by a local data key "[field]:isRequired" with the value "1".
	 */
	protected ArrayList getRequiredFields()
	{
	  ArrayList requiredFields = new ArrayList();

		// fields marked required in the metadata definition
		MetaFieldData metaSetOriginal = (MetaFieldData) SharedObjects.getTable("DocMetaDefinition");
		// The shared definition table is shallow cloned so moving the cursor does not disturb
		// other users of the table.
		MetaFieldData mfd = metaSetOriginal.shallowClone ();
		if (mfd.first ())
			{
			do 
				{
				if (mfd.getIsRequired())
					{
					String name = mfd.getStringValue(mfd.m_nameIndex);
					requiredFields.add (name);
					}
				}
			while (mfd.next ());
			}

		// a document type and a security group are always required
		requiredFields.add("dDocType");
		requiredFields.add("dSecurityGroup");

		// fields flagged as required in the local data
	  Iterator i =  m_binder.getLocalData().keySet().iterator();
 		while(i.hasNext())
			{
		  String datakey = (String)i.next();
		  String field = getRequiredField(datakey);
  		// The value is only read for keys that name a field; others give null and are skipped.
  		String requiredValue = (field != null) ? m_binder.getLocal(datakey) : null;
			
				if ( requiredValue != null && requiredValue.equals("1") ) 
					{
					requiredFields.add(field);
					}
			}
	
		return requiredFields; 
	}

	/**
	 * Returns the field name of a key of the form "[field]:isRequired",
	 * or null for any other key.
	 */
	protected String getRequiredField(String datakey)
	{
		String field = null;
		// the field name is whatever precedes the first ":"
		if (datakey.endsWith(":isRequired"))
			{
			// A key of ":isRequired" alone gives index 0 and so no field.
			int endIndex=datakey.indexOf(':');
			if (endIndex > 0)
				{
				field=datakey.substring(0,endIndex);
				}
			}
		
		return field;
	}

	private Properties getDefaultColumns()
	{
		Properties p = new Properties();
		p.put("column0","dFileSize");
		p.put("column1","dDocType");
		p.put("column2","dDocAuthor");
		p.put("column3","dSecurityGroup");
		return p;
	}

	public void updateStructure() throws ServiceException, DataException
	{
		// Both the standard tree and the web view tree are refreshed, each only if it has been
		// created.
		CollectionStructure rootCollection = (CollectionStructure) SharedObjects.getObject("collections", "rootCollection");
		if(rootCollection != null)
			rootCollection.refreshAllContent(this);

		rootCollection = (CollectionStructure) SharedObjects.getObject("collections", "rootCollectionWebView");
		if(rootCollection != null)
			rootCollection.refreshAllContent(this);
	}

	public Properties getQueryProperties()
	{
		try {
			// A query configuration from the parent wins; otherwise the user collections are built
			// once and kept for this handler.
			if(super.getQueryProperties() != null)
				return super.getQueryProperties();

			if(m_userCollections == null)
			{
				// Stored collection configuration is used when present, else the default root
				// collection generates it.
				if(doQueryCollectionsExist())
					m_userCollections = topicToProperties("collectionuserconfig", "collections", true);
				else	// use default.
				{
					CollectionStructure rootCollection = getDefaultRootCollection();
					m_userCollections = rootCollection.generateProperties(this);
				}
			}
			return m_userCollections;
		}
		catch(Exception e) { return null; }
	}

	public Vector getDynamicMeta() {

		try
		{
			return getRegularList();

		}
		catch(Exception e)
		{
			return null;
		}
	}

	public Vector getDynamicCollections(Properties p, String str)
	{
		boolean bIsWebView = isWebView();
		try {
			return getAllOptions(p,str,bIsWebView);
		}
		catch(Exception e)
		{
			return null;
		}
	}

	public MetaCompare createMetaCompare(String meta, String value)
	{
		try {
			return primeDefaultMetaCompare(getMetaCompare(meta,value));
		}
		catch(Exception e)
		{
			return null;
		}
	}

	public boolean removeContent(CollectionStructure col)
	{
		boolean bSuccess = true;
		try
		{
			// Content is only deleted when deleteCompleteInCollections is true; otherwise the
			// method reports success without touching anything.
			boolean bComplete = getBool(m_binder.getLocal("deleteCompleteInCollections"));
			if(!bComplete) return true;

			Properties p = new Properties();
			// Items are found by matching the hierarchy metadata field to the collection ID as
			// text.
			p.put(getHierarchyMeta(),String.valueOf(col.getID()));
			ResultSet rs = getAllContentMatching(p, isWebView(), false, true);
			DataResultSet drs = new DataResultSet();
			drs.copy(rs);
			if(drs != null && !drs.isEmpty())
			{
				drs.first();
				do
				{
					Properties row = getProperties(drs);
					DataBinder db = new DataBinder();
					db.putLocal("dID", row.getProperty("dID"));
					db.putLocal("dDocName",row.getProperty("dDocName"));
					db.putLocal("dDocTitle",row.getProperty("dDocTitle"));
					db.putLocal("deleteImmediate","1"); // the folder goes outright: its items do too
					try
					{
						// A failed delete marks the whole result false but the loop goes on with
						// the remaining rows.
						executeCommand("COLLECTION_DELETE_ITEM", db);
					}
					catch(Exception e)
					{
						System.out.println("message " + e.getMessage());
						bSuccess = false;
					}

				}while(drs.next());
			}
		}catch(Exception e)
		{
			bSuccess = false;
		}

		return bSuccess;
	}

	public void collectionCopyContent(CollectionStructure src, CollectionStructure dest)
		throws ServiceException
	{
		try
		{
			Properties service = CollectionHelper.addPrefix("from",src.getReference(this));
			service = CollectionHelper.merge(service,
				CollectionHelper.addPrefix("to", dest.getReference(this)));
			DataBinder db = new DataBinder();
			db.setLocalData(service);
			db.getLocalData().put("current","true");
			executeCommand("COLLECTION_COPY_ALL", db);
		}
		catch(Exception e)
		{
			m_service.createServiceException(e, null);
		}
	}

	public int getNumContent(CollectionStructure col, String strDocName)
		throws ServiceException
	{
		ResultSet rs = null;
		try
		{
			// Type 0 collections are counted by a query on dCollectionID; any other type is
			// counted by matching its associated metadata and walking the rows.
			if(col.getType() == CollectionStructure.HIERARCHY_COLLECTION)
			{
				Properties p = new Properties();
				p.put("dCollectionID",String.valueOf(col.getID()));
				ResultSet rsCount;
				if(strDocName == null)
					rsCount = getWorkspace().createResultSet("QdocInCollectionCount", new PropParameters(p));
				else
				{
					p.put("dDocName",strDocName);
					// With a document name the query counts the collection minus that document.
					rsCount = getWorkspace().createResultSet(caseCorrected("QdocInCollectionMinusDocCount"), new PropParameters(p));
				}
				if(!rsCount.isEmpty())
				{
					// The count is the first column of the first row; an empty result counts as 0.
					return Integer.valueOf(rsCount.getStringValue(0)).intValue();
				}
				return 0;

			}
			else
			{
				Properties search = col.getAssociatedMeta(this);
				rs = getAllContentMatching(search, isWebView());
			}
		}
		catch(Exception e)
		{
			// On failure the error is printed and fails the request.
			e.printStackTrace(System.out);
			m_service.createServiceException(e, null);
		}
		int row = 0;
		if(rs != null && !rs.isEmpty())
		{
			do
			{
				row++;
			}while(rs.next());
		}

		return row;
	}

	public CollectionStructure getRoot()
	{
		try
		{
			return getRootCollection();
		}
		catch(Exception e)
		{
			return null;
		}
	}

	public CollectionProfileCache getCache()
	{
		// With caching on, one cache is shared under "UserCache"; otherwise a new cache lives only
		// for the current service call.
		if(isCached())
		{
			CollectionProfileCache cache = (CollectionProfileCache)
				getSharedObjects().get("UserCache");
			if(cache == null)
			{
				cache = new CollectionProfileCache();
				getSharedObjects().put("UserCache", cache);
				SystemUtils.trace("folderscache",
					"Created new Folders UserCache object=" + cache);
			}
			return cache;
		}
		else
		{
			CollectionProfileCache cache = (CollectionProfileCache)
				m_service.getCachedObject("UserCache");
			if(cache == null)
			{
				cache = new CollectionProfileCache();
				m_service.setCachedObject("UserCache", cache);
				SystemUtils.trace("folderscache",
					"Folders cache not active. Caching constrained to service invocation. " +
					"cache=" + cache);
			}
			return cache;
		}
	}

	public ResultSet addContentSecurity(ResultSet rs)
	{
		// Rows pass the state filter and then the security wrapper; only rows whose dExists reads
		// "1" are kept by the filter row below.
		ResultSetWrapper rsw = new ResultSetWrapper(super.addStateFilter(
			super.addSecurity(rs, doContentSecurity(), isWebView(),
			isCollectionSecurityReadOnly())));
		ResultSetRow r = new ResultSetRow(){
			public boolean contains(ResultSet theRs)
			{
				String str = ResultSetUtils.getValue(theRs, "dExists");
				return str.equals("1");
			}
		};

		rsw.addFilterRow(r);
		return rsw;

	}

	public ResultSet addFolderSecurity(ResultSet rs)
	{
		return addSecurity(rs, doFolderSecurity());
	}

	public ResultSet addFolderSecurity(ResultSet rs, boolean bReadOnly)
	{
		return addSecurity(rs, doFolderSecurity(), bReadOnly);
	}

	public ResultSet addSecurity(ResultSet rs, boolean bSecurity)
	{
		return addSecurity(rs, bSecurity, isCollectionSecurityReadOnly());
	}

	public ResultSet addSecurity(ResultSet rs, boolean bSecurity, boolean bReadOnly)
	{
		ResultSetWrapper rsw = new ResultSetWrapper(super.addSecurity(rs, bSecurity, isWebView(), bReadOnly));
		// Each permission column is recomputed per row from the wrapped row's own values; when no
		// user data is present the column always reports "1".
		Column c = new Column("dExists", m_service)
		{
			public String getStringValue(ResultSet theRs, int row)
			{
				String strSecurity = ResultSetUtils.getValue(theRs, "dSecurityGroup");
				String strAccount = ResultSetUtils.getValue(theRs, "dAccount");
				String strExists = ResultSetUtils.getValue(theRs, "dExists");
				String strAuthor = ResultSetUtils.getValue(theRs,"dDocAuthor");
				String strOwner = ResultSetUtils.getValue(theRs,"dCollectionOwner");
				UserData ud = ((Service)getObject()).getUserData();
				if(ud != null)
				{
					// A row with neither a security group nor an account is visible to any user,
					// and so is a row whose author or collection owner matches the user name,
					// compared ignoring case.
					if((strSecurity == null || strSecurity.length() == 0) &&
					   (strAccount == null || strAccount.length() == 0))
					   strExists = "1";
					if((strAuthor != null && strAuthor.equalsIgnoreCase(ud.m_name)) ||
						(strOwner != null && strOwner.equalsIgnoreCase(ud.m_name)))
						strExists = "1";

					return strExists;
				}
				else
					return "1";
			}

			public void getField(ResultSet theRs, FieldInfo fi)
			{
				theRs.getFieldInfo(getName(), fi);
				fi.m_name = getName();
			}
		};

		rsw.addColumnOverride("dExists", c);

		c = new Column("dRead", m_service)
		{
			public String getStringValue(ResultSet theRs, int row)
			{
				String strSecurity = ResultSetUtils.getValue(theRs, "dSecurityGroup");
				String strAccount = ResultSetUtils.getValue(theRs, "dAccount");
				String strRead = ResultSetUtils.getValue(theRs, "dRead");
				String strAuthor = ResultSetUtils.getValue(theRs,"dDocAuthor");
				String strOwner = ResultSetUtils.getValue(theRs,"dCollectionOwner");
				UserData ud = ((Service)getObject()).getUserData();
				if(ud != null)
				{
					if((strSecurity == null || strSecurity.length() == 0) &&
					   (strAccount == null || strAccount.length() == 0))
					   strRead = "1";
					if((strAuthor != null && strAuthor.equalsIgnoreCase(ud.m_name)) ||
						(strOwner != null && strOwner.equalsIgnoreCase(ud.m_name)))
						strRead = "1";

					return strRead;
				}
				else
					return "1";
			}

			public void getField(ResultSet theRs, FieldInfo fi)
			{
				theRs.getFieldInfo(getName(), fi);
				fi.m_name = getName();
			}
		};
		rsw.addColumnOverride("dRead", c);

		c = new Column("dWrite", m_service)
		{
			public String getStringValue(ResultSet theRs, int row)
			{
				String strSecurity = ResultSetUtils.getValue(theRs, "dSecurityGroup");
				String strAccount = ResultSetUtils.getValue(theRs, "dAccount");
				String strWrite = ResultSetUtils.getValue(theRs, "dWrite");
				String strAuthor = ResultSetUtils.getValue(theRs,"dDocAuthor");
				String strOwner = ResultSetUtils.getValue(theRs,"dCollectionOwner");
				String strAdmin = ResultSetUtils.getValue(theRs, "dAdmin");
				// An admin value of "1" returns the stored write value unchanged, skipping every
				// owner and author rule below.
				if(strAdmin.equals("1")) return strWrite;
				UserData ud = ((Service)getObject()).getUserData();
				if(ud != null)
				{

					// Author or owner match grants write before the contributor check, so the
					// owner of a collection can write even without contributor rights anywhere.
					if((strAuthor != null && strAuthor.equalsIgnoreCase(ud.m_name)) ||
						(strOwner != null && strOwner.equalsIgnoreCase(ud.m_name)))
						return "1";
					try
					{
						// A failure of the contributor check is ignored and falls through to the
						// rules below instead of denying write.
						if(!isContributorToAnything()) return "0";
					}catch(Exception ignore) {}
					// A row with no security group, no account and no owner is writable by any
					// contributor.
					if((strSecurity == null || strSecurity.length() == 0) &&
					   (strAccount == null || strAccount.length() == 0) &&
					   (strOwner == null || strOwner.length() == 0))
					   return "1";

					// A row with no security group or account but owned by someone else loses a
					// stored write of "1".
					if((strSecurity == null || strSecurity.length() == 0) &&
					   (strAccount == null || strAccount.length() == 0) &&
  		  		 (strOwner == null || !strOwner.equalsIgnoreCase(ud.m_name)) &&
						 strWrite.equals("1"))
						strWrite = "0";


						return strWrite;
				}
				else
					return "1";
			}

			public void getField(ResultSet theRs, FieldInfo fi)
			{
				theRs.getFieldInfo(getName(), fi);
				fi.m_name = getName();
			}
		};
		rsw.addColumnOverride("dWrite", c);

		c = new Column("dDelete", m_service)
		{
			public String getStringValue(ResultSet theRs, int row)
			{
				String strSecurity = ResultSetUtils.getValue(theRs, "dSecurityGroup");
				String strAccount = ResultSetUtils.getValue(theRs, "dAccount");
				String strDelete = ResultSetUtils.getValue(theRs, "dDelete");
				String strAuthor = ResultSetUtils.getValue(theRs,"dDocAuthor");
				String strOwner = ResultSetUtils.getValue(theRs,"dCollectionOwner");
				String strAdmin = ResultSetUtils.getValue(theRs, "dAdmin");
				if(strAdmin.equals("1")) return strDelete;
				UserData ud = ((Service)getObject()).getUserData();
				if(ud != null)
				{
					if((strAuthor != null && strAuthor.equalsIgnoreCase(ud.m_name)) ||
						(strOwner != null && strOwner.equalsIgnoreCase(ud.m_name)))
						return "1";
					// Delete follows the same order as write but without the contributor check.
					if((strSecurity == null || strSecurity.length() == 0) &&
					   (strAccount == null || strAccount.length() == 0) &&
					   (strOwner == null || strOwner.length() == 0))
					   return "1";

					if((strSecurity == null || strSecurity.length() == 0) &&
					   (strAccount == null || strAccount.length() == 0) &&
					   (strOwner == null || !strOwner.equalsIgnoreCase(ud.m_name)) &&
						 strDelete.equals("1"))
						strDelete = "0";

					return strDelete;
				}
				else
					return "1";
			}

			public void getField(ResultSet theRs, FieldInfo fi)
			{
				theRs.getFieldInfo(getName(), fi);
				fi.m_name = getName();
			}
		};
		rsw.addColumnOverride("dDelete", c);

		c = new Column("dAdmin", m_service)
		{
			public String getStringValue(ResultSet theRs, int row)
			{
				String strSecurity = ResultSetUtils.getValue(theRs, "dSecurityGroup");
				String strAccount = ResultSetUtils.getValue(theRs, "dAccount");
				String strAdmin = ResultSetUtils.getValue(theRs, "dAdmin");
				String strAuthor = ResultSetUtils.getValue(theRs,"dDocAuthor");
				String strOwner = ResultSetUtils.getValue(theRs,"dCollectionOwner");
				// Admin is never revoked once the row already holds "1"; the later reset to "0"
				// can only apply to a value that was not "1" at this point.
				if(strAdmin.equals("1")) return "1";
				UserData ud = ((Service)getObject()).getUserData();
				if(ud != null)
				{
					if((strAuthor != null && strAuthor.equalsIgnoreCase(ud.m_name)) ||
						(strOwner != null && strOwner.equalsIgnoreCase(ud.m_name)))
						return "1";
					if((strSecurity == null || strSecurity.length() == 0) &&
					   (strAccount == null || strAccount.length() == 0) &&
					   (strOwner == null || strOwner.length() == 0))
					   return "1";

					if((strSecurity == null || strSecurity.length() == 0) &&
					   (strAccount == null || strAccount.length() == 0) &&
					   (strOwner == null || !strOwner.equalsIgnoreCase(ud.m_name)) &&
						 strAdmin.equals("1"))
						strAdmin = "0";

					return strAdmin;
				}
				else
					return "1";
			}

			public void getField(ResultSet theRs, FieldInfo fi)
			{
				theRs.getFieldInfo(getName(), fi);
				fi.m_name = getName();
			}
		};
		rsw.addColumnOverride("dAdmin", c);

		ResultSetRow r = new ResultSetRow(){
			public boolean contains(ResultSet theRs)
			{
				String str = ResultSetUtils.getValue(theRs, "dExists");
				return str.equals("1");
			}
		};

		rsw.addFilterRow(r);
		return rsw;
	}

	public void refreshed(CollectionStructure col)
	{
		try
		{
			// The root is fetched with true before refreshing every collection, whichever
			// collection was passed in.
			CollectionStructure root = this.getRootCollection(true);
			if(root != null)
				root.refreshAllEx();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public void setUpdateState() throws DataException
	{
		// Marking a content update: dStatus becomes GENWWW and IsUpdate is set to "1".
		m_binder.putLocal("dStatus", "GENWWW");

		String state = m_binder.get("dReleaseState");
		// O and N become N, E stays E, everything else becomes U
		if(state.equals("O") || state.equals("N"))
			state = "N";
		else
			if(state.equals("E"))
				state = "E";
			else
				state = "U";
		m_binder.putLocal("IsUpdate", "1");
		m_binder.putLocal("dReleaseState", state);
	}

	/**
	 * Loads the standard security permissions read, write, delete, and admin for
	 * the specified collection.  This will result in local binder fields
	 * <code>canReadCollection</code>, <code>canWriteCollection</code>, <code>canDeleteCollection</code>
	 * and <code>canAdminCollection</code> being set.
	 * @throws ServiceException
	 * @throws DataException
	 */
	public void loadCollectionPermissions() throws ServiceException, DataException
	{
		// Each flag is "1" or "0" from the matching check on the specified collection.
		CollectionStructure col = getSpecifiedCollection();
		m_binder.putLocal("canReadCollection", col.canRead(this)?"1":"0");
		m_binder.putLocal("canWriteCollection", col.canWrite(this)?"1":"0");
		m_binder.putLocal("canDeleteCollection", col.canDelete(this)?"1":"0");
		m_binder.putLocal("canAdminCollection", col.canAdmin(this)?"1":"0");
	}

	public void flushAll() throws ServiceException, DataException
	{
		// Same two trees as updateStructure, but with a full refresh.
		CollectionStructure rootCollection = (CollectionStructure) SharedObjects.getObject("collections", "rootCollection");
		if(rootCollection != null)
			rootCollection.refreshAll(this);

		rootCollection = (CollectionStructure) SharedObjects.getObject("collections", "rootCollectionWebView");
		if(rootCollection != null)
			rootCollection.refreshAll(this);
	}

	public void speedTest() throws ServiceException, DataException
	{
		m_binder.putLocal("hasCollectionID","true");
		m_binder.putLocal("dCollectionID","1327");
		loadContentInCollection();
		ResultSet rs = m_binder.getResultSet("CONTENTS");
		DataResultSet drs = new DataResultSet();
		drs.copy(rs);

		// The copy is grown by merging the same rows 1000 times to time copying, the security
		// wrapper and per-row access checks.
		for(int i = 0; i < 1000; i++)
			drs.merge(null, rs, false);

		long nStart = System.currentTimeMillis();
		DataResultSet drs2 = new DataResultSet();
		drs2.copy(drs);
		long nEnd = System.currentTimeMillis() - nStart;
		System.out.println("time1 " + nEnd);
		nStart = System.currentTimeMillis();
		ResultSetWrapper rsw = new ResultSetWrapper(drs2);
		ResultSet rsw2 = super.addSecurity(rsw, isWebView(), false);
		DataResultSet drs3 = new DataResultSet();
		drs3.copy(rsw2);
		nEnd = System.currentTimeMillis() - nStart;
		System.out.println("time2 " + nEnd);
		nStart = System.currentTimeMillis();
		drs2.first();
		do
		{
			m_service.checkAccess(getSecurityBinder(drs2), drs2, 1);
		}while(drs2.next());
		nEnd = System.currentTimeMillis() - nStart;
		System.out.println("time3 " + nEnd);

	}

	public static Object idcVersionInfo(java.lang.Object param)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 65024 $";
	}

}
