/*
 * Provides service actions and static helpers for components built on the content server. The
 * actions reshape the request binder's local data, run other services as nested requests (once per
 * result-set row, or once under a scripted name), build result sets from numbered local values and
 * copy environment settings into the binder. Nested requests started by executeCommand inherit
 * this service's shared-objects table, condition variables, locale, time zone and date format, and
 * by default its user and security check. Database helpers keep named counters in the Counters
 * table and key/value settings in the Config table. They also cache table column lists and found
 * tables in SharedObjects, while per-user key/value pairs are read from, and staged for writing
 * to, user profile topics.
 */
package collections;

import intradoc.admin.AdminService;
import intradoc.common.IdcDateFormat;
import intradoc.common.LocaleUtils;
import intradoc.common.NumberUtils;
import intradoc.common.ServiceException;
import intradoc.common.StringUtils;
import intradoc.common.SystemUtils;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.FieldInfo;
import intradoc.data.ResultSet;
import intradoc.data.ResultSetUtils;
import intradoc.data.Workspace;
import intradoc.provider.Provider;
import intradoc.provider.Providers;
import intradoc.server.DirectoryLocator;
import intradoc.server.DocCommonHandler;
import intradoc.server.InternetFunctions;
import intradoc.server.PageMergerData;
import intradoc.server.Service;
import intradoc.server.ServiceData;
import intradoc.server.ServiceHandler;
import intradoc.server.ServiceManager;
import intradoc.server.UserProfileEditor;
import intradoc.server.UserProfileManager;
import intradoc.shared.DocumentPathBuilder;
import intradoc.shared.PluginFilters;
import intradoc.shared.SharedObjects;
import intradoc.shared.TopicInfo;
import intradoc.shared.UserData;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
* Shared helper handler functionality for use in
* other components.
*/
public class HelperHandler extends ServiceHandler
{
	/**
	 * Makes sure the service carries a "sharedObjects" table before the base init runs; an
	 * existing table is kept. executeCommand hands this same table to every nested service, so
	 * values stored through getSharedObjects are seen across a chain of nested requests.
	 */
	public void init(Service service)
		throws ServiceException, DataException
	{
		Hashtable objects = (Hashtable)service.getCachedObject("sharedObjects");
		if(objects == null)
		{
			service.setCachedObject("sharedObjects", new Hashtable());
		}

		super.init(service);
	}

	/**
	 * Returns a Date for a column typed DATE and the string value for any other type, read from
	 * the current row at the given index.
	 */
	public Object getResultSetObject(ResultSet rs, int index)
	{
		FieldInfo fi = new FieldInfo();
		rs.getIndexFieldInfo(index,fi);
		if(fi.m_type == FieldInfo.DATE)
		{
			return rs.getDateValue(index);
		}
		else
		{
			return rs.getStringValue(index);
		}
	}

	/**
	 * Builds a stand-alone service on the SystemDatabase provider's workspace, with a throwaway
	 * output buffer and an empty binder, for code that has no request at hand. Returns null when
	 * that provider is not registered.
	 */
	public static Service createService()
		throws ServiceException, DataException
	{
		Provider wsProvider = Providers.getProvider("SystemDatabase");
		if(wsProvider != null)
		{
			Workspace tmpWorkspace = (Workspace)wsProvider.getProvider();
			ServiceData cachedServiceData = new ServiceData();
			Service cachedService = ServiceManager.createService(cachedServiceData.m_classID, tmpWorkspace, new ByteArrayOutputStream(), new DataBinder(), cachedServiceData);
			cachedService.initDelegatedObjects();
			return cachedService;
		}
		return null;
	}
	
	/**
	 * This method checks whether a table exists or not
	 * @param ws The IDC workspace to check
	 * @param table The string of the table name
	 * @return True if the table exists, false if not
	 */
	public static boolean doesTableExist(Workspace ws, String table)
	{
		//check the shared object cache first
		Hashtable h = (Hashtable)SharedObjects.getObject("existing tables","collection");
		// The cache is one Hashtable kept in SharedObjects under the "collection" key. Only tables
		// found to exist are recorded, so a missing table is queried again on each call and a
		// table created later is picked up.
		if (h == null)
		{
			//create blank hashtable to set
			h = new Hashtable();
			SharedObjects.putObject("existing tables","collection",h);
		}
		//did we find the table in cache?
		if (h.get(table) != null)
		{
			return true;
		}

		//check the actual database by performing a query on the table
		String query = "SELECT count(*) FROM " + table;
		// Any DataException from the count query, such as an unknown table, is taken to mean the
		// table is absent; the returned rows are never read.
		try
		{
			ws.createResultSetSQL(query);
		}
		catch (DataException e)
		{
			return false;
		}

		// The stored value is only a marker, since the lookup above tests for non-null.
		h.put(table,new Boolean(true));
		return true;
	}

	/**
	 * Replaces each ResultSetWrapper in the binder with a DataResultSet copy under the same name,
	 * so later readers of the binder see plain data result sets; other result sets stay as they
	 * are.
	 */
	public void flattenResultSetWrappers()
		throws ServiceException
	{
		Enumeration e = m_binder.getResultSetList();

		while(e.hasMoreElements())
		{
			String strResultSet = (String)e.nextElement();

			ResultSet rs = m_binder.getResultSet(strResultSet);

			if(rs instanceof ResultSetWrapper)
			{
				DataResultSet drs = new DataResultSet();
				drs.copy(rs);
				m_binder.addResultSet(strResultSet, drs);
			}
		}
	}

	/**
	 * Wraps rs so that it presents the wrapped set's current row as a one-row set. None of the
	 * overrides move the wrapped cursor, so a loop of the form if(first()) do ... while(next())
	 * runs exactly once, on whichever row rs was on.
	 */
	public static ResultSet getLock(ResultSet rs)
	{
		ResultSet locked = new ResultSetWrapper(rs, false)
		{
			// Set by next() and cleared by first(); while set, isRowPresent reports no row even
			// though the wrapped set is still on one.
			boolean bEnd = false;

			public boolean isRowPresent()
			{
				if(getActive() == null)
				{
					return false;
				}
				if(getActive().isEmpty())
				{
					return false;
				}
				if(getActive().isRowPresent() == false)
				{
					return false;
				}
				return !bEnd;
			}

			// Always ends iteration after the current row and leaves the wrapped cursor where it
			// is.
			public boolean next()
			{
				bEnd = true;
				return false;
			}

			// Does not rewind the wrapped set: it only clears the end flag and reports whether the
			// wrapped set exists, is non-empty and is on a row.
			public boolean first()
			{
				bEnd = false;

				if(getActive() == null)
				{
					return false;
				}
				if(getActive().isEmpty())
				{
					return false;
				}
				if(getActive().isRowPresent() == false)
				{
					return false;
				}
				return true;
			}
		};
		return locked;
	}

