/*
 * Keeps one node of a folder tree of collections (hierarchy, list, dynamic, query, symbolic link
 * or system) and backs it with database rows, per-view caches and lookup tables. Instances come
 * from a database row through setSelf, from an id or GUID through forceSelfLoad, or are built in
 * memory as children. loadChildren fills the children cache once per cache, by type, through
 * loadHierarchy, loadQuery or loadDynamic. Static tables map ids, GUIDs and marks to instances for
 * handlers whose isCached is true; other handlers use per-instance tables. Most force* methods
 * check rights on a secured copy of the row, write SQL and then call refresh, which drops cached
 * entries and broadcasts a Refresh event; the *Ex methods clear the matching caches.
 */
package collections;

import helper.HelperUtils;

import intradoc.common.ExecutionContextAdaptor;
import intradoc.common.IdcComparator;
import intradoc.common.LocaleUtils;
import intradoc.common.ServiceException;
import intradoc.common.StringUtils;
import intradoc.common.SystemUtils;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.FieldInfo;
import intradoc.data.PropParameters;
import intradoc.data.ResultSet;
import intradoc.data.ResultSetUtils;
import intradoc.data.Workspace;
import intradoc.server.DocumentAccessSecurity;
import intradoc.server.SecurityImplementor;
import intradoc.server.Service;
import intradoc.server.utils.DeletesTableUtils;
import intradoc.shared.PluginFilters;
import intradoc.shared.SecurityUtils;
import intradoc.shared.SharedObjects;

import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

/**
 * Implements IdcComparator through compare, which orders collections by display name.
 */
