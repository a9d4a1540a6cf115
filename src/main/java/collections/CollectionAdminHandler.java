/*
 * Administers a folder ("collection") layer over a content server's documents. The constructor
 * seeds default environment settings and registers a single refresh-event listener for the class.
 * A shared admin configuration binder, backed by collectionadminconfig.hda, is read through
 * loadAdminConfig and written through saveAdminConfig; the two share one lock and re-notify other
 * readers on save. Default query folders, meta layout and limits are built lazily: from the shared
 * table, else from the file, else from hard-coded defaults that are then saved. Schema methods
 * compare document metadata fields with the ColMeta table and alter it. The security-clause
 * helpers briefly clear the request's local data to ask the service for where clauses.
 */
package collections;

import intradoc.common.FileUtils;
import intradoc.common.LocaleResources;
import intradoc.common.LocaleUtils;
import intradoc.common.ServiceException;
import intradoc.common.StringUtils;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.FieldInfo;
import intradoc.data.PropParameters;
import intradoc.data.ResultSet;
import intradoc.data.ResultSetUtils;
import intradoc.data.Workspace;
import intradoc.resource.ResourceUtils;
import intradoc.server.Service;
import intradoc.server.SubjectCallbackAdapter;
import intradoc.server.SubjectManager;
import intradoc.shared.DocFieldUtils;
import intradoc.shared.MetaFieldData;
import intradoc.shared.SharedObjects;
import intradoc.shared.UserData;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Abstract base: getRootCollection(), loadContentInCollection and both addSecurity overloads
 * return null here, so a subclass supplies the live root, content loading and result filtering.
 */
public abstract class CollectionAdminHandler extends CollectionServiceHandler
{
  /**
   * Table of per-collection metadata, keyed by dCollectionID; its non-system columns are kept in
   * line with document meta fields by the sync and update methods below.
   */
  public static final String m_collectionMetaTable = "ColMeta";
  public static final String m_collectionsTable = "Collections";
  public static final String m_LinksTable = "Links";
  public static boolean m_bVirtualfs = false;

  /**
   * Writes into the shared environment only when the key is absent, so a configured value wins;
   * e.g. an existing CollectionLogging=false stays false and "true" is not applied.
   */
  public void setDefaultConfig(String strKey, String strValue)
  {
    Properties env = SharedObjects.getEnvironment();
    if (env.getProperty(strKey) == null)
      env.put(strKey,strValue);
  }

  /**
   * bEvent is static and is only read or set while holding the lock on initial, so the Refresh
   * listener is added once per loaded class even with concurrent constructors.
   */
  static boolean bEvent = false;
  static Object initial = new Object();

  /**
   * Every construction reapplies the defaults, which leaves existing keys alone; only the first
   * construction goes on to register the listener.
   */
  public CollectionAdminHandler() throws ServiceException, DataException
  {
    if (isDebug())
      System.out.println("Active "+CollectionStructure.getNumActive());

    // The lock makes the check-then-register on bEvent atomic; without it two first requests could
    // both add a listener and each event would be handled twice.
    synchronized(initial)
    {
      setDefaultConfig("CollectionCopyEnabled","false");
      setDefaultConfig("CollectionDynamicInherit","false");
      setDefaultConfig("CollectionPropagateCollections","true");
      setDefaultConfig("CollectionAllowPropagateFromInhibited","true");
      setDefaultConfig("ExploreStandardLook","true");
      setDefaultConfig("CollectionLogging","true");
      setDefaultConfig("CollectionNestedDelete","true");

      // The defaults above run before this early return, so they are in place however many
      // handlers have been created.
      if (bEvent)
        return;

      // Listener for Refresh events: value 0 is the action and value 1 an optional numeric
      // collection ID. Each event builds its own service and handler rather than using the
      // instance that registered it.
      EventCallback ec = new EventCallback()
      {
        public void onEvent(Event e)
        {
          try
          {
            Service service = HelperHandler.createService();
            CollectionUserHandler cuh =
                CollectionHelper.getCollectionHandler(service);
            // Skips the event when there is no workspace or the ColMeta table has not been created
            // yet, so events arriving before the tables exist do nothing.
            if (cuh.getWorkspace() == null ||
                !HelperHandler.doesTableExist(cuh.getWorkspace(),
                                              m_collectionMetaTable))
              return;
            if (cuh == null)
              return;
            CollectionStructure col = cuh.getRootCollection();
            if (col == null)
              return;

            String strAction = e.getValue(0);
            String strID = e.getValue(1);

            CollectionStructure target = null;

            if (strAction == null)
              return;

            // A non-numeric ID makes Integer.valueOf throw NumberFormatException; the catch below
            // prints it and the event is dropped. An ID with no matching collection leaves target
            // null.
            if (strID != null)
              target = col.getByIDIfExists(cuh,Integer.valueOf(strID).intValue());

            // RefreshAll and RefreshAllContent act on the whole tree from the root and ignore the
            // ID; the three single-target actions run only when the ID resolved to an existing
            // collection, and any other action string does nothing.
            if (strAction.equals("RefreshAll"))
              col.refreshAllEx();
            else if (strAction.equals("RefreshAllContent"))
              col.refreshAllContentEx(cuh);
            else if (target != null)
            {
              if (strAction.equals("RefreshSingle"))
                target.refreshEx(cuh);
              else if (strAction.equals("RefreshContentSingle"))
                target.refreshContentEx(cuh);
              else if (strAction.equals("RefreshCollectionsSingle"))
                target.refreshCollectionsEx(cuh);
            }
          }
          catch (Exception ex)
          {
            // Exceptions are printed and not rethrown, so a failed refresh does not propagate back
            // to the event source.
            ex.printStackTrace();
          }
        }
      };
      EventManager.addListener("Refresh",ec);

      bEvent = true;
    }
  }

  public boolean isCached()
  {
    return SharedObjects.getEnvValueAsBoolean("CollectionUseCache",false);
  }

  protected boolean isSystemLocked()
  {
    return SharedObjects.getEnvValueAsBoolean("CollectionSystemLocked",false);
  }

  public static boolean m_bRunOncePerInstance = false;

  /**
   * Base initialisation runs first, then DocFieldUtils assigns document field types on the request
   * binder m_binder.
   */
  public void init(Service service) throws ServiceException, DataException
  {
    super.init(service);
    DocFieldUtils.setFieldTypes(m_binder);
  }

 /**
  * Reruns QmetaFieldInfo and publishes a copy as the shared MetaFieldInfo table; the copy into a
  * DataResultSet holds the rows in memory so the table can be shared after the query result is
  * gone.
  */
 public static void resetMetadata(Workspace ws) throws DataException
 {
   ResultSet rs = ws.createResultSet("QmetaFieldInfo", null);

   DataResultSet drs = new DataResultSet();
   drs.copy(rs);

   SharedObjects.putTable("MetaFieldInfo", drs);
  }

  /**
   * Callback adapter that carries a workspace, so a later refresh can re-query metadata without a
   * service.
   */
  static class SubjectCallbackWorkspaceAdapter extends SubjectCallbackAdapter
  {
    public Workspace m_workspace;

    public void setWorkspace(Workspace ws)
    {
      m_workspace = ws;
    }
  }

  /**
   * Loads metadata right away, then registers a databaseupdate callback so a later notification,
   * such as the one updateCollectionMetaTableDesign sends, reloads it.
   */
  public static void primeMeta(Workspace ws) throws DataException
  {
    resetMetadata(ws);

    SubjectCallbackWorkspaceAdapter sc = new SubjectCallbackWorkspaceAdapter()
    {
      public void refresh(String subject) throws DataException, ServiceException
      {
        // Prints a notice instead of querying when no workspace was stored; setWorkspace fills it
        // just after construction.
        if (m_workspace != null)
          resetMetadata(ws);
        else
          System.out.println("no workspace!");
      }
    };
    sc.setWorkspace(ws);

    SubjectManager.registerCallback("databaseupdate",sc);
  }

  /**
   * Lookup order is the request's exploreStyle, then the environment's exploreStyle, then
   * "virtualfs"; the result is never null.
   */
  protected String getStyle()
  {
    String strStyle = m_binder.getLocal("exploreStyle");
    if (strStyle == null)
    {
      strStyle = SharedObjects.getEnvironmentValue("exploreStyle");
      if (strStyle == null)
        strStyle = "virtualfs";
    }

    return strStyle;
  }

