// Host stand-in: a service request; creates the handlers of its definition and runs its actions in order.
package intradoc.server;

import intradoc.common.ExecutionContext;
import intradoc.common.IdcDateFormat;
import intradoc.common.IdcLocale;
import intradoc.common.LocaleUtils;
import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.PropParameters;
import intradoc.data.ResultSet;
import intradoc.data.Workspace;
import intradoc.shared.PluginFilters;
import intradoc.shared.SecurityUtils;
import intradoc.shared.UserData;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;

public class Service implements ExecutionContext
{
	protected DataBinder m_binder;
	protected Workspace m_workspace;
	protected OutputStream m_output;
	protected ServiceData m_serviceData;
	protected UserData m_userData;
	protected Vector m_handlers = new Vector();
	protected Hashtable m_cachedObjects = new Hashtable();
	protected Action m_currentAction;
	protected boolean m_promptForLogin;

	public Service()
	{
	}

	public void init(Workspace ws, OutputStream os, DataBinder binder, ServiceData sd)
	{
		m_workspace = ws;
		m_output = os;
		m_binder = binder;
		m_serviceData = sd;
	}

	public DataBinder getBinder()
	{
		return m_binder;
	}

	public void setBinder(DataBinder binder)
	{
		m_binder = binder;
		for (int i = 0; i < m_handlers.size(); i++)
		{
			((ServiceHandler)m_handlers.elementAt(i)).m_binder = binder;
		}
	}

	public Workspace getWorkspace()
	{
		return m_workspace;
	}

	public ServiceData getServiceData()
	{
		return m_serviceData;
	}

	public UserData getUserData()
	{
		return m_userData;
	}

	public void setUserData(UserData userData)
	{
		m_userData = userData;
		if (userData != null)
		{
			m_cachedObjects.put("UserData", userData);
			// the request's user, as every request of the host has it
			if (m_binder != null && m_binder.getLocal("dUser") == null)
			{
				m_binder.putLocal("dUser", userData.m_name);
			}
		}
	}

	public Object getCachedObject(String key)
	{
		return m_cachedObjects.get(key);
	}

	public void setCachedObject(String key, Object obj)
	{
		if (obj == null)
		{
			m_cachedObjects.remove(key);
		}
		else
		{
			m_cachedObjects.put(key, obj);
		}
	}

	public boolean isConditionVarTrue(String name)
	{
		if (name.equals("IsContributor") && m_userData != null)
		{
			// a user who may write to some security group
			for (java.util.Enumeration e = m_userData.m_groupPrivileges.keys(); e.hasMoreElements();)
			{
				if ((SecurityUtils.determineGroupPrivilege(m_userData, (String)e.nextElement()) & SecurityUtils.WRITE) != 0)
				{
					return true;
				}
			}
		}
		Object vars = m_cachedObjects.get("ConditionVariables");
		return vars instanceof Vector && ((Vector)vars).contains(name);
	}

	public String determineUser()
	{
		return m_userData != null ? m_userData.m_name : m_binder.getLocal("dUser");
	}

	/** The user's rights on the security group of the request (8 = admin). */
	public int getPrivilege()
	{
		if (m_userData == null)
		{
			return 0;
		}
		if (SecurityUtils.isUserOfRole(m_userData, "admin"))
		{
			return 15;
		}
		return SecurityUtils.determineGroupPrivilege(m_userData, m_binder.getLocal("dSecurityGroup"));
	}

	/** True when the user holds the privilege on the current row's security group. */
	public boolean checkAccess(DataBinder binder, ResultSet rs, int priv)
		throws ServiceException, DataException
	{
		if (m_userData == null)
		{
			return false;
		}
		if (SecurityUtils.isUserOfRole(m_userData, "admin"))
		{
			return true;
		}
		String group = null;
		if (rs != null && rs.isRowPresent())
		{
			intradoc.data.FieldInfo fi = new intradoc.data.FieldInfo();
			if (rs.getFieldInfo("dSecurityGroup", fi))
			{
				group = rs.getStringValue(fi.m_index);
			}
		}
		if (group == null)
		{
			group = binder.getLocal("dSecurityGroup");
		}
		return (SecurityUtils.determineGroupPrivilege(m_userData, group) & priv) != 0;
	}

	/** Refuses a service for administrators (access=admin) to a user who is not one. */
	public void globalSecurityCheck()
		throws ServiceException
	{
		if ("admin".equals(m_serviceData.m_access) && !SecurityUtils.isUserOfRole(m_userData, "admin"))
		{
			throw new ServiceException(LocaleUtils.encodeMessage("csUserInsufficientAccess", null, determineUser()));
		}
	}

	public SecurityImplementor getSecurityImplementor()
	{
		return new SecurityImplementor();
	}

	public PageMerger getPageMerger()
	{
		return new PageMerger(m_binder, this);
	}

