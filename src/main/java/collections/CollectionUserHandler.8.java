package collections;
import intradoc.common.ServiceException;
import intradoc.common.SystemUtils;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.FieldInfo;
import intradoc.data.PropParameters;
import intradoc.data.ResultSet;
import intradoc.data.ResultSetUtils;
import intradoc.server.Service;
import intradoc.shared.MetaFieldData;
import intradoc.shared.SharedObjects;
import intradoc.shared.UserData;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

public class CollectionUserHandler extends CollectionAdminHandler
{
Properties m_userCollections = null;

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
		MetaFieldData mfd = (MetaFieldData) metaSetOriginal.shallowClone ();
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
  		String requiredValue = (field != null) ? (String) m_binder.getLocal(datakey) : null;
			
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
		{}
	}

	public int getNumContent(CollectionStructure col, String strDocName)
	{
		ResultSet rs = null;
		try
		{
			// Type 0 collections are counted by a query on dCollectionID; any other type is
			// counted by matching its associated metadata and walking the rows.
			if(col.getType() == 0)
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
			// On failure the error is printed and the count falls to whatever rows were already
			// fetched, usually 0.
			e.printStackTrace(System.out);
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
