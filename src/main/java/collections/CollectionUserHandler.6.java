package collections;

import backgroundthread.BackgroundThreadHandler;
import backgroundthread.BackgroundThreadManager;
import intradoc.common.LocaleResources;
import intradoc.common.LocaleUtils;
import intradoc.common.ServiceException;
import intradoc.common.SystemUtils;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.ResultSet;
import intradoc.data.ResultSetUtils;
import intradoc.server.FileService;
import intradoc.shared.SharedObjects;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class CollectionUserHandler extends CollectionAdminHandler
{
	protected static int[] m_archiveSync = { 0 };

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
		if (col.getType() == 0)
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
					service.put("to"+(String)v.elementAt(i),value);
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
				String strInherit = childprop.getProperty(getInhibitUpdateMeta());
				if (strInherit == null || getBool(strInherit) == false)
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
				String strInherit = childprop.getProperty(getInhibitUpdateMeta());
				if (strInherit == null || getBool(strInherit) == false)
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
			// neither dLinkName nor dLinkID is given, sc stays null here.
			if (sc.getType() == 0)
			{
				removeContentReference();
				m_binder.putLocal(CollectionHelper.getUniqueContentMeta(), String.valueOf(sc.getItemID()));
			}
			else if (sc.getType() == 1)
			{
				m_binder.putLocal("dCollectionID", String.valueOf(sc.getItemID()));
			}
		}
	}

	public void loadFileInCollection() throws ServiceException, DataException
	{
		CollectionStructure col = getSpecifiedCollection();

		FileService service = null;
		if (col.getType() == 5)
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
				}

				m_service.setCachedObject("COLLECTIONARCHIVE", db);
				executeFilterStart("importCollectionArchive", "!csCollectionUnableToArchive");

				DataResultSet rs = (DataResultSet)db.getResultSet("BRANCH");
				DataResultSet step = new DataResultSet(BackgroundThreadManager.m_backgroundThreadStepFields);
				vRow = new Vector();
				vRow.add("Folders Import");
				vRow.add("");
				vRow.add("0");
				// The step total is the number of BRANCH rows, and each imported row advances the
				// position by one. rs is read here before the null check below.
				vRow.add(String.valueOf(rs.getNumRows()));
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
			}
			finally
			{

				// The background thread is always marked finished, even after an error. Exceptions
				// are logged and not rethrown, so the stop filter still runs.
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
			ResultSet rs;
			rs = col.getBranchAsResultSet(this, null, null, -1);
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
}
