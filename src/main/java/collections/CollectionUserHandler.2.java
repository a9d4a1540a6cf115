package collections;

import helper.HelperUtils;
import intradoc.common.LocaleUtils;
import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.ResultSet;
import intradoc.data.ResultSetUtils;
import intradoc.shared.SharedObjects;
import java.util.Properties;
import java.util.Vector;

public class CollectionUserHandler extends CollectionAdminHandler
{
   //user handler class
   static Class class$collections$CollectionUserHandler;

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
      if(getMaxCollectionsAllowed() !=  -1 && col.getNumCollections(this) > getMaxCollectionsAllowed())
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
         m_binder.putLocal(new StringBuffer().append("filename").append(i).toString(), key);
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
         collection = m_binder.getLocal(new StringBuffer().append("level").append(i).toString());
         if(collection != null)
            m_binder.removeLocal(new StringBuffer().append("level").append(i).toString());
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
      if(getClass() != (class$collections$CollectionUserHandler == null ? (class$collections$CollectionUserHandler = class$("collections.CollectionUserHandler")) : class$collections$CollectionUserHandler))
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
      if(getClass() != (class$collections$CollectionUserHandler == null ? (class$collections$CollectionUserHandler = class$("collections.CollectionUserHandler")) : class$collections$CollectionUserHandler))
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
      if(getClass() != (class$collections$CollectionUserHandler == null ? (class$collections$CollectionUserHandler = class$("collections.CollectionUserHandler")) : class$collections$CollectionUserHandler))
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
      if(getClass() != (class$collections$CollectionUserHandler == null ? (class$collections$CollectionUserHandler = class$("collections.CollectionUserHandler")) : class$collections$CollectionUserHandler))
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
      String collectionPath = folderPath.substring(0,pathEnd);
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
      if(col.getType() == 2 || col.getType() == 3)
      {
         criteria = evaluateScript(col.getCriteria(this, bAll));
      }
      else if(col.getType() == 0)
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
            if(col.getType() == 5)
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
                     if(col.getType() == 0)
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
                  if(!atFirstRow && (byID || col.getContent(this, (String)path.elementAt(path.size() - 1)) == null && col.getType() != 5))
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
}