public class CollectionStructure
	extends ClassTypeRegistration
	implements IdcComparator
{
	// key of the shared content cache: collection id and view kind
	public class Type
	{
		private long m_id_type;
		private boolean m_isWebView;

		public Type(long id, boolean isWebView)
		{
			m_id_type = id;
			m_isWebView = isWebView;
		}

		public boolean equals(Object obj)
		{
			Type type = (Type)obj;
			// Two keys match only when both the collection id and the web-view flag match, so one
			// collection can have two entries in m_content, one for each view.
			return m_id_type == type.m_id_type && m_isWebView == type.m_isWebView;
		}

		public int hashCode()
		{
			// Hashes on the id alone: the web-view and normal keys of one collection share a
			// bucket and equals tells them apart.
			return (int)m_id_type;
		}
	}

	// lookup tables; cached handlers use the static ones
	static final Hashtable m_htIDtoCol = new Hashtable();
	/**
	 * Maps a mark string to its collection, or to the string "none" after a lookup found no row,
	 * so getMarked does not repeat that query.
	 */
	static final Hashtable m_htMarktoCol = new Hashtable();
	/**
	 * Keys are upper-cased GUIDs: setGUID upper-cases before storing and getByGUID before reading.
	 */
	static final Hashtable m_htGUIDtoCol = new Hashtable();
	/**
	 * Per-instance counterparts of the static tables, returned by getIDTable, getMarkTable and
	 * getGUIDTable when the handler is not cached; they only hold what was registered through this
	 * object.
	 */
	Hashtable m_htIDtoColCur = new Hashtable();
	Hashtable m_htMarktoColCur = new Hashtable();
	Hashtable m_htGUIDtoColCur = new Hashtable();

	// class data
	static long m_count = 0;
	/**
	 * Type codes as stored in dCollectionType; setSelf parses the column into one of these, and
	 * getTypeName and getContentType map them back to labels.
	 */
	static final int HIERARCHY_COLLECTION = 0;
	static final int LIST_COLLECTION = 1;
	static final int DYNAMIC_BASED_COLLECTION = 2;
	static final int QUERY_BASED_COLLECTION = 3;
	static final int SYMBOLIC_LINK_COLLECTION = 4;
	static final int SYSTEM_COLLECTION = 5;

	/**
	 * Values of dLinkType: a link to a content item or to another collection, whose id is in
	 * dLinkItemID.
	 */
	static final int CONTENT_LINK = 0;
	static final int COLLECTION_LINK = 1;

	static final int NO_CONTENT = 1;
	static final int USE_ORIGINAL_NAME = 2;
	static final int DISABLED = 4;

	// cache stuff
	CollectionCache m_cc = new CollectionCache();
	/**
	 * Two caches keep web-view and normal-view children and content apart; getCache picks between
	 * them for hierarchy and system collections only.
	 */
	CollectionCache m_ccWebView = new CollectionCache();

	// data
	String m_strName = "";
	/**
	 * Meta criteria keyed by field name with MetaCompare values; getCriteria, generateProperties
	 * and loadQuery use it, and setType replaces it when a hierarchy collection becomes another
	 * type.
	 */
	Properties m_pMeta = new Properties();
	CollectionStructure m_parent = null;
	/**
	 * Depth in the tree: -1 for collections loaded by id or GUID, 0 for roots and type boundaries,
	 * and parent level plus one for in-memory children.
	 */
	int m_level = 0;
	/**
	 * -1 marks the root or a collection without a database row; many methods test for -1 and never
	 * for 0.
	 */
	int m_id = -1;
	String m_strGUID = null;
	/**
	 * Parent id read from the row, kept apart from m_parent so getParent can resolve the parent
	 * object lazily; -1 means none.
	 */
	int m_parentid = -1;
	int m_type = DYNAMIC_BASED_COLLECTION;
	/**
	 * Cleared by refreshAllEx; the loaded state that loadChildren tests is kept in the
	 * CollectionCache instead.
	 */
	boolean m_bChildrenLoaded;
	boolean m_bQueriesContent = true;
	boolean m_bEnabled = true;
	/**
	 * Stays false unless the CollectionDynamicInherit environment flag is on; see setInherit.
	 */
	boolean m_bInherit = false;
	/**
	 * Empty when the collection has no mark; setMark keeps the mark table in step with it.
	 */
	String m_strMark = "";
	Properties m_htSelf = null; // when null need to reload
	Vector m_columns = null; // columns for this collection
	Vector m_columnscollections = null; // columns for all collections
	/**
	 * Keyed by Integer type with Boolean values; refreshEx and refreshAllEx set it to null so the
	 * next doesTypeExist queries again.
	 */
	Hashtable m_typeTable = null; // contains true or false for the different types
	// result set that contains all meta data, helps with cache infrastructure
	DataResultSet m_rsColMeta = null;
	Properties m_noMark = null;
	/**
	 * Set by setContent and cleared by refreshEx; while false, getContentAsResultSet returns null,
	 * meaning content is not loaded.
	 */
	boolean m_bContentLoaded = false;

	// class data
	static Hashtable m_fieldInfo = new Hashtable();

	boolean m_bChildManipulation = true;

	// construct a collection that is not a system collection
	protected CollectionStructure(CollectionAdminHandler cd, int id)
		throws ServiceException, DataException
	{
		// Counts live instances; finalize decrements it, so getNumActive reports objects not yet
		// garbage collected. Every constructor increments it.
		++m_count;
		// With no parent object set yet, setType resets the level to 0, and setLevel(-1) then
		// overrides that.
		setType(cd, HIERARCHY_COLLECTION);
		setLevel(-1);
		// Stores the id without registering it; forceSelfLoad then reads the row and setSelf
		// registers the instance through setID.
		setID(cd, id, false);
		// Throws when no row has this id, except for -1, which is treated as the root without
		// reading a row.
		forceSelfLoad(cd);
		SystemUtils.trace("folderscache", " setcache " +
			"CollectionStructure() init m_strName=" + m_strName +
			"  m_id=" + m_id + "  m_cc= " + m_cc);

	}
	// construct a collection that is not a system collection
	protected CollectionStructure(CollectionAdminHandler cd, String guid)
		throws ServiceException, DataException
	{
		++m_count;

		setType(cd, HIERARCHY_COLLECTION);
		setLevel(-1);
		// The GUID is upper-cased and stored unregistered; since m_strGUID is still null no
		// duplicate check runs, and forceSelfLoad then reads the row by GUID.
		setGUID(cd, guid, false);
		forceSelfLoad(cd);
		SystemUtils.trace("folderscache", " setcache " +
			"CollectionStructure() init m_strName=" + m_strName +
			"  m_id=" + m_id + "  m_cc= " + m_cc);
	}

	// construct a SystemCollection
	public CollectionStructure(CollectionAdminHandler cd,
		String strName, int type, int level)
		throws ServiceException, DataException
	{
		++m_count;
		// Builds a collection with no database row: the id stays -1 and children are marked loaded
		// in the cache getCache selects, so loadChildren does not query for them.
		setType(cd, type);
		setName(strName);
		setLevel(level);
		setChildrenLoaded(cd, true);
		SystemUtils.trace("folderscache", " setcache " +
			"CollectionStructure() init m_strName=" + m_strName +
			"  m_id=" + m_id + "  m_cc= " + m_cc);
	}
	// constructs a child whose children are marked as loaded
	public CollectionStructure(CollectionAdminHandler cd,
		String strName, int type, CollectionStructure parent)
		throws ServiceException, DataException
	{
		++m_count;
		setType(cd, type);
		setName(strName);
		m_parent = parent;
		// setChild stores this object in the parent's children cache under the name just set, so
		// the name must be assigned first.
		m_parent.setChild(cd, this);
		// Parent level plus one overrides the 0 that setType assigned while m_parent was still
		// null.
		setLevel(parent.getLevel() + 1);
		setChildrenLoaded(cd, true);
		SystemUtils.trace("folderscache", " setcache " +
			"CollectionStructure() init m_strName=" + m_strName +
			"  m_id=" + m_id + "  m_cc= " + m_cc);
	}

	// constructs a child, stating whether its children are already loaded
	public CollectionStructure(CollectionAdminHandler cd,
		String strName, int type, CollectionStructure parent,
		boolean bChildrenLoaded)
		throws ServiceException, DataException
	{
		++m_count;
		setType(cd, type);
		setName(strName);
		m_parent = parent;
		m_parent.setChild(cd, this);
		setLevel(parent.getLevel() + 1);
		// Passing false lets loadChildren later query this child's own children; loadHierarchy and
		// loadDynamic use this form.
		setChildrenLoaded(cd, bChildrenLoaded);
		SystemUtils.trace("folderscache", " setcache " +
			"CollectionStructure() init m_strName=" + m_strName +
			"  m_id=" + m_id + "  m_cc= " + m_cc);
	}

	// add a collective from a resultset
	public CollectionStructure(CollectionAdminHandler cd,	ResultSet rs)
		throws ServiceException, DataException
	{
		++m_count;

		// Name, flags, type, mark, id and GUID all come from the current row of rs, and the id,
		// GUID and mark are registered in the lookup tables.
		setSelf(cd, rs);
		SystemUtils.trace("folderscache", " setcache " +
			"CollectionStructure() init m_strName=" + m_strName +
			"  m_id=" + m_id + "  m_cc= " + m_cc);
	}

	protected void finalize()
		throws Throwable
	{
		// Balances the increment done in each constructor.
		--m_count;
		super.finalize();
	}

	public static long getNumActive()
	{
		return m_count;
	}

	/**
	 * Hierarchy and system collections keep their caches on the instance, one per view; other
	 * types keep theirs in the CollectionUserHandler's map keyed by this instance, created empty
	 * on first use.
	 */
	public CollectionCache getCache(CollectionAdminHandler cd)
	{
		if (getType() == HIERARCHY_COLLECTION ||
			getType() == SYSTEM_COLLECTION)
		{
			// depends on cd.isWebView
			if (cd.isWebView())
			{
				return m_ccWebView;
			}
			SystemUtils.trace("folderscache", "getCache() m_strName=" + m_strName +
				"  m_id=" + m_id + "  m_cc= " + m_cc);
			return m_cc;
		} else
		{
			CollectionCache cc =
				(CollectionCache)((CollectionUserHandler)cd).getCache().get(this);
			if (cc == null)
			{
				cc = new CollectionCache();
				((CollectionUserHandler)cd).getCache().put(this, cc);
			}
			return cc;
		}
	}

	public boolean isRoot()
		throws ServiceException
	{
		// Levels -1 and 0 both count, so a collection constructed from an id also reports as a
		// root.
		return (getLevel() == 0 || getLevel() == -1);
	}

	public boolean isGlobal(CollectionAdminHandler cd)
		throws ServiceException, DataException
	{
		// System collection is only local
		if (getType() == SYSTEM_COLLECTION)
		{
			return false;
		}

		// Global means database-backed: no parent at all (the root) or a real id. In-memory
		// children of dynamic or query collections have a parent and id -1, so they are local.
		return (getParent(cd) == null || getID() != -1);
	}

	// static parse function
	public static void verifyTitle(String title)
		throws ServiceException
	{
		// Names with a forward or back slash are refused; getSlashSeparatedPath joins names with
		// slashes.
		if (title.indexOf("/") == -1 && title.indexOf("\\") == -1)
		{
			return;
		}
		throw new ServiceException(
			LocaleUtils.encodeMessage("csCollectionInvalidCharacter", null, title));
	}


	// static parse function
	public static void addLinkSpecificMeta(Vector v)
	{
		// general values
		v.addElement("dLinkID");
		v.addElement("dLinkName");
		v.addElement("dLinkType");
		// aware specific values
		v.addElement("dLinkCollectionID");
		v.addElement("dLinkItemID");
		v.addElement("dLinkCreateDate");
		v.addElement("dLinkOwner");
	}

	// static parse function
	public static void addCollectionSpecificMeta(Vector v)
	{
		// The order of these names is the leading column order of getAllPossible and the trailing
		// order of getColumns.
		v.addElement("dCollectionID");
		v.addElement("dCollectionGUID");
		v.addElement("dParentCollectionID");
		v.addElement("dCollectionName");
		v.addElement("dCollectionType");
		v.addElement("dCollectionQueries");
		v.addElement("dCollectionEnabled");
		v.addElement("dCollectionInherit");
		v.addElement("dCollectionMark");
		v.addElement("dDependent");
		v.addElement("dChildManipulation");
		v.addElement("dCollectionOwner");
		v.addElement("dLastModifiedDate");
	}

	public static void addStandardMeta(Vector v)
	{
		v.addElement("dCreateDate");
		v.addElement("dInDate");
		v.addElement("dOutDate");
		v.addElement("dReleaseDate");
		v.addElement("dDocName");
		v.addElement("dDocType");
		v.addElement("dDocTitle");
		v.addElement("dDocAuthor");
		v.addElement("dRevLabel");
		v.addElement("dSecurityGroup");
		v.addElement("dDocAccount");
	}

	// static parse function
	// resolves a field name case-insensitively to the spelling of a known field
	public static String getRealName(String name)
	{
		// The list is rebuilt on each call and scanned linearly; the first case-insensitive match
		// wins, e.g. "dcollectionid" becomes "dCollectionID", and unknown names return unchanged.
		Vector v = new Vector();
		addStandardMeta(v);
		addCollectionSpecificMeta(v);
		addLinkSpecificMeta(v);
		for (int i = 0; i < v.size(); ++i)
		{
			String defined;
			defined = (String)v.elementAt(i);
			if (name.equalsIgnoreCase(defined) == true)
			{
				return defined;
			}
		}
		return name;
	}


	public Vector getColumns(CollectionAdminHandler cd)
		throws ServiceException
	{
		// Computed once per instance; later calls return the same vector even if the handler's
		// possible meta changes.
		if (m_columns != null)
		{
			return m_columns;
		}
		// The handler's meta vector gets the collection and link column names appended in place.
		m_columns = cd.getPossibleMeta();
		addCollectionSpecificMeta(m_columns);
		addLinkSpecificMeta(m_columns);
		return m_columns;
	}

	public Vector getCollectionPossibleMeta(CollectionAdminHandler cd)
	{
		if (m_columnscollections != null)
		{
			return m_columnscollections;
		}
		// Field names come from the column layout of the joined collection tables, plus link
		// columns.
		m_columnscollections = new Vector();
		ResultSet rs = null;

		try
		{
			// On failure the trace is printed and null returned, with the cache reset so the next
			// call tries again.
			rs = getColMeta(cd);
		} catch (Exception e)
		{
			e.printStackTrace();
			m_columnscollections = null;
			return null;
		}

		for (int i = 0; i < rs.getNumFields(); ++i)
		{
			FieldInfo fi = new FieldInfo();
			rs.getIndexFieldInfo(i, fi);
			m_columnscollections.addElement(fi.m_name);
		}
		addLinkSpecificMeta(m_columnscollections);
		return m_columnscollections;
	}
	// copies the result set into a DataResultSet
	public static ResultSet verifyColumns(CollectionAdminHandler cd, ResultSet rs)
		throws DataException, ServiceException
	{
		// Callers pass most query and wrapper results through here so later steps work on a
		// DataResultSet.
		DataResultSet drs =new DataResultSet();
		drs.copy( rs );
		return drs;
	}

	// isStatic - refers to whether a collection is
	// a applied metalink or is part of the hierarchy
	public boolean isStatic(CollectionAdminHandler cd)
		throws ServiceException, DataException
	{
		// A collection with no parent is static; everything below the root has a parent.
		return getParent(cd) == null;
	}

	// returns the topmost ancestor; the collection column meta is kept there
	public CollectionStructure getOldestAncestor(CollectionAdminHandler cd)
		throws ServiceException, DataException
	{
		CollectionStructure parent;

		// A parentless collection with a real id is taken to hang below the handler's root; only a
		// parentless collection with id -1 returns itself.
		if (!hasParent())
		{
			if (getID() != -1)
			{
				return ((CollectionUserHandler)cd).getRoot();
			}
			return this;
		} else if (isParentLoaded())
		{
			// Recurses only when the parent object is already set, so finding the ancestor never
			// loads parents from the database; otherwise the handler's root is used.
			parent = (getParent(cd)).getOldestAncestor(cd);
			if (parent != null)
			{
				return parent;
			}
		}
		parent = ((CollectionUserHandler)cd).getRoot();
		if (parent != null)
		{
			return parent;
		}
		return this;
	}


	// loads the collection columns once and caches them on the oldest ancestor
	public ResultSet getColMeta(CollectionAdminHandler cd)
		throws DataException, ServiceException
	{
		// Cached on the oldest ancestor, so collections in one tree share one column layout.
		CollectionStructure parent = getOldestAncestor(cd);
		if (parent.m_rsColMeta == null)
		{
			parent.m_rsColMeta = new DataResultSet();
			// The 1=0 condition yields no rows but still gives the column layout of the join of
			// both collection tables.
			String query = "SELECT * from " + cd.getCollectionTableName() + "," +
				cd.getCollectionMetaTableName() + " WHERE " +
				cd.getCollectionTableName() + ".dCollectionID=" +
				cd.getCollectionMetaTableName() + ".dCollectionID AND 1=0";
			parent.m_rsColMeta.copy(
				verifyColumns(cd, cd.getResultSetSQL(query)));
		}
		return parent.m_rsColMeta;
	}


	// the mark table is not assumed to be complete
	// cached handlers use the shared static table
	public Hashtable getMarkTable(CollectionAdminHandler cd)
	{
		if (cd.isCached())
		{
			return m_htMarktoCol;
		}
		return m_htMarktoColCur;
	}

	public boolean hasParent()
	{
		return (m_parent != null || m_parentid != -1);
	}

	// cached handlers use the shared static table
	public Hashtable getIDTable(CollectionAdminHandler cd)
	{
		if (cd.isCached())
		{
			return m_htIDtoCol;
		}
		return m_htIDtoColCur;
	}
	public Hashtable getGUIDTable(CollectionAdminHandler cd)
	{
		if (cd.isCached())
		{
			return m_htGUIDtoCol;
		}
		return m_htGUIDtoColCur;
	}

	// this function is assuming that folders that are not equal
	// objects have different ids, etc
	public void verifyUnique(CollectionAdminHandler cd, CollectionStructure col)
		throws ServiceException, DataException
	{
		Enumeration e;
		// Each stored collection is compared by path with col; a different object with an equal
		// path raises a RuntimeException.
		Hashtable ht = getIDTable(cd);
		e = ht.elements();
		while (e.hasMoreElements() == true)
		{
			CollectionStructure stored;
			stored = (CollectionStructure)e.nextElement();
			// Entries with a different hash code count as different objects; a col with id -1 is
			// never checked.
			if (col.hashCode() != stored.hashCode() &&
				col.getID() != -1 &&
				pathsAreEqual(cd, col, stored) == true)
			{
				throw new RuntimeException("Equals Paths");
			}
		}
	}


	// compares by id, otherwise by names up the parent chain
	public boolean pathsAreEqual(
		CollectionAdminHandler cd,
		CollectionStructure col1, CollectionStructure col2)
		throws ServiceException, DataException
	{
		CollectionStructure p1, p2;
		// system collection has an id of -1
		if (col1.getID() != -1 && col1.getID() == col2.getID())
		{
			return true;
		}
		// Equal names walk up both parent chains: /a/b against /c/b compares b with b, then a with
		// c, giving false. Two parentless collections with equal names are equal.
		if (col1.getName().equals(col2.getName()) == true)
		{
			p1 = col1.getParent(cd);
			p2 = col2.getParent(cd);
			if (p1 == null && p2 != null)
			{
				return false;
			}
			if (p1 != null && p2 == null)
			{
				return false;
			}
			if (p1 == null && p2 == null)
			{
				return true;
			}
			return pathsAreEqual(cd, p1, p2);
		}
		return false;
	}


	// collections are added to the id table so that
	// they can be looked up by collection id
	public CollectionStructure getByIDIfExists(CollectionAdminHandler cd, int id)
		throws ServiceException, DataException
	{
		CollectionStructure col;
		// -1 always resolves to the handler's root, never to a row.
		if (id == -1)
		{
			return ((CollectionUserHandler)cd).getRoot();
		}
		if (id == getID())
		{
			return this;
		}

		Hashtable table = getIDTable(cd);
		col = (CollectionStructure)table.get(String.valueOf(id));
		return col;
	}


	public CollectionStructure getByGUIDIfExists(CollectionAdminHandler cd, String guid)
		throws ServiceException, DataException
	{
		// A null GUID resolves to the handler's root; lookup keys are matched exactly, so callers
		// pass upper-cased GUIDs.
		if (guid == null)
		{
			return ((CollectionUserHandler)cd).getRoot();
		}

		if (guid.equals(this.getGUID()) == true) return this;

		Hashtable table = getGUIDTable(cd);
		CollectionStructure col = (CollectionStructure)table.get(guid);
		return col;
	}

	public CollectionStructure getByID(CollectionAdminHandler cd, int id)
		throws ServiceException, DataException
	{
		CollectionStructure col = getByIDIfExists(cd,id);
		if (col != null)
		{
			return col;
		}

		// try local
		col = new CollectionStructure(cd, id);
		return col;
	}

	public CollectionStructure getByGUID(CollectionAdminHandler cd, String guid)
		throws ServiceException, DataException
	{
		// Upper-cased to match the keys that setGUID stores.
		guid = guid.toUpperCase();
		CollectionStructure col = getByGUIDIfExists(cd, guid);
		if (col != null)
		{
			return col;
		}

		// try local
		col = new CollectionStructure(cd, guid);
		return col;
	}

	public CollectionStructure getMarked(CollectionAdminHandler cd, String str)
		throws ServiceException, DataException
	{
		Hashtable table = getMarkTable(cd);
		Object obj = table.get(str);

		// The "none" marker records an earlier miss, so later lookups of an unused mark skip the
		// database and return null.
		if (obj != null && obj.equals("none"))
		{
			return null;
		}
		CollectionStructure col =	(CollectionStructure)obj;
		if (col == null)
		{
			String query =
				"SELECT * FROM " +
				cd.getCollectionTableName() + ", " +
				cd.getCollectionMetaTableName() +
				" WHERE " +
				cd.getCollectionTableName() + ".dCollectionID=" +
				cd.getCollectionMetaTableName() + ".dCollectionID AND ";
			// The mark is escaped with createQuotableString before being placed inside the quoted
			// literal.
			query = query + "dCollectionMark='" + StringUtils.createQuotableString(str) + "'";
			ResultSet rs = cd.getResultSetSQL(query);
			if (rs != null && rs.first() == true)
			{
				rs = verifyColumns(cd, rs);
				// setSelf already registers the new instance under its own mark through setMark;
				// this put also keys it by the requested string.
				col = new CollectionStructure(cd, rs);
				table.put(str, col);
			} else
			{
				// remember that no collection has this mark
				table.put(str, "none");
			}
		}
		return col;
	}

	public void setMark(CollectionAdminHandler cd, String str)
		throws ServiceException, DataException
	{
		Hashtable table = getMarkTable(cd);
		synchronized (table)
		{

			// The old key is removed first so a changed mark leaves no stale entry; an empty new
			// mark clears it without adding a key.
			if (m_strMark.length() != 0)
			{
				// only if it is already a mark
				table.remove(m_strMark);
			}
			m_strMark = str;
			if (m_strMark.length() != 0)
			{
				table.put(str, this);
			}
		}
	}

	public ResultSet addContentSecurity(CollectionAdminHandler cd, ResultSet rs)
		throws ServiceException
	{
		// Each security wrapper casts to CollectionUserHandler and passes its flags through
		// unchanged, so these need that handler type.
		return ((CollectionUserHandler)cd).addContentSecurity(rs);
	}

	public ResultSet addSecurity(CollectionAdminHandler cd, ResultSet rs)
		throws ServiceException
	{
		// Folder security is added by the handler; the flag overloads below choose the variant
		// through bSecurity and bReadOnly.
		return ((CollectionUserHandler)cd).addFolderSecurity(rs);
	}

	public ResultSet addSecurity(CollectionAdminHandler cd,
		ResultSet rs, boolean bReadOnly)
		throws ServiceException
	{
		return ((CollectionUserHandler)cd).addFolderSecurity(rs, bReadOnly);
	}

	public ResultSet addSecurity(CollectionAdminHandler cd, boolean bSecurity,
		ResultSet rs, boolean bReadOnly)
		throws ServiceException
	{
		return ((CollectionUserHandler)cd).addSecurity(rs, bSecurity, bReadOnly);
	}
	public ResultSet addSecurity(CollectionAdminHandler cd,
		boolean bSecurity, ResultSet rs)
		throws ServiceException
	{
		return ((CollectionUserHandler)cd).addSecurity(rs, bSecurity);
	}

	public ResultSet addLink(CollectionAdminHandler cd,
		ResultSet theRs)
		throws ServiceException
	{
		ResultSetWrapper rsw =
			new ResultSetWrapper(theRs);
		// isLink is worked out per row: "1" when dLinkName is non-empty, otherwise "0", so link
		// rows can be told from plain collection or content rows.
		Column c = new Column("isLink")
		{
			public String getStringValue(ResultSet rs, int row)
			{
				String name =
					ResultSetUtils.getValue( rs, "dLinkName" );
				return (name != null && name.length() > 0)
					? "1" : "0";
			}
		};
		rsw.addColumn(c);
		return rsw;
	}


	public ResultSet setExtraColumns(CollectionAdminHandler cd,
		ResultSet rs)
		throws ServiceException
	{
		// The link flag column is added first, then folder security, so the secured set carries
		// isLink too.
		return addSecurity(cd, addLink(cd, rs));
	}

	public ResultSet getAllMarkedCollectionsAsResultSet(CollectionAdminHandler cd)
		throws ServiceException, DataException
	{
		String query =
			"SELECT * FROM " +
			cd.getCollectionTableName() + ", " +
			cd.getCollectionMetaTableName() +
			" WHERE " +
			cd.getCollectionTableName() + ".dCollectionID=" +
			cd.getCollectionMetaTableName() + ".dCollectionID AND ";
		// Only rows with a non-null mark are returned, with link and security columns added and
		// copied into a DataResultSet.
		query = query + "dCollectionMark is not null";
		ResultSet rs = cd.getResultSetSQL(query);
		return verifyColumns(cd, setExtraColumns(cd,rs));
	}


	// doesn't return structure but rather a vector of structures
	public Vector getAllMarkedCollections(CollectionAdminHandler cd)
		throws ServiceException, DataException
	{
		Vector v = new Vector();
		ResultSet rs = getAllMarkedCollectionsAsResultSet(cd);
		if (rs == null || rs.isEmpty() == true)
		{
			return v;
		}
		// The loop reads the current row before advancing, so it relies on the copy being on its
		// first row; each row becomes an instance that also registers its id, GUID and mark.
		do
		{
			CollectionStructure col;
			col = new CollectionStructure(cd, rs);
			v.addElement(col);
		} while (rs.next() == true);
		return v;
	}

	public String getMark()
	{
		return m_strMark;
	}

	public void addContent(CollectionAdminHandler cd, CollectionContent con)
	{
		// Content is keyed by filename, so a second item with the same filename replaces the
		// first.
		getContentCache(cd).put(con.getFilename(), con);
	}

	public Hashtable getContentCache(CollectionAdminHandler cd)
	{
		return getCache(cd).getContent();
	}

	public Hashtable getChildrenCache(CollectionAdminHandler cd)
	{
		return getCache(cd).getChildren();
	}


	// return a hash table of CollectionLink items
	public Hashtable getCollectionLinksCache(CollectionAdminHandler cd)
		throws ServiceException, DataException
	{
		loadChildren(cd); // created at the same time they are
		// With no cached links result set, loadCollectionLinks fills both the set and the map; for
		// non-hierarchy collections it does nothing, so an empty map is installed and returned.
		ResultSet rs = getCache(cd).getCollectionLinksResultSet();
		if( rs == null )
		{
			loadCollectionLinks( cd );
			Hashtable ht = getCache(cd).getCollectionLinks();
			if( ht == null )
			{
				ht = new Hashtable();
				getCache(cd).setCollectionLinks( ht );
			}
		}
		return getCache(cd).getCollectionLinks();
	}

	// return a hash table of CollectionLink items
	public Hashtable getContentLinksCache(CollectionAdminHandler cd)
		throws ServiceException, DataException
	{
		loadChildren(cd); // created at the same time they are
		ResultSet rs = getCache(cd).getContentResultSet();
		if( rs == null )
		{
			// loadContentLinks only loads for hierarchy collections; others receive an empty map.
			loadContentLinks( cd );
			Hashtable ht = getCache(cd).getContentLinks();
			if( ht == null )
			{
				ht = new Hashtable();
				getCache(cd).setContentLinks( ht );
			}
		}
		return getCache(cd).getContentLinks();
	}


	public CollectionContent getContent(CollectionAdminHandler cd, String str)
	{
		CollectionContent con =
			(CollectionContent)getContentCache(cd).get(str);
		return con;
	}

	// content links as a result set
	public DataResultSet getContentLinksAsResultSet(CollectionAdminHandler cd)
		throws ServiceException, DataException
	{
		getCache(cd);
		DataResultSet rs = getCache(cd).getContentLinksResultSet();
		// Stays null for non-hierarchy collections, since loadContentLinks only fills the cache
		// for hierarchies.
		if( rs == null )
		{
			loadContentLinks( cd );
			rs = getCache(cd).getContentLinksResultSet();
		}
		return rs;
	}

	// collection links as a result set
	public DataResultSet getCollectionLinksAsResultSet(
		CollectionAdminHandler cd)
		throws ServiceException, DataException
	{
		// loadChildren loads collection links as part of loading children, so the lookup below
		// usually finds them cached.
		loadChildren(cd);
		CollectionCache cc = getCache(cd);
		DataResultSet rs = cc.getCollectionLinksResultSet();
		if( rs == null )
		{
			loadCollectionLinks( cd );
			rs = getCache(cd).getCollectionLinksResultSet();
		}
		return rs;
	}


	// getLinksAsResultSet: get all collection links and all content links
	// content links come first, collection links are appended
	public ResultSet getLinksAsResultSet(CollectionAdminHandler cd)
		throws ServiceException, DataException
	{
		ResultSet rs = new ResultSetWrapper(getContentLinksAsResultSet(cd));
		// Content links come first and collection links are appended, then link and security
		// columns are added.
		DataResultSet sc = getCollectionLinksAsResultSet(cd);
		((ResultSetWrapper)rs).appendResultSet(sc);
		// add on security data and name field
		rs = verifyColumns( cd, setExtraColumns(cd, rs ) );
		return rs;
	}

	public int getParentID(CollectionAdminHandler cd)
		throws ServiceException, DataException
	{
		CollectionStructure parent = getParent(cd);
		if (parent == null)
		{
			return -1;
		}
		return parent.getID();
	}

	public int getType()
	{
		return m_type;
	}
	public String getTypeName()
	{
		switch(m_type)
		{
		case HIERARCHY_COLLECTION:
			return "HIERARCHY";

		case SYSTEM_COLLECTION:
			return "SYSTEM";

		case QUERY_BASED_COLLECTION:
			return "QUERY";

		case DYNAMIC_BASED_COLLECTION:
			return "DYNAMIC";

		case SYMBOLIC_LINK_COLLECTION:
			return "SYMBOLICLINK";

		case LIST_COLLECTION:
			return "LIST";
		}
		// Any code outside the six types yields an empty string.
		return "";
	}

	protected void setType(CollectionAdminHandler cd, int type)
		throws ServiceException, DataException
	{
		// Leaving the hierarchy type discards the meta criteria, so the new type starts with none.
		if (m_type != type && m_type == HIERARCHY_COLLECTION)
		{
			m_pMeta = new Properties();
		}
		m_type = type;

		// isSameTypeAsParent is only consulted when a parent object is set, so this never loads a
		// parent; a parentless or type-changing collection restarts its level at 0.
		if (m_parent == null || isSameTypeAsParent(cd) == false)
		{
			setLevel(0);
		}
	}

	public boolean useOriginalName()
	{
		if (getType() == HIERARCHY_COLLECTION ||
			getType() == SYSTEM_COLLECTION)
		{
			return true;
		}
		return false;
	}

	public void setQueriesContent(boolean content)
	{
		m_bQueriesContent = content;
	}

	public boolean getQueriesContent()
	{
		return m_bQueriesContent;
	}

	public void setEnable(boolean bEnabled)
		throws ServiceException
	{
		m_bEnabled = bEnabled;
	}

	public boolean getEnable()
	{
		return m_bEnabled;
	}

	public void setInherit(boolean bInherit)
		throws ServiceException
	{
		// CollectionDynamicInherit is read on every call and defaults to false; while it is off, a
		// requested true is stored as false.
		if( HelperHandler.getBool( SharedObjects.getEnvironmentValue( "CollectionDynamicInherit" ), false ) )
		{
			m_bInherit = bInherit;
		}
		else
		{
			m_bInherit = false;
		}
	}

	public boolean getInherit()
	{
		return m_bInherit;
	}

	public void setChildManipulation(boolean bChildManipulation)
		throws ServiceException
	{
		m_bChildManipulation = bChildManipulation;
	}

	public boolean getChildManipulation()
	{
		return m_bChildManipulation;
	}

	public boolean isSameTypeAsParent(CollectionAdminHandler cd)
		throws ServiceException, DataException
	{
		// A parentless collection counts as the same type as its parent.
		if (getParent(cd) == null)
		{
			return true;
		}
		return (getParent(cd).getType() == getType());
	}

	public boolean hasAncestorOfType(int type)
		throws ServiceException
	{
		if (getType() == type)
		{
			return true;
		}
		// Follows only parent objects already set, never m_parentid, so a chain not yet loaded
		// ends with false; this collection's own type counts.
		if (m_parent != null)
		{
			return m_parent.hasAncestorOfType(type);
		}
		return false;
	}

	// registers the id globally and adds it as hierarchy meta
	public void setID(CollectionAdminHandler cd, int id)
		throws ServiceException, DataException
	{
		setID(cd, id, true);
		// The id becomes an integer MetaCompare on the handler's hierarchy meta field, so
		// getCriteria and generateProperties include it.
		MetaCompare compare = new MetaCompare(cd.getCollectionHierarchyMeta(), String.valueOf(getID()));
		compare.setInt();
		addMeta(compare);
	}

	public void setID(CollectionAdminHandler cd, int id,
		boolean bGlobal)
		throws ServiceException, DataException
	{
		m_id = id;
		// Only global registration puts the instance in the ID table, under String.valueOf(id),
		// replacing any earlier instance with that id.
		if (bGlobal)
		{
			Hashtable table = getIDTable(cd);
			CollectionStructure col;
			synchronized (table)
			{
				if (table != null)
				{
					col = (CollectionStructure)table.get(String.valueOf(id));
					if (col != this)
					{
						table.put(String.valueOf(id), this);
					}
				}
			}
		}
	}

	public void setGUID(CollectionAdminHandler cd, String guid)
		throws ServiceException, DataException
	{
		setGUID(cd, guid, true);
	}

	public void verifyGUIDDoesNotExist(CollectionAdminHandler cd, String guid) throws ServiceException, DataException{
		// Fails with a ServiceException when any row already has this GUID.
		Properties p = new Properties();
		p.put("dCollectionGUID", guid);
		ResultSet rs = cd.getWorkspace().createResultSet(
			"QcollectionByGUID", new PropParameters(p));
		if(rs.isEmpty() == false){
			throw new ServiceException("GUID already exists " + guid);
		}
	}
	public void setGUID(CollectionAdminHandler cd, String guid,
						boolean bGlobal)
		throws ServiceException, DataException
	{
		if (guid != null) {
			// Upper-casing makes GUIDs match regardless of input case.
			guid = guid.toUpperCase();
		}
		// A changed GUID must be unused in the database; the first assignment and re-setting the
		// same value skip the query.
		if(m_strGUID != null && !m_strGUID.equals(guid)){
			verifyGUIDDoesNotExist(cd, guid);
		}
		
		m_strGUID = guid;
		if (bGlobal)
		{
			Hashtable table = getGUIDTable(cd);
			synchronized (table)
			{
				// A null GUID is stored on the instance but never put in the table.
				if (table != null && guid != null)
				{
					table.put(guid, this);
				}
			}
		}
	}


	public int getID()
	{
		return m_id;
	}

	public String getGUID()
	{
		return this.m_strGUID;
	}

	public void setChild(CollectionAdminHandler cd, CollectionStructure child)
		throws ServiceException
	{
		synchronized (getChildrenCache(cd))
		{
			// Children are keyed by name, so a second child with the same name replaces the first.
			getChildrenCache(cd).put(
				child.getName(), child);
		}
	}

	public void removeChild(CollectionAdminHandler cd, String name)
		throws ServiceException
	{
		synchronized (getChildrenCache(cd))
		{
			getChildrenCache(cd).remove(name);
		}
	}

	public Hashtable getChildren(CollectionAdminHandler cd)
		throws ServiceException, DataException
	{
		return getChildren(cd, true);
	}

	public Hashtable getChildren(CollectionAdminHandler cd,
		boolean bLoad)
		throws ServiceException, DataException
	{
		// With bLoad false the cache is returned as it is, which may be empty when children were
		// never loaded.
		if (bLoad == true)
		{
			loadChildren(cd);
		}

		Hashtable children = getChildrenCache(cd);
		return children;
	}

	public boolean areChildrenLoaded(CollectionAdminHandler cd)
	{
		return getCache(cd).areChildrenLoaded();
	}

	public void setChildrenLoaded(CollectionAdminHandler cd, boolean b)
	{
		getCache(cd).setChildrenLoaded(b);
	}

	// ignore case
	public CollectionLink getLinkIgnoreCase(CollectionAdminHandler cd, String strName)
		throws ServiceException, DataException
	{
		Hashtable colhash = getCollectionLinksCache(cd);
		Hashtable conhash = getContentLinksCache(cd);

		// Collection links are searched before content links, so when both have a name differing
		// only in case the collection link is returned.
		if (colhash != null)
		{
			synchronized (colhash)
			{
				for (Enumeration e = colhash.keys(); e.hasMoreElements() == true; )
				{
					String key = (String)e.nextElement();
					if (key.equalsIgnoreCase(strName) == true)
					{
						return (CollectionLink)colhash.get(key);
					}
				}
			}
		}
		if (conhash != null)
		{
			synchronized (conhash)
			{
				for (Enumeration e = conhash.keys(); e.hasMoreElements() == true; )
				{
					String key = (String)e.nextElement();
					if (key.equalsIgnoreCase(strName) == true)
					{
						return (CollectionLink)conhash.get(key);
					}
				}
			}
		}
		return null;
	}

	public CollectionLink getLink(CollectionAdminHandler cd, int id)
		throws ServiceException, DataException
	{
		Hashtable colhash = getCollectionLinksCache(cd);
		Hashtable conhash = getContentLinksCache(cd);

		if (colhash != null)
		{
			synchronized (colhash)
			{
				for (Enumeration e = colhash.keys(); e.hasMoreElements() == true; )
				{
					String key = (String)e.nextElement();
					CollectionLink sc = (CollectionLink)colhash.get(key);
					// Linear scan by link id over both link maps; null when absent.
					if (sc.getLinkID() == id)
					{
						return sc;
					}
				}
			}
		}
		if (conhash != null)
		{
			synchronized (conhash)
			{
				for (Enumeration e = conhash.keys(); e.hasMoreElements() == true; )
				{
					String key = (String)e.nextElement();
					CollectionLink sc = (CollectionLink)conhash.get(key);
					if (sc.getLinkID() == id)
					{
						return sc;
					}
				}
			}
		}
		return null;
	}

	// ignore case
	public CollectionStructure getChildIgnoreCase(CollectionAdminHandler cd, String strName)
		throws ServiceException, DataException
	{
		CollectionStructure col;

		// look throught quick cache
		if (areChildrenLoaded(cd) ==
			false && getType() == HIERARCHY_COLLECTION)
		{
			// For a hierarchy collection whose children are not loaded, the id table is scanned
			// for a collection naming this id as parent, avoiding the children query; getParentID
			// may load parents of scanned entries.
			Hashtable table = getIDTable(cd);
			for (Enumeration e = table.keys(); e.hasMoreElements() == true; )
			{
				col = (CollectionStructure)table.get(e.nextElement());
				if (col == null)
				{
					continue;
				}
				if (col.getParentID(cd) == getID())
				{
					if (col.getName().equalsIgnoreCase(strName) == true)
					{
						return col;
					}
				}
			}
		}

		Hashtable h;
		h = getChildren(cd);

		synchronized (h)
		{
			for (Enumeration e = h.keys(); e.hasMoreElements() == true; )
			{
				String key = (String)e.nextElement();
				if (key.equalsIgnoreCase(strName) == true)
				{
					col = (CollectionStructure)h.get(key);
					if (col.getID() == -1 || col.getID() == 0)
					{
						// col is not from cache
						return col;
					}
					// A cached child with a real id is re-fetched through getByID, returning the
					// instance registered in the id table rather than the child object itself.
					return getByID(cd, col.getID());
				}
			}
		}
		//check links if haven't found
		h = getCollectionLinksCache(cd);
		// Collection links act as children: a matching link name resolves to the linked collection
		// through dLinkItemID.
		for (Enumeration e = h.keys(); e.hasMoreElements() == true; )
		{
			String key = (String)e.nextElement();
			CollectionLink sc = (CollectionLink)h.get(key);
			if (sc.getName().equalsIgnoreCase(strName) == true)
			{
				col = getByID(cd, sc.getItemID());
				return col;
			}
		}
		return null;
	}

	public CollectionStructure getChild(CollectionAdminHandler cd, String strName)
		throws ServiceException, DataException
	{
		CollectionStructure col;

		if (areChildrenLoaded(cd) ==
			false && getType() == HIERARCHY_COLLECTION)
		{
			// look throught quick cache
			Hashtable table = getIDTable(cd);
			for (Enumeration e = table.keys(); e.hasMoreElements() == true; )
			{
				col = (CollectionStructure)table.get(e.nextElement());
				if (col == null)
				{
					continue;
				}

				if (col.getParentID(cd) == getID())
				{
					if (col.getName().equalsIgnoreCase(strName) == true)
					{
						return col;
					}
				}
			}
		}

		Hashtable h = getChildren(cd);
		synchronized (h)
		{
			for (Enumeration e = h.keys(); e.hasMoreElements() == true; )
			{
				String key = (String)e.nextElement();
				// Unlike getChildIgnoreCase, children and link names here must match exactly,
				// though the id-table scan above still ignores case.
				if (key.equals(strName) == true)
				{
					col = (CollectionStructure)h.get(key);
					if (col.getID() == -1 || col.getID() == 0)
					{
						// col is not from cache
						return col;
					}
					return getByID(cd, col.getID());
				}
			}
		}
		//check links if haven't found
		h = getCollectionLinksCache(cd);
		for (Enumeration e = h.keys(); e.hasMoreElements() == true; )
		{
			String key = (String)e.nextElement();
			CollectionLink sc = (CollectionLink)h.get(key);
			if (sc.getName().equals(strName) == true)
			{
				col = getByID(cd, sc.getItemID());
				return col;
			}
		}
		return null;
	}

	public String getChildNames(CollectionAdminHandler cd)
		throws ServiceException, DataException
	{
		String value = "";
		synchronized (getChildren(cd))
		{
			for (Enumeration e = getChildren(cd).keys(); e.hasMoreElements() == true; )
			{
				CollectionStructure col;
				col = (CollectionStructure)getChildren(cd).get(e.nextElement());
				// Each name ends with a newline; order follows the hash table.
				value = value + col.getName() + "\n";
			}
		}
		return value;
	}

	// this function has no risk of modifying existing parent/child dynamics
	public void addMeta(MetaCompare compare)
	{
		// Keyed by the compare's name, so a second compare on the same field replaces the first.
		m_pMeta.put(compare.getName(), compare);
	}

	/**
	 * Without a parent object or parent id the collection shows as "/" whatever m_strName holds.
	 */
	public String getName()
	{
		//return description (display name)
		return hasParent() ? m_strName : "/";
	}

	public void setName(String name)
	{
		m_strName = name;
	}

	public Properties getAllMeta()
	{
		return m_pMeta;
	}

	public Properties getCriteria(CollectionAdminHandler cd, boolean bAll)
		throws ServiceException, DataException
	{
		Properties criteria;
		// Hierarchy collections first take their parent chain's criteria, and their own entries
		// then overwrite keys they share; other types start empty.
		if (getParent(cd) != null && getType() == HIERARCHY_COLLECTION)
		{
			criteria = getParent(cd).getCriteria(cd, bAll);
		} else
		{
			criteria  = new Properties();
		}

		Hashtable meta = getAllMeta();
		for (Enumeration e = meta.keys(); e.hasMoreElements() == true; )
		{
			boolean bCompare = false;
			String key = (String)e.nextElement();
			MetaCompare value = (MetaCompare)meta.get(key);

			// Each defined compare adds keys prefixed by operator kind, e.g. an int compare on dID
			// with less 5 adds compareLessdID=5, and since bCompare is then true, dID with its
			// value.
			if (value.isUndefined() == false)
			{
				if (value.isText())
				{
					String op = value.getOp();
					if (op != null && value.getCompare() != null)
					{
						bCompare = true;
						criteria.put(("op" + key), (op));
						criteria.put(("compare" + key), (value.getCompare()));
					}
				}

				if (value.isInt())
				{
					String less = value.getCompareLess();
					if (less != null)
					{
						bCompare = true;
						criteria.put(("compareLess" + key), (less));
					}
					String greater = value.getCompareGreater();
					if (greater != null)
					{
						bCompare = true;
						criteria.put(("compareGreater" + key), (greater));
					}
				}

				if (value.isDate())
				{
					String before = value.getCompareBefore();
					if (before != null)
					{
						bCompare = true;
						criteria.put(("compareBefore" + key), (before));
					}
					String after = value.getCompareAfter();
					if (after != null)
					{
						bCompare = true;
						criteria.put(("compareAfter" + key), value.getCompareAfter());
					}
				}
			}

			// The plain key goes in for every meta when bAll is set, otherwise only when a
			// comparison was added.
			if (bAll || bCompare)
			{
				criteria.put(key, value.getValue());
			}
		}

		return criteria;
	}

	public String toString(CollectionAdminHandler cd, int i)
		throws ServiceException, DataException
	{
		String str = "";
		// Indents by i spaces, then recurses into children with i + 1.
		for (int j = 0; j < i; ++j)
		{
			str = str + " ";
		}
		str = str + getName() + " " + getAllMeta() + "\n";
		synchronized (getChildren(cd))
		{
			for (Enumeration e = getChildren(cd).keys(); e.hasMoreElements() == true; )
			{
				String key = (String)e.nextElement();
				str = str + ((CollectionStructure)getChildren(cd).get(key)).toString(cd, i + 1);
			}
		}
		return str;
	}

	public String toString()
	{
		// Exceptions from the recursive form are caught and null is returned.
		try
		{
			return toString((CollectionUserHandler)null, 0);
		} catch (Exception e)
		{
			return null;
		}
	}


	public int getLevel()
	{
		return m_level;
	}

	public void setLevel(int i)
	{
		m_level = i;
	}

	// unique ID for current level
	public String getID(String strParentID, int index)
	{
		// unique because of parent data and index
		return strParentID + "_" + getLevel() + "-" + index;
	}


	public void generateProperties(CollectionAdminHandler cd,
		Properties strings, String strParentID, int index)
		throws ServiceException, DataException
	{
		// The id is parent id, "_", level, "-", index: with prefix "" at level 0 and index 0 it is
		// "_0-0", and a level-1 child at index 2 gets "_0-0_1-2".
		String id = getID(strParentID, index);
		Enumeration e = m_pMeta.keys();
		// Keys are <id>-name plus <id>-<i>-meta, -value, -type and operator keys for each meta,
		// the layout that loadQuery parses back.
		strings.put(id + "-name", getName());

		for (int i = 0; e.hasMoreElements() == true; ++i)
		{
			String key = (String)e.nextElement();
			strings.put(id + "-" + i + "-meta", key);
			MetaCompare value = (MetaCompare)m_pMeta.get(key);
			// The value is written before the undefined check, so undefined metas record name and
			// value but no type.
			strings.put(id + "-" + i + "-value", value.getValue());

			if (value.isUndefined() == true)
			{
				continue;
			}

			if (value.isText() == true)
			{
				strings.put(id + "-" + i + "-type", "text");

				if (value.getOp() != null)
				{
					strings.put(id + "-" + i + "-op", value.getOp());
				}
				if (value.getCompare() != null)
				{
					strings.put(id + "-" + i + "-compare", value.getCompare());
				}
			} else if (value.isInt() == true)
			{
				strings.put(id + "-" + i + "-type", "int");

				if (value.getCompareLess() != null)
				{
					strings.put(id + "-" + i + "-compareless", value.getCompareLess());
				}
				if (value.getCompareGreater() != null)
				{
					strings.put(id + "-" + i + "-comparegreater", value.getCompareGreater());
				}
			} else if (value.isDate() == true)
			{
				strings.put(id + "-" + i + "-type", "date");

				if (value.getCompareBefore() != null)
				{
					strings.put(id + "-" + i + "-comparebefore", value.getCompareBefore());
				}
				if (value.getCompareAfter() != null)
				{
					strings.put(id + "-" + i + "-compareafter", value.getCompareAfter());
				}
			}
		}
		// Children recurse with this id as prefix and their enumeration position as index, so
		// hash-table order decides the indices.
		synchronized (getChildren(cd))
		{
			e = getChildren(cd).elements();
			for (int i = 0; e.hasMoreElements() == true; ++i)
			{
				CollectionStructure col;
				col = (CollectionStructure)e.nextElement();
				col.generateProperties(cd, strings, id, i);
			}
		}
	}

	public Properties generateProperties(CollectionAdminHandler cd)
		throws ServiceException, DataException
	{
		Properties strings = new Properties();
		generateProperties(cd, strings, "", 0);
		return strings;
	}

	// load from a specific part of the hashtable
	public void loadQuery(CollectionAdminHandler cd, String id, Properties qp)
		throws ServiceException, DataException
	{
		// Sets the type directly, not through setType, so the level and meta are left as they are.
		m_type = QUERY_BASED_COLLECTION;
		int metacount = 0;
		// Reads <id>-0-meta, <id>-1-meta and so on until the first missing index; a gap ends the
		// scan.
		for (; ; ++metacount)
		{
			String meta =
				qp.getProperty(id + "-" + metacount + "-meta");
			if (meta == null)
			{
				break;
			}
			MetaCompare compare = new MetaCompare(meta,
				qp.getProperty(id + "-" + metacount + "-value"));

			String type = qp.getProperty(id + "-" + metacount + "-type");
			if (type != null)
			{
				if (type.equals("text"))
				{
					String op = qp.getProperty(id + "-" + metacount + "-op");
					String strCompare = qp.getProperty(id + "-" + metacount + "-compare");
					compare.setStringCompare(op, strCompare);
				}

				if (type.equals("int"))
				{
					String less =
						qp.getProperty(id + "-" + metacount + "-compareless");
					String greater =
						qp.getProperty(id + "-" + metacount + "-comparegreater");
					compare.setIntCompare(less, greater);
				}

				if (type.equals("date"))
				{
					String before =
						qp.getProperty(id + "-" + metacount + "-comparebefore");
					String after =
						qp.getProperty(id + "-" + metacount + "-compareafter");
					compare.setDateCompare(before, after);
				}
			}
			addMeta(compare);
		}
		// child collections are keyed <id>_<level>-<index>-name
		Enumeration e = qp.propertyNames();
		for (; e.hasMoreElements() == true; )
		{
			String key = (String)(e.nextElement());
			// A key qualifies when it starts with id plus "_", has no further underscore (only
			// direct children), and ends with -name; for id "_0-0", "_0-0_1-2-name" matches but
			// "_0-0_1-2_2-0-name" does not.
			if (key.startsWith(id + "_") == true &&
				key.substring(id.length() + 1).indexOf('_') == -1 &&
				key.endsWith("-name") == true &&
				key.substring(0, key.length() - 5).equals(id) ==
				false)
			{
				CollectionStructure child;

				// The child's key is the property key without the trailing -name, e.g. "_0-0_1-2".
				int index = key.lastIndexOf("-");
				String childname = qp.getProperty(key);
				// A child already present under the same name, ignoring case, is kept and not
				// reloaded.
				if (getChildIgnoreCase(cd, childname) == null)
				{
					child = new CollectionStructure(cd,
						childname, QUERY_BASED_COLLECTION, this);
					String childkey = key.substring(0, index);
					child.loadQuery(cd, childkey, qp);
				}
			}
		}
	}

	// load from a top level
	public void loadQuery(CollectionAdminHandler cd)
		throws ServiceException, DataException
	{
		// Top-level query trees start at level 0 with id "_0-0", matching generateProperties(cd),
		// which starts from prefix "" and index 0.
		setLevel(0);
		loadQuery(cd, getID("", 0), cd.getQueryProperties());
	}


	public void loadDynamic(CollectionAdminHandler cd)
		throws ServiceException, DataException
	{
		m_type = DYNAMIC_BASED_COLLECTION;
		CollectionStructure dynamic;

		// The handler's dynamic meta vector holds one field per level; once the level reaches its
		// size there is nothing below.
		if (((CollectionUserHandler)cd).getDynamicMeta().size() <= getLevel())
		{
			return;
		}

		// Only the last tier queries content: with three fields, the children built under a
		// level-2 collection from the third field get true, earlier tiers false.
		boolean bQueriesContent =
			(((CollectionUserHandler)cd).getDynamicMeta().size() == getLevel() + 1);
		Vector cols = ((CollectionUserHandler)cd).getDynamicCollections(getCriteria(cd, false),
				(String)((CollectionUserHandler)cd).getDynamicMeta().elementAt(getLevel()));
		for (int i = 0; i < cols.size(); ++i)
		{
			// Each value becomes a child added to this collection's cache by the constructor,
			// marked not loaded so its own tier is built lazily.
			dynamic = new CollectionStructure(cd, (String)cols.elementAt(i),
					DYNAMIC_BASED_COLLECTION, this, false);
			// add metadata so we know what we are based off of
			dynamic.addMeta(((CollectionUserHandler)cd).createMetaCompare(((String)((CollectionUserHandler)
				cd).getDynamicMeta().elementAt(getLevel())),
				(String)cols.elementAt(i)));

			dynamic.setQueriesContent(bQueriesContent);
		}
	}

	public void refreshAll(CollectionAdminHandler cd)
	{
		((CollectionUserHandler)cd).getRoot().refreshAll();
	}

	public void refreshAll()
	{
		// Only sends the RefreshAll event; refreshAllEx does the clearing.
		String[] values =
			{ "RefreshAll" };
		EventManager.sendEvent("Refresh", new Event(values));
	}

	public void refreshAllEx()
	{

		// Clears every lookup table, static and per-instance, the shared content map, and replaces
		// both view caches of this instance.
		synchronized (m_htMarktoCol)
		{
			m_htMarktoCol.clear();
		}
		m_htMarktoColCur.clear();

		synchronized (m_htIDtoCol)
		{
			m_htIDtoCol.clear();
		}
		m_htIDtoColCur.clear();

        synchronized (m_htGUIDtoCol)
        {
            m_htGUIDtoCol.clear();
        }
        m_htGUIDtoColCur.clear();

		m_bChildrenLoaded = false;
		m_typeTable = null;
		// m_content is static, so this drops cached hierarchy content for every collection.
		synchronized (m_content)
		{
			m_content.clear();
		}
		m_cc = new CollectionCache();

		SystemUtils.trace("folderscache", " setcache " +
			"refreshAllEx() m_strName=" + m_strName +
			"  m_id=" + m_id + "  m_cc= " + m_cc);

		m_ccWebView = new CollectionCache();
	}

	// refreshes locally and sends the refresh event
	public void refresh(CollectionAdminHandler cd)
		throws ServiceException, DataException
	{
		refreshEx(cd);
		String[] values =
			{ "RefreshSingle", String.valueOf(getID()) };
		EventManager.sendEvent("Refresh", new Event(values), false);
	}

	public boolean isValid()
	{
		// refreshEx sets this false; only setValid sets it again.
		return m_bValid;
	}

	public void setValid(boolean bValid)
	{
		m_bValid = bValid;
	}

	boolean m_bValid = true;

	public void refreshEx(CollectionAdminHandler cd)
		throws ServiceException, DataException
	{
		// Marks the object stale; removing its id, GUID and mark entries makes later lookups build
		// a fresh instance from the database.
		m_bValid = false;

		CollectionStructure parent = getParent(cd);

		Hashtable table = getIDTable(cd);
		// clear fast access collective hash
		synchronized (table)
		{
			String strID = String.valueOf(getID());
			if (strID != null)
			{
				table.remove(strID);
			}
		}

        table = getGUIDTable( cd );
        // clear fast access collection guid cache
        synchronized( table )
        {
            String strID = getGUID();
            if( strID != null )
            {
                table.remove( strID );
            }
        }

		// mark cache
		table = getMarkTable(cd);
		synchronized (table)
		{
			String strMark = getMark();
			if (strMark != null)
			{
				table.remove(strMark);
			}
		}

		// Both view caches are reset so children reload in either view.
		m_cc.setChildrenLoaded(false);
		m_ccWebView.setChildrenLoaded(false);

		m_typeTable = null;
		m_bContentLoaded = false;

		// The parent re-registers itself and broadcasts a RefreshCollectionsSingle event for its
		// id.
		if (parent != null)
		{
			parent.refreshCollections(cd);
		}

		((CollectionUserHandler)cd).refreshed(this);
	}

	public void refreshContent(CollectionAdminHandler cd)
		throws ServiceException, DataException
	{
		// Re-registers this instance under its id and GUID before the RefreshContentSingle event
		// is sent.
		getIDTable(cd).put(String.valueOf(getID()),
			this);

		if (getGUID() != null)
		{
			getGUIDTable(cd).put(getGUID(),this);
		}

		String[] values =
			{ "RefreshContentSingle", String.valueOf(getID()) };
		EventManager.sendEvent("Refresh", new Event(values));
	}

	public void refreshContentEx(CollectionAdminHandler cd)
	{
		CollectionCache cc = getCache(cd);

		// Hierarchy content lives in the static m_content map, so both view entries for this id
		// are removed; other types hold it in their cache.
		if (getType() == HIERARCHY_COLLECTION)
		{
			m_content.remove(new Type(getID(), true));
			m_content.remove(new Type(getID(), false));
		} else
		{
			cc.setContentResultSet(null);
		}
		// don't clear out collection links here
		cc.setContentLinks(null);
		cc.setContentLinksResultSet(null);

		((CollectionUserHandler)cd).refreshed(this);
	}


	public void refreshCollections(CollectionAdminHandler cd)
		throws ServiceException, DataException
	{

		// don't get system collection into here
		long id = getID();
		if( id != -1 )
		{
			getIDTable(cd).put(String.valueOf(getID()), this);
		}

		String strGUID = getGUID();
		if( strGUID != null )
		{
			getGUIDTable(cd).put(getGUID(), this);
		}

		String[] values =
			{ "RefreshCollectionsSingle", String.valueOf(getID()) };
		EventManager.sendEvent("Refresh", new Event(values));
	}

	public void refreshCollectionsEx(CollectionAdminHandler cd)
	{
		CollectionCache cc = getCache(cd);

		// Drops the children result set and collection links of the handler's cache and marks
		// children unloaded in both instance caches, so the next loadChildren queries again.
		cc.setChildrenResultSet(null);

		cc.setCollectionLinks(null);
		cc.setCollectionLinksResultSet(null);
		m_cc.setChildrenLoaded(false);
		m_ccWebView.setChildrenLoaded(false);

		((CollectionUserHandler)cd).refreshed(this);
	}

	public void refreshAllContent(CollectionAdminHandler cd)
		throws ServiceException
	{
		String[] values =
			{ "RefreshAllContent" };
		EventManager.sendEvent("Refresh", new Event(values));
	}

	public void refreshAllContentEx(CollectionAdminHandler cd)
		throws ServiceException, DataException
	{
		// Walks every registered collection in the handler's id table while holding its lock.
		Hashtable table = getIDTable(cd);
		synchronized (table)
		{
			for (Enumeration e = table.keys(); e.hasMoreElements() == true; )
			{
				String key = (String)e.nextElement();
				CollectionStructure col;
				col = (CollectionStructure)table.get(key);
				if (col != null)
				{
					col.refreshContentEx(cd);
				}
			}
		}
		((CollectionUserHandler)cd).refreshed(this);
	}

	// load array table of links to content
	public void loadContentLinks(CollectionAdminHandler cd)
		throws ServiceException, DataException
	{
		if (m_type == HIERARCHY_COLLECTION)
		{
			Properties p = new Properties();
			p.put( "dCollectionID", String.valueOf(getID()));

			ResultSet rs =
				cd.getWorkspace().createResultSet(
				"QlinksInCollection", new PropParameters( p ));

			// Rows are filtered against a binder requiring dLinkType equal to CONTENT_LINK, with
			// binders carrying dStatus EXPIRED and DELETE passed as the non-matching set.
			ResultSetFilter filter = new ResultSetFilter( rs, "dRevClassID", "dID" );
			DataBinder match = new DataBinder();
			match.putLocal( "dLinkType", String.valueOf( CONTENT_LINK ));
			DataBinder[] nomatch = new DataBinder[2];
			nomatch[0] = new DataBinder();
			nomatch[0].putLocal( "dStatus", "EXPIRED" );
			nomatch[1] = new DataBinder();
			nomatch[1].putLocal( "dStatus", "DELETE" );

			rs = filter.filter( match, nomatch );

			// add on any attributes
			DataResultSet drs = new DataResultSet();
			// The service handler's addWebUrl runs before caching; the copy feeds both the cached
			// result set and the link map.
			drs.copy(verifyColumns(cd, CollectionServiceHandler.addWebUrl(rs, cd.getService())));
			getCache(cd).setContentLinksResultSet(drs);
			drs.first();
			if (drs.isEmpty() == false)
			{
				Hashtable h = new Hashtable();
				do
				{
					// Links are keyed by dLinkName, so two links with one name leave only the
					// later row in the map while the result set keeps both.
					h.put(ResultSetUtils.getValue(drs, "dLinkName"),
						new CollectionLink(drs));
				} while (drs.next());
				getCache(cd).setContentLinks(h);
			} else
			{
				getCache(cd).setContentLinks(new Hashtable());
			}
		}
	}


	// load collection links but don't insantiate
	public void loadCollectionLinks(CollectionAdminHandler cd)
		throws ServiceException, DataException
	{
		if (m_type == HIERARCHY_COLLECTION)
		{
			// Joins each link to the linked collection's main and meta rows, so rows carry the
			// target collection's columns beside the link columns.
			String query =
				"SELECT * FROM " + cd.getLinksTableName() + "," +
				cd.getCollectionTableName() + "," +
				cd.getCollectionMetaTableName() +
				" WHERE dLinkCollectionID=" + getID() +
				" AND dLinkType=" + COLLECTION_LINK +
				" AND Links.dLinkItemID=" + cd.getCollectionTableName() +
				".dCollectionID AND " + cd.getCollectionTableName() +
				".dCollectionID=" + cd.getCollectionMetaTableName() +
				".dCollectionID";
			DataResultSet drs = new DataResultSet();
			drs.copy(verifyColumns(cd, cd.getWorkspace().createResultSetSQL(query)));
			getCache(cd).setCollectionLinksResultSet(drs);
			drs.first();
			if (drs.isEmpty() == false)
			{
				Hashtable h = new Hashtable();
				do
				{
					h.put(ResultSetUtils.getValue(drs, "dLinkName"),
						new CollectionLink(drs));
				} while (drs.next());
				getCache(cd).setCollectionLinks(h);
			} else
			{
				getCache(cd).setCollectionLinks(new Hashtable());
			}
		}
	}

	/**
	 * Per-instance lock that serializes loadChildren calls on this object.
	 */
	protected int[] m_loadChildrenSync = {0};
	// puts children into the cache by instantiating them

	public void loadChildren(CollectionAdminHandler cd)
		throws ServiceException, DataException
	{
		synchronized( m_loadChildrenSync )
		{
			// The check and load happen under the lock, so two threads cannot both load the same
			// cache.
			if (areChildrenLoaded(cd) == false)
			{
				//setChildrenLoaded(cd, true) before we do everything, if we want
				//onCollectionXXX(cd) call to not recurse
				setChildrenLoaded(cd, true);
	
				// The loaded flag is already set, so if a loader below throws, the cache stays
				// marked loaded with whatever was added.
				loadCollectionLinks(cd);
				// A fresh children table replaces the old one; the type-specific loader then fills
				// it through the child constructors' setChild calls.
				getCache(cd).setChildren(new Hashtable());
	
				if (m_type == HIERARCHY_COLLECTION)
				{
					loadHierarchy(cd);
				}
	
				if (m_type == QUERY_BASED_COLLECTION)
				{
					loadQuery(cd);
				}
	
				if (m_type == DYNAMIC_BASED_COLLECTION)
				{
					loadDynamic(cd);
				}
	
			}
		}
	}

	// this is to use result sets as substantial optimizations to
	// obtaining the list of children
	public void loadHierarchy(CollectionAdminHandler cd)
		throws ServiceException, DataException
	{
		// Forces the hierarchy type without calling setType.
		m_type = HIERARCHY_COLLECTION;
		ResultSet rs;
		// Id -1 is the root, whose children come from QcollectionRootChildren; others pass their
		// id as dParentCollectionID.
		if (getID() == -1) // don't put a ==0 here!
		{
			Properties p = new Properties();
			rs =
				cd.getWorkspace().createResultSet(
				"QcollectionRootChildren", new PropParameters(p));
		} else
		{
			Properties p = new Properties();
			p.put( "dParentCollectionID", String.valueOf(getID()));
			rs =
				cd.getWorkspace().createResultSet(
				"QcollectionChildren", new PropParameters( p ));
		}

		rs = verifyColumns( cd, rs );

		if (rs != null && rs.isEmpty() == false)
		{
			DataResultSet rsChildren = new DataResultSet();
			rsChildren.copy(rs);
			// Each row creates a child in the cache, then setSelf overwrites its fields from the
			// same row and registers its id, GUID and mark.
			do
			{
				CollectionStructure child;
				String childName = ResultSetUtils.getValue(rsChildren, "dCollectionName");
				child = new CollectionStructure(cd, childName,
					HIERARCHY_COLLECTION, this, false);

				child.setSelf(cd, rsChildren);
			} while (rsChildren.next() != false);
			// The cursor is left past the last row; getChildrenResultSet rewinds it with first().
			getCache(cd).setChildrenResultSet(rsChildren);
		}
		// An empty query caches an empty result set, so the cache reads as loaded rather than
		// null.
		if (rs.isEmpty() == true)
		{
			getCache(cd).setChildrenResultSet(new DataResultSet());
		}
		// create system collection as child of root
		if (getID() == -1) // don't put a ==0 here!
		{
			new CollectionSystemStructure(cd, "System", this);
		}
	}

	public void setFieldType( CollectionAdminHandler cd,
		DataBinder binder )
	{
		// m_htSelf can be null
		if( m_htSelf == null )
		{
			return;
		}
		// Only Date values in the raw row are typed, as "date"; other values leave the binder's
		// field types unchanged.
		Iterator it = m_htSelf.keySet().iterator();
		while( it.hasNext() )
		{
			Object key = it.next();
			Object obj = m_htSelf.get(key);
			if( obj instanceof java.util.Date )
			{
				binder.setFieldType(key.toString(), "date");
			}
		}
	}

	public Properties getSelf(CollectionAdminHandler cd)
		throws ServiceException, DataException
	{
		return getSelf(cd, true);
	}

	public Properties getSelf(CollectionAdminHandler cd, boolean bInherit )
		throws ServiceException, DataException
	{
		// needed for certain cases where this is called before table happens
		if (m_htSelf == null)
		{
			forceSelfLoad(cd);
		}

		CollectionStructure parent = getParent(cd);
		// With inheritance the parent's properties are cloned and this collection's non-empty
		// localized values overwrite them; e.g. parent dDocAccount=A and own dDocAccount="" gives
		// A.
		if( bInherit && getInherit() && parent != null )
		{
			Properties parentprop = (Properties)parent.getSelf( cd ).clone();
			Properties locself = cd.getLocalizedProperties( m_htSelf );
			Enumeration e = locself.keys();
			while( e.hasMoreElements() )
			{
				String key = (String)e.nextElement();
				Object value = locself.get(key);
				if( value instanceof String )
				{
					if( ((String)value).length() == 0 )
					{
						continue;
					}
				}
				parentprop.put( key, value );
			}
			return parentprop;
		}
		else
		{
			// For the root, forceSelfLoad returns without a row, so m_htSelf stays null and empty
			// Properties are returned.
			if( m_htSelf == null )
			{
				return new Properties();
			}
			return cd.getLocalizedProperties(m_htSelf);
		}

	}

	public ResultSet getSelfAsResultSet(CollectionAdminHandler cd)
		throws ServiceException, DataException
	{
		return getSelfAsResultSet(cd, false);
	}

	protected int[] m_selfSync = {0};

	public ResultSet getSelfAsResultSet( CollectionAdminHandler cd,
		boolean bInherit )
		throws ServiceException, DataException
	{
		synchronized( m_selfSync )
		{
			// needed for a certain cases where this is called before table happens
			if (m_htSelf == null)
			{
				forceSelfLoad(cd);
			}

			// Builds one row from getAssociatedMeta, padding each possible field it lacks with an
			// empty string so the columns match getAllPossible.
			if( bInherit )
			{
				Properties meta = getAssociatedMeta( cd, true );
				String[] fields = getAllPossible( cd );
				for( int i=0; i<fields.length; ++i )
				{
					if( meta.getProperty( fields[i] ) == null )
					{
						meta.put( fields[i], "" );
					}
				}
				return CollectionHelper.getResultSet( meta );
			}
			// Without inheritance the raw row is localized for the service and given the service's
			// date format.
			ResultSet rs = HelperHandler.getResultSet(
				HelperHandler.getLocalizedProperties( m_htSelf, cd.getService() ));
			rs.setDateFormat( HelperHandler.getServiceDateFormat( cd.getService() ) );
			return rs;
		}
	}



	public void setSelf(CollectionAdminHandler cd, ResultSet rs)
		throws ServiceException, DataException
	{
		synchronized( m_selfSync )
		{
			// Reads the current row of rs, so callers must position it first.
			m_htSelf = HelperHandler.getProperties(CollectionHelper.getRow(rs));
			setName((String)m_htSelf.get("dCollectionName"));
			String dCollectionType = (String)m_htSelf.get("dCollectionType");
			String inherit = (String)m_htSelf.get("dCollectionInherit");
	
			// Any value other than 0 asks for inheritance, still gated by setInherit; a missing
			// value turns it off.
			if (inherit != null && inherit.equals("0")==false )
			{
				setInherit(true);
			}
			else
			{
				setInherit(false);
			}
	
			String content = (String)m_htSelf.get("dCollectionQueries");
			// dCollectionQueries, dCollectionEnabled, dCollectionType and dCollectionID are read
			// without null checks, so rows must carry these columns.
			if (content.equals("0"))
			{
				setQueriesContent(false);
			} else
			{
				setQueriesContent(true);
			}
	
			String enable = (String)m_htSelf.get("dCollectionEnabled");
	
			// "0" and "1" are handled directly; other spellings go through getBool.
			if (enable.equals("0"))
			{
				setEnable(false);
			} else if (enable.equals("1"))
			{
				setEnable(true);
			} else
			{
				setEnable(HelperHandler.getBool((String)m_htSelf.get("dCollectionEnabled")));
			}
	
			String parentid = (String)m_htSelf.get("dParentCollectionID");
			// An empty parent id means no parent and also drops any parent object set earlier,
			// e.g. by a child constructor.
			if (parentid != null && parentid.length() != 0)
			{
				m_parentid = Integer.valueOf(((String)m_htSelf.get("dParentCollectionID"))).intValue();
			} else
			{
				m_parentid = -1;
				m_parent = null;
			}
			// must setType before ID
			if (dCollectionType.length() == 0)
			{
				// An empty type defaults to hierarchy; with no parent object set, setType resets
				// the level to 0.
				setType(cd, HIERARCHY_COLLECTION);
			} else
			{
				setType(cd, Integer.valueOf(dCollectionType).intValue());
			}
	
	
			// mark
			setMark(cd, (String)m_htSelf.get("dCollectionMark"));
	
			String manipulate = (String)m_htSelf.get("dChildManipulation");
			if (manipulate != null && manipulate.equals("0"))
			{
				setChildManipulation(false);
			} else
			{
				setChildManipulation(true);
			}
	
			// The global setID registers the instance in the id table and adds the hierarchy-meta
			// compare for this id.
			String cid = (String)m_htSelf.get("dCollectionID");
			if (cid.length() == 0)
			{
				setID(cd, -1);
			} else
			{
				setID( cd, Integer.valueOf( cid ).intValue() );
			}

			// add guid to cache
			String cguid = (String)m_htSelf.get("dCollectionGUID");
			// A missing or empty GUID is stored as null and not registered.
			if (cguid == null || cguid.length() == 0){
				setGUID(cd, null);
			}
			else{
				setGUID(cd, cguid);
			}
		}
	}

	public String[] getAllPossible(CollectionAdminHandler cd)
		throws ServiceException
	{
		Vector v = cd.getPossibleMeta();
		Vector meta = new Vector();
		addCollectionSpecificMeta(meta);
		addLinkSpecificMeta(meta);
		// some are collection specific, some are user specific
		String[] fields = new String[v.size() + meta.size()];
		// colmeta comes first
		for (int i = 0; i < meta.size(); ++i)
		{
			// With 20 handler fields the array holds 13 collection fields, 7 link fields, then the
			// 20 handler fields, 40 in all.
			fields[i] = (String)meta.elementAt(i);
		}
		for (int i = 0; i < v.size(); ++i)
		{
			fields[i + meta.size()] = (String)v.elementAt(i);
		}
		return fields;
	}


	public ResultSet getAsResultSet(CollectionAdminHandler cd) throws ServiceException, DataException
	{
		return getAsResultSet(cd, true);
	}

	public ResultSet getAsResultSet(CollectionAdminHandler cd, boolean bGetSecure)
		throws ServiceException, DataException
	{
		return getAsResultSet(cd, bGetSecure, false);
	}

	public ResultSet getAsResultSet(CollectionAdminHandler cd, boolean bGetSecure, boolean bInherit)
		throws ServiceException, DataException
	{
		// Only collections with a real id and a parent read their stored row; the root, system
		// collections and in-memory children get one row built by getRow over all possible
		// columns.
		if (isGlobal(cd) == true && (getParent(cd) != null))
		{
			ResultSet rs = null;

			if (getID() == -1) // don't slip in a ==0 here
			{
				String[] fields = getAllPossible(cd);
				rs = new DataResultSet(fields);
			} else
			{
				rs = getSelfAsResultSet(cd, bInherit);
			}
			rs = verifyColumns(cd, rs);
			// security and extra columns are added here
			if (bGetSecure != false)
			{
				rs = setExtraColumns(cd, rs);
			}
			return rs;
		}
		String[] fields = getAllPossible(cd);
		DataResultSet rs = new DataResultSet(fields);
		rs.addRow(getRow(cd, rs).getVector());
		return verifyColumns(cd, rs);
	}

	public CollectionLink getLinkByID(CollectionAdminHandler cd, int id)
		throws ServiceException, DataException
	{
		return getLinkByID(cd, id, true);
	}

	// content or collection link
	public CollectionLink getLinkByID(CollectionAdminHandler cd, int id, boolean bMustExist)
		throws ServiceException, DataException
	{
		DataBinder db = new DataBinder();
		db.putLocal( "dLinkID", String.valueOf(id));
		db.putLocal( "current", "true");
		Service svc =
			HelperUtils.executeService(
			"COLLECTION_SEARCH_CONTENT", cd.getService(), null, db, true,
			new String[] { "noSecurity" });
		ResultSet rs = svc.getBinder().getResultSet("content");
		if (rs == null || rs.isEmpty() == true) //link is not off a document
		{
			String query =
				"SELECT * FROM " + cd.getLinksTableName() + "," +
				cd.getCollectionTableName() + "," +
				cd.getCollectionMetaTableName() +
				" WHERE dLinkType=" + COLLECTION_LINK +
				" AND Links.dLinkItemID=" + cd.getCollectionTableName() +
				".dCollectionID AND " + cd.getCollectionTableName() +
				".dCollectionID=" + cd.getCollectionMetaTableName() +
				".dCollectionID AND dLinkID=" + id ;
			rs = cd.getResultSetSQL(query);
			rs = verifyColumns(cd, rs);
		}
		if (rs == null || rs.isEmpty() == true)
		{
			// bMustExist chooses between returning null and throwing when neither lookup finds the
			// link.
			if( bMustExist == false )
			{
				return null;
			}
			throw new ServiceException("!csCollectionLinkDoesNotExist");
		}
		rs = verifyColumns( cd, rs );
		return new CollectionLink(rs);
	}

	// forces synchronization
	public static void forceReSyncLinks(Workspace ws)
		throws ServiceException, DataException
	{
		// Runs the DcontentOrphanLinks data query with no parameters; only a workspace is needed.
		ws.execute("DcontentOrphanLinks", new PropParameters(new Properties()));
	}

	public boolean isAncestorByID(CollectionAdminHandler cd, int id)
		throws ServiceException, DataException
	{
		// True when the id names this collection or one of its ancestors; getByID may load the
		// target and throws for an unknown id.
		CollectionStructure ref = getByID(cd, id);
		if (this != ref && (isAncestor(cd, ref) == false))
		{
			return false;
		}
		return true;
	}

	public void forceLink(CollectionAdminHandler cd, String name,
		int type, int nItemID, String owner)
		throws ServiceException, DataException
	{
		// The flag is fixed to true, so the write check always runs here.
		boolean bSecure = true;
		if (bSecure == true && (canWrite(cd) == false))
		{
			throw new ServiceException("!csCollectionUnableToCreateLink");
		}
		// A collection link may not point at this collection or any ancestor, which would make a
		// cycle.
		if (type == COLLECTION_LINK && isAncestorByID(cd, nItemID) != false)
		{
			throw new ServiceException("!csCollectionIsAncestorOfLink");
		}
		String insert =
			"INSERT INTO " + cd.getLinksTableName() +
			" (dLinkType, dLinkItemID, dLinkID, dLinkName, dLinkCollectionID, dLinkOwner, dLinkCreateDate) VALUES (";
		insert = insert + type + ",";
		insert = insert + nItemID + ",";
		// The link id comes from the handler's allocator, text values are quoted by
		// getValueOfType, and the creation date is an ODBC literal.
		insert = insert + cd.getAvailableLinkID() + ",";
		insert = insert + cd.getValueOfType("text", name) + ",";
		insert = insert + getID() + "," + cd.getValueOfType("text", owner);
		insert = insert + "," +
			LocaleUtils.formatODBC(new Date());
		insert = insert + ")";

		cd.getWorkspace().executeSQL(insert);
		// refresh drops this collection's cached entries and refreshAllContent broadcasts a
		// content refresh of all collections.
		this.refresh(cd);
		this.refreshAllContent(cd);
	}

	public boolean forceDeleteAllLinks(CollectionAdminHandler cd)
		throws ServiceException, DataException
	{
		CollectionLink link;
		boolean bAll = true;

		Hashtable col = getCollectionLinksCache(cd);
		if (col != null)
		{
			synchronized (col)
			{
				for (Enumeration e = col.elements(); e.hasMoreElements() == true; )
				{
					link = (CollectionLink)e.nextElement();
					// Links are deleted without raising errors or refreshing; a link the user may
					// not delete sets bAll false but the loop continues, and one refresh at the
					// end covers all.
					if (forceDeleteLink(cd, link.getLinkID(), false, false) == false)
					{
						bAll = false;
					}
				}
			}
		}

		Hashtable con = getContentLinksCache(cd);
		if (con != null)
		{
			synchronized (con)
			{
				for (Enumeration e = con.elements(); e.hasMoreElements() == true; )
				{
					link = (CollectionLink)e.nextElement();
					if (forceDeleteLink(cd, link.getLinkID(), false, false) == false)
					{
						bAll = false;
					}
				}
			}
		}
		refresh(cd);
		return bAll;
	}


	public void forceDeleteContentLinksBySource(CollectionAdminHandler cd,
		int id)
		throws ServiceException, DataException
	{
		// Removes every content link to the given item, in any collection, then broadcasts a full
		// refresh.
		String delete =
			"DELETE FROM " +
			cd.getLinksTableName() + " WHERE dLinkType=" + CONTENT_LINK + " AND dLinkItemID=" + id;
		cd.getWorkspace().executeSQL(delete);
		this.refreshAll(cd);
	}

	public void forceDeleteCollectionLinksBySource(CollectionAdminHandler cd,
		int id)
		throws ServiceException, DataException
	{
		// Removes every collection link whose target is the given collection, in any collection,
		// then broadcasts a full refresh.
		String delete =
			"DELETE FROM " +
			cd.getLinksTableName() + " WHERE dLinkType=" + COLLECTION_LINK + " AND dLinkItemID=" + id;
		cd.getWorkspace().executeSQL(delete);
		this.refreshAll(cd);
	}

	public boolean forceDeleteLink(CollectionAdminHandler cd,
		int id)
		throws ServiceException, DataException
	{
		return forceDeleteLink(cd, id, true, true);
	}

	public boolean forceDeleteLink(CollectionAdminHandler cd,
		int id, boolean bError, boolean bRefresh)
		throws ServiceException, DataException
	{
		// The link must be in this collection's link maps; otherwise getLink returns null.
		CollectionLink sc = getLink(cd, id);
		ResultSet rs = sc.getSecureResultSet(cd);

		// Permission comes from the secure row's dDelete flag, or else from the current user
		// owning the link.
		boolean bDelete = HelperHandler.getBool(ResultSetUtils.getValue(rs, "dDelete"));
		if (bDelete == false)
		{
			String strUser = cd.getService().getUserData().m_name;
			if (strUser != null &&
				strUser.equals(ResultSetUtils.getValue(rs, "dLinkOwner")))
			{
				bDelete = true;
			}
		}

		// Permission is enforced and the row deleted only when the secure row carries the
		// requested link id.
		if (Integer.valueOf(ResultSetUtils.getValue(rs, "dLinkID")).intValue() == id)
		{
			if (bDelete == false)
			{
				if (bError != false)
				{
					throw new ServiceException("!csCollectionUnableToDeleteLink");
				}
				return false;
			}

			String delete =
				"DELETE FROM " +
				cd.getLinksTableName() +
				" WHERE dLinkID=" + ResultSetUtils.getValue(rs, "dLinkID");
			cd.getWorkspace().executeSQL(delete);
		}
		if (bRefresh != false)
		{
			refresh(cd);
			refreshAllContent(cd);
		}
		return true;
	}

	public void forceParentLink(CollectionAdminHandler cd,
		CollectionLink sc)
		throws ServiceException, DataException
	{
		this.forceParentLink(cd, sc, this);
	}

	public void forceParentLink(CollectionAdminHandler cd,
		CollectionLink sc, CollectionStructure parent)
		throws ServiceException, DataException
	{
		if (sc.getType() == COLLECTION_LINK &&
			parent.isAncestorByID(cd, sc.getItemID()) != false)
		{
			throw new ServiceException("!csCollectionIsAncestorOfLink");
		}
		ResultSet rs = sc.getSecureResultSet(cd);
		// With collaboration on, the secure row's write flag decides; otherwise its delete flag.
		// The link owner is allowed either way.
		boolean bUpdate =
			(HelperHandler.useCollaboration() &&
				HelperHandler.getBool(ResultSetUtils.getValue(rs, "dWrite"))) ||
			(!HelperHandler.useCollaboration() &&
				HelperHandler.getBool(ResultSetUtils.getValue(rs, "dDelete")));

		if (bUpdate == false)
		{
			String strUser = cd.getService().getUserData().m_name;
			if (strUser != null &&
				strUser.equals(ResultSetUtils.getValue(rs, "dLinkOwner")))
			{
				bUpdate = true;
			}
		}

		if (bUpdate != false)
		{
			// Moves the link by pointing dLinkCollectionID at the new parent; both this collection
			// and the target are refreshed.
			String update = "UPDATE " + cd.getLinksTableName() +
				" SET dLinkCollectionID=" + parent.getID() +
				" WHERE dLinkID=" + sc.getLinkID();
			cd.getWorkspace().executeSQL(update);
			refresh(cd);
			parent.refresh(cd);
			return;
		}
		throw new ServiceException("!csCollectionUnableToMoveLink");
	}

	public void forceCopyLink(CollectionAdminHandler cd,
		CollectionLink sc, String strTitle)
		throws ServiceException, DataException
	{
		boolean bSecure = true;
		if (bSecure == true && (canWrite(cd) == false))
		{
			throw new ServiceException("!csCollectionUnableToCopyLink");
		}

		if (strTitle == null)
		{
			strTitle = sc.getName();
		}

		String strUser = cd.getService().getUserData().m_name;
		// Creates a new link of the same type and item under this collection, owned by the current
		// user; a null title keeps the source link's name.
		this.forceLink(cd, strTitle, sc.getType(),
			sc.getItemID(), strUser);
	}

	public void forceCopyLink(CollectionAdminHandler cd,
		CollectionLink sc)
		throws ServiceException, DataException
	{
		this.forceCopyLink(cd, sc, null);
	}

	public void forceNameLink(CollectionAdminHandler cd,
		CollectionLink sc, String title)
		throws ServiceException, DataException
	{
		ResultSet rs = sc.getSecureResultSet(cd);

		// Same rule as forceParentLink: write or delete flag depending on collaboration, or
		// ownership of the link.
		boolean bUpdate =
			(HelperHandler.useCollaboration() &&
				HelperHandler.getBool(ResultSetUtils.getValue(rs, "dWrite"))) ||
			(!HelperHandler.useCollaboration() &&
				HelperHandler.getBool(ResultSetUtils.getValue(rs, "dDelete")));

		if (bUpdate == false)
		{
			String strUser = cd.getService().getUserData().m_name;
			if (strUser != null &&
				strUser.equals(ResultSetUtils.getValue(rs, "dLinkOwner")))
			{
				bUpdate = true;
			}
		}

		if (bUpdate != false)
		{
			String update = "UPDATE " + cd.getLinksTableName() +
				" SET dLinkName=" + cd.getValueOfType("text", title) +
				" WHERE dLinkID=" + sc.getLinkID();
			cd.getWorkspace().executeSQL(update);
			refresh(cd);
			return;
		}
		throw new ServiceException("!csCollectionUnableToRenameLink");
	}


	public void forceSelfLoad(CollectionAdminHandler cd)
		throws ServiceException, DataException
	{
		ResultSet rs = null;
		String guid = this.getGUID();
		// A known GUID takes precedence over the id for finding the row.
		if(guid != null && guid.length() != 0){
			Properties p = new Properties();
			p.put("dCollectionGUID", guid);
			rs = cd.getWorkspace().createResultSet(
				"QcollectionByGUID", new PropParameters(p));
		}
		else{
			Properties p = new Properties();
			p.put("dCollectionID", String.valueOf(getID()));
			rs = cd.getWorkspace().createResultSet(
				"QcollectionByID", new PropParameters(p));
			// The root has no row: type and id are reset and the query result is ignored.
			if (getID() == -1) // don't put ==0 here
			{
				setType(cd, HIERARCHY_COLLECTION);
				setID(cd, -1);
				return;
			}
		}
		rs = verifyColumns(cd, rs);
		// Any other id or GUID with no row fails with csCollectionUnableToLoad.
		if (rs == null || rs.first() == false)
		{
			throw new ServiceException("!csCollectionUnableToLoad");
		}
		setSelf(cd, rs);
	}

	public CollectionStructure forceChild(CollectionAdminHandler cd, String name)
		throws ServiceException, DataException
	{
		return forceChild(cd, name, HIERARCHY_COLLECTION);
	}

	public CollectionStructure forceChild(CollectionAdminHandler cd, String name, int type)
		throws ServiceException, DataException
	{
		return forceChild(cd, name, type, null);
	}

	public CollectionStructure forceChild(CollectionAdminHandler cd, String name, int type, GUID guid)
		throws ServiceException, DataException
	{
		return forceChild(cd, name, type, guid, true);
	}

	public CollectionStructure forceChild(CollectionAdminHandler cd, String name, int type, GUID guid,
										  boolean bSecure)
		throws ServiceException, DataException
	{
		// The id comes from the handler's next available collection id.
		return forceChildEx(cd, name, type, guid, bSecure, cd.getAvailableCollectionID());
	}

	public CollectionStructure forceChild(CollectionAdminHandler cd, String name, int type, GUID guid,
										  boolean bSecure, long id)
		throws ServiceException, DataException
	{
		// The handler is given the explicit id through setAvailableCollectionIDCeiling before the
		// insert.
		cd.setAvailableCollectionIDCeiling(id);
		return forceChildEx(cd, name, type, guid, bSecure, id);
	}

	public CollectionStructure forceChildEx(CollectionAdminHandler cd, String name, int type, GUID guid,
											boolean bSecure, long id)
		throws ServiceException, DataException
	{
		verifyTitle(name);
		// Only hierarchy children query content from the start.
		boolean displayContent = true;
		if (type != HIERARCHY_COLLECTION)
		{
			displayContent = false;
		}
		if (bSecure == true && (canWrite(cd) == false))
		{
			cd.reassessSecurity();
			throw new ServiceException("!csCollectionUnableToCreateCollection");
		}
		// A new GUID is generated when none is given; either way it must not exist yet.
		if(guid == null){
			guid = new GUID();
		}
		verifyGUIDDoesNotExist(cd, guid.toString());
		Properties params = new Properties();
		params.put( "dCollectionID", String.valueOf(id));
		params.put( "dCollectionGUID", guid.toString());
		params.put( "dParentCollectionID", String.valueOf(getID()));
		params.put( "dCollectionName", name);
		params.put( "dCollectionType", String.valueOf(type));
		params.put( "dCollectionQueries", (displayContent ? "1" : "0"));
		params.put( "dCollectionEnabled", "1");
		params.put( "dCollectionInherit", "0");
		params.put( "dChildManipulation", "1");
		String strDate = LocaleUtils.formatODBC(new Date());
		params.put("dCreateDate",strDate);
		params.put("dLastModifiedDate",strDate);
		params.put("dPromptForMetadata","0");
		// The main row is inserted through the Icollection data query with every setting; the meta
		// row gets only its id.
		cd.getWorkspace().execute("Icollection", new PropParameters(params));
		// the meta row is only inserted here; elsewhere it is updated
		String create = "INSERT INTO "
			+ cd.getCollectionMetaTableName() + " (dCollectionID) VALUES (" + id + ")";
		cd.getWorkspace().executeSQL(create);
		// Refreshing marks this collection's children unloaded, so getChildIgnoreCase below
		// reloads them from the database and finds the new row.
		refresh(cd);

		DataBinder db = new DataBinder();
		db.putLocal( "xCollectionID", String.valueOf(id));
		// The structurechangeafter plugin filter runs with xCollectionID set to the new id.
		PluginFilters.filter( "structurechangeafter", cd.getWorkspace(), db, new ExecutionContextAdaptor() );

		// The returned child is the reloaded instance, fetched by id through getByID.
		CollectionStructure child = getChildIgnoreCase(cd, name);
		if (child == null)
		{
			throw new RuntimeException("Should not happen " + getName() + " " + name);
		}
		return child;
	}

	public boolean isParentLoaded()
		throws ServiceException
	{
		return (m_parent != null);
	}

	public CollectionStructure getParent(CollectionAdminHandler cd)
		throws ServiceException, DataException
	{
		CollectionStructure parent = null;

		// A parent object whose id no longer matches m_parentid is dropped, e.g. after setSelf
		// read a different parent id.
		if( m_parent!=null && m_parentid!=-1 && m_parent.getID()!=m_parentid )
		{
			m_parent = null;
		}
		if (m_parent != null)
		{
			parent = m_parent;
		}
		// Null only for the root: no parent object, no parent id and id -1.
		if (parent == null && m_parentid == -1 && getID() == -1)
		{
			return null;
		}
		if (parent == null)
		{
			// Otherwise the parent is fetched by m_parentid, where -1 resolves to the handler's
			// root, and kept in m_parent.
			parent = getByID(cd, m_parentid);
			m_parent = parent;
		}
		return parent;
	}

	public boolean equals(CollectionStructure col)
	{
		// An overload of equals, not an override: within one type, hierarchy collections compare
		// by id and others by identity.
		if (col == null)
		{
			return false;
		}

		if (getType() != col.getType())
		{
			return false;
		}
		if (getType() == HIERARCHY_COLLECTION)
		{
			return getID() == col.getID();
		}
		return this == col;
	}

	public boolean isAncestor(CollectionAdminHandler cd, CollectionStructure col)
		throws ServiceException, DataException
	{
		// Walks up this collection's parents looking for col, so true means col is this collection
		// or one of its ancestors.
		if (equals(col))
		{
			return true;
		}
		if (getParent(cd) != null)
		{
			return getParent(cd).isAncestor(cd, col);
		}
		return false;
	}

	public void forceParent(CollectionAdminHandler cd, CollectionStructure newParent)
		throws ServiceException, DataException
	{
		forceParent(cd, newParent, true);
	}

	public void forceParent(CollectionAdminHandler cd, CollectionStructure newParent, boolean bSecure)
		throws ServiceException, DataException
	{
		// Moving a collection into itself or a descendant is refused.
		if (newParent.isAncestor(cd, this) != false)
		{
			throw new ServiceException("!csCollectionDestIsChild");
		}
		// Moving to the current parent does nothing.
		if (getParent(cd) != null && getParent(cd).getID() ==
			newParent.getID())
		{
			return;
		}
		// Needs write rights with collaboration, or delete or admin rights without it, on this
		// collection, plus write rights on the new parent.
		if (bSecure != false &&
			((HelperHandler.useCollaboration() &&
					canWrite(cd) == false) ||
				(!HelperHandler.useCollaboration() &&
					(canDelete(cd) == false && canAdmin(cd) == false)) ||
			newParent.canWrite(cd) == false))
		{
			cd.reassessSecurity();
			throw new ServiceException("!csCollectionUnableToMoveCollection");
		}

		// The old parent is refreshed before the update, which clears its cached children.
		CollectionStructure parent = getParent(cd);
		if (parent != null)
		{
			parent.refresh(cd);
		}

		DataBinder db = new DataBinder();
		db.putLocal( "xCollectionID", String.valueOf(getID()));
		PluginFilters.filter( "structurechangebefore", cd.getWorkspace(), db, new ExecutionContextAdaptor() );

		Properties p = new Properties();

		p.put( "dParentCollectionID", String.valueOf(newParent.getID()));
		p.put( "dLastModifiedDate", LocaleUtils.formatODBC(new Date()));
		p.put( "dCollectionID", String.valueOf(getID()));

		try
		{
			// Database failures are rethrown as csCollectionUnableToMoveCollection with the cause
			// attached.
			cd.getWorkspace().execute("UcollectionParent", new PropParameters(p));
		} catch (Exception e)
		{
			throw(ServiceException)new ServiceException("!csCollectionUnableToMoveCollection").initCause(e);
		}



		//Update the value of the force security field recursively
		//from the new parent folder to the moved folder by setting it to TRUE

		String forceSecurityField = CollectionAdminHandler.getForceFolderSecurityMeta();
		// When a force-security field is defined and the new parent has it set to TRUE, the moved
		// collection takes the parent's group and account, is flagged TRUE, and the same security
		// is pushed through its subtree.
		if (forceSecurityField != null)
		{
			Properties parentMeta = newParent.getAssociatedMeta(cd);
			String forceSecurityFieldValue = (String)parentMeta.get(forceSecurityField);
			if (forceSecurityFieldValue != null && forceSecurityFieldValue.equals("TRUE"))
			{
				String account = (String)parentMeta.get("dDocAccount");
				String secGroup = (String)parentMeta.get("dSecurityGroup");

				//Update the moved folder to have same ACL and mark the folder as TRUE
				Properties pSec = new Properties();
				if(secGroup != null){
					// Values written to the collection go through getDatabaseText, while the
					// subtree values stay raw and a missing account becomes "".
					pSec.setProperty("dSecurityGroup", cd.getDatabaseText(secGroup));
				}
				if(account != null){
					pSec.setProperty("dDocAccount", cd.getDatabaseText(account));
				}
				pSec.setProperty("dLastModifiedDate", (String)p.get("dLastModifiedDate"));

                //update the meta data field to TRUE
				pSec.put(forceSecurityField, "'TRUE'");
				forceMeta(cd, pSec);

				//Update the moved folder's descendants to have same ACL as the folder
				Properties pSec1 = new Properties();
				if(secGroup != null)
					pSec1.put("dSecurityGroup",secGroup);
				pSec1.put("dDocAccount", account == null ? "" : account);
				pSec1.put("dLastModifiedDate", p.get("dLastModifiedDate"));

				forceSecurityOnSubtree((CollectionUserHandler)cd,pSec1);
			}
		}

		// In-memory parent fields change only after the database and security writes have
		// succeeded, then this collection is refreshed.
		newParent.refresh(cd);
		m_parent = newParent;
		m_parentid = m_parent.getID();
		refresh(cd);

		PluginFilters.filter( "structurechangeafter", cd.getWorkspace(), db, new ExecutionContextAdaptor() );
	}

	protected void forceSecurityOnSubtree(CollectionUserHandler cd,Properties pSec) throws ServiceException, DataException{

		//Update the security fields of all documents in the current folder
		ResultSet contentRs = cd.loadContentInCollection(this,true);
		// Each content item here is updated with the given security, after its create, release and
		// in dates are removed from its own properties.
		if(contentRs.first() == true){
			do{
				Properties contentProps = HelperHandler.getPropertiesEx(contentRs,true);
				contentProps.remove("dCreateDate");
				contentProps.remove("dReleaseDate");
				contentProps.remove("dInDate");
				cd.update(contentProps,pSec);
			}while (contentRs.next() == true);
		}

		Enumeration childFolders = this.getChildren(cd).elements();
		// A collection without children stops after its content; otherwise the direct children's
		// rows are updated in one statement and flagged TRUE, then each child recurses.
		if( childFolders.hasMoreElements() == false ){
			return;
		}

		Properties p = new Properties();
		p.putAll(pSec);
		// dParentCollectionID selects the direct children for UcollectionChildernSecurity.
		p.setProperty("dParentCollectionID",String.valueOf(getID()));

		//recursively Update the child folders security fields and the force security field
		try
		{
			cd.getWorkspace().execute("UcollectionChildernSecurity", new PropParameters(p));
			String update = "UPDATE " + cd.getCollectionMetaTableName()
					+ " SET " + CollectionAdminHandler.getForceFolderSecurityMeta()
					+ "='TRUE'"
					+ " WHERE dCollectionID IN (SELECT dCollectionID FROM "
					+ cd.getCollectionTableName() + " WHERE dParentCollectionID="
					+ this.getID() + ")";
			cd.getWorkspace().executeSQL(update);
		} catch (Exception e)
		{
			throw(ServiceException)new ServiceException("!csCollectionUnableToForceSecurityOnMovedCollection").initCause(e);
		}

		while(childFolders.hasMoreElements())
		{
			CollectionStructure child = (CollectionStructure)childFolders.nextElement();
			child.forceSecurityOnSubtree(cd,pSec);
		}
	}

	// loops through properties and
	// values that cannot be matched get eliminated
	public Properties getValuesOfTypes(CollectionAdminHandler cd,
		Properties p)
		throws ServiceException
	{
		Properties ret = new Properties();
		for (Enumeration e = p.propertyNames(); e.hasMoreElements() == true; )
		{
			String name = (String)e.nextElement();
			String value = p.getProperty(name);
			// Values for which the handler's getValueOfBased returns null are dropped.
			value = cd.getValueOfBased(name, value);
			if (value != null)
			{
				ret.put(name, value);
			}
		}
		return ret;
	}

	// copies this collection and its children below newParent
	public CollectionStructure forceGetCopy(CollectionAdminHandler cd,
		String name, CollectionStructure newParent)
		throws ServiceException, DataException
	{
		// Copying into itself or a descendant is refused, as the copy would otherwise recurse into
		// its own new children.
		if (newParent.isAncestor(cd, this) != false)
		{
			throw new ServiceException("!csCollectionDestIsChild");
		}
		// create
		CollectionStructure col = newParent.forceChild(cd, name, HIERARCHY_COLLECTION);

		// copy metadata
		Properties p = getValuesOfTypes(cd, getAssociatedMeta(cd));
		// The name is already set by forceChild.
		p.remove("dCollectionName");
		p.remove("dCollectionMark"); //marks should not replicate
		p.put("dCollectionOwner", cd.getDatabaseText(cd.getService().getUserData().m_name));// the owner is the copying user

		//Update the newly copied folder to have parent inheritance if the force security field is set to TRUE for the new parent
		String forceSecurityField = CollectionAdminHandler.getForceFolderSecurityMeta();
		if (forceSecurityField != null)
		{
			Properties parentMeta = newParent.getAssociatedMeta(cd);
			String forceSecurityFieldValue = (String)parentMeta.get(forceSecurityField);
			if (forceSecurityFieldValue != null && forceSecurityFieldValue.equals("TRUE"))
			{
				String account = (String)parentMeta.get("dDocAccount");
				String secGroup = (String)parentMeta.get("dSecurityGroup");
				if(account != null){
					p.put("dDocAccount", cd.getDatabaseText(account));
				}else{
					p.remove("dDocAccount");
				}
				if(secGroup != null){
					p.put("dSecurityGroup", cd.getDatabaseText(secGroup));
				}
				p.put(forceSecurityField, "'TRUE'");
			}
		}

		// forceMeta writes the copied fields; type and flags are then copied in memory and written
		// by forceSettings.
		col.forceMeta(cd, p);

		col.setType(cd, getType());
		col.setQueriesContent(getQueriesContent());
		col.setEnable(getEnable());

		col.forceSettings(cd);
		col.forceSelfLoad(cd); // the children see the copy's metadata as written
		// copy children
		Hashtable children = getChildren(cd);
		synchronized (children)
		{
			Enumeration e = children.keys();
			while (e.hasMoreElements() == true)
			{
				String childname = (String)e.nextElement();
				CollectionStructure child = (CollectionStructure)children.get(childname);
				// Each child is copied recursively under the new collection with its own name
				// while the children table is locked.
				child.forceGetCopy(cd, child.getName(), col);
			}
		}
		((CollectionUserHandler)cd).collectionCopyContent(this, col); // defer to handler
		newParent.refresh(cd);
		return col;
	}



	public void forceName(CollectionAdminHandler cd, String name)
		throws ServiceException, DataException
	{
		forceName(cd, name, true);
	}


	public void forceName(CollectionAdminHandler cd, String name, boolean bSecure)
		throws ServiceException, DataException
	{
		CollectionStructure col;

		// An unchanged name returns early, before the empty-name and slash checks.
		if (getName().equals(name))
		{
			return;
		}

		if( name == null || name.length() < 1 )
		{
			throw new ServiceException("!csCollectionFolderHasNoName");
		}

		verifyTitle(name);

		if (bSecure != false &&
			((HelperHandler.useCollaboration() &&
					canWrite(cd) == false) ||
				(!HelperHandler.useCollaboration() &&
					(canDelete(cd) == false && canAdmin(cd) == false))))
		{
			cd.reassessSecurity();
			throw new ServiceException("!csCollectionUnableToRenameCollection");
		}

		CollectionStructure parent = getParent(cd);
		if (parent != null)
		{
			// A sibling with the same name, ignoring case, blocks the rename unless it is this
			// collection.
			col = parent.getChildIgnoreCase(cd, name);
			if (col != null && col.equals(this) == false)
			{
				throw new ServiceException("!csCollectionUnableToRenameCollection");
			}
		}


		DataBinder db = new DataBinder();
		db.putLocal( "xCollectionID", String.valueOf(getID()));
		PluginFilters.filter( "structurechangebefore", cd.getWorkspace(), db, new ExecutionContextAdaptor() );

		Properties p = new Properties();
		p.put( "dCollectionName", name);
		p.put( "dLastModifiedDate", LocaleUtils.formatODBC(new Date()));
		p.put( "dCollectionID", String.valueOf(getID()));
		// Renames through UcollectionName, then refreshes this collection and its parent so cached
		// child names are reloaded.
		cd.getWorkspace().execute("UcollectionName", new PropParameters(p));
		this.refresh(cd);
		if (getParent(cd) != null)
		{
			getParent(cd).refresh(cd);
		}

		PluginFilters.filter( "structurechangeafter", cd.getWorkspace(), db, new ExecutionContextAdaptor() );
	}

	public void forceDelete(CollectionAdminHandler cd)
		throws ServiceException, DataException
	{
		forceDelete(cd, false);
	}

	// if bForce is true do not check security
	public void forceDelete(CollectionAdminHandler cd, boolean bForce)
		throws ServiceException, DataException
	{
		if (forceDeleteEx(cd, bForce) == false)
		{
			throw new ServiceException("!csCollectionUnableDeleteChild");
		}
	}

	public static boolean isNestedDelete()
	{
		// CollectionNestedDelete defaults to true.
		return SharedObjects.getEnvValueAsBoolean(
			"CollectionNestedDelete", true );
	}

	public static boolean isCollectionLogging()
	{
		// CollectionLogging defaults to false.
		return SharedObjects.getEnvValueAsBoolean(
			"CollectionLogging", false );
	}

	// returns true only if this collection and all its sub collections were deleted
	public boolean forceDeleteEx(CollectionAdminHandler cd, boolean bForce)
		throws ServiceException, DataException
	{
		boolean bAll = true;
		// Without force, missing delete rights returns false after the handler reassesses
		// security.
		if (bForce == false && !canDelete(cd))
		{
			cd.reassessSecurity();
			return false;
		}

		// With nested delete off, a non-empty collection is reported through the service's
		// createServiceException.
		if( bForce == false && isNestedDelete() == false &&
			 (getNumContent( cd, null ) != 0 || getNumCollections(cd) != 0) )
		{
			cd.getService().createServiceException( null,
				LocaleUtils.encodeMessage( "csCollectionUnableToDeleteNested", null, getName() ) );
		}

		// With logging on, the path, content count, sub-collection count and user name are written
		// as an info message.
		if( isCollectionLogging() && getNumContent( cd, null ) != 0 )
		{
			SystemUtils.info( LocaleUtils.encodeMessage( "csCollectionDeleteRequest",
					null, getSlashSeparatedPath( cd ),
					String.valueOf( getNumContent( cd, null ) ),
					String.valueOf( getNumCollections( cd ) ) ) + ','
					+ cd.getService().getUserData().m_name );
		}

		// Hierarchy collections delete depth-first: children, then their links, then content via
		// the handler unless forced; a failure sets bAll false but later steps still run.
		if (getType() == HIERARCHY_COLLECTION)
		{
			Hashtable children = getChildren(cd);
			synchronized (children)
			{
				Enumeration e = children.elements();
				for (int i = 0; e.hasMoreElements() == true; ++i)
				{
					CollectionStructure col;
					col = (CollectionStructure)e.nextElement();
					if (col.forceDeleteEx(cd, bForce) == false && bAll != false)
					{
						bAll = false;
					}
				}
			}


			if( forceDeleteAllLinks(cd) == false && bAll != false )
			{
				bAll = false;
			}


			if (bForce == false && !((CollectionUserHandler)cd).removeContent(this) && bAll != false)
			{
				bAll = false;
			}
		}

		if( bForce == false )
		{
			// Without force, the row must still exist with no mark; otherwise false is returned
			// before this collection's own rows are touched.
			String query =
				"SELECT dCollectionID from " +
				cd.getCollectionTableName() +
				" WHERE dCollectionID=" + getID() +
				" AND dCollectionMark is null";
			ResultSet rs = cd.getResultSetSQL(query);
			if( rs == null || rs.isEmpty() )
			{
				return false;
			}
		}

		if (bAll != false)
		{
			String delete = null;
			if (getType() == HIERARCHY_COLLECTION)
			{
				// Collection links elsewhere that point at this collection are removed too.
				forceDeleteCollectionLinksBySource(cd, this.getID());
			}
			DataBinder db = new DataBinder();
			db.putLocal( "xCollectionID", String.valueOf(getID()));
			PluginFilters.filter( "structurechangebefore", cd.getWorkspace(), db, new ExecutionContextAdaptor() );

			// The root has no parent and no row, so no rows are deleted for it.
			if (getParent(cd) != null)
			{
				// the two deletes must perform in this order
				delete = "DELETE FROM " + cd.getCollectionMetaTableName() +
					" WHERE dCollectionID=" + getID();
				cd.getWorkspace().executeSQL(delete);

				// 2nd delete from main table
				delete = "DELETE FROM " + cd.getCollectionTableName() +
					" WHERE dCollectionID=" + getID();

				cd.getWorkspace().executeSQL(delete);
			}

			// When the DeletesTableUtils class loaded, the deleted id is recorded for both tables.
			if( m_bDeletesTableUtils )
			{
				DeletesTableUtils.insertEntry(cd.getWorkspace(), cd.getCollectionMetaTableName(),
					String.valueOf(getID()), "dCollectionID", "Number");
				DeletesTableUtils.insertEntry(cd.getWorkspace(), cd.getCollectionTableName(),
					String.valueOf(getID()), "dCollectionID", "Number");
			}
		}
		// Refreshes run even when bAll is false, so partial deletions show up.
		this.refresh(cd);

		if (getParent(cd) != null)
		{
			getParent(cd).refresh(cd);
		}

		return bAll;
	}

	public void forceSettings(CollectionAdminHandler cd)
		throws ServiceException, DataException
	{
		forceSettings(cd, true);
	}

	public void forceSettings(CollectionAdminHandler cd, boolean bSecure)
		throws ServiceException, DataException
	{
		// Serializes in-memory flags, mark, type and GUID through getValueOfType; values are SQL
		// fragments for forceMeta.
		Properties p = new Properties();
		p.put( "dCollectionQueries", String.valueOf(
			cd.getValueOfType(
			"yes/no", String.valueOf(getQueriesContent()))));
		p.put( "dCollectionEnabled", String.valueOf(
				   cd.getValueOfType("yes/no", String.valueOf(getEnable()))));
		p.put( "dCollectionInherit", String.valueOf(
				   cd.getValueOfType("yes/no", String.valueOf(getInherit()))));
		if (getMark().length() != 0)
		{
			p.put( "dCollectionMark", cd.getValueOfType("text", getMark()));
		} else
		{
			// An empty mark is written as the SQL literal null.
			p.put( "dCollectionMark", "null");
		}
		p.put( "dCollectionType", String.valueOf(getType()));
		p.put( "dChildManipulation", String.valueOf(
				   cd.getValueOfType("yes/no", String.valueOf(getChildManipulation()))));
		p.put( "dCollectionGUID", cd.getValueOfType("text", getGUID()));
		forceMeta(cd, p, bSecure);
	}

	public void forceMeta(CollectionAdminHandler cd, Properties meta)
		throws ServiceException, DataException
	{
		forceMeta(cd, meta, true);
	}

	public void forceMeta(CollectionAdminHandler cd, Properties meta, boolean bSecure)
		throws ServiceException, DataException
	{
		if( bSecure )
		{
			SecurityImplementor securityImpl = cd.getService().getSecurityImplementor();
			DocumentAccessSecurity docAccessSecurity = securityImpl.getDocumentAccessSecurity();
			String strSecurityGroup = meta.getProperty( "dSecurityGroup" );
			// With entity security on, and without entity, collection or group admin rights over a
			// special auth group, the user and alias lists and owner may not change. The group
			// value is a quoted literal, so 'Public' is checked as Public.
			if( HelperHandler.useEntitySecurity() &&
				canEntityAdmin( cd ) == false &&
				canAdmin( cd ) == false &&
				(strSecurityGroup == null ||  canAdminGroup(cd, strSecurityGroup ) ==false) &&
				strSecurityGroup != null &&
				docAccessSecurity.isSpecialAuthGroup( strSecurityGroup.substring( 1, strSecurityGroup.length()-1 ) ) )
			{
				// without admin rights the security lists and owner may not be changed
				getAssociatedMeta(cd);
				if( meta.containsKey( "xClbraUserList") ||      // adding or removing
						meta.containsKey( "xClbraAliasList" ) ||
						meta.containsKey( "dCollectionOwner" ) )
                        
				{
					String select = "SELECT * FROM COLMETA WHERE dCollectionID=" + getID();
					ResultSet rs =
						cd.getWorkspace().createResultSetSQL( select );
					FieldInfo fi = new FieldInfo();
					if( meta.containsKey( "xClbraUserList" ) && rs.getFieldInfo( "xClbraUserList", fi ) )
					{
						String xClbraUserList1 = (String)meta.get( "xClbraUserList");
						String xClbraUserList2 = ResultSetUtils.getValue( rs, "xClbraUserList");
						// A list counts as set when not null, not "NULL" and not empty; if either
						// side is set, the new value must equal the stored value wrapped in single
						// quotes.
						if( (xClbraUserList1 != null && xClbraUserList1.equals("NULL") == false &&
								 xClbraUserList1.length() != 0) ||
								 (xClbraUserList2 != null && xClbraUserList2.equals("NULL") == false &&
								  xClbraUserList2.length() != 0) )
						{
							if(xClbraUserList1.equals( "'" + xClbraUserList2 + "'") == false )
							{
								throw new ServiceException( "!csCollectionUnableToUpdateCollection" );
							}
						}
					}
					if( meta.containsKey( "xClbraAliasList" ) && rs.getFieldInfo( "xClbraAliasList", fi ) )
					{
						String xClbraAliasList1 = (String)meta.get( "xClbraAliasList");
						String xClbraAliasList2 = ResultSetUtils.getValue( rs, "xClbraAliasList");
						if( (xClbraAliasList1 != null && xClbraAliasList1.equals("NULL") == false &&
								 xClbraAliasList1.length() != 0) ||
								 (xClbraAliasList2 != null && xClbraAliasList2.equals("NULL") == false &&
								  xClbraAliasList2.length() != 0) )
						{
							if(xClbraAliasList1.equals( "'" + xClbraAliasList2 + "'") == false )
							{
								throw new ServiceException( "!csCollectionUnableToUpdateCollection" );
							}
						}
					}
					if( meta.containsKey( "dCollectionOwner" ) && rs.getFieldInfo( "dCollectionOwner", fi ) )
					{
						String dCollectionOwner1 = (String)meta.get( "dCollectionOwner");
						String dCollectionOwner2 = ResultSetUtils.getValue( rs, "dCollectionOwner");
						if(dCollectionOwner1.equals( dCollectionOwner2) == false )
						{
							throw new ServiceException( "!csCollectionUnableToUpdateCollection" );
						}
					}
				}
			}
		}

		Iterator it = meta.keySet().iterator();
		HashSet hs = new HashSet();
		while( it.hasNext() )
		{
			Object obj = it.next();
			// Flag columns given as NULL are dropped from the update instead of being written.
			if( meta.get(obj).equals("NULL") &&
				(obj.equals( "dCollectionQueries" ) ||
					obj.equals( "dCollectionEnabled" ) ||
					obj.equals( "dCollectionInherit" ) ||
					obj.equals( "dChildManipulation" ) ||
					obj.equals( "dPromptForMetadata" )))
			{
				hs.add(obj);
			}
		}
		it = hs.iterator();
		while( it.hasNext() )
		{
			meta.remove(it.next());
		}

		// insert security check
		if( bSecure &&
			((HelperHandler.useCollaboration() &&
					canWrite(cd) == false) ||
				(!HelperHandler.useCollaboration() &&
					(canDelete(cd) == false && canAdmin(cd) == false))))
		{
			cd.reassessSecurity();
			throw new ServiceException("!csCollectionUnableToUpdateCollection");
		}



		// The create date is never rewritten, and the modified date is always set to now.
		meta.remove("dCreateDate");
		meta.put( "dLastModifiedDate", LocaleUtils.formatODBC(new Date()));
		Enumeration e = meta.propertyNames();
		Vector list =
			getTableMeta(cd, cd.getCollectionTableName());

		String set = "";
		boolean bUpdate = false;
		while (e.hasMoreElements() == true)
		{
			String key = (String)e.nextElement();
			// Keys found on the main table's columns go into one UPDATE, keys on the meta table
			// into another; others are ignored. Values are embedded as given, so callers pass SQL
			// literals.
			if (CollectionHelper.exists(key, list, false) ==
				true)
			{
				bUpdate = true;

				if (set.length() != 0)
				{
					set = set + ",";
				}

				// insert NULL for -1
				if (key.equals("dParentCollectionID") != false &&
					meta.get(key).equals("-1") == true)
				{
					set = set + key + "=NULL";
				} else
				{
					String strValue = (String)meta.get(key);
					if (strValue != null)
					{
						set = set + key + "=" + meta.get(key);
					}
				}
			}
		}

		String update = "UPDATE " + cd.getCollectionTableName() +
			" SET " + set;
		update = update + " WHERE dCollectionID=" +
			getID();

		// No UPDATE runs when no key matched this table.
		if (bUpdate != false)
		{
			cd.getWorkspace().executeSQL(update);
		}

		e = meta.propertyNames();
		list = getTableMeta(cd, cd.getCollectionMetaTableName());

		set = "";
		bUpdate = false;
		while (e.hasMoreElements() == true)
		{
			String key = (String)e.nextElement();
			if (list.contains(key) == true)
			{
				bUpdate = true;

				if (set.length() != 0)
				{
					set = set + ",";
				}
				// lower-case the ACL lists when mixed case is not allowed
				if (SharedObjects.getEnvValueAsBoolean( "AllowMixedCaseACL", true ) == false &&
					(key.equals( "xClbraUserList" ) || key.equals( "xClbraAliasList" ) ))
				{
					set = set + key + "=" + meta.get(key).toString().toLowerCase();
				}
				else
				{
					set = set + key + "=" + meta.get(key);
				}
			}
		}
		update = "UPDATE " + cd.getCollectionMetaTableName() +
			" SET " + set;
		update = update + " WHERE dCollectionID=" +
			getID();
		if (bUpdate != false)
		{
			cd.getWorkspace().executeSQL(update);
		}

		this.refresh(cd);
		if (getParent(cd) != null)
		{
			getParent(cd).refresh(cd);
		}
	}

	// searches both collection tables
	public boolean isMeta(CollectionAdminHandler cd, String meta)
		throws ServiceException, DataException
	{
		// The main collection table is searched first, then the meta table; names must match
		// exactly.
		Vector list = getTableMeta(cd, cd.getCollectionTableName());
		for (int i = 0; i < list.size(); ++i)
		{
			if (((String)list.elementAt(i)).equals(meta))
			{
				return true;
			}
		}
		list = getTableMeta(cd, cd.getCollectionMetaTableName());
		for (int i = 0; i < list.size(); ++i)
		{
			if (((String)list.elementAt(i)).equals(meta))
			{
				return true;
			}
		}
		return false;
	}

	public Properties getAssociatedMeta(CollectionAdminHandler cd)
		throws ServiceException, DataException
	{
		return getAssociatedMeta(cd, true);
	}

	public Properties getAssociatedMeta( CollectionAdminHandler cd, boolean bInherit)
		throws ServiceException, DataException
	{
		if (getType() == DYNAMIC_BASED_COLLECTION ||
			getType() == QUERY_BASED_COLLECTION)
		{
			// Dynamic and query collections report their criteria with every meta value.
			return getCriteria(cd, true);
		} else if (getType() == HIERARCHY_COLLECTION)
		{
			// Hierarchy collections clone their row, optionally inherited, report a missing parent
			// id as -1, and drop empty values except dCollectionOwner.
			Properties self = (Properties)getSelf(cd, bInherit).clone();

			String value = (String)self.get("dParentCollectionID");
			if (value == null || value.length() ==
				0)
			{
				self.put("dParentCollectionID", "-1");
			}
			for (Enumeration e = self.keys(); e.hasMoreElements() == true; )
			{
				String key = (String)e.nextElement();
				if( key.equals( "dCollectionOwner" ) )
				{
					continue;
				}
				String strvalue = self.getProperty(key);
				if (strvalue != null && strvalue.length() ==
					0)
				{
					self.remove(key);
				}
			}
			// inheritance is only reported when CollectionDynamicInherit is set
			if( HelperHandler.getBool( SharedObjects.getEnvironmentValue( "CollectionDynamicInherit" ), false ) == false )
			{
				self.put("dCollectionInherit", "0");
			}
			return self;
		}
		// Other types, such as system or list, report no meta.
		return new Properties();
	}

	// returns the collection names from nCol down to this collection
	public String getSlashSeparatedPathAt(CollectionAdminHandler cd, int nCol)
		throws ServiceException, DataException
	{
		// For /a/b/c with nCol equal to a's id the result is /b/c/; with -1 only the root stops
		// the walk, giving /a/b/c/.
		if (getParent(cd) == null ||
			(getType() == HIERARCHY_COLLECTION &&
				getID() == nCol))
		{
			return "/";
		}
		return getParent(cd).getSlashSeparatedPathAt(cd, nCol) +
			getName() + "/";
	}

	public String getSlashSeparatedPath(CollectionAdminHandler cd)
		throws ServiceException, DataException
	{
		String strPath = getSlashSeparatedPathAt(cd, -1);
		return strPath;
	}

	public Vector getPath(CollectionAdminHandler cd)
		throws ServiceException, DataException
	{
		CollectionStructure parent;
		Vector path = null;

		// Builds one single-row result set per collection, from the topmost one below the root
		// down to this one; the root adds nothing.
		parent = getParent(cd);
		if (parent == null)
		{
			path = new Vector();
		} else
		{
			path = parent.getPath(cd);
			ResultSet rs = getAsResultSet(cd);
			path.addElement(rs);
		}
		return path;
	}

	public ResultSet getPathAsResultSet(CollectionAdminHandler cd)
		throws ServiceException, DataException
	{
		Vector path = getPath(cd);
		ResultSetWrapper rsw = null;

		// The rows are concatenated in path order; an empty path gives an empty result set.
		if (path.size() > 0)
		{
			rsw = new ResultSetWrapper((ResultSet)path.elementAt(0));
			rsw.setDebug();
			for (int i = 1; i < path.size(); ++i)
			{
				rsw.appendResultSet((ResultSet)path.elementAt(i));
			}
		}
		return rsw == null ? new DataResultSet() :
			rsw;
	}

	public int compare(Object obj1, Object obj2)
	{
		// Orders by display name, case-sensitively.
		return ((CollectionStructure)obj1).getName().compareTo(((CollectionStructure)obj2).getName());
	}

	public int getNumCollections(CollectionAdminHandler cd)
		throws ServiceException, DataException
	{
		if (getType() != HIERARCHY_COLLECTION)
		{
			return 0;
		}
		// Counts direct child rows by stepping through the result set.
		String query =
			"SELECT * FROM " +
			cd.getCollectionTableName() + " WHERE " +
			cd.getCollectionTableName() + ".dParentCollectionID=" + getID();
		ResultSet rs = cd.getResultSetSQL(query);
		int row = 0;
		if (rs != null && rs.isEmpty() == false)
		{
			do
			{
				++row;
			} while (rs.next() != false);
		}
		return row;
	}

	// get the number of content rows
	public int getNumContent(CollectionAdminHandler cd, String strDocName)
		throws ServiceException, DataException
	{
		this.loadChildren(cd); // created at the same time they are
		// The total is handler-counted content plus this collection's collection links plus the
		// first column of QlinksInCollectionCount.
		Hashtable col = getCollectionLinksCache(cd);
		int size = ((CollectionUserHandler)cd).getNumContent(this, strDocName);
		if (col != null)
		{
			size += col.size();
		}
		Properties p = new Properties();
		p.put( "dCollectionID", String.valueOf(getID()));
		ResultSet rs = cd.getWorkspace().createResultSet(
			"QlinksInCollectionCount", new PropParameters( p ));
		if( rs.isEmpty() == false )
		{
			size += Integer.valueOf(rs.getStringValue(0)).intValue();
		}
		return size;
	}

	// get a row of values
	public Row getRow(CollectionAdminHandler cd, DataResultSet rs)
		throws ServiceException, DataException
	{
		return getRow( cd, rs, false );
	}

	public Row getRow(CollectionAdminHandler cd, DataResultSet rs, boolean bInherit)
		throws ServiceException, DataException
	{
		Row row = new Row(rs);

		// basic collection specific stuff
		String[] fields = getAllPossible(cd);
		// Collection flags come from in-memory state as "1" or "0"; associated meta then
		// overwrites any field it shares with these.
		for (int i = 0; i < fields.length; ++i)
		{
			if (fields[i].equals("dCollectionName"))
			{
				row.set("dCollectionName", getName());
			} else if (fields[i].equals("dCollectionEnabled"))
			{
				row.set("dCollectionEnabled", getEnable() ? "1" : "0");
			} else if (fields[i].equals("dCollectionQueries"))
			{
				row.set("dCollectionQueries", getQueriesContent() ? "1" : "0");
			} else if (fields[i].equals("dCollectionInherit"))
			{
				row.set("dCollectionInherit", getInherit() ? "1" : "0");
			} else if (fields[i].equals("dChildManipulation"))
			{
				row.set("dChildManipulation", getChildManipulation() ? "1" : "0");
			}
		}
		// basic meta data not standard fields
		Properties p = getAssociatedMeta( cd, bInherit );
		for (Enumeration e = p.keys(); e.hasMoreElements() == true; )
		{
			String key = (String)e.nextElement();
			String value = p.getProperty(key);
			row.set(key, value);
		}
		return row;
	}

	// a where
	public ResultSet where(CollectionAdminHandler cd, String clause, String order)
		throws ServiceException, DataException
	{
		String query =
			"SELECT * FROM " +
			cd.getCollectionTableName() + ", " +
			cd.getCollectionMetaTableName() +
			" WHERE " +
			cd.getCollectionTableName() + ".dCollectionID=" +
			cd.getCollectionMetaTableName() + ".dCollectionID";

		// security clause
		String securityRead = cd.getReadSecurityClause();
		// The caller's clause is embedded in parentheses as raw SQL.
		if (clause != null && clause.length() != 0)
		{
			query = query + " AND (" + clause + ")";
		}
		// A null read-security clause returns null without querying; an empty one adds no
		// condition.
		if (securityRead == null)
		{
			return null;
		}
		if (securityRead.length() != 0)
		{
			query = query + " AND (" + securityRead + ")";
		}

		// Disabled collections are excluded unless the handler displays them.
		if (cd.isDisplayDisabled() == false)
		{
			query = query + " AND dCollectionEnabled <> 0";
		}

		// extra order by clause
		if (order != null && order.length() != 0)
		{
			query = query + " " + order;
		}

		// get sql rs and add extra resultset data
		ResultSet rs = cd.getResultSetSQL(query);
		DataResultSet drs = new DataResultSet();
		drs.copy(rs);
		return addSecurity(cd, verifyColumns(cd, drs));
	}

	public boolean resultSetContains(ResultSet rs, Properties p)
	{
		// Each key must be present in the current row and equal its value ignoring case; empty
		// criteria match.
		for (Enumeration e = p.keys(); e.hasMoreElements() == true; )
		{
			String key = (String)e.nextElement();
			String rsvalue = ResultSetUtils.getValue(rs, key);
			if (rsvalue == null)
			{
				return false;
			}
			if (rsvalue.equalsIgnoreCase(p.getProperty(key)) == false)
			{
				return false;
			}
		}
		return true;
	}

	public DataResultSet filter(ResultSet rs, Properties p)
	{
		DataResultSet drs = new DataResultSet();
		drs.copy(rs);

		// Empty input or no criteria returns the whole copy.
		if (drs.isEmpty() == true || p == null || p.isEmpty() == true)
		{
			drs.first();
			return drs;
		}
		drs.first();

		int rows = drs.getNumRows();
		// Rows are visited from last to first so deleting one does not shift rows still to visit;
		// a row goes at the first key missing or differing, compared case-sensitively.
		for (int i = rows - 1; i >= 0; --i)
		{
			drs.setCurrentRow(i);
			for (Enumeration e = p.keys(); e.hasMoreElements() == true; )
			{
				String key = (String)e.nextElement();
				String value = p.getProperty(key);
				String rsvalue = ResultSetUtils.getValue(drs, key);

				if (rsvalue == null || value.equals(rsvalue) == false)
				{
					drs.deleteCurrentRow();
					break;
				}


			}
		}
		drs.first();
		return drs;
	}

	public static DataResultSet reSort(ResultSet rs, String strOrderBy, boolean bSortDown)
		throws ServiceException, DataException
	{
		if (rs == null)
		{
			return null;
		}
		DataResultSet drs = new DataResultSet();
		drs.copy(rs);

		// Sort keys in order: the requested column, dOriginalName, then dCollectionName, each only
		// if present.
		int size = 0;
		if (CollectionHelper.doesColumnExist(rs, strOrderBy))
		{
			++size;
		}
		if (CollectionHelper.doesColumnExist(rs, "dOriginalName"))
		{
			++size;
		}
		if (CollectionHelper.doesColumnExist(rs, "dCollectionName"))
		{
			++size; // local name for static collection
		}
		String[] fields = new String[size];
		int pos = 0;
		if (CollectionHelper.doesColumnExist(rs, strOrderBy))
		{
			fields[pos] = strOrderBy;
			++pos;
		}
		if (CollectionHelper.doesColumnExist(rs, "dOriginalName"))
		{
			fields[pos] = "dOriginalName";
			++pos;
		}
		if (CollectionHelper.doesColumnExist(rs, "dCollectionName"))
		{
			fields[pos] = "dCollectionName";
			++pos;
		}
		// With none of them present the copy is returned unsorted.
		if (pos == 0)
		{
			return drs;
		}

		CollectionHelper.sortResultSet(drs, fields);
		// Descending order reverses the ascending sort: each pass moves the row at nRows - i to
		// the end. For A,B,C: C gives A,B,C, then B gives A,C,B, then A gives C,B,A.
		if (bSortDown != false)
		{
			int nRows = drs.getNumRows();
			for (int i = 1; i <= nRows; ++i)
			{
				drs.setCurrentRow(nRows - i);
				Vector row = drs.getCurrentRowValues();
				drs.deleteRow(nRows - i);
				drs.addRow(row);
			}
		}
		return drs;
	}
	public boolean isContentLoaded()
	{
		return m_bContentLoaded;
	}

	// content result sets of hierarchy collections, shared by all instances
	static Hashtable m_content = new Hashtable();

	/**
	 * Set by the static block below when DeletesTableUtils can be loaded; forceDeleteEx checks it.
	 */
	static boolean m_bDeletesTableUtils = false;
	static
	{
		try
		{
			Class.forName( "intradoc.server.utils.DeletesTableUtils" );
			m_bDeletesTableUtils = true;
		}
		catch( ClassNotFoundException e )
		{
		}
	}

	public void setContent(CollectionAdminHandler cd, ResultSet rs)
	{
		// Hierarchy content is keyed in the shared m_content map by id and the handler's view;
		// other types keep it in their cache.
		m_bContentLoaded = true;
		DataResultSet rsContent = new DataResultSet();
		rsContent.copy(rs);
		if (getType() == HIERARCHY_COLLECTION)
		{
			m_content.put(new Type(getID(), cd.isWebView()), rsContent);
		} else
		{
			getCache(cd).setContentResultSet(rsContent);
		}
	}

	// content resultset has no collection fields other than name
	public ResultSet getContentAsResultSet(CollectionAdminHandler cd)
		throws ServiceException, DataException
	{
		// data won't be secured here
		String[] fields = { "dOriginalName" };
		// Lists only the filenames held in the content cache.
		DataResultSet drs = new DataResultSet(fields);
		for (Enumeration e = getContentCache(cd).keys(); e.hasMoreElements() == true; )
		{
			String key = (String)e.nextElement();
			Vector row = new Vector();

			CollectionContent con = (CollectionContent)getContentCache(cd).get(key);
			row.addElement(con.getFilename());
			drs.addRow(row);
		}
		ResultSet rs = verifyColumns(cd, drs);
		return rs;
	}

	// sort content by any defined order by
	public ResultSet getContentAsResultSet(CollectionAdminHandler cd, String strOrderBy, String strDirection)
		throws ServiceException, DataException
	{
		return getContentAsResultSet(cd, strOrderBy, strDirection, true);
	}
	public ResultSet getContentAsResultSet(CollectionAdminHandler cd, String strOrderBy, String strDirection,
		boolean bSecure)
		throws ServiceException, DataException
	{
		// Null until setContent has run for this instance.
		if (!m_bContentLoaded)
		{
			return null;
	   }
		if (strOrderBy == null)
		{
			strOrderBy = "dName";
		}
		if (strDirection == null)
		{
			strDirection = "ASC";
		}
		ResultSet rs = null;
		if (getType() == HIERARCHY_COLLECTION)
		{
			// The shared cached set is copied while holding its lock, so sorting and wrapping
			// below never change the shared copy.
			rs = (ResultSet)m_content.get(new Type(getID(), cd.isWebView()));
			if( rs != null )
			{
				synchronized( rs )
				{
					// work on a copy of the cached data
					DataResultSet drs =new DataResultSet();
					drs.copy( rs );
					rs = drs;
				}
			}
		} else
		{
			CollectionCache cc = getCache(cd);
			// null means not loaded
			rs = cc.getContentResultSet();
		}

		if (rs == null)
		{
			return null;
		}

		// Content links come first with the content rows appended; with no content, the links
		// alone are used.
		ResultSet sc = this.getContentLinksAsResultSet(cd);
		if (rs == null || rs.isEmpty() == true)
		{
			rs = sc;
		} else if (sc != null && sc.isEmpty() == false)
		{
			ResultSetWrapper rsw;
			rsw = new ResultSetWrapper(sc);
			rsw.appendResultSet(rs);
			rs = rsw;
		}

		if( rs == null )
		{
			rs = new DataResultSet();
		}

		// The logical dName sorts on dOriginalName for content.
		if (strOrderBy != null && strOrderBy.equals("dName"))
		{
			strOrderBy = "dOriginalName";
		}

		// Any direction other than ASC sorts descending.
		boolean bSortDown = true;
		if (strDirection != null && strDirection.equals("ASC"))
		{
			bSortDown = false;
		}
		rs = addLink(cd, reSort(rs, strOrderBy, bSortDown));
		if( bSecure != false )
		{
			rs = this.addContentSecurity(cd, rs);
		}

		rs = verifyColumns( cd, rs );
		return rs;
	}

	// this function does not secure!
	public DataResultSet getChildrenResultSet(CollectionAdminHandler cd)
		throws ServiceException, DataException
	{
		loadChildren(cd); // created at the same time they are
		DataResultSet sc = getCollectionLinksAsResultSet( cd );
		CollectionCache cc = getCache(cd);
		DataResultSet rsChildren = cc.getChildrenResultSet();
		if( rsChildren!=null )
		{
			rsChildren.first();
		}
		if( sc != null )
		{
			sc.first();
		}
		// Collection link rows come before the children rows; when either side is empty the other
		// is returned as is.
		if (sc != null && sc.isEmpty() == false)
		{
			if (rsChildren == null || rsChildren.isEmpty() == true)
			{
				return sc;
			}
			ResultSetWrapper rsw;

			DataResultSet drs = new DataResultSet();
			rsw = new ResultSetWrapper(sc);
			rsw.appendResultSet(rsChildren);
			rsw.first();
			drs.copy(rsw);
			return drs;
		}
		return rsChildren;
	}

	public class Count
	{
		/**
		 * A mutable counter shared through one branch walk, so getBranchAsResultSet can stop after
		 * nMaxBranch collections.
		 */
		int m_nCount=0;
		public Count inc()
		{
			m_nCount++;
			return this;
		}
		public int value()
		{
			return m_nCount;
		}
	}


	public ResultSet addChildren(
		CollectionAdminHandler cd, ResultSetWrapper rsw, int nMaxBranch, Count c)
		throws ServiceException, DataException
	{
		// Children of a collection whose parent is not a hierarchy are not expanded.
		if ((getParent(cd) != null) && (getParent(cd).getType() != HIERARCHY_COLLECTION))
		{
			return rsw;
		}
		Hashtable table = getChildren(cd);
		synchronized (table)
		{
			for (Enumeration e = table.keys(); e.hasMoreElements();)
			{
				Object key;
				CollectionStructure child;
				key = e.nextElement();
				child = (CollectionStructure)table.get(key);
				// System collections are left out of branches.
				if (child.getType() != SYSTEM_COLLECTION)
				{
					child.getBranchAsResultSet(cd, rsw, nMaxBranch, c);
				}
			}
		}
		return rsw;
	}

	// get the table, and all down recursively from the current collection
	public ResultSet getBranchAsResultSet(CollectionAdminHandler cd,
		ResultSetWrapper rsw, int nMaxBranch, Count c)
		throws ServiceException, DataException
	{
		// -1 means no limit; otherwise adding stops when the count reaches the limit, so with 3 a
		// branch holds at most three collections besides the starting one.
		if (nMaxBranch != -1)
		{
			if (c != null && c.value() >= nMaxBranch)
			{
				return null;
			}
		}
		// Initialise column - from which level is this rs
		ResultSetWrapper child = new ResultSetWrapper(getAsResultSet(cd));
		// Each row carries a dLevel column holding the collection's level.
		child.addColumn(new Column("dLevel", String.valueOf(getLevel())));
		rsw.appendResultSet(child);
		if (c != null)
		{
			c.inc();
		}
		return addChildren(cd, rsw, nMaxBranch, c);
	}

	public ResultSet getBranchAsResultSet(CollectionAdminHandler cd,
		String strOrderBy, String strDirection,
		int nMaxBranch)
		throws ServiceException, DataException
	{
		if (strDirection == null)
		{
			strDirection = "ASC";
		}
		boolean bSortDown = true;
		if (strDirection != null && strDirection.equals("ASC"))
		{
			bSortDown = false;
		}
		ResultSetWrapper rsw;
		ResultSet rs;
		// An empty set with every collection column leads the wrapper so appended rows share one
		// column layout.
		ResultSet complete =
			new DataResultSet(
			CollectionHelper.toStringArray(getCollectionPossibleMeta(cd)));
		ResultSetWrapper parent = new ResultSetWrapper(complete);
		parent.appendResultSet(this.getAsResultSet(cd));
		// Initialise column - from which level is this rs
		parent.addColumn(new Column("dLevel", String.valueOf(getLevel())));
		rsw = new ResultSetWrapper(parent);
		rs = addChildren(cd, rsw, nMaxBranch, new Count());

		// Link and security columns are added once for the whole branch.
		rs = verifyColumns(cd, setExtraColumns(cd, rs));

		if (strOrderBy != null)
		{
			rs = reSort(rs, strOrderBy, bSortDown);
		}
		rs.first();
		return rs;
	}


	public ResultSet getChildrenAsResultSet(CollectionAdminHandler cd)
		throws ServiceException, DataException
	{
		return getChildrenAsResultSet(cd, null, null);
	}

	public ResultSet getChildrenAsResultSet(CollectionAdminHandler cd, String strOrderBy, String strDirection)
		throws ServiceException, DataException
	{
		return getChildrenAsResultSet(cd, strOrderBy, strDirection, null);
	}

	public ResultSet getChildrenAsResultSet(CollectionAdminHandler cd,
		String strOrderBy, String strDirection, Properties p)
		throws ServiceException, DataException
	{
		if (strOrderBy == null)
		{
			strOrderBy = "dName";
		}
		if (strDirection == null)
		{
			strDirection = "ASC";
		}

		ResultSet result = null;

		boolean bSortDown = true;
		if (strDirection != null && strDirection.equals("ASC"))
		{
			bSortDown = false;
		}


		if (getType() == HIERARCHY_COLLECTION)
		{
			// Hierarchy listings need read rights; without them the handler reassesses security
			// and null is returned.
			if (!canRead(cd))
			{
				cd.reassessSecurity();
				return null;
			}
			// dName sorts on dCollectionName for collections.
			if (strOrderBy != null && strOrderBy.equals("dName"))
			{
				strOrderBy = "dCollectionName";
			}

			ResultSet childrenrs = getChildrenResultSet(cd);
			// Database children and link rows are sorted, then filtered by p.
			DataResultSet rs = filter(reSort(childrenrs, strOrderBy, bSortDown), p);

			Hashtable children = getChildren(cd);
			synchronized (children)
			{
				Enumeration e = children.keys();
				Vector table = new Vector();
				while (e.hasMoreElements() == true)
				{
					String key = (String)e.nextElement();
					CollectionStructure col = getChild(cd, key);
					// hierarchy children are already in the result set
					if (col.getType() != HIERARCHY_COLLECTION &&
						col.getType() != DYNAMIC_BASED_COLLECTION &&
						col.getType() != QUERY_BASED_COLLECTION &&
						((col.getEnable() == true) || (cd.isDisplayDisabled())))
					{
						// For in-memory children p is applied by hand: dCollectionName must match
						// exactly, and dCollectionEnable is compared with "true" or "false".
						if (p != null)
						{
							String strName = p.getProperty("dCollectionName");
							if (strName != null)
							{
								if (strName.equals(col.getName()) == false)
								{
									continue;
								}
							}
							String strEnable = p.getProperty("dCollectionEnable");
							if (strEnable != null)
							{
								if (strEnable.equals(String.valueOf(col.getEnable())) == false)
								{
									continue;
								}
							}
						}
						// Rows for such children are collected through putInList with the sort key
						// and direction, then added to rs by addVectors.
						CollectionHelper.putInList(table, strOrderBy, bSortDown, col.getRow(cd, rs).getVector(), rs);
					}
				}
				CollectionHelper.addVectors(rs, table);
			}
			ResultSet filtered = rs;
			// When disabled collections are hidden, a row filter keeps rows whose
			// dCollectionEnabled is true by getBool.
			if (cd.isDisplayDisabled() == false)
			{
				ResultSetRow rsr =
					new ResultSetRow()
					{
					public boolean contains(ResultSet theRs)
					{
						String strEnabled =
							ResultSetUtils.getValue(theRs, "dCollectionEnabled");
						return HelperHandler.getBool(strEnabled);
					}
				};
				ResultSetWrapper rsw;
				rsw = new ResultSetWrapper(rs);
				rsw.addFilterRow(rsr);
				filtered = rsw;
			}
			result = verifyColumns(cd, setExtraColumns(cd, filtered));
		} else
		{
			// Non-hierarchy collections list only their in-memory children, each as a getRow row,
			// without security columns.
			String[] fields = getAllPossible(cd);
			DataResultSet rs = new DataResultSet(fields);

			Hashtable children = getChildren(cd);
			synchronized (children)
			{
				Enumeration e = children.keys();
				Vector table = new Vector();
				while (e.hasMoreElements() == true)
				{
					Object key = e.nextElement();
					CollectionStructure child = (CollectionStructure)children.get(key);
					CollectionHelper.putInList(table, strOrderBy, bSortDown, child.getRow(cd, rs).getVector(), rs);
				}
				CollectionHelper.addVectors(rs, table);
			}
			result = verifyColumns(cd, rs);
		}
		return result;
	}

	boolean canExist(CollectionAdminHandler cd)
		throws ServiceException, DataException
	{
		if (cd.getService().isConditionVarTrue("noSecurity") == true)
		{
			return true;
		}

		if (isGlobal(cd) == false)
		{
			return true;
		}

		if (getID() == -1) // root
		{
			return true;
		}

		// use secure resultset
		ResultSet rs = addSecurity(cd, true, this.getAsResultSet(cd, false, true));
		// The row is built unsecured with inheritance and then secured; dExists must be "1".
		if (rs.first() != false && rs.isEmpty() == false)
		{
			boolean bRet = ResultSetUtils.getValue( rs, "dExists" ).equals( "1" );
			return bRet;
		}
		return false;
	}

	boolean canRead(CollectionAdminHandler cd)
		throws ServiceException, DataException
	{
		if (cd.getService().isConditionVarTrue("noSecurity") == true)
		{
			return true;
		}

		if (isGlobal(cd) == false)
		{
			return true;
		}

		if (getID() == -1) // root
		{
			return true;
		}

		// use secure resultset
		ResultSet rs = addSecurity(cd, true, this.getAsResultSet(cd, false, true));
		if (rs.first() != false && rs.isEmpty() == false)
		{

			// dRead on the secured row must be "1".
			boolean bRet = ResultSetUtils.getValue(rs, "dRead").equals("1");
			return bRet;
		}
		return false;
	}

	boolean canWrite(CollectionAdminHandler cd)
		throws ServiceException, DataException
	{
		if (cd.getService().isConditionVarTrue("noSecurity") == true)
		{
			return true;
		}

		if (isGlobal(cd) == false)
		{
			return true;
		}

		// writing to the root requires admin rights
		if (getID() == -1 && getType() == HIERARCHY_COLLECTION)
		{
			return canAdmin(cd);
		}
		// A parentless non-hierarchy collection with id -1 may not be written.
		if (getID() == -1)
		{
			return false;
		}

		// use secure resultset
		ResultSet rs = addSecurity(cd, true, this.getAsResultSet(cd, false, true), false);
		// The trailing false is the read-only flag passed to the handler's addSecurity.
		if (rs.first() != false && rs.isEmpty() == false)
		{
			return ResultSetUtils.getValue(rs, "dWrite").equals("1");
		}
		return false;
	}

	boolean canDelete(CollectionAdminHandler cd)
		throws ServiceException, DataException
	{
		if (cd.getService().isConditionVarTrue("noSecurity") == true)
		{
			return true;
		}
		if (isGlobal(cd) == false)
		{
			return true;
		}
		// The root can never be deleted.
		if (getID() == -1)
		{
			return false;
		}


		// use secure resultset
		ResultSet rs = addSecurity(cd, true, this.getAsResultSet(cd, false, true),
			false);
		if (rs.first() != false && rs.isEmpty() == false)
		{
			return ResultSetUtils.getValue(rs, "dDelete").equals("1");
		}
		return false;
	}

	boolean canAdmin(CollectionAdminHandler cd)
		throws ServiceException, DataException
	{
		if (cd.getService().isConditionVarTrue("noSecurity") == true)
		{
			return true;
		}

		if (isGlobal(cd) == false)
		{
			return true;
		}

		// use secure resultset
		ResultSet rs =
			addSecurity(cd, true, this.getAsResultSet(cd, false, true), false);
		// No root special case: the root's getRow row is secured like any other.
		if (rs.first() != false && rs.isEmpty() == false)
		{
			return ResultSetUtils.getValue(rs, "dAdmin").equals("1");
		}
		return false;
	}

	boolean canAdminGroup(CollectionAdminHandler cd, String strGroup )
		throws DataException, ServiceException
	{
		// The group arrives as a quoted literal; the quotes are stripped, e.g. 'Secure' becomes
		// Secure, and the ADMIN bit of the user's privilege on it decides.
		return ((SecurityUtils.ADMIN & 
				SecurityUtils.determineGroupPrivilege(
					cd.getService().getUserData(), 
					strGroup.substring( 1, strGroup.length()-1 ) ))) != 0;
	}
	
	boolean canEntityAdmin(CollectionAdminHandler cd)
		throws ServiceException, DataException
	{
		// Only with UseCollaboration on: the user and alias lists, empty when absent, are checked
		// for the user's ADMIN entity privilege; a ServiceException counts as no right.
		boolean useCollaboration = SharedObjects.getEnvValueAsBoolean("UseCollaboration", false);
		if(useCollaboration){
			try{
				ResultSet rs = this.getAsResultSet(cd, false, true);
				String xClbraUserList = ResultSetUtils.getValue(rs, "xClbraUserList");
				String xClbraAliasList = ResultSetUtils.getValue(rs, "xClbraAliasList");
				if (xClbraUserList == null) {
					xClbraUserList = "";
				}
				if (xClbraAliasList == null) {
					xClbraAliasList = "";
				}
				if(!cd.getService().getSecurityImplementor().getDocumentAccessSecurity().hasEntityPrivilege(cd.getService().getUserData().m_name,xClbraUserList, xClbraAliasList, SecurityUtils.ADMIN)){
					return false;
				}
				return true;
			}catch(ServiceException e){
				e.printStackTrace();
				return false;
			}
		}
		else{
			return false;
		}
	}

	public boolean doesTypeExist(CollectionAdminHandler cd, int type)
		throws ServiceException, DataException
	{
		Integer i = new Integer(type);
		// Results are cached per type in m_typeTable until a refresh clears it.
		if (m_typeTable == null)
		{
			m_typeTable = new Hashtable();
		} else
		{
			Boolean b = (Boolean)m_typeTable.get(i);
			if (b != null)
			{
				return b.booleanValue();
			}
		}
		// If m_typeTable was cleared while the query ran, the earlier table is put back before the
		// answer is stored.
		Hashtable backup = m_typeTable;
		Boolean b = new Boolean(CollectionStructure.doesTypeExist(type, cd));
		if (m_typeTable == null)
		{
			m_typeTable = backup;
		}
		m_typeTable.put(i, b);
		return b.booleanValue();
	}

	// only enabled collections of the type are counted
	static boolean doesTypeExist(int type, CollectionAdminHandler cd)
		throws ServiceException, DataException
	{
		// Any enabled collection of the type makes the answer true.
		String query =
			"SELECT * from " +
			cd.getCollectionTableName() +
			" WHERE dCollectionType=" + type +
			" AND dCollectionEnabled <> 0";
		ResultSet rs = cd.getResultSetSQL(query);
		if (rs != null && rs.isEmpty() == false)
		{
			return true;
		}
		return false;
	}

	static boolean hasDynamicBased(CollectionAdminHandler cd)
		throws ServiceException, DataException
	{
		// Asked of the root, so the cached answer lives on the root instance.
		CollectionStructure root = ((CollectionUserHandler)cd).getRoot();
		if (root == null)
		{
			return false;
		}
		return root.doesTypeExist(cd, DYNAMIC_BASED_COLLECTION);
	}

	static boolean hasQueryBased(CollectionAdminHandler cd)
		throws ServiceException, DataException
	{
		CollectionStructure root = ((CollectionUserHandler)cd).getRoot();
		if (root == null)
		{
			return false;
		}
		return root.doesTypeExist(cd, QUERY_BASED_COLLECTION);
	}

	public Properties getReference(CollectionAdminHandler cd)
		throws ServiceException, DataException
	{
		Properties p = new Properties();
		// Dynamic and query collections are referenced by path, since their in-memory instances
		// keep id -1; hierarchy collections by id; other types get empty Properties.
		if (getType() ==
			DYNAMIC_BASED_COLLECTION ||
			getType() ==
			QUERY_BASED_COLLECTION)
		{
			p.put("hasCollectionPath", "true");
			p.put("dCollectionPath", CollectionHelper.getSlashSeperatedString(getPath(cd)));
		}
		if (getType() == HIERARCHY_COLLECTION)
		{
			p.put("hasCollectionID", "true");
			p.put("dCollectionID", String.valueOf(getID()));
		}
		return p;
	}

	public String getContentType()
		throws ServiceException, DataException
	{
		if (getType() == QUERY_BASED_COLLECTION)
		{
			return "folder/query";
		}
		if (getType() == DYNAMIC_BASED_COLLECTION)
		{
			return "folder/dynamic";
		}
		if (getType() == HIERARCHY_COLLECTION)
		{
			return "folder/hierarchy";
		}
		return "folder/unknown";
	}

	public static Vector getTableMeta(CollectionAdminHandler cd, String name)
		throws ServiceException, DataException
	{
		Vector listret = new Vector();
		// Column names are normalized to the spelling in the known field lists, so forceMeta and
		// isMeta can match keys exactly.
		Vector list = cd.getTableMeta(name);
		for (int i = 0; i < list.size(); ++i)
		{
			listret.addElement(getRealName((String)list.elementAt(i)));
		}
		return listret;
	}

	public static Object idcVersionInfo(Object arg)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 65022 $";
	}
}