  /**
   * The three flags are removed first so a reused binder does not keep flags from an earlier call.
   * Example: style "advanced" gives only hasQueryBased=true; style "virtualfs" gives
   * hasHierarchicalBased=true plus the other two only when the collection tree contains such
   * collections; an unknown style sets none.
   */
  public void setHasTypes() throws DataException, ServiceException
  {
    m_binder.removeLocal("hasDynamicBased");
    m_binder.removeLocal("hasQueryBased");
    m_binder.removeLocal("hasHierarchicalBased");

    if (getStyle().equals("basic"))
      m_binder.putLocal("hasDynamicBased","true");
    else if (getStyle().equals("virtualfs"))
    {
      if (CollectionStructure.hasDynamicBased(this))
        m_binder.putLocal("hasDynamicBased","true");
    }

    if (getStyle().equals("advanced"))
      m_binder.putLocal("hasQueryBased","true");
    else if (getStyle().equals("virtualfs"))
    {
      if (CollectionStructure.hasQueryBased(this))
        m_binder.putLocal("hasQueryBased","true");
    }

    if (getStyle().equals("virtualfs"))
      m_binder.putLocal("hasHierarchicalBased","true");
  }

  /**
   * Debug output is off unless CollectionDebug parses as true.
   */
  protected static boolean isDebug()
  {
    return getBool(SharedObjects.getEnvironmentValue("CollectionDebug"),false);
  }

  protected boolean isDynamicInherit()
  {
    return getBool(SharedObjects.getEnvironmentValue("CollectionDynamicInherit"),
                   false);
  }

  /**
   * The true fallback is reached only when the key is missing; the constructor seeds
   * CollectionCopyEnabled as "false", so after construction copy is off unless configured on.
   */
  protected boolean isCopyEnabled()
  {
    return getBool(SharedObjects.getEnvironmentValue("CollectionCopyEnabled"),
                   true);
  }

  protected boolean isMoveEnabled()
  {
    return getBool(SharedObjects.getEnvironmentValue("CollectionMoveEnabled"),
                   true);
  }

  protected boolean isDeleteEnabled()
  {
    return getBool(SharedObjects.getEnvironmentValue("CollectionDeleteEnabled"),
                   true);
  }

  /**
   * Static so the static getForceFolderSecurityMeta can consult it.
   */
  protected static  boolean isForceSecurityEnabled()
  {
    return getBool(SharedObjects.getEnvironmentValue("CollectionForceFolderSecurityEnabled"),
                   false);
  }

  public String getCollectionHierarchyMeta()
  {
    return getHierarchyMeta();
  }

  /**
   * Name of the document field that holds a document's collection ID: xCollectionID unless
   * CollectionMeta is configured.
   */
  protected static String getHierarchyMeta()
  {
    String meta = SharedObjects.getEnvironmentValue("CollectionMeta");
    if (meta == null)
      return "xCollectionID";
    return meta;
  }

  /**
   * This and the similar meta-name getters below return null when their key is unset;
   * getMetaMapping treats null as "no mapping" for the hidden and read-only fields.
   */
  protected String getInhibitUpdateMeta()
  {
    String meta = SharedObjects.getEnvironmentValue("CollectionInhibitUpdateMeta");
    return meta;
  }

  protected String getStructuredMeta()
  {
    String meta = SharedObjects.getEnvironmentValue(
        "CollectionStructuredMeta");
    return meta;
  }

  protected String getReadOnlyMeta()
  {
    String meta = SharedObjects.getEnvironmentValue(
        "CollectionReadOnlyMeta");
    return meta;
  }

  protected String getHiddenMeta()
  {
    String meta = SharedObjects.getEnvironmentValue("CollectionHiddenMeta");
    return meta;
  }

  /**
   * Returns null unless force-folder-security is enabled, so configuring the meta name alone has
   * no effect.
   */
  static String getForceFolderSecurityMeta()
  {
    if (!isForceSecurityEnabled())
      return null;
    String meta = SharedObjects.getEnvironmentValue(
        "CollectionForceFolderSecurityMeta");
    return meta;
  }

  protected String getTrashDeleterMeta()
  {
    String meta = SharedObjects.getEnvironmentValue("CollectionTrashDeleter");
    return meta;
  }

  protected String getTrashDeleteDateMeta()
  {
    String meta = SharedObjects.getEnvironmentValue(
        "CollectionTrashDeleteDate");
    return meta;
  }

  protected String getTrashDeleteLocationMeta()
  {
    String meta = SharedObjects.getEnvironmentValue(
        "CollectionTrashDeleteLocation");
    return meta;
  }

  protected String getTrashDeleteOldName()
  {
    String meta = SharedObjects.getEnvironmentValue(
        "CollectionTrashDeleteOldName");
    return meta;
  }

  protected String getWebDAVServerMeta()
  {
    String server = SharedObjects.getEnvironmentValue("CollectionWebDAVServer");
    return server;
  }

  /**
   * Publishes the collection ID field name into the request binder as collectionIDMeta.
   */
  public void getCollectionIDMeta()
  {
    m_binder.putLocal("collectionIDMeta", getHierarchyMeta());
  }

  /**
   * Builds a fresh table from virtual property names (ishidden, isreadonly) to converters for the
   * configured document fields, and echoes each configured name into the binder on every call.
   * Example: CollectionHiddenMeta=xHidden gives ishidden mapped to an INT conversion of xHidden.
   * The trash location is echoed but not mapped. The table is empty when nothing is configured.
   */
  protected Hashtable getMetaMapping() throws ServiceException, DataException
  {
    Hashtable p = new Hashtable();
    String strHidden = getHiddenMeta();
    if (strHidden != null)
    {
      m_binder.putLocal("hiddenMeta", strHidden);
      p.put("ishidden", new MetaConvert(strHidden, FieldInfo.INT));
    }
    String strReadOnly = getReadOnlyMeta();
    if (strReadOnly != null)
    {
      m_binder.putLocal("readOnlyMeta", strReadOnly);
      p.put("isreadonly", new MetaConvert(strReadOnly, FieldInfo.INT));
    }
    String strLocation = getTrashDeleteLocationMeta();
    if (strLocation != null)
    {
      m_binder.putLocal("trashLocationMeta", strLocation);
    }

    return p;
  }

  /**
   * Computes one virtual column value for the current row of rs from the given converter. The
   * special cases are picked by target name first, then by whether the source field is the hidden
   * field; every other field returns the plain converted value.
   */
  protected String getStandardProperties(MetaConvert mc, ResultSet rs)
  {
    // isfolder is the inverse of the converted value: "0" gives "1" and any other value gives "0".
    if (mc.getTargetName().equals("isfolder"))
    {
      String reverse = mc.convert(ResultSetUtils.getValue(rs, mc.getName()));
      if (reverse.equals("0"))
        return "1";
      else
        return "0";
    }
    // iscollection is "1" whenever the row has a dCollectionName value, whatever that value is.
    if (mc.getTargetName().equals("iscollection"))
    {
      String collectionname = ResultSetUtils.getValue(rs, "dCollectionName");
      if (collectionname != null)
        return "1";
      else
        return "0";
    }
    String strRet = mc.convert(ResultSetUtils.getValue(rs, mc.getName()));
    // For the hidden field, "1" is returned when the raw value parses true, or when the request
    // sets displayDisabled and the converted value is "0"; otherwise the converted value passes
    // through unchanged.
    if (mc.getName().equals(getHiddenMeta()))
    {
      String hidden = ResultSetUtils.getValue(rs, mc.getName());
      if ( (isDisplayDisabled() && strRet != null && strRet.equals("0")) ||
          (hidden != null && getBool(hidden)))
        return "1";
      else
        return strRet;
    }
    else
      return strRet;
  }

  /**
   * Exposes the mapping as result set METAMAPPING with columns type and name, e.g. row (ishidden,
   * xHidden). Row order follows Hashtable key enumeration, which is unspecified.
   */
  public void loadMetaMapping() throws ServiceException, DataException
  {
    String[] fields =
    {
      "type", "name"
    };
    DataResultSet drs = new DataResultSet(fields);

    Vector row = null;

    Hashtable p = getMetaMapping();
    Enumeration e = p.keys();
    while (e.hasMoreElements())
    {
      String key = (String) e.nextElement();
      MetaConvert value = (MetaConvert) p.get(key);
      row = new Vector();
      row.addElement(key);
      row.addElement(value.getName());
      drs.addRow(row);
    }
    m_binder.addResultSet("METAMAPPING", drs);
  }

