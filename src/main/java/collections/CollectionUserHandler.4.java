package collections;

import helper.HelperUtils;
import intradoc.common.FileUtils;
import intradoc.common.LocaleUtils;
import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.Parameters;
import intradoc.data.PropParameters;
import intradoc.data.ResultSet;
import intradoc.data.ResultSetUtils;
import intradoc.shared.SharedObjects;
import java.util.Properties;
import java.util.Vector;

public class CollectionUserHandler extends CollectionAdminHandler
{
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
    CollectionStructure col = getCollectionAt(getSpecifiedCollections());
    if( col == getTrash() )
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
    if( dest == getTrash() )
    {
      m_service.createServiceException(null, "!csCollectionCopyToTrash");
    }
    // only plain folders may receive a copy
    if( dest.getType() != 0 )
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
    if( col.getType() == 5 )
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
    if( (col.getType() == 2 || col.getType() == 3) &&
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
      if( dest == getTrash() )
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
                 } while( rs.next() );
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
    ResultSet rs;
    rs = m_binder.getResultSet( strResultSet );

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
    // This removes the key from a freshly made binder, not from m_binder, so the request data keep
    // the collection ID.
    new DataBinder().removeLocal(getHierarchyMeta());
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
    if(col.getType() == 0 &&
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
    if(col.getType() == 0 &&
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
    if( col.getType() != 0 )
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

    if( dest.getType() == 0 )
    {
      // only folders are checked for name conflicts here.
      if(!canPlaceIn(dest, title, isWebView()))
      {
        m_service.createServiceException(null,
          LocaleUtils.encodeMessage("csCollectionContentAlreadyExists", null,
        		  								title, dest.getSlashSeparatedPath(this)));
      }

      copyto.put( getHierarchyMeta(), String.valueOf(dest.getID()));
      if( dest == getTrash() )
      {
        // entering the trash by copying in, must set the delete meta data.
        setDeleteMeta(   copyto,
                         m_binder.getLocal("dOriginalName"),
                         m_binder.getLocal(getHierarchyMeta()));
      }
    }
    else if( dest.getType() == 2 ||
             dest.getType() == 3 )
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

}