	public Object getLocaleResource(int type)
	{
		IdcLocale locale = new IdcLocale();
		return type == 3 ? (Object)locale.m_dateFormat : (Object)locale;
	}

	public IdcDateFormat getClientDateFormat()
	{
		return new IdcLocale().m_dateFormat;
	}

	public ServiceHandler getHandler(String name)
	{
		for (int i = 0; i < m_handlers.size(); i++)
		{
			ServiceHandler h = (ServiceHandler)m_handlers.elementAt(i);
			for (Class c = h.getClass(); c != null; c = c.getSuperclass())
			{
				if (c.getName().equals(name) || c.getName().endsWith("." + name))
				{
					return h;
				}
			}
		}
		return null;
	}

	public void createServiceException(Throwable t, String msg)
		throws ServiceException
	{
		if (msg == null && t != null)
		{
			msg = t.getMessage();
		}
		throw new ServiceException(msg, t);
	}

	/** Throws a ServiceException carrying the given status code, which is also left in the binder (StatusCode). */
	public void createServiceExceptionEx(Throwable t, String msg, int code)
		throws ServiceException
	{
		ServiceException e = new ServiceException(msg == null && t != null ? t.getMessage() : msg, t);
		e.m_errorCode = code;
		// as the host's services do, so that the caller of a child service sees the code
		m_binder.putLocal("StatusCode", String.valueOf(code));
		m_binder.putLocal("StatusMessage", e.getMessage());
		throw e;
	}

	public Action getCurrentAction()
	{
		return m_currentAction;
	}

	/** Marks that a failed request of an anonymous user should ask the user to log in. */
	public void setPromptForLogin(boolean prompt)
	{
		m_promptForLogin = prompt;
	}

	public void setPromptForLoginIfAnonymous()
	{
		setPromptForLogin(m_userData == null);
	}

	/** Refuses the request when the user lacks the service's access (read by default) to the current row's security group. */
	public void checkSecurity(ResultSet rs)
		throws ServiceException, DataException
	{
		if (!checkAccess(m_binder, rs, m_serviceData.m_accessLevel))
		{
			throw new ServiceException(LocaleUtils.encodeMessage("csUserInsufficientAccess", null, determineUser()));
		}
	}

	/** The SQL condition limiting documents to the security groups on which the user holds the privilege. */
	public String determineDocumentWhereClause(UserData user, int priv, boolean isSecondary)
	{
		if (user != null && SecurityUtils.isUserOfRole(user, "admin"))
		{
			return "";
		}
		StringBuffer groups = new StringBuffer();
		for (java.util.Enumeration e = user == null ? new Vector().elements() : user.m_groupPrivileges.keys(); e.hasMoreElements();)
		{
			String group = (String)e.nextElement();
			if ((SecurityUtils.determineGroupPrivilege(user, group) & priv) != 0)
			{
				groups.append(groups.length() > 0 ? ", " : "").append("'").append(group.replace("'", "''")).append("'");
			}
		}
		return groups.length() == 0 ? "1=0" : "dSecurityGroup IN (" + groups + ")";
	}

	/** The options of the option list named by the first parameter, from the shared option lists. */
	public boolean computeOptionList(Vector params, Vector[] optList, String[] selVal)
	{
		if (params == null || params.size() == 0)
		{
			return false;
		}
		optList[0] = intradoc.shared.SharedObjects.getOptList((String)params.elementAt(0));
		return optList[0] != null;
	}

	/** Runs the actions of another service on this request's binder, user and workspace. */
	public void executeService(String name)
		throws ServiceException, DataException
	{
		ServiceData sd = ServiceManager.getService(name);
		if (sd == null)
		{
			throw new ServiceException(LocaleUtils.encodeMessage("csNoServiceDefined", null, name));
		}
		Service sub = ServiceManager.createService(sd.m_classID, m_workspace, m_output, m_binder, sd);
		sub.setUserData(m_userData);
		sub.m_cachedObjects = m_cachedObjects;
		sub.initDelegatedObjects();
		sub.doActions();
	}

	public void setSendFlags(boolean isJava, boolean isHeaderless)
	{
	}

	/** A plain service sends no download (a FileService does). */
	public void setDownloadStream(intradoc.common.DataStreamWrapper stream)
	{
	}

	public void createHandlersForService()
		throws ServiceException, DataException
	{
		m_handlers = new Vector();
		Vector names = ServiceManager.getHandlers(getClass());
		for (int i = 0; i < names.size(); i++)
		{
			String name = (String)names.elementAt(i);
			try
			{
				ServiceHandler h = (ServiceHandler)Class.forName(name).getDeclaredConstructor().newInstance();
				m_handlers.addElement(h);
			}
			catch (Exception e)
			{
				throw new ServiceException("!csHandlerNotFound," + name, e);
			}
		}
		for (int i = 0; i < m_handlers.size(); i++)
		{
			((ServiceHandler)m_handlers.elementAt(i)).init(this);
		}
	}