  /**
   * Wraps theRs and adds one computed column per mapping key; each cell is produced when read, by
   * calling getStandardProperties with that column's converter and the wrapped row.
   */
  protected ResultSet mapResultSetColumns(ResultSet theRs) throws
      ServiceException, DataException
  {
    ResultSetWrapper rsw = new ResultSetWrapper(theRs);

    Hashtable p = getMetaMapping();

    Enumeration e = p.keys();
    while (e.hasMoreElements())
    {
      final String key = (String) e.nextElement();
      MetaConvert value = (MetaConvert) p.get(key);

      // The converter is stored as the column's object and fetched back with getObject() inside
      // getStringValue.
      Column column = new Column(key, value)
      {
        public String getStringValue(ResultSet rs, int row)
        {
          String strValue = getStandardProperties( (MetaConvert) getObject(),
                                                  rs);
          return strValue;
        }
      };

      rsw.addColumn(column);
    }

    return rsw;
  }

  /**
   * Mutates and returns the same Properties: for each mapping whose source field is present, the
   * virtual key is added with the converted value. Example: xHidden=1 in meta adds ishidden with
   * the INT conversion of "1"; when the source field is absent nothing is added.
   */
  protected Properties mapMeta(Properties meta) throws ServiceException, DataException
  {
     Hashtable p = getMetaMapping();
     Enumeration e = p.keys();

     while (e.hasMoreElements())
     {
     String key = (String)e.nextElement();
     MetaConvert value = (MetaConvert)p.get(key);
     String curvalue = meta.getProperty(value.getName());
     if (curvalue != null)
     meta.put(key,value.convert(curvalue));
     }

     return meta;
   }

  /**
   * On a miss the shared metadata is reloaded from the database and checked again, so a field
   * created after startup is found; primeMeta also registers its databaseupdate callback again on
   * each miss.
   */
  protected boolean doesMetaExist(String meta) throws ServiceException,
      DataException
  {
    if (!isMeta(meta))
    {
      primeMeta(m_service.getWorkspace());

      if (!isMeta(meta))
        return false;
    }

    return true;
  }

  protected void verifyMeta(String meta) throws ServiceException, DataException
  {
    if (!doesMetaExist(meta))
      m_service.createServiceException(null, LocaleUtils.encodeMessage(
          "csCollectionMetaFieldNotDefined", null, meta));
  }

  public void verifyVirtualFS()
  {
  }

  public void createVirtualFS()
  {
  }

  /**
   * Uses the subclass's root; the base getRootCollection() returns null.
   */
  public void verifyDefaultFolders() throws ServiceException, DataException
  {
    CollectionStructure root = getRootCollection();
    verifyDefaultFolders(root);
  }

  /**
   * Ensures three marked children under root: TRASH, HIERARCHY ROOT and QUERY ROOT. Lookup is by
   * mark rather than by name, so a folder whose localized name differs is still matched; a missing
   * one is created with a localized name, marked, and written through forceSettings and forceMeta.
   */
  public void verifyDefaultFolders(CollectionStructure root) throws
      ServiceException, DataException
  {
    // Every new default folder gets sysadmin as dCollectionOwner, passed through getDatabaseStyle
    // into its stored meta.
    Properties p = new Properties();
    p.put("dCollectionOwner", "sysadmin");

    CollectionStructure trash = root.getMarked(this, "TRASH");
    if (trash == null)
    {
      trash = root.forceChild(this,
                              LocaleResources.localizeMessage("!csCollectionTrash",
          m_service), CollectionStructure.HIERARCHY_COLLECTION, null, false);
      trash.setMark(this, "TRASH");
      trash.forceSettings(this, false);
      trash.forceMeta(this, getDatabaseStyle(p), false);
    }

    CollectionStructure hierarchy = root.getMarked(this, "HIERARCHY ROOT");
    if (hierarchy == null)
    {
      hierarchy = root.forceChild(this,
                                  LocaleResources.localizeMessage("!csCollectionMyContentServerFolders",
          m_service), CollectionStructure.HIERARCHY_COLLECTION, null, false);
      hierarchy.setMark(this, "HIERARCHY ROOT");
      hierarchy.forceSettings(this, false);
      hierarchy.forceMeta(this, getDatabaseStyle(p), false);
    }

    CollectionStructure query = root.getMarked(this, "QUERY ROOT");
    if (query == null)
    {
      query = root.forceChild(this,
                              LocaleResources.localizeMessage("!csCollectionMyQueryFolders",
          m_service), CollectionStructure.QUERY_BASED_COLLECTION, null, false);
      query.setMark(this, "QUERY ROOT");
      // The query root is created disabled, unlike the trash and hierarchy roots.
      query.setEnable(false);
      query.forceSettings(this, false);
      query.forceMeta(this, getDatabaseStyle(p), false);
    }
  }

  /**
   * Builds a fresh in-memory root named "root" with ID 0 and ensures the three default folders
   * under it.
   */
  public void addStandardCollections() throws ServiceException, DataException
  {
    CollectionStructure cs = new CollectionStructure(this, "root", CollectionStructure.HIERARCHY_COLLECTION, 0);
    verifyDefaultFolders(cs);
  }

  /**
   * Adds every non-system document meta column to ColMeta. The change and delete lists stay empty,
   * so this never changes or drops columns; keys are dCollectionID.
   */
  public void copyCollectionMetaTable() throws DataException
  {
    ResultSet rs = m_workspace.createResultSet("QmetaFieldInfo", null);

    Vector delFieldsNames = new Vector();
    Vector addFields = new Vector();
    Vector changeFields = new Vector();

    for (int i = 0; i < rs.getNumFields(); i++)
    {
      String name = rs.getFieldName(i);
      // Only a lowercase "d" counts as the system prefix here, whereas syncCollectionMetaTable
      // lowercases names first and so also treats "D" as one.
      if (!name.startsWith("d"))
      {
        FieldInfo fi = new FieldInfo();
        rs.getIndexFieldInfo(i, fi);
        addFields.addElement(fi);
      }
    }

    // Replace previous collection meta table.///
    updateCollectionMetaTableDesign(m_service.getWorkspace(),
                                    m_collectionMetaTable, new String[]
                                    {
                                    "dCollectionID"}, addFields, changeFields,
                                    delFieldsNames);
  }

  /**
   * Two-way comparison by case-insensitive column name that skips system fields (names starting
   * with d or D). Example: doc field xColor typed text while ColMeta has xcolor typed int gives a
   * change; xRegion only in doc meta gives an add; xOld only in ColMeta gives a delete. Returns at
   * once when ColMeta does not exist.
   */
  public static void syncCollectionMetaTable(Workspace ws)
      throws DataException
  {
    if (!HelperHandler.doesTableExist(ws, m_collectionMetaTable))
      return;

    ResultSet rs = ws.createResultSet("QmetaFieldInfo", null);

    DataResultSet docmetars = new DataResultSet();
    docmetars.copy(rs);

    // Only the column definitions of this result are used, through getNumFields and
    // getIndexFieldInfo; its rows are never read.
    ResultSet colmetars = ws.createResultSet("QcollectionMetaFieldInfo", null);

    Vector deleteFields = new Vector();
    Vector addFields = new Vector();
    Vector changeFields = new Vector();

    for (int i = 0; i < docmetars.getNumFields(); i++)
    {
      FieldInfo fi = new FieldInfo();
      docmetars.getIndexFieldInfo(i, fi);
      String name = docmetars.getFieldName(i);
      if (!name.toLowerCase().startsWith("d"))
      {
        boolean bFound = false;
        for (int j = 0; j < colmetars.getNumFields(); j++)
        {
          String colname = colmetars.getFieldName(j);
          if (colname.equalsIgnoreCase(name))
          {
            FieldInfo colfi = new FieldInfo();
            colmetars.getIndexFieldInfo(j, colfi);
            // A type difference queues the document field's FieldInfo, so the changed column takes
            // the document side's type.
            if (colfi.m_type != fi.m_type)
              changeFields.addElement(fi);

            bFound = true;
            break;
          }
        }
        if (!bFound)
          addFields.addElement(fi);
      }
    }

    // Second pass, in the other direction, collects ColMeta columns that no longer exist as
    // document fields.
    for (int i = 0; i < colmetars.getNumFields(); i++)
    {
      String name = colmetars.getFieldName(i);
      if (!name.toLowerCase().startsWith("d"))
      {
        boolean bFound = false;
        for (int j = 0; j < docmetars.getNumFields(); j++)
        {
          String docname = docmetars.getFieldName(j);
          if (docname.equalsIgnoreCase(name))
          {
            bFound = true;
            break;
          }
        }
        if (!bFound)
        {
          FieldInfo fi = new FieldInfo();
          colmetars.getIndexFieldInfo(i, fi);
          deleteFields.addElement(fi);
        }
      }
    }

    // Replace previous collection meta table.///
    updateCollectionMetaTableDesign(ws, m_collectionMetaTable,
                                    new String[]
                                    {"dCollectionID"}, addFields, changeFields,
                                    deleteFields);
  }