	/**
	 * True when the service's IsContributor condition variable evaluates true.
	 */
	public boolean isContributorToAnything()
		throws ServiceException, DataException
	{
		return(m_service.isConditionVarTrue("IsContributor")); 
	}

	/**
	 * A redirect counts as prepared once RedirectParams is present in local data, whatever its
	 * value, even an empty string.
	 */
	public boolean isRedirected()
	{
		String strRedirect = m_binder.getLocal("RedirectParams");
		return strRedirect != null;
	}

	/**
	 * Sets RedirectParams so that destService runs next, followed by the output of the
	 * extra_url_parameters include; nothing is set when destService is absent.
	 */
	public void prepareRedirectToRequested()
		throws ServiceException, DataException
	{
		String strDestService = m_binder.getLocal("destService");
		if(strDestService != null)
		{
			m_binder.putLocal("RedirectParams", "IdcService=" + strDestService + evaluateScript("<$include extra_url_parameters$>"));
		}
	}

	/**
	 * Builds a redirect query for IdcServiceNext that carries every local value except IdcService,
	 * blFieldTypes and blDateFormat, so the next request receives this request's fields. Example:
	 * the locals IdcServiceNext=B and a=1 give IdcService=B followed by &IdcServiceNext=B&a=1 in
	 * hash order, then the include's output. Keys and values are joined as they stand.
	 */
	public void prepareRedirectNextService()
		throws ServiceException, DataException
	{
		String idcServiceNext = m_binder.getLocal("IdcServiceNext");
		String strNext = "";
		if(idcServiceNext != null)
		{
			strNext = "IdcService=" + idcServiceNext;
			Properties p = m_binder.getLocalData();
			Enumeration e = p.keys();
			while(e.hasMoreElements())
			{
				String key = (String)e.nextElement();
				if(!key.equals("IdcService") && !key.equals("blFieldTypes") && !key.equals("blDateFormat"))
				{
					strNext = strNext + "&" + key + "=" + p.getProperty(key);
				}
			}
			m_binder.putLocal("RedirectParams", strNext + evaluateScript("<$include extra_url_parameters$>"));
		}
	}

	/**
	 * Runs the plugin filter named strName plus "Begin". A result of -1 raises the ErrorMessage
	 * local value if a filter set one, and strStdError otherwise. A result of 1 raises strStdError
	 * with status code -64. Any other result lets the caller go on.
	 */
	protected void executeFilterStart(String strName, String strStdError)
		throws ServiceException, DataException
	{
		int ret = PluginFilters.filter(strName + "Begin", m_workspace, m_binder, m_service);
		if(ret == -1)
		{
			String strError = m_binder.getLocal("ErrorMessage");
			if(strError != null)
				m_service.createServiceException(null, strError);
			else
				m_service.createServiceException(null, strStdError);
		}
		if(ret == 1)
		{
			m_service.createServiceExceptionEx(null, strStdError, -64);
		}
	}

	/**
	 * Runs the matching "End" filter. Any exception it throws is swallowed, so this closing step
	 * never fails the request.
	 */
	protected void executeFilterStop(String strName)
	{
		try
		{
			PluginFilters.filter(strName + "End", m_workspace, m_binder, m_service);
		}
		catch(Exception e) { }
	}

	/**
	 * Reads the start value for counter strID from the environment key "Initial" + strID,
	 * defaulting to 1. Example: InitialDocID=1000 gives 1000 for strID DocID. A non-numeric
	 * setting is reported on standard output and the default 1 is kept.
	 */
	public long getInitial(String strID)
	{
		long lInitial = 1L;
		String strInitial = SharedObjects.getEnvironmentValue("Initial" + strID);
		if(strInitial != null)
			try
			{
				lInitial = Long.valueOf(strInitial).longValue();
			}
			catch(NumberFormatException e)
			{
				System.out.println("Initial" + strID + ":" + LocaleUtils.encodeMessage("csCollectionInvalidFormat", null));
			}
		return lInitial;
	}