	public void initDelegatedObjects()
		throws ServiceException, DataException
	{
		createHandlersForService();
	}

	public void preActions()
		throws ServiceException
	{
	}

	public void postActions()
		throws ServiceException
	{
	}

	/** Runs the actions in order, then saves the user's profile topic edits they queued (numTopics, topicString<n>). */
	public void doActions()
		throws ServiceException
	{
		try
		{
			for (int i = 0; i < m_serviceData.m_actions.size(); i++)
			{
				Action action = (Action)m_serviceData.m_actions.elementAt(i);
				doAction(action);
			}
			UserProfileUtils.applyTopicEdits(this, m_binder);
		}
		catch (DataException e)
		{
			throw new ServiceException(errorMessage(e.getMessage()), e);
		}
		catch (ServiceException e)
		{
			if (m_serviceData.m_errorMsg != null && e.getMessage() != null && !e.getMessage().startsWith("!"))
			{
				throw new ServiceException(errorMessage(e.getMessage()), e);
			}
			throw e;
		}
	}

	protected String errorMessage(String msg)
	{
		if (m_serviceData.m_errorMsg == null)
		{
			return msg;
		}
		return LocaleUtils.encodeMessage(m_serviceData.m_errorMsg, msg);
	}

	protected void doAction(Action action)
		throws ServiceException, DataException
	{
		m_currentAction = action;
		if (action.m_type == Action.JAVA)
		{
			for (int i = 0; i < m_handlers.size(); i++)
			{
				ServiceHandler h = (ServiceHandler)m_handlers.elementAt(i);
				if (invokeHandlerMethod(h, action.m_function))
				{
					return;
				}
			}
			throw new ServiceException("!csMethodNotFound," + action.m_function);
		}
		PropParameters params = new PropParameters(m_binder.getLocalData());
		if (action.m_type == Action.SELECT)
		{
			ResultSet rs = m_workspace.createResultSet(action.m_function, params);
			DataResultSet drs = new DataResultSet();
			drs.copy(rs);
			m_binder.addResultSet(action.m_resultSetName, drs);
		}
		else
		{
			m_workspace.execute(action.m_function, params);
		}
	}

	/** Calls the public no-argument method of that name on the handler; false when it has none. */
	protected boolean invokeHandlerMethod(ServiceHandler h, String name)
		throws ServiceException, DataException
	{
		Method m;
		try
		{
			m = h.getClass().getMethod(name);
		}
		catch (NoSuchMethodException e)
		{
			return false;
		}
		h.setCurrentAction(m_currentAction);
		try
		{
			m.invoke(h);
		}
		catch (InvocationTargetException e)
		{
			Throwable t = e.getTargetException();
			if (t instanceof ServiceException)
			{
				throw (ServiceException)t;
			}
			if (t instanceof DataException)
			{
				throw (DataException)t;
			}
			if (t instanceof RuntimeException)
			{
				throw (RuntimeException)t;
			}
			throw new ServiceException(t.toString(), t);
		}
		catch (IllegalAccessException e)
		{
			throw new ServiceException(e.toString(), e);
		}
		return true;
	}

	/** Runs the named action on the next handler after the caller that has it. */
	public void doCodeEx(String name, ServiceHandler caller)
		throws ServiceException, DataException
	{
		int start = m_handlers.indexOf(caller) + 1;
		for (int i = start; i < m_handlers.size(); i++)
		{
			if (invokeHandlerMethod((ServiceHandler)m_handlers.elementAt(i), name))
			{
				return;
			}
		}
	}

	public int executeFilter(String hook)
		throws ServiceException, DataException
	{
		return PluginFilters.filter(hook, m_workspace, m_binder, this);
	}

	/**
	 * Runs the request; a failure ends it with StatusCode -1 and the StatusMessage, and is thrown on.
	 */
	public void doRequest()
		throws ServiceException
	{
		try
		{
			globalSecurityCheck();
			preActions();
			doActions();
			postActions();
			updateSubjectInformation(true);
			if (m_binder.getLocal("StatusCode") == null)
			{
				m_binder.putLocal("StatusCode", "0");
			}
		}
		catch (ServiceException e)
		{
			m_binder.putLocal("StatusCode", String.valueOf(e.m_errorCode < 0 ? e.m_errorCode : -1));
			m_binder.putLocal("StatusMessage", e.getMessage() == null ? e.toString() : e.getMessage());
			m_cachedObjects.put("CurrentRequestError", e);
			throw e;
		}
		catch (DataException e)
		{
			m_binder.putLocal("StatusCode", "-1");
			m_binder.putLocal("StatusMessage", e.getMessage());
		}
	}

	/** The subjects notification after a request's actions (isPost): fires "notifySubjectsUpdate". */
	public void updateSubjectInformation(boolean isPost)
		throws ServiceException, DataException
	{
		if (isPost)
		{
			executeFilter("notifySubjectsUpdate");
		}
	}

	public void cleanUp(boolean isError)
	{
	}
}