  /**
   * Compares the shared DocMetaDefinition with the request's MetaFieldInfo result set, then alters
   * ColMeta with the result; system fields are kept out of the delete list so their ColMeta
   * columns stay.
   */
  public void updateCollectionMetaTable() throws DataException
  {
    MetaFieldData mData = (MetaFieldData)SharedObjects.getTable(
        "DocMetaDefinition");
    ResultSet metaFields = m_binder.getResultSet("MetaFieldInfo");

    Vector addFields = new Vector();
    Vector changeFields = new Vector();
    Vector deleteFields = new Vector();

    mData.createDiffList(metaFields,
                         addFields, changeFields, deleteFields);

    for (int i = 0; i < deleteFields.size(); i++)
    {
      String field = ( (FieldInfo) deleteFields.elementAt(i)).m_name;
      if (field.startsWith("d") || field.startsWith("D"))
      {
        deleteFields.removeElementAt(i);
        // Stepping back after a removal re-examines the element that shifted into index i; without
        // it, two adjacent d-fields would leave the second one in the list.
        i--;
      }
    }

    // Replace previous collection meta table.///
    updateCollectionMetaTableDesign(m_service.getWorkspace(),
                                    m_collectionMetaTable,
                                    new String[] {"dCollectionID"}, addFields,
                                    changeFields, deleteFields);
  }

  /**
   * Notifies databaseupdate and reloads shared metadata, then flattens the three lists into
   * alterTable's add and drop arrays. A changed field appears in both: dropped by name and added
   * with its new FieldInfo. Example: adds [a1,a2], change [c1], delete [d1] give addInfo
   * [a1,a2,c1] and delStrs [d1,c1].
   */
  protected static void updateCollectionMetaTableDesign(Workspace ws,
      String tableName, String[] keys,
      Vector addFields, Vector changeFields,
      Vector delFields) throws DataException
  {
    SubjectManager.notifyChanged("databaseupdate");
    resetMetadata(ws);

    int nadd = addFields.size();
    int nchange = changeFields.size();
    int ndel = delFields.size();
    // Array sizes count changes on both sides, since each change fills one add slot and one drop
    // slot.
    FieldInfo[] addInfo = new FieldInfo[nadd + nchange];
    String[] delStrs = new String[nchange + ndel];
    int i;
    for (i = 0; i < nadd; i++)
    {
      addInfo[i] = (FieldInfo) addFields.elementAt(i);
    }
    for (i = 0; i < ndel; i++)
    {
      delStrs[i] = ( (FieldInfo) delFields.elementAt(i)).m_name;
    }
    for (i = 0; i < nchange; i++)
    {
      FieldInfo fi = (FieldInfo) changeFields.elementAt(i);
      addInfo[nadd + i] = fi;
      delStrs[ndel + i] = fi.m_name;
    }

    ws.alterTable(tableName, addInfo, delStrs, keys);
  }

  /**
   * Request keys that setCollectionAdminConfig copies into the admin config when settings are
   * saved.
   */
  private String[] getAdminConfigs()
  {
    String[] options =
    {
      "maxCollections", "maxContentPerCollection",
      "virtualCollectionMeta"
    };
    return options;
  }

  /**
   * Chooses the comparison kind from the field's type: text, memo and bigtext all count as text.
   * The checks are independent ifs, and a type matching none leaves the compare untyped.
   */
  protected MetaCompare getMetaCompare(String meta, String value) throws
      ServiceException, DataException
  {
    MetaCompare comp = new MetaCompare(meta, value);
    if (isOfType(meta, "text") || isOfType(meta, "memo") ||
        isOfType(meta, "bigtext"))
      comp.setText();
    if (isOfType(meta, "int"))
      comp.setInt();
    if (isOfType(meta, "date"))
      comp.setDate();

    return comp;
  }

  /**
   * The default comparison is an exact value: text uses Matches, while int and date use the value
   * as both bounds, e.g. 5 gives a range from 5 to 5.
   */
  protected MetaCompare primeDefaultMetaCompare(MetaCompare comp)
  {
    if (comp.isText())
      comp.setStringCompare("Matches", comp.getValue());
    if (comp.isInt())
      comp.setIntCompare(comp.getValue(), comp.getValue());
    if (comp.isDate())
      comp.setDateCompare(comp.getValue(), comp.getValue());

    return comp;
  }

  /**
   * Reads bounds from request keys formed from the field name, e.g. for dInDate the keys
   * compareBeforedInDate and compareAfterdInDate, and for a text field xNote the keys opxNote and
   * comparexNote. A missing key passes null.
   */
  protected MetaCompare primeMetaCompare(MetaCompare comp)
  {
    if (comp.isText())
      comp.setStringCompare(m_binder.getLocal("op" + comp.getName()),
                            m_binder.getLocal("compare" + comp.getName()));
    if (comp.isInt())
      comp.setIntCompare(m_binder.getLocal("compareLess" + comp.getName()),
                         m_binder.getLocal("compareGreater" + comp.getName()));
    if (comp.isDate())
      comp.setDateCompare(m_binder.getLocal("compareBefore" + comp.getName()),
                          m_binder.getLocal("compareAfter" + comp.getName()));

    return comp;
  }

  /**
   * Returns the default folder layout from the shared table, else from the
   * DefaultCollectionsStructure set in collectionadminconfig.hda, else builds, saves and returns a
   * generated layout. A set found in the file is returned directly without being put in the shared
   * table.
   */
  protected DataResultSet getDefaultCollections() throws ServiceException,
      DataException
  {
    DataResultSet drscollection = SharedObjects.getTable(
        "DefaultCollectionsStructure");
    if (drscollection == null || drscollection.isEmpty())
    {
      DataBinder db = new DataBinder();
      if (ResourceUtils.serializeDataBinder(getCollectionDir(),
                                            "collectionadminconfig.hda", db,
                                            false, false))
      {
        ResultSet drs = db.getResultSet("DefaultCollectionsStructure");
        if (drs != null)
          return (DataResultSet) db.getResultSet("DefaultCollectionsStructure");
      }

      // The generated layout has one query folder per document type, named by its description or
      // by the type when the description is blank; a second type with the same description is
      // skipped because the child already exists.
      CollectionStructure root = new CollectionStructure(this, "", CollectionStructure.HIERARCHY_COLLECTION, 0);

      ResultSet docTypes = m_workspace.createResultSet("QdocTypes", new PropParameters(new Properties()));
      if (docTypes != null && !docTypes.isEmpty())
      {
        // do/while so the current row is handled before next() moves on.
        do
        {
          String key = ResultSetUtils.getValue(docTypes, "dDocType");
          String desc = ResultSetUtils.getValue(docTypes, "dDescription");
          if (desc == null || desc.length() == 0)
            desc = key;
          if (root.getChild(this, desc) == null)
          {
            CollectionStructure col = new CollectionStructure(this, desc, CollectionStructure.QUERY_BASED_COLLECTION,
                root);
            col.addMeta(primeDefaultMetaCompare(getMetaCompare("dDocType", key)));
          }
        }
        while (docTypes.next());
      }

      // Content released within the last day
      MetaCompare comp = new MetaCompare("dInDate", "<$dateCurrent()$>");
      // Upper bound left null; the lower bound is the script text for one day back, stored as a
      // string rather than a computed date.
      comp.setDateCompare(null, "<$dateCurrent(-1)$>");
      (new CollectionStructure(this,
                               LocaleResources.
                               localizeMessage(
                                   "!csCollectionContentReleasedWithinTheDay",
                                   m_service),
                               CollectionStructure.QUERY_BASED_COLLECTION, root)).addMeta(comp);

      // Content authored by the current user
      comp = new MetaCompare("dDocAuthor", "<$dUser$>");
      // Matches against the current-user placeholder, stored unexpanded like the date above.
      comp.setStringCompare("Matches", "<$dUser$>");
      (new CollectionStructure(this,
                               LocaleResources.localizeMessage(
                                   "!csCollectionMyContent", m_service),
                               CollectionStructure.QUERY_BASED_COLLECTION, root)).addMeta(comp);
      // Query folder named "all" with no criteria added.
      new CollectionStructure(this, "all", CollectionStructure.QUERY_BASED_COLLECTION, root);

      // Serialises the tree and saves it through setDefaultCollections, which also fills the
      // shared table read back on the next line.
      setDefaultCollections(root.generateProperties(this));
      drscollection = SharedObjects.getTable(
          "DefaultCollectionsStructure");
    }
    return drscollection;
  }

