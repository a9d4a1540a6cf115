package collections;
import intradoc.common.LocaleUtils;
import intradoc.common.ServiceException;
import intradoc.common.StringUtils;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.FieldInfo;
import intradoc.data.ResultSet;
import intradoc.data.ResultSetUtils;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 *
 * A CollectionUserHandler handles user requests that involve collections, and
 * is a subclass of <code>CollectionAdminHandler</code>.
 *
 * @see CollectionAdminHandler
 *
 */
public class CollectionUserHandler extends CollectionAdminHandler
{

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
			if( dest.getType() == 0 )
			{
				if( bIsLink == false && canPlaceIn( dest, title, strDocName, bIsWebView) == false )
				{
					m_service.createServiceException(null, LocaleUtils.encodeMessage("csCollectionContentAlreadyExists", null, title, dest.getSlashSeparatedPath( this )));
				}

				moveto = new Properties();
				moveto.put( getHierarchyMeta(), String.valueOf( dest.getID() ) );
				// Moving into the trash records delete metadata from the item's original name and
				// previous collection so it can be identified later.
				if( dest == getTrash() )
				{
					setDeleteMeta( moveto, specified.getProperty("dOriginalName"), specified.getProperty(getHierarchyMeta()) );
				}
			}
			else if( dest.getType() == 2 || dest.getType() == 3 )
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
			// content name, which is done after the move and after the security check.
			if( dest.useOriginalName() == true )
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
		if( col.getType() == 3 )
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
		String hasCollectionID = m_binder.getLocal( prefix + "hasCollectionGUID" );
		// Same resolution rule as getSpecifiedCollectionID, but a GUID request with no value
		// returns null rather than falling back to the root.
		if( hasCollectionID == null || hasCollectionID.length() == 0 || getBool( hasCollectionID ) == false )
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
		String strMark = m_binder.getLocal(prefix + "mark");
		return strMark;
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
					criteria.put( strName, "true" );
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
}