	/**
	 * Raises counter strID so that its stored next index is at least id. Example: stored 5 and id
	 * 9 writes 9; stored 12 and id 9 leaves 12. When the row is missing it is inserted with
	 * getInitial, and the comparison then runs against 1, so any id above 1 replaces that initial
	 * value. Runs outside any transaction; errors are printed and swallowed.
	 */
	protected void setIDCeiling(String strID, long id)
	{
		int count = 1;

		try
		{
			String query = "SELECT dNextIndex FROM Counters WHERE dCounterName='" + escapeSqlString(strID) + "'";
			ResultSet rs = getResultSetSQL(query);
			if(rs == null || rs.isEmpty())
			{
				long lInitial = getInitial(strID);
				String create = "INSERT INTO Counters (dCounterName, dNextIndex) values ('" + escapeSqlString(strID) + "'," + lInitial + ")";
				m_service.getWorkspace().executeSQL(create);
			}
			else
			{
				// dNextIndex is read as text and parsed as an int.
				count = Integer.valueOf(rs.getStringValue(0)).intValue();
			}
			if(count < id)
			{
				String update = "UPDATE Counters SET dNextIndex=" + id + " WHERE dCounterName='" + escapeSqlString(strID) + "'";
				m_service.getWorkspace().executeSQL(update);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace(System.out);
		}
	}

	/**
	 * Increments the named counter and reads back the new value in one transaction, unless the
	 * caller reports through "transaction" that one is already open. When the row does not exist
	 * yet, the UPDATE touches nothing and the row is created with the initial value, which is
	 * returned as is. A database error rolls the transaction back and is thrown on.
	 */
	protected long getNextID(String strID)
		throws DataException
	{
		long count = 1L;
		boolean bTrans = false;

		try
		{

		// Get next ID - getNextID

		String strTrans = m_binder.getEnvironmentValue("transaction");
		// The environment value takes precedence over the local value. When it is true, the caller
		// owns the transaction, so this method neither begins, commits nor rolls one back.
		if(strTrans == null)
			strTrans = m_binder.getLocal("transaction");
		if(strTrans != null)
			bTrans = getBool(strTrans);
		if(!bTrans)
			m_service.getWorkspace().beginTran();

		// The increment happens first, inside the transaction, so the read that follows sees this
		// caller's own increment. Example: a stored 41 becomes 42, and 42 is returned.
		String update = "UPDATE Counters SET dNextIndex=(dNextIndex+1) WHERE dCounterName='" + escapeSqlString(strID) + "'";
		m_service.getWorkspace().executeSQL(update);

		String query = "SELECT dNextIndex FROM Counters WHERE dCounterName='" + escapeSqlString(strID) + "'";
		ResultSet rs = getResultSetSQL(query);
		if(rs == null || rs.isEmpty())
		{
			count = getInitial(strID);
			String create = "INSERT INTO Counters (dCounterName, dNextIndex) values ('" + escapeSqlString(strID) + "'," + count + ")";
			m_service.getWorkspace().executeSQL(create);
		}
		else
		{
			count = Integer.valueOf(rs.getStringValue(0)).intValue();
		}
		}
		catch(DataException e)
		{
			// A failed update, read or insert is rolled back and thrown on, so that no id is
			// handed out twice; the finally block then has nothing to commit.
			if(!bTrans)
				m_service.getWorkspace().rollbackTran();
			bTrans = true;
			throw e;
		}
		finally
		{
			// A failing commit is ignored, and the value already read is still returned.
			try
			{
				if(!bTrans)
					m_service.getWorkspace().commitTran();
			}
			catch(DataException e) { }
		}
		return count;
	}

	/**
	 * Returns the table that init placed on the service and that executeCommand passes on to every
	 * nested service.
	 */
	protected Hashtable getSharedObjects()
	{
		return (Hashtable)m_service.getCachedObject("sharedObjects");
	}

	/**
	 * Stages a write of p to the user's profile topic as numbered topicString local entries rather
	 * than writing it here; an absent or anonymous user is refused. Example: with numTopics=2 on
	 * entry, a deleteSets entry for the result set goes to topicString3 and an updateRows entry
	 * naming the key and value columns and p.size() goes to topicString4. numTopics then becomes
	 * 4, and it rises by two even when p is null. With bMerge, the stored pairs are loaded first
	 * and p's entries are merged into them.
	 */
	protected void propertiesToTopic(String strTopic, String strRSName, Properties p, boolean bMerge)
		throws ServiceException, DataException
	{
		if(m_service.getUserData() == null || m_service.getUserData().m_name.equals("anonymous"))
		{
			m_service.createServiceException(null, "!csMustNotBeAnonymous");
		}

		if(bMerge)
		{
			Properties loaded = topicToProperties(strTopic, strRSName, true);
			if(p != null)
				CollectionHelper.merge(loaded, p, true);
			p = loaded;
		}

		int i = 0;
		String num = m_binder.getLocal("numTopics");
		if(num != null)
			i = Integer.valueOf(num).intValue();

		i++;
		m_binder.putLocal("topicString" + i, "deleteSets:" + strTopic + ":" + strRSName);

		i++;
		if(p != null)
		{
			// Rows go to the locals <rsName>_key1, <rsName>_value1 and upward, in the order
			// propertyNames yields. A second call for the same result set in one request reuses
			// these names.
			String strKey = strRSName + "_key";
			String strValue = strRSName + "_value";

			m_binder.putLocal("topicString" + i, "updateRows:" + strTopic + ":" + strRSName + ":" + strKey + "," + strValue + ":" + p.size());

			Enumeration e = p.propertyNames();
			int j = 1;
			while(e.hasMoreElements())
			{
				String key = (String)e.nextElement();
				String value = p.getProperty(key);
				m_binder.putLocal(strKey + j, key);
				m_binder.putLocal(strValue + j, value);
				j++;
			}
		}
		m_binder.putLocal("numTopics", String.valueOf(i));
	}

	/**
	 * True only when the topic exists for the user and holds a non-empty result set of that name;
	 * it never creates the topic.
	 */
	protected boolean doesTopicResultSetExist(String strTopic, String strRSName)
		throws ServiceException, DataException
	{
		TopicInfo info = getTopic(strTopic, false, m_service);
		if(info == null)
			return false;
		ResultSet rs = info.m_data.getResultSet(strRSName);
		if(rs == null || rs.isEmpty())
			return false;
		return true;
	}

	/**
	 * Reads the first two columns of every row of strRSName in the topic as key/value pairs, and
	 * later duplicates overwrite earlier ones. Returns an empty Properties when there is no user,
	 * no topic (with bCreate false) or no such result set.
	 */
	protected synchronized Properties topicToProperties(String strTopic, String strRSName, boolean bCreate)
		throws ServiceException, DataException
	{
		Properties p = new Properties();

		TopicInfo topicInfo = getTopic(strTopic, bCreate, m_service);
		if(topicInfo != null)
		{
			ResultSet rs = topicInfo.m_data.getResultSet(strRSName);
			if(rs != null && rs.first())
				do
					p.put(rs.getStringValue(0), rs.getStringValue(1));
				while(rs.next());
		}
		return p;
	}

	/**
	 * Returns null when the service has no user, or when the user has no such topic and bCreate is
	 * false. Otherwise it loads the topic through a fresh profile manager's editor and returns a
	 * new TopicInfo filled by copy from the loaded one.
	 */
	private static synchronized TopicInfo getTopic(String topic, boolean bCreate, Service service)
		throws ServiceException, DataException
	{
		UserData ud = service.getUserData();
		if(ud == null)
			return null;
		TopicInfo topicInfo = ud.getTopicInfo(topic);
		if(topicInfo == null && !bCreate)
			return null;
		UserProfileManager manager = new UserProfileManager(service.getUserData(), null, service);
		manager.init();
		UserProfileEditor upEditor = manager.getProfileEditor();
		topicInfo = upEditor.loadTopicInfo(topic);
		TopicInfo cp = new TopicInfo();
		cp.copy(topicInfo);
		return cp;
	}

	/**
	 * Action that removes each local value named in the action's parameters.
	 */
	public void removeValue()
		throws ServiceException, DataException
	{
		Vector v = m_currentAction.getParams();
		for(int i = 0; i < v.size(); i++)
			m_binder.removeLocal((String)v.elementAt(i));

	}

	/**
	 * Action that replaces local data with only those named parameters that currently have a
	 * value; every other local is dropped.
	 */
	public void retainValue()
		throws ServiceException, DataException
	{
		Properties newLocal = new Properties();
		Vector v = m_currentAction.getParams();
		for(int i = 0; i < v.size(); i++)
		{
			String key = (String)v.elementAt(i);
			String value = m_binder.getLocal(key);
			if(value != null)
				newLocal.put(key, value);
		}

		m_binder.setLocalData(newLocal);
	}

	/**
	 * Action that renames every local whose key starts with the first parameter by cutting the
	 * prefix off, overwriting any value already under the short name. Example: the prefix new_
	 * turns new_title=A into title=A.
	 */
	public void removePrefixes()
		throws ServiceException, DataException
	{
		String strPrefix = m_currentAction.getParamAt(0);
		Enumeration e = m_binder.getLocalData().propertyNames();
		while(e.hasMoreElements())
		{
			String key = (String)e.nextElement();
			if(key.startsWith(strPrefix))
			{
				m_binder.putLocal(key.substring(strPrefix.length()), m_binder.getLocal(key));
				m_binder.removeLocal(key);
			}
		}
	}

	/**
	 * Action whose parameters come in source/target pairs; each source that has a value is copied
	 * to its target. Example: params a,b,c,d copy a to b and c to d.
	 */
	public void copyLocalValues()
		throws ServiceException, DataException
	{
		for(int i = 0; i < m_currentAction.getNumParams(); i += 2)
		{
			String value = m_binder.getLocal(m_currentAction.getParamAt(i));
			if(value != null)
				m_binder.putLocal(m_currentAction.getParamAt(i + 1), value);
		}

	}

	/**
	 * Action that loads the result template named by the first parameter into local data through
	 * PageMergerData.
	 */
	public void loadTemplate()
		throws ServiceException, DataException
	{
		String strTemplate = m_currentAction.getParamAt(0);
		PageMergerData.loadResultTemplateData(strTemplate, m_binder.getLocalData());
	}

	/**
	 * Action that runs service param 1 once per row of result set param 0, and returns at once if
	 * that set is missing. Param 2 stops on the first error (default true). Param 3 starts each
	 * run from empty locals instead of the original ones (default false). Param 4 is a script
	 * evaluated per row, and a null, empty or true result lets the row run. Each run sees the
	 * row's columns, with dates formatted for the user, merged over the locals.
	 */
	public void executeOnEach()
		throws ServiceException, DataException
	{
		Vector vErrors = null;
		String strResultSet = m_currentAction.getParamAt(0);
		String strService = m_currentAction.getParamAt(1);
		boolean bStopOnError = true;
		if(m_currentAction.getNumParams() > 2)
		{
			bStopOnError = getBool(m_currentAction.getParamAt(2));
		}
		boolean bPassBlank = false;
		if(m_currentAction.getNumParams() > 3)
		{
			bPassBlank = getBool(m_currentAction.getParamAt(3));
		}
		String strWhere = null;
		if(m_currentAction.getNumParams() > 4)
		{
			strWhere = m_currentAction.getParamAt(4);
		}

		// Snapshot of the locals, so that each row starts from the same values and the caller's
		// locals are put back at the end.
		Properties orig = (Properties)m_binder.getLocalData().clone();

		DataResultSet rs = new DataResultSet();
		ResultSet origrs = m_binder.getResultSet(strResultSet);

		if(origrs == null)
			return;

		// Iterating a copy rather than the binder's own set keeps this loop's cursor apart from
		// the nested services, which run on the same binder.
		origrs.first();

		rs.copy(origrs);
		rs.first();

		boolean bError = false;
		if(!rs.isEmpty())
		{
			do
			{
				if(bPassBlank)
					m_binder.setLocalData(new Properties());
				else
					m_binder.setLocalData((Properties)orig.clone());

				Properties p = getLocalizedProperties(getProperties(rs));
				CollectionHelper.merge(m_binder.getLocalData(), p);

				String result;
				if(strWhere == null || (result = evaluateScript(strWhere)) == null || result.length() == 0 || getBool(result))
				{
					try
					{
						executeCommand(strService, m_binder);
					}
					catch(ServiceException e)
					{
						bError = true;
						if(bStopOnError)
						{
							// With stop-on-error, the failure is raised at once with the nested
							// service's message.
							m_service.createServiceException(null, e.getMessage());
						}
						// Otherwise the error is logged and kept, and the loop moves on to the
						// next row.
						SystemUtils.error(e, "csMultipleServiceError");
						if(vErrors == null)
							vErrors = new Vector();
						if(e != null)							
							vErrors.addElement(e);
					}
				}
			} while(rs.next());
		}

		rs.first();
		m_binder.addResultSet(strResultSet, rs);
		m_binder.setLocalData(orig);

		// After all rows, the collected failures are reported together: the message key, then each
		// message, separated by a localized empty key and a newline.
		if(bError)
		{
			String strRetError = "!csCollectionOneOrMore";
			if(vErrors != null)
			{
				strRetError = strRetError + "\n\n";
				for(int i = 0; i < vErrors.size(); i++)
				{
					strRetError = strRetError + ((ServiceException)vErrors.elementAt(i)).getMessage();
					if(i < vErrors.size() - 1)
						strRetError = strRetError + ",!csEmpty\n";
				}

			}
			m_service.createServiceException(null, strRetError);
		}
	}

	/**
	 * Secure by default: the nested service runs as the current user and passes the global
	 * security check.
	 */
	protected Service executeCommand(String cmd, DataBinder binder)
		throws DataException, ServiceException
	{
		return executeCommand(cmd, binder, true);
	}

	/**
	 * Runs service cmd as a nested request on binder, with this handler's workspace and no output
	 * stream. Actions run in the usual pre, do and post order. A raised or status-coded error is
	 * rethrown, except that StatusCode -64, -65 or -66 (or any non-negative code) is swallowed and
	 * post actions still run. The service is returned after cleanup or, when binder is the
	 * caller's own binder, after its queued mail is sent.
	 */
	protected Service executeCommand(String cmd, DataBinder binder, boolean bSecure)
		throws DataException, ServiceException
	{
		ServiceData serviceData = ServiceManager.getFullService(cmd);
		if(serviceData == null)
			m_service.createServiceException(null, LocaleUtils.encodeMessage("csNoServiceDefined", null, cmd));
		binder.m_checkLocalLocalization = m_binder.m_checkLocalLocalization;
		binder.m_localeDateFormat = m_binder.m_localeDateFormat;
		binder.m_blDateFormat = m_binder.m_blDateFormat;
		Service service = ServiceManager.createService(serviceData.m_classID, m_workspace, null, binder, serviceData);

		// Tracks nesting depth: each nested service gets its parent's count plus one, so a service
		// started from a top-level request gets 1.
		Integer count = (Integer)m_service.getCachedObject("serviceCount");
		if(count == null)
			count = new Integer(0);

		count = new Integer(count.intValue() + 1);
		service.setCachedObject("serviceCount", count);

		Hashtable hashtable = (Hashtable)m_service.getCachedObject("sharedObjects");
		if(hashtable != null)
			service.setCachedObject("sharedObjects", hashtable);

		service.setCachedObject("ConditionVariables", m_service.getCachedObject("ConditionVariables"));

		service.setSendFlags(true, true);
		service.initDelegatedObjects();

		service.setCachedObject("UserLocale", m_service.getCachedObject("UserLocale"));
		service.setCachedObject("UserTimeZone", m_service.getCachedObject("UserTimeZone"));
		Object objUserDateFormat = m_service.getCachedObject("UserDateFormat");
		// Falls back to the client date format when none is cached. The UserDateFormat local is
		// passed on to the binder separately.
		if(objUserDateFormat == null)
			objUserDateFormat = m_service.getClientDateFormat();
		if(objUserDateFormat != null)
			service.setCachedObject("UserDateFormat", objUserDateFormat);
		String strUserDateFormat = m_binder.getLocal("UserDateFormat");
		if(strUserDateFormat != null)
			binder.putLocal("UserDateFormat", strUserDateFormat);

		// With bSecure false, the nested service gets neither the parent's user nor the global
		// security check.
		if(bSecure)
		{
			service.setUserData(m_service.getUserData());
			service.globalSecurityCheck();
		}

		service.preActions();

		boolean bError = false;
		try
		{
			service.doActions();

			// Check for error status
			String errCode = binder.getLocal("StatusCode");
			// A run that ends with a negative StatusCode is turned into an exception, so it takes
			// the same path as a thrown error; a non-numeric code parses as -1.
			if(errCode != null)
			{
			        int code = NumberUtils.parseInteger(errCode, -1);
			        if(code < 0)
					throw new ServiceException(binder.getLocal("StatusMessage"));
			}
		}
		catch(ServiceException e)
		{
			// The error is handed to the parent service, and its onServiceRequestError filter runs
			// before the decision to rethrow.
			bError = true;
			m_service.setCachedObject("CurrentRequestError", e);
			m_service.executeFilter("onServiceRequestError");

			String errCode = binder.getLocal("StatusCode");
			int code = NumberUtils.parseInteger(errCode, -1);
			// A missing or non-numeric StatusCode counts as -1 and is rethrown.
			if(code < 0 && code != -64 && code != -65 && code != -66)
			{
				throw e;
			}
		}

		service.postActions();

		service.updateSubjectInformation(true);

		// The completion filters run on the parent service only after a nested request that did
		// not fail.
		if(!bError)
		{
			m_service.executeFilter("postParseDataForServiceRequest");
			m_service.executeFilter("onEndServiceRequestActions");
		}

		// A request on a separate binder is cleaned up here; one sharing the caller's binder is
		// not, and only its queued mail is sent.
		if(m_service.getBinder() != binder)
		{
			service.cleanUp(bError);
		}
		else
		{
			InternetFunctions.sendMailInQueue(service);
		}
		return service;
	}

	/**
	 * Action whose param 0 is a script naming the service to run; a result of "NULL" or blank
	 * skips the call. Param 1 runs the service on a shallow binder copy with cloned locals and
	 * merges those locals back on success. Param 3 starts from empty locals, param 4 adds
	 * key/value pairs taken from params 6 onward, and param 5 turns a failure into a printed
	 * message with StatusCode removed.
	 */
	public void doService()
		throws ServiceException, DataException
	{
		String command = null;

		try
		{
			command = m_service.getPageMerger().evaluateScript(m_currentAction.getParamAt(0));
		}
		catch(Exception e)
		{
			m_service.createServiceException(null, e.getMessage());
		}
		finally
		{
			CollectionHelper.releaseAllTemporary(m_service.getPageMerger());
		}

		if(command.equals("NULL") || command.trim().length() == 0)
			return;

		boolean mergeBinder = false;
		boolean changeBinder = false;
		boolean passBlank = false;
		boolean valuesAdded = false;
		boolean ignoreError = false;

		DataBinder db;
		if(m_currentAction.getNumParams() > 1)
		{
			Vector v = m_currentAction.getParams();
			mergeBinder = getBool((String)v.elementAt(1));

			if(m_currentAction.getNumParams() > 2)
				changeBinder = getBool((String)v.elementAt(2));

			if(m_currentAction.getNumParams() > 3)
				passBlank = getBool((String)v.elementAt(3));

			if(m_currentAction.getNumParams() > 4)
				valuesAdded = getBool((String)v.elementAt(4));

			if(m_currentAction.getNumParams() > 5)
				ignoreError = getBool((String)v.elementAt(5));

			Properties values = new Properties();
			if(valuesAdded)
			{
				// Pairs start at index 6, and both key and value are scripts. Example: params
				// 6=<$x$> and 7=<$y$> map the value of x to the value of y.
				for(int i = 6; i < v.size(); i += 2)
				{
					String key = null;
					String value = null;
					try
					{
						String keyScript = (String)v.elementAt(i);
						String valueScript = (String)v.elementAt(i + 1);
						key = m_service.getPageMerger().evaluateScript(keyScript);
						value = m_service.getPageMerger().evaluateScript(valueScript);
					}
					catch(Exception e)
					{
						m_service.createServiceException(null, e.getMessage());
					}
					finally
					{
						CollectionHelper.releaseAllTemporary(m_service.getPageMerger());
					}
					values.put(key, value);
				}
			}

			db = m_binder;
			if(changeBinder)
				db = m_binder;
			if(mergeBinder)
			{

				db = m_binder.createShallowCopy();

				db.setLocalData((Properties)m_binder.getLocalData().clone());
			}

			// Without the merge flag, db is m_binder, so this empties the caller's own locals.
			if(passBlank)
				db.setLocalData(new Properties());

			CollectionHelper.merge(db.getLocalData(), values);
		}
		else
		{
			db = m_binder;
		}

		if(command == null || command.trim().length() <= 0)
			return;
		try
		{
			executeCommand(command, db);
			// The merge back happens only after a run that did not throw.
			if(mergeBinder)
				CollectionHelper.merge(m_binder.getLocalData(), db.getLocalData());
		}
		catch(ServiceException e)
		{
			if(!ignoreError)
			{
				throw e;
			}
			else
			{
				m_binder.removeLocal("StatusCode");
				System.out.println("Surpressing (" + e.getMessage() + ")");
			}
		}
	}

	protected String evaluateScript(String str)
		throws ServiceException, DataException
	{
		return evaluateScript(str, null);
	}

	/**
	 * Evaluates Idoc script str, using p as local data when it is given and then putting the
	 * binder's own locals back; a null str yields an empty string. Script errors come back as a
	 * ServiceException with the same message, and temporary page-merger state is released either
	 * way.
	 */
	protected String evaluateScript(String str, Properties p)
		throws ServiceException, DataException
	{
		if(str == null)
			return "";

		String result;
		try
		{
			Properties old = m_binder.getLocalData();
			if(p != null)
				m_binder.setLocalData(p);

			result = m_service.getPageMerger().evaluateScriptReportError(str);

			m_binder.setLocalData(old);
		}
		catch(Exception ex)
		{
			throw new ServiceException(ex.getMessage());
		}
		finally
		{
			m_service.getPageMerger().releaseAllTemporary();
		}

		return result;
	}

	/**
	 * Returns a new Properties in which each value of p is replaced by the result of evaluating it
	 * as script; keys stay the same and p is left unchanged.
	 */
	protected Properties evaluateScript(Properties p)
		throws ServiceException, DataException
	{
		Properties meta = new Properties();

		Enumeration e = p.propertyNames();
		while(e.hasMoreElements())
		{
			String key = (String)e.nextElement();
			String value = p.getProperty(key);
			meta.put(key, evaluateScript(value));
		}
		return meta;
	}

	/**
	 * Action that copies environment settings into local data. It leaves out unsettable admin
	 * variables, the listed license keys, keys starting with # and any key in the
	 * SecureEnvironmentKeys table. It then adds two path values and the Features table, and runs
	 * GET_ENVIRONMENT_SUB when that service is defined.
	 */
	public void loadEnvironment()
		throws ServiceException, DataException
	{
		String UNSETTABLE_VARS[] = AdminService.UNSETTABLE_VARS;
		String HIDE_VARS[] = {
			"LicenseSignature", "LicenseSerialNumber", "LicenseFeatureCode", "VerityAppSignature"
		};

		DataResultSet secureKeys = SharedObjects.getTable("SecureEnvironmentKeys");

		Properties p = SharedObjects.getEnvironment();
		Enumeration e = p.propertyNames();
		while(e.hasMoreElements()) 
		{
			String key = (String)e.nextElement();
			if(!CollectionHelper.exists(key, UNSETTABLE_VARS) && !CollectionHelper.exists(key, HIDE_VARS) && !key.startsWith("#") && (secureKeys == null || ResultSetUtils.findValue(secureKeys, "key", key, "key") == null))
				m_binder.putLocal(key, SharedObjects.getEnvironmentValue(key));
		}

		m_binder.putLocal("RelativeCgiRoot", DirectoryLocator.getRelativeCgiRoot());
		m_binder.putLocal("BaseAbsoluteRoot", DocumentPathBuilder.getBaseAbsoluteRoot());

		DataResultSet features = SharedObjects.getTable("Features");
		if(features != null)
			m_binder.addResultSet("Features", features);

		ServiceData serviceData = ServiceManager.getService("GET_ENVIRONMENT_SUB");
		if(serviceData != null)
		{
			m_service.executeService("GET_ENVIRONMENT_SUB");
		}
	}
	
	/**
	 * Action that asks for a new login when changeFromUser equals the current user or when
	 * changeToUser names someone else; a request with no user counts as anonymous.
	 */
	public void relogin()
		throws ServiceException, DataException
	{
		String user = m_binder.getLocal("changeFromUser");
		UserData userData = m_service.getUserData();
		String curUser = "anonymous";		
		if(userData != null)
			curUser = userData.m_name;
		if(user != null && user.equals(curUser))
			m_service.setPromptForLogin(true);
		user = m_binder.getLocal("changeToUser");
		if(user != null && !user.equals(curUser))
			m_service.setPromptForLogin(true);
	}

	/**
	 * Action whose param 0 names the new result set, param 1 is the flag prefix and params 2
	 * onward are column names. It reads numbered locals from 0 upward and adds row j when flag j
	 * is true. Example: with columns a and b, locals a0, a1 and sel1=1 under prefix sel give one
	 * row from a1 and b1, with a missing b1 stored as empty.
	 */
	public void buildResultSet()
		throws ServiceException, DataException
	{
		if(m_currentAction.getNumParams() > 1)
		{
			String strResultSet = m_currentAction.getParamAt(0);
			String strKey = m_currentAction.getParamAt(1);
			Vector fields = new Vector();
			if(m_currentAction.getNumParams() > 2)
			{
				for(int i = 2; i < m_currentAction.getNumParams(); i++)
					fields.addElement(m_currentAction.getParamAt(i));

			}
			DataResultSet drs = new DataResultSet(CollectionHelper.toStringArray(fields));
			int j = 0;
			do
			{
				// The first column acts as the sentinel: the first gap in its numbering ends the
				// scan, so no later rows are read.
				String testval = m_binder.getLocal((String)fields.elementAt(0) + j);
				if(testval == null)
					break;
				String key = m_binder.getLocal(strKey + j);
				boolean bKey = false;
				if(key != null && key.length() != 0)
					bKey = getBool(key);
				if(!bKey)
				{
					j++;
				} else
				{
					Vector row = new Vector();
					for(int i = 0; i < fields.size(); i++)
					{
						String value = m_binder.getLocal((String)fields.elementAt(i) + j);
						if(value != null)
							row.addElement(value);
						else
							row.addElement("");
					}

					drs.addRow(row);
					j++;
				}
			} while(true);
			m_binder.addResultSet(strResultSet, drs);
		}
	}

	/**
	 * The MaxResults environment value as an int, or 200 when it is unset or not a number.
	 */
	protected int getMaxResults()
	{
		return NumberUtils.parseInteger(SharedObjects.getEnvironmentValue("MaxResults"), 200);
	}

	/**
	 * DatabaseWildcards holds the multi-character wildcard at index 0 and the single-character one
	 * at index 1.
	 */
	protected char getSingleWildcard()
	{
		String wildcards = SharedObjects.getEnvironmentValue("DatabaseWildcards");
		return wildcards.charAt(1);
	}

	protected char getMultipleWildcard()
	{
		String wildcards = SharedObjects.getEnvironmentValue("DatabaseWildcards");
		return wildcards.charAt(0);
	}

	/**
	 * A null string gives bDefault; any other string goes through StringUtils.convertToBool with
	 * the same default.
	 */
	public static boolean getBool(String str, boolean bDefault)
	{
		if(str == null)
			return bDefault;
		return StringUtils.convertToBool(str, bDefault);
	}

	public static boolean getBool(String str)
	{
		return getBool(str, false);
	}

	/**
	 * The first parameter of the current action wins over the resultSetName local, and strDefault
	 * is used when neither is present.
	 */
	protected String getRequestResultSetName(String strDefault)
	{
		Vector params = null;
		if(m_service.getCurrentAction() != null)
			params = m_service.getCurrentAction().getParams();
		String strRS = null;
		if(params != null && params.size() > 0)
			strRS = (String)params.elementAt(0);
		else
			strRS = m_binder.getLocal("resultSetName");
		if(strRS == null)
			return strDefault;
		return strRS;
	}

	/**
	 * Both flags are read from the environment and default to false.
	 */
	protected static boolean useEntitySecurity()
	{
		return SharedObjects.getEnvValueAsBoolean("UseEntitySecurity", false);
	}

	protected static boolean useCollaboration()
	{
		return SharedObjects.getEnvValueAsBoolean("UseCollaboration", false);
	}

	/**
	 * Debug dump to standard output of the binder's environment, its locals and each of its result
	 * sets.
	 */
	public static void displayBinder(DataBinder db)
		throws ServiceException, DataException
	{
		System.out.println("Hash " + db.hashCode());
		System.out.println("\nEnvironment: ");
		System.out.println(db.getEnvironment());
		System.out.println("\nLocaldata: ");
		System.out.println(db.getLocalData());
		Enumeration e = db.getResultSetList();
		while(e.hasMoreElements())
		{
			String strResultSet = (String)e.nextElement();
			ResultSet rs = db.getResultSet(strResultSet);
			System.out.println("\nName: " + strResultSet);
			displayResultSet(rs);
		}
	}

	/**
	 * Prints the current row as <v1,v2,...>. Dates use Date.toString, and null or empty values
	 * print nothing between the commas.
	 */
	public static void displayResultSetRow(ResultSet rs)
		throws DataException
	{
		System.out.print("<");
		for(int i = 0; i < rs.getNumFields(); i++)
		{
			if(i != 0)
				System.out.print(",");
			FieldInfo fi = new FieldInfo();
			rs.getIndexFieldInfo(i, fi);
			String value = "";
			if(fi.m_type == FieldInfo.DATE)
			{
				Date date = rs.getDateValue(i);
				if(date != null)
					value = date.toString();
			}
			else
			{
				value = rs.getStringValue(i);
			}
			if(value != null && value.length() != 0)
				System.out.print(value);
		}

		System.out.println(">");
	}

	public static void displayResultSetFields(ResultSet rs)
		throws DataException
	{
		for(int i = 0; i < rs.getNumFields(); i++)
		{
			FieldInfo fi = new FieldInfo();
			rs.getIndexFieldInfo(i, fi);
			System.out.print(fi.m_name + " ");
		}

		System.out.println("");
	}

	/**
	 * Prints the column names and every row, then rewinds the set so the caller finds it on its
	 * first row.
	 */
	public static void displayResultSet(ResultSet rs)
		throws DataException
	{
		if(rs != null)
		{
			System.out.println("ResultSet Exists");
			displayResultSetFields(rs);
			if(!rs.isEmpty())
			{
				if(rs.first())
				{
					do
						displayResultSetRow(rs);
					while(rs.next());
					rs.first();
				}
			}
		} else
		{
			System.out.println("ResultSet Null");
		}
	}

	/**
	 * Runs query on this handler's workspace and lets the binder align the result's locale
	 * formatting before it is returned.
	 */
	public ResultSet getResultSetSQL(String query)
		throws DataException
	{
		ResultSet rs = m_workspace.createResultSetSQL(query);
		m_binder.attemptRawSynchronizeLocale(rs);
		return rs;
	}

	/**
	 * Turns p into a one-row result set whose columns are p's keys in hash order. Values are
	 * stored as they are, so non-string values reach the row unconverted.
	 */
	public static ResultSet getResultSet(Properties p)
	{
		String columns[] = new String[p.size()];
		Vector vValues = new Vector();
		Enumeration e = p.keys();
		int i = 0;
		while(e.hasMoreElements()) 
		{
			columns[i] = (String)e.nextElement();
			vValues.add(p.get(columns[i]));
			i++;
		}
		DataResultSet drs = new DataResultSet(columns);
		drs.addRow(vValues);
		return drs;
	}

	public static Properties getProperties(ResultSet rs)
	{
		return getPropertiesEx(rs, false);
	}

	/**
	 * Copies the current row into Properties keyed by column name. An integer column is left out
	 * when null and maps 0 to an empty string. Dates stay Date objects unless forceStringOnly is
	 * set. Every other null becomes an empty string.
	 */
	public static Properties getPropertiesEx(ResultSet rs, boolean forceStringOnly)
	{
		Properties ht = new Properties();
		for(int i = 0; i < rs.getNumFields(); i++)
		{
			FieldInfo fi = new FieldInfo();
			rs.getIndexFieldInfo(i, fi);
			if(fi.m_type == FieldInfo.INT)
			{
				String str = rs.getStringValue(i);
				if(str != null)
				{
					if(str.equals("0"))
						ht.put(fi.m_name, "");
					else
						ht.put(fi.m_name, str);
				}
			}
			else if(fi.m_type == FieldInfo.DATE)
			{
				if(forceStringOnly)
				{
					String str = rs.getStringValue(i);
					if(str != null)
						ht.put(fi.m_name, str);
					else
						ht.put(fi.m_name, "");
				}
				else
				{
					Date date = rs.getDateValue(i);
					if(date != null)
						ht.put(fi.m_name, date);
					else
						ht.put(fi.m_name, "");
				}
			}
			else
			{
				String str = rs.getStringValue(i);
				if(str != null)
					ht.put(fi.m_name, str);
				else
					ht.put(fi.m_name, "");
			}
		}

		return ht;
	}

	public Properties getLocalizedProperties(Properties htin)
	{
		return getLocalizedProperties(htin, m_service);
	}

	public static IdcDateFormat getServiceDateFormat(Service service)
	{
		return (IdcDateFormat)service.getLocaleResource(3);
	}

	/**
	 * Copies htin and formats each Date with the service's date format; a Date is dropped when the
	 * service has no such format. All other values pass through as they are.
	 */
	public static Properties getLocalizedProperties(Properties htin, Service service)
	{
		IdcDateFormat idf = getServiceDateFormat(service);
		Properties ht = new Properties();
		Enumeration e = htin.keys();
		while(e.hasMoreElements())
		{
			Object key = e.nextElement();
			Object value = htin.get(key);
			if(value instanceof Date)
			{
				Date date = (Date)value;
				if(idf != null)
				{
					ht.put(key, idf.format(date, null));
				}
			}
			else
			{
				ht.put(key, value);
			}
		}
		return ht;
	}

	/**
	 * Doubles single quotes so the value can be placed inside a quoted SQL literal.
	 */
	private static String escapeSqlString(String str)
	{
		// A null value passes through unchanged.
		if(str == null)
			return null;
		return str.replace("'", "''");
	}

	/**
	 * Find configuration database values from the Config table.
	 * @param section Section key
	 * @param name Name key
	 * @param appVersionCreated The application version in which the value was created (will ignore nulls).
	 * @return null if the key is not found, or the value if it is.
	 */
	public String getDBConfigValue( final String section,
                                        final String name,
                                        final String appVersionCreated )
		throws DataException
	{
		// Without a workspace, the value is reported as not found.
		if (m_workspace == null)
		{
			return null;
		}
		
		// When appVersionCreated is null, dVersion is not tested. Only the first row of the result
		// is read, so when several rows match, the value of the first one is returned.
		String query = "SELECT dValue FROM Config WHERE dSection='" + escapeSqlString(section) +
								"' AND dName='" + escapeSqlString(name);
		if (appVersionCreated != null)
		{
			query += "' AND dVersion='" + escapeSqlString(appVersionCreated);
		}
		query += "'";

		ResultSet rset =  m_workspace.createResultSetSQL(query);
		if (rset.isRowPresent())
		{
			return ResultSetUtils.getValue(rset, "dValue");
		}

		return null;
	}

	/**
	 * Set configuration database values from the Config table.
	 * If the value already exists, it will replace the existing value.
	 * @param section Section key
	 * @param name Name key
	 * @param appVersionCreated The application version in which the value was created
	 * @param value The value to set the key to.
	 */
	public void setDBConfigValue( final String section,
                                  final String name,
                                  final String appVersionCreated,
                                  final String value )
		throws DataException
	{
		if (m_workspace == null)
		{
			throw new DataException("!csUnableToSetConfigNoDatabase");
		}

		// As the existence check, the delete matches dVersion only when appVersionCreated is
		// given, and else any version.
		if (getDBConfigValue(section,name,appVersionCreated) != null)
		{
			String deleteSQL =
				"DELETE from Config WHERE " +
				"dSection='" + escapeSqlString(section) + "' " +
				"AND dName='" + escapeSqlString(name) + "' " +
				(appVersionCreated == null ? "" : "AND dVersion='" + escapeSqlString(appVersionCreated) + "'");

			m_workspace.executeSQL(deleteSQL);
		}
	
		String insertSQL =
			"INSERT INTO Config (dSection, dName, dVersion, dValue) values ('" +
			escapeSqlString(section) + "', '" +
			escapeSqlString(name) + "', '" +
			escapeSqlString(appVersionCreated) + "', '" +
			escapeSqlString(value) + "')";
		
		m_workspace.executeSQL(insertSQL);
	}

	/**
	 * Column names of the table, in the order of its cached field info.
	 */
	public Vector getTableMeta(String name)
		throws DataException
	{
		Vector list = new Vector();
		Vector fi = getTableFieldInfo(name);
		for(int i = 0; i < fi.size(); i++)
			list.addElement(((FieldInfo)fi.elementAt(i)).m_name);

		return list;
	}

	/**
	 * Returns new FieldInfo objects copied from the cached ones, so callers can change them
	 * without touching the shared cache.
	 */
	public Vector getTableFieldInfoCopy(String name)
		throws DataException
	{
		Vector list = getTableFieldInfo(name);
		Vector nlist = new Vector();
		for(int i = 0; i < list.size(); i++)
		{
			FieldInfo fi = new FieldInfo();
			fi.copy((FieldInfo)list.elementAt(i));
			nlist.addElement(fi);
		}

		return nlist;
	}

	/**
	 * Joins the cached field lists of all the named tables in order; the entries are the cached
	 * objects themselves.
	 */
	public Vector getTablesFieldInfo(String strNames[])
		throws DataException
	{
		Vector total = new Vector();
		for(int i = 0; i < strNames.length; i++)
		{
			Vector list = getTableFieldInfo(strNames[i]);
			for(int j = 0; j < list.size(); j++)
			{
				total.addElement(list.elementAt(j));
			}

		}
		return total;
	}

	/**
	 * Column info is cached process-wide in SharedObjects, except for DocMeta and ColMeta in any
	 * letter case, which are cached only on the service, so each new service reads them again.
	 */
	public Vector getTableFieldInfo(String strName)
		throws DataException
	{
		Vector vRet;
		
		if( !strName.equalsIgnoreCase("docmeta") &&
			!strName.equalsIgnoreCase("colmeta")         )
		{
			vRet = (Vector)SharedObjects.getObject("table fields", strName);
			if(vRet == null)
			{
				vRet = getTableFieldInfo(m_service.getWorkspace(), strName);
				SharedObjects.putObject("table fields", strName, vRet);
			}
		}
		else
		{
			vRet = (Vector)m_service.getCachedObject(
				"table fields " + strName);
			if(vRet == null)
			{
				vRet = getTableFieldInfo(m_service.getWorkspace(), strName);
				m_service.setCachedObject("table fields " + strName,vRet);
			}
		}
		
		return vRet;
	}

	private static Vector getTableFieldInfo(Workspace ws, String name)
		throws DataException
	{
		// WHERE 0=1 matches no rows, so the query yields only the column descriptions.
		String query = "SELECT * FROM " + name + " WHERE 0=1";
		ResultSet rs = ws.createResultSetSQL(query);
		Vector list = new Vector();
		if(rs != null)
			for(int i = 0; i < rs.getNumFields(); i++)
			{
				FieldInfo fi = new FieldInfo();
				rs.getIndexFieldInfo(i, fi);
				list.addElement(fi);
			}

		return list;
	}

	/**
	 * Action that filters result set param 0 with a ResultSetFilter built from params 2 and 3, and
	 * stores the result under param 1.
	 */
	public void max()
		throws DataException
	{
		String strSrc = m_currentAction.getParamAt(0);
		String strDst = m_currentAction.getParamAt(1);
		String strIndex = m_currentAction.getParamAt(2);
		String strID = m_currentAction.getParamAt(3);

		ResultSetFilter filter = new ResultSetFilter(m_binder.getResultSet(strSrc), strIndex, strID);
		m_binder.addResultSet(strDst, filter.filter(null, null));
	}

	/**
	 * Action that hands the work to a DocCommonHandler set up on this service with the current
	 * action.
	 */
	public void getLatestIDRevInfo()
		throws DataException, ServiceException
	{
		DocCommonHandler dch = new DocCommonHandler();
		dch.init(m_service);
		dch.setCurrentAction(m_currentAction);
		dch.getLatestIDRevInfo();
	}

	/**
	 * Returns fixed release information text; arg is ignored.
	 */
	public static Object idcVersionInfo(Object arg)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 63625 $";
	}

}