  /**
   * Base returns null; subclasses supply the live root.
   */
  protected CollectionStructure getRootCollection() throws ServiceException,
      DataException
  {
    return null;
  }

  /**
   * Builds an empty root and stores rs's rows as m_adminCollection before root.loadQuery(this)
   * runs, so the query properties are set when it is called.
   */
  protected CollectionStructure getRootCollection(ResultSet rs) throws
      ServiceException, DataException
  {
    CollectionStructure root = new CollectionStructure(this, "", CollectionStructure.HIERARCHY_COLLECTION, 0);

    m_adminCollection = CollectionHelper.resultsetToProperties(rs);

    root.loadQuery(this);

    return root;
  }

  /**
   * The top-level default folders as a result set.
   */
  private ResultSet getDefaultRootCollections() throws ServiceException,
      DataException
  {
    CollectionStructure root = getDefaultRootCollection();

    return root.getChildrenAsResultSet(this);
  }

  /**
   * Same three-source lookup as getDefaultCollections. Values have the form "type,position"; the
   * generated fallback puts dDocType at collection position 0 and dDocName and dDocTitle at file
   * positions 0 and 1.
   */
  private DataResultSet getMetaConfig() throws ServiceException, DataException
  {
    DataResultSet drscollection = SharedObjects.getTable(
        "CollectionMetaConfig");
    if (drscollection == null || drscollection.isEmpty())
    {
      DataBinder db = new DataBinder();
      if (ResourceUtils.serializeDataBinder(getCollectionDir(),
                                            "collectionadminconfig.hda", db,
                                            false, false))
      {
        ResultSet drs = db.getResultSet("CollectionMetaConfig");
        if (drs != null)
          return (DataResultSet) db.getResultSet("CollectionMetaConfig");
      }

      // setMetaConfig keeps only names that getAllMeta knows about, so any of these three missing
      // from it are dropped.
      Properties p = new Properties();
      p.put("dDocType", "collection,0");
      p.put("dDocName", "file,0");
      p.put("dDocTitle", "file,1");
      setMetaConfig(p);
      drscollection = SharedObjects.getTable(
          "CollectionMetaConfig");
    }
    return drscollection;
  }

  public CollectionStructure getDefaultRootCollection() throws ServiceException,
      DataException
  {
    CollectionStructure root = getRootCollection(getDefaultCollections());

    return root;
  }

  /**
   * Removes the folder named by the request's oldcollection value, under removeFolder's rules, and
   * saves the tree.
   */
  public void removeDefaultCollection() throws ServiceException, DataException
  {
    CollectionStructure root = getDefaultRootCollection();

    removeFolder(root);
    setDefaultCollections(root.generateProperties(this));
  }

  /**
   * Fallback limits are 20 collections and 100 items per collection; setAdminConfig validates and
   * saves them before the shared table is reread.
   */
  private Properties getAdminConfig() throws ServiceException, DataException
  {
    DataResultSet drscollection = SharedObjects.getTable(
        "CollectionAdminConfig");
    if (drscollection == null || drscollection.isEmpty())
    {
      DataBinder db = new DataBinder();
      if (ResourceUtils.serializeDataBinder(getCollectionDir(),
                                            "collectionadminconfig.hda", db,
                                            false, false))
      {
        ResultSet drs = db.getResultSet("CollectionAdminConfig");
        if (drs != null)
          return CollectionHelper.resultsetToProperties(drs);
      }

      Properties p = new Properties();
      p.put("maxCollections", "20");
      p.put("maxContentPerCollection", "100");
      setAdminConfig(p);
      drscollection = SharedObjects.getTable(
          "CollectionAdminConfig");
    }
    return CollectionHelper.resultsetToProperties(drscollection);
  }

  /**
   * Fills request keys that are missing or empty from the static admin meta defaults; runs unless
   * CollectionSystemDefaultsEnabled is set false. Example: dSecurityGroup empty in the request and
   * Public in the defaults gives Public; a non-empty request value is kept.
   */
  public void fillInUndefinedMetaFromSystem()
      throws ServiceException, DataException
  {
    boolean bFill = getBool(SharedObjects.getEnvironmentValue(
        "CollectionSystemDefaultsEnabled"), true);

    if (bFill)
    {
      Properties p = getStaticAdminMetaConfig();
      Enumeration e = p.keys();
      while (e.hasMoreElements())
      {
        String key = (String) e.nextElement();
        String current = m_binder.getLocal(key);
        if (current == null || current.length() == 0)
          m_binder.putLocal(key, p.getProperty(key));
      }
    }
  }

  /**
   * Merges the static meta defaults into the request's local data through CollectionHelper.merge.
   */
  public void loadStaticAdminMetaConfig() throws ServiceException, DataException
  {
    CollectionHelper.merge(m_binder.getLocalData(), getStaticAdminMetaConfig());
  }

  /**
   * Same three-source lookup as the other config getters, under the
   * CollectionStaticAdminMetaConfig name.
   */
  private Properties getStaticAdminMetaConfig() throws ServiceException,
      DataException
  {
    DataResultSet drscollection = SharedObjects.getTable(
        "CollectionStaticAdminMetaConfig");
    if (drscollection == null || drscollection.isEmpty())
    {
      DataBinder db = new DataBinder();
      if (ResourceUtils.serializeDataBinder(getCollectionDir(),
                                            "collectionadminconfig.hda", db,
                                            false, false))
      {
        ResultSet drs = db.getResultSet("CollectionStaticAdminMetaConfig");
        if (drs != null)
          return CollectionHelper.resultsetToProperties(drs);
      }

      // With no file data the fallback is an empty set; it is saved, so a later lookup that falls
      // through to the file finds the empty set there.
      Properties p = new Properties();
      setStaticAdminMetaConfig(p);
      drscollection = SharedObjects.getTable(
          "CollectionStaticAdminMetaConfig");
    }
    return CollectionHelper.resultsetToProperties(drscollection);
  }

  /**
   * Saves the properties from getAllDefinedMeta as the static meta defaults.
   */
  public void saveStaticAdminMetaConfig() throws ServiceException, DataException
  {
    Properties p = getAllDefinedMeta();
    setStaticAdminMetaConfig(p);
  }

  /**
   * Pattern shared by the set methods: take a copy of the config binder, replace one result set,
   * save file and shared binder, then publish the same table in SharedObjects so the getters above
   * find it without rereading the file.
   */
  protected void setStaticAdminMetaConfig(Properties p) throws ServiceException,
      DataException
  {
    DataBinder db = loadAdminConfig();
    DataResultSet drs = CollectionHelper.propertiesToResultSet(p);
    db.removeResultSet("CollectionStaticAdminMetaConfig");
    db.addResultSet("CollectionStaticAdminMetaConfig", drs);
    saveAdminConfig(db);
    SharedObjects.putTable("CollectionStaticAdminMetaConfig", drs);
  }

  protected void setStaticAdminConfig(Properties p) throws ServiceException,
      DataException
  {
    DataBinder db = loadAdminConfig();
    DataResultSet drs = CollectionHelper.propertiesToResultSet(p);
    db.removeResultSet("CollectionStaticAdminConfig");
    db.addResultSet("CollectionStaticAdminConfig", drs);
    saveAdminConfig(db);
    SharedObjects.putTable("CollectionStaticAdminConfig", drs);
  }

  /**
   * Keeps only fields known to getAllMeta that have a value in p; other keys are ignored, which
   * lets setCollectionAdminConfig pass the whole request local data.
   */
  protected void setMetaConfig(Properties p) throws ServiceException,
      DataException
  {
    String[] fields =
    {
      "dName", "value"
    };
    DataResultSet drs = new DataResultSet(fields);

    Vector meta = getAllMeta();
    for (int i = 0; i < meta.size(); i++)
    {
      String dName = ( (CollectionMetaHandler.Meta) meta.elementAt(i)).getName();
      String value = p.getProperty(dName);
      Vector row = new Vector();
      if (value != null)
      {
        row.addElement(dName);
        row.addElement(value);
        drs.addRow(row);
      }
    }

    DataBinder db = loadAdminConfig();
    db.removeResultSet("CollectionMetaConfig");
    db.addResultSet("CollectionMetaConfig", drs);
    saveAdminConfig(db);
    SharedObjects.putTable("CollectionMetaConfig", drs);
  }

  /**
   * Both limits go through CollectionHelper.verifyInt before anything is written.
   */
  protected void setAdminConfig(Properties p) throws ServiceException,
      DataException
  {
    CollectionHelper.verifyInt(p, "maxCollections");
    CollectionHelper.verifyInt(p, "maxContentPerCollection");

    DataBinder db = loadAdminConfig();
    DataResultSet drs = CollectionHelper.propertiesToResultSet(p);
    db.removeResultSet("CollectionAdminConfig");
    db.addResultSet("CollectionAdminConfig", drs);
    saveAdminConfig(db);
    SharedObjects.putTable("CollectionAdminConfig", drs);
  }

  /**
   * Static lock shared by loadAdminConfig and saveAdminConfig, so a load and a save in this class
   * do not run at the same time.
   */
  protected static int[] m_adminSync =
  {
    0
  };

  /**
   * Returns a copy of the shared config binder: cloned local data and each result set copied and
   * rewound, so a caller can edit it and keep the shared one unchanged until it passes the copy to
   * saveAdminConfig.
   */
  public DataBinder loadAdminConfig() throws ServiceException, DataException
  {
    synchronized (m_adminSync)
    {
      DataBinder db = (DataBinder)SharedObjects.getObject("Collection", "CollectionAdminConfig");
      if (db == null)
      {
        // Registered when no shared binder exists yet; each collectionadminconfig notification,
        // including the one saveAdminConfig sends, reloads the file into the shared object.
        SubjectCallbackAdapter sc = new SubjectCallbackAdapter() {
          public void refresh(String subject)
              throws DataException, ServiceException {
                DataBinder db = new DataBinder();
                ResourceUtils.serializeDataBinder(getCollectionDir(),
          "collectionadminconfig.hda", db, false, false);
                SharedObjects.putObject("Collection", "CollectionAdminConfig", db);
              }
        };
        SubjectManager.registerCallback("collectionadminconfig", sc);

        // The immediate refresh fills the shared object; db is then loaded separately so the local
        // variable is set for the copy below.
        sc.refresh(null);

        db = new DataBinder();
        ResourceUtils.serializeDataBinder(getCollectionDir(),
                                          "collectionadminconfig.hda", db, false,false);
        SharedObjects.putObject("Collection", "CollectionAdminConfig", db);
      }

      DataBinder dbRet = new DataBinder();
      dbRet.setLocalData( (Properties) db.getLocalData().clone());
      Enumeration e = db.getResultSetList();
      while ( e.hasMoreElements())
      {
        String strKey = (String) e.nextElement();
        ResultSet rs = db.getResultSet(strKey);
        DataResultSet drs = new DataResultSet();
        drs.copy(rs);
        // Rewinds each copy so callers start reading at its first row.
        drs.first();
        dbRet.addResultSet(strKey,drs);
      }

      return dbRet;
    }
  }

  /**
   * Writes db to the file, makes db itself the shared binder, then notifies collectionadminconfig
   * so registered callbacks reload the shared binder from disk; the caller's binder is shared
   * until such a reload replaces it.
   */
  protected static void saveAdminConfig(DataBinder db) throws ServiceException,
      DataException
  {
    synchronized (m_adminSync)
    {
      ResourceUtils.serializeDataBinder(getCollectionDir(),
                                        "collectionadminconfig.hda", db, true,
                                        false);
      SharedObjects.putObject("Collection", "CollectionAdminConfig", db);

      SubjectManager.notifyChanged("collectionadminconfig");
    }
  }

  /**
   * The setmeta and setsetting request flags choose what is saved: meta layout from the whole
   * request local data, filtered by setMetaConfig, and settings from only the keys in
   * getAdminConfigs.
   */
  public void setCollectionAdminConfig() throws ServiceException, DataException
  {
    String strSettings = m_binder.getLocal("setsetting");
    String strMeta = m_binder.getLocal("setmeta");
    boolean bSettings = getBool(strSettings);
    boolean bMeta = getBool(strMeta);
    if (bMeta)
      setMetaConfig(m_binder.getLocalData());
    if (bSettings)
      setAdminConfig(getAllConfig(getAdminConfigs()));
  }

  /**
   * Works on a copy, so dropping the date columns leaves the default tree's own result set
   * unchanged.
   */
  public void loadAdminQueryConfig() throws ServiceException, DataException
  {
    ResultSet drsdefaultcollections = getDefaultRootCollections();

    DataResultSet noDateRs = new DataResultSet();
    noDateRs.copy(drsdefaultcollections);

    String[] removeFieldNames =
    {
      "dInDate", "dOutDate", "dCreateDate", "dReleaseDate"};

    noDateRs.removeFields(removeFieldNames);

    m_binder.addResultSet(getRequestResultSetName("COLLECTIONS"), noDateRs);
  }

  /**
   * For each known meta field, finds its configured "type,position" value and outputs name,
   * caption and value; an unconfigured field with a caption gets "pool,0", and an unconfigured
   * field without a caption is left out. Also merges the admin limits into the request and sets
   * the has-type flags.
   */
  public void getCollectionAdminConfig() throws ServiceException, DataException
  {
    DataResultSet drscollection = getMetaConfig();
    CollectionHelper.merge(m_binder.getLocalData(), getAdminConfig());
    String[] fields =
    {
      "dName", "dCaption", "value"
    };
    DataResultSet drs = new DataResultSet(fields);
    Vector meta = getAllMeta();

    for (int i = 0; i < meta.size(); i++)
    {
      boolean found = false;
      // Rewound for each field because the previous scan left the cursor at the match or at the
      // end.
      drscollection.first();
      do
      {
        if ( ( (CollectionMetaHandler.Meta) meta.elementAt(i)).getName().equals(
            drscollection.getStringValue(0)))
        {
          Vector row = new Vector();
          row.addElement( ( (CollectionMetaHandler.Meta) meta.elementAt(i)).
                         getName());
          row.addElement( ( (CollectionMetaHandler.Meta) meta.elementAt(i)).
                         getCaption());
          row.addElement(drscollection.getStringValue(1));
          drs.addRow(row);
          found = true;
          break;
        }
      }
      while (drscollection.next());

      if (!found)
      {
        String strCaption = ( (CollectionMetaHandler.Meta) meta.elementAt(i)).
            getCaption();
        if (strCaption != null && strCaption.length() != 0)
        {
          Vector row = new Vector();
          row.addElement( ( (CollectionMetaHandler.Meta) meta.elementAt(i)).
                         getName());
          row.addElement( ( (CollectionMetaHandler.Meta) meta.elementAt(i)).
                         getCaption());
          row.addElement("pool,0");
          drs.addRow(row);
        }
      }
    }

    m_binder.addResultSet("metadata", drs);
    setHasTypes();
  }

  /**
   * Creates the collection named by the trimmed request value collection under root, with one
   * compare per defined meta built from the request's op and compare keys. The collection value is
   * required; trim() on a missing one throws NullPointerException.
   */
  protected void addFolder(CollectionStructure root)
      throws ServiceException, DataException
  {
    CollectionStructure col = new CollectionStructure(this,
        m_binder.getLocal("collection").trim(), CollectionStructure.HIERARCHY_COLLECTION,
        root);

    Properties p = getAllDefinedMeta(false);

    Enumeration e = p.propertyNames();
    while (e.hasMoreElements())
    {
      String meta = (String) e.nextElement();
      String value = m_binder.getLocal(meta);
      col.addMeta(primeMetaCompare(getMetaCompare(meta, value)));
    }

    // Runs after the new child exists, so a rename adds the new name first and then drops
    // oldcollection.
    removeFolder(root);
  }

  public void loadDefaultCollection() throws ServiceException, DataException
  {
    CollectionStructure root = getDefaultRootCollection();

    loadCollection(root);
  }

  /**
   * Lookup ignores case; an empty or missing collection value returns at once, and the folder's
   * criteria are merged into the request.
   */
  protected void loadCollection(CollectionStructure root) throws
      ServiceException, DataException
  {
    String strCollection = m_binder.getLocal("collection");
    if (strCollection == null || strCollection.length() == 0)
      return;

    CollectionStructure col = root.getChildIgnoreCase(this, strCollection);

    CollectionHelper.merge(m_binder.getLocalData(),
                           col.getCriteria(this, true));
  }

  protected void removeFolder(CollectionStructure root) throws ServiceException,
      DataException
  {
    String col = m_binder.getLocal("collection");
    String oldcol = m_binder.getLocal("oldcollection");

    // Example: old Reports and new Reports keeps it; old Reports and new Sales removes Reports;
    // old Reports and new empty removes Reports; an empty old value removes nothing.
    if (oldcol != null && oldcol.length() != 0 &&
        (!oldcol.equals(col) || col == null || col.length() == 0))
      root.removeChild(this, oldcol);
  }

  public void saveDefaultCollection() throws ServiceException, DataException
  {
    CollectionStructure root = getDefaultRootCollection();

    addFolder(root);

    setDefaultCollections(root.generateProperties(this));
  }

  protected void setDefaultCollections(Properties p) throws ServiceException,
      DataException
  {
    DataResultSet drs = CollectionHelper.propertiesToResultSet(p);
    DataBinder db = loadAdminConfig();
    db.removeResultSet("DefaultCollectionsStructure");
    db.addResultSet("DefaultCollectionsStructure", drs);
    saveAdminConfig(db);
    SharedObjects.putTable("DefaultCollectionsStructure", drs);
  }

  /**
   * -1 when unset; a non-numeric value makes Integer.valueOf throw NumberFormatException.
   */
  protected int getMaxCollectionsAllowed() throws ServiceException, DataException
  {
    String strNum = getAdminConfig().getProperty("maxCollections");
    if (strNum == null || strNum.length() == 0)
      return -1;

    return Integer.valueOf(strNum).intValue();
  }

  protected int getMaxContentPerCollectionAllowed() throws ServiceException,
      DataException
  {
    String strNum = getAdminConfig().getProperty("maxContentPerCollection");
    if (strNum == null || strNum.length() == 0)
      return -1;

    return Integer.valueOf(strNum).intValue();
  }

  /**
   * Lists the meta names whose configured "type,position" has the given type, ordered by position.
   * Example: dDocName=file,0 and dDocTitle=file,1 with type "file" gives [dDocName, dDocTitle].
   * The result is never null.
   */
  protected DataResultSet getType(String type) throws ServiceException,
      DataException
  {
    DataResultSet drscollection = getMetaConfig();
    String[] fields =
    {
      "value"
    };
    DataResultSet drs = new DataResultSet(fields);

    if (drscollection == null || drscollection.isEmpty())
      return drs;

    // Positions index an array sized by the total row count, so each must be below that count; a
    // repeated position keeps the later row.
    String[] coll = new String[drscollection.getNumRows()];
    int nColl = 0;

    drscollection.first();
    do
    {
      String key = drscollection.getStringValue(0);
      // values have the form "type,position"
      String value = drscollection.getStringValue(1);

      // Each value must contain a comma; the type is the text before the first comma and the
      // position the text after the last one.
      int index = value.indexOf(',');
      if (value.substring(0, index).equals(type))
      {
        nColl++;
        index = value.lastIndexOf(',');
        int pos = Integer.valueOf(value.substring(index + 1)).intValue();
        coll[pos] = key;
      }
    }
    while (drscollection.next());

    for (int i = 0; i < coll.length; i++)
    {
      if (coll[i] != null)
      {
        Vector row = new Vector();
        row.addElement(coll[i]);
        drs.addRow(row);
      }
    }

    drs.first();
    // When no field is configured for "file", dDocName is the fallback, so file lists are not
    // empty.
    if (drs.isEmpty() && type.equals("file"))
    {
      Vector row = new Vector();
      row.addElement("dDocName");
      drs.addRow(row);
    }

    return drs;
  }

  public void getCollections() throws ServiceException, DataException
  {
    m_binder.addResultSet("COLLECTIONS", getType("collection"));
  }

  public void getFileNameMeta() throws ServiceException, DataException
  {
    m_binder.addResultSet("filenamemeta", getType("file"));
  }

  /**
   * A slash-separated advancedMetaOrder in the request takes precedence; otherwise the configured
   * collection fields in position order, or dDocAuthor when none are configured.
   */
  protected Vector getRegularList() throws ServiceException, DataException
  {
    Vector list = CollectionHelper.getSlashSeparatedList(m_binder.getLocal(
        "advancedMetaOrder"));
    if (list != null)
      return list;

    list = new Vector();
    ResultSet rs = getType("collection");
    if (rs == null || rs.isEmpty())
      list.addElement("dDocAuthor");
    else
    {
      do
      {
        list.addElement(rs.getStringValue(0));
      }
      while (rs.next());
    }

    return list;
  }

  /**
   * A slash-separated filenameMetaOrder takes precedence; otherwise the configured file fields,
   * for which getType falls back to dDocName.
   */
  protected Vector getRegularFilenameList() throws ServiceException, DataException
  {
    Vector list = CollectionHelper.getSlashSeparatedList(m_binder.getLocal(
        "filenameMetaOrder"));
    if (list != null)
      return list;

    list = new Vector();
    ResultSet rs = getType("file");
    if (rs == null || rs.isEmpty())
      ;
    else
    {
      do
      {
        list.addElement(rs.getStringValue(0));
      }
      while (rs.next());
    }

    return list;
  }

  /**
   * Set by getRootCollection(ResultSet) and returned by getQueryProperties; null until then.
   */
  Properties m_adminCollection = null;

  public Properties getQueryProperties()
  {
    return m_adminCollection;
  }

  public Workspace getWorkspace()
  {
    return m_workspace;
  }

  public String getCollectionTableName()
  {
    return m_collectionsTable;
  }
  public String getCollectionMetaTableName()
  {
    return m_collectionMetaTable;
  }
  public String getLinksTableName()
  {
    return m_LinksTable;
  }

  /**
   * Request flag read by getStandardProperties when computing the hidden column.
   */
  public boolean isDisplayDisabled()
  {
    return getBool(m_binder.getLocal("displayDisabled"));
  }

  /**
   * Sets the ceiling of the ColID counter that getAvailableCollectionID draws from through
   * getNextID.
   */
  public void setAvailableCollectionIDCeiling(long id)
  {
    setIDCeiling("ColID", id);
  }

  public long getAvailableCollectionID()
    throws DataException
  {
    return getNextID("ColID");
  }

  public long getAvailableLinkID()
    throws DataException
  {
    return getNextID("LinkID");
  }

  /**
   * Any exception becomes a null result instead of propagating; getValueOfBased below does the
   * same.
   */
  public String getValueOfType(String type, String value)
  {
    try
    {
      return getDatabaseStyleOfType(type, value);
    }
    catch (Exception e)
    {
      return null;
    }
  }

  public String getValueOfBased(String type, String value)
  {
    try
    {
      return getDatabaseStyle(type, value, null);
    }
    catch (Exception e)
    {
      return null;
    }
  }

  /**
   * Reads the dInherit column of INHERIT_META from a config copy; returns an empty list when none
   * was saved.
   */
  public Vector getUpdateEnabledMeta() throws ServiceException, DataException
  {
    DataBinder db = loadAdminConfig();
    ResultSet rs = getInheritMetaResultSet(db);

    Vector list = new Vector();

    if (rs != null && !rs.isEmpty())
    {
      rs.first();
      do
      {
        list.addElement(rs.getStringValue(0));
      }
      while (rs.next());
    }

    return list;
  }

  public void getInheritMetadata() throws ServiceException, DataException
  {
    DataBinder db = loadAdminConfig();
    m_binder.addResultSet("INHERIT_META", getInheritMetaResultSet(db));
  }

  /**
   * Creates and attaches an empty INHERIT_META with column dInherit when db lacks one; on a
   * loadAdminConfig copy this stays unsaved.
   */
  protected ResultSet getInheritMetaResultSet(DataBinder db) throws ServiceException, DataException
  {
    String strRS = "INHERIT_META";
    ResultSet rs = db.getResultSet(strRS);

    if (rs == null)
    {
      String[] fields =
      {
        "dInherit"
      };
      rs = new DataResultSet(fields);
      db.addResultSet(strRS, rs);
    }

    return rs;
  }

  /**
   * Puts INHERIT_META with one row per key of getAllDefinedMeta and saves the config.
   */
  public void setInheritMetadata() throws ServiceException, DataException
  {
    DataBinder db = loadAdminConfig();

    String[] fields =
    {
      "dInherit"
    };
    DataResultSet drs = new DataResultSet(fields);
    Properties p = getAllDefinedMeta();
    Enumeration e = p.keys();
    while (e.hasMoreElements())
    {
      String strMeta = (String) e.nextElement();
      Vector row = new Vector();
      row.addElement(strMeta);
      drs.addRow(row);
    }

    db.addResultSet("INHERIT_META", drs);

    saveAdminConfig(db);
  }

  public ResultSet loadContentInCollection(CollectionStructure col, boolean bSecure) throws
      ServiceException, DataException
  {
    return null;
  }

  /**
   * Mirrors a collection tree into local directories: creates strMount, recurses into a child
   * directory named after each child, then moves each released item with an empty dIndexerState
   * into strMount under its original name. A child or file whose path resolves outside strMount is
   * skipped, e.g. a child named ../x.
   */
  protected void CreateLocalCollectionStructure(CollectionStructure col,
      String strMount) throws ServiceException, DataException
  {
    FileUtils.checkOrCreateDirectory(strMount, 0);

    Hashtable ht = col.getChildren(this);

    Enumeration e = ht.keys();
    while (e.hasMoreElements())
    {
      CollectionStructure child = (CollectionStructure) ht.get(e.nextElement());

      String strChildMount = strMount + "/" + child.getName();
      // Checked before recursing, so a skipped child's whole subtree is left out.
      if (!isInsideDirectory(new File(strMount), new File(strChildMount)))
        continue;

      CreateLocalCollectionStructure(child, strChildMount);
    }

    // Content is loaded with security on only when not yet loaded, before it is read below.
    if (!col.isContentLoaded())
      loadContentInCollection(col, true);

    ResultSet rs = col.getContentAsResultSet(this, null, null, false);

    if (rs != null && !rs.isEmpty())
    {
      DataBinder db = new DataBinder();
      rs.first();
      do
      {
        Properties p = getPropertiesEx(rs, true);
        // getPropertiesEx must yield both dStatus and dIndexerState; the status test ignores case.
        if (p.getProperty("dStatus").equalsIgnoreCase("RELEASED") &&
            p.getProperty("dIndexerState").length() == 0)
        {
          db.setLocalData(p);
          mapPrimaryFile(db, false);
          String strSrc = db.getLocal("primaryFile:path");
          String strDest = strMount + "/" + db.getLocal("dOriginalName");

          File src = new File(strSrc);
          File dest = new File(strDest);
          if (!isInsideDirectory(new File(strMount), dest))
            continue;
          // The file is moved with renameTo, not copied; when the destination already exists the
          // destination is kept and the source file is deleted instead.
          if (!dest.exists())
          {
            src.renameTo(dest);
          }
          else
            src.delete();
        }
      }
      while (rs.next());
    }
  }

  /**
   * Compares canonical paths, so ".." segments and symbolic links are resolved before the prefix
   * test. The added trailing separator keeps /mnt/ab from matching base /mnt/a; an IOException
   * counts as outside.
   */
  private static boolean isInsideDirectory(File base, File target)
  {
    try
    {
      String basePath = base.getCanonicalPath();
      if (!basePath.endsWith(File.separator))
        basePath = basePath + File.separator;
      return target.getCanonicalPath().startsWith(basePath);
    }
    catch (IOException e)
    {
      return false;
    }
  }

  /**
   * Creates and attaches MountedCollections with columns dCollectionID and mountpoint when db
   * lacks it, then rewinds it.
   */
  public DataResultSet getMountResultSet(DataBinder db)
  {
    DataResultSet drs = (DataResultSet) db.getResultSet("MountedCollections");
    if (drs == null)
    {
      String[] fields =
      {
        "dCollectionID", "mountpoint"
      };
      drs = new DataResultSet(fields);
      db.addResultSet("MountedCollections", drs);
    }
    drs.first();
    return drs;
  }

  /**
   * Runs the service named by p's IdcService on a shallow copy of the request binder whose local
   * data is p, and returns that binder.
   */
  public DataBinder executeCommand(Properties p)
  {
    DataBinder db1 = null;
    try
    {
      db1 = m_binder.createShallowCopy();
      db1.setLocalData(p);

      executeCommand( (String) p.get("IdcService"), db1);

      return db1;
    }
    catch (Exception e)
    {
      // On failure a new binder carries StatusCode when set, error and errorLocalized (the
      // !csCollectionUnknownServerError key when the exception has no message) and the stack trace
      // under stack.
      DataBinder db = new DataBinder();
      String strCode = db1.getLocal("StatusCode");
      if (strCode != null)
        db.putLocal("StatusCode", strCode);

      String msg = e.getMessage();
      if (msg != null)
      {
        db.putLocal("error", msg);
        db.putLocal("errorLocalized",
                    LocaleResources.localizeMessage(msg, m_service));
      }
      else
      {
        String unknown = "!csCollectionUnknownServerError";
        db.putLocal("error", unknown);
        db.putLocal("errorLocalized",
                    LocaleResources.localizeMessage(unknown, m_service));
      }

      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);
      e.printStackTrace(pw);

      String stack = sw.toString();
      if (stack != null)
        db.putLocal("stack", stack);

      return db;
    }
  }

  public Vector getPossibleMeta()
  {
    try
    {
      return getAllMetaNames();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Builds a where clause from the service's document where clause. Example: service clause
   * dSecurityGroup='Public' for user bob gives (dSecurityGroup='Public' OR (dDocAuthor is null AND
   * dSecurityGroup is null AND dDocAccount is null) OR dDocAuthor='bob'). Returns null on error.
   */
  public String getWriteSecurityClause()
  {
    Properties local = (Properties) m_binder.getLocalData().clone();
    try
    {
      // Local data is cleared so determineDocumentWhereClause works from the user data alone, then
      // the saved clone is restored on both the success and error paths.
      m_binder.getLocalData().clear();

      String write = m_service.determineDocumentWhereClause(m_service.
          getUserData(),
          2, false);

      m_binder.setLocalData(local);

      // An empty clause from the service is returned as "" and is not widened.
      if (write.length() == 0)
        return "";
      else
        write = write +
            " OR (dDocAuthor is null AND dSecurityGroup is null AND dDocAccount is null)";

      UserData ud = m_service.getUserData();
      if (ud != null)
      {
        write = write + " OR dDocAuthor=";
        write = write + "'" + StringUtils.createQuotableString(ud.m_name) +
            "'";
      }

      return "(" + write + ")";
    }
    catch (Exception e)
    {
      e.printStackTrace(System.out);
      m_binder.setLocalData(local);
      return null;
    }
  }

  /**
   * Same construction as getWriteSecurityClause with a different level argument; the added rule
   * drops the dDocAuthor-null test, and on error it returns a clause for unsecured rows and the
   * user's own documents instead of null.
   */
  public String getReadSecurityClause()
  {
    UserData ud = m_service.getUserData();

    Properties local = (Properties) m_binder.getLocalData().clone();
    try
    {
      m_binder.getLocalData().clear();

      String read = m_service.determineDocumentWhereClause(m_service.
          getUserData(),
          1, false);
      m_binder.setLocalData(local);

      // An empty clause from the service is returned as "" and is not widened.
      if (read.length() == 0)
        return "";
      else
        read = read +
            " OR (dSecurityGroup is null AND dDocAccount is null)";

      if (ud != null)
      {
        read = read + " OR dDocAuthor=";
        read = read + "'" + StringUtils.createQuotableString(ud.m_name) + "'";
      }

      return "(" + read + ")";
    }
    catch (Exception e)
    {
      // Local data is restored before building the fallback clause.
      e.printStackTrace(System.out);
      m_binder.setLocalData(local);

      String read = "dSecurityGroup is null AND dDocAccount is null";
      if (ud != null)
      {
        read = read + " OR dDocAuthor=";
        read = read + "'" + StringUtils.createQuotableString(ud.m_name) + "'";
      }

      return "(" + read + ")";
    }
  }

  public void reassessSecurity()
  {
    m_service.setPromptForLoginIfAnonymous();
  }

  public Service getService()
  {
    return m_service;
  }

  public ResultSet addSecurity(ResultSet rs)
  {
    return null;
  }

  public ResultSet addSecurity(ResultSet rs, boolean bReadOnly)
  {
    return null;
  }

  protected boolean isWebView()
  {
    return getBool(m_binder.getLocal("webview"));
  }

  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 62311 $";
  }
}
