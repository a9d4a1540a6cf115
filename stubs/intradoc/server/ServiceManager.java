// Host stand-in: the registry of service definitions, filled from the host's and the component's service resources.
package intradoc.server;

import intradoc.common.LocaleUtils;
import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.provider.IncomingConnection;
import intradoc.provider.Providers;
import intradoc.shared.UserData;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import intradoc.data.Workspace;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

public class ServiceManager
{
	protected static Hashtable m_services = new Hashtable();

	/** Service class name -> Vector of handler class names, in search order. */
	protected static Hashtable m_classHandlers = new Hashtable();

	/** Adds the definitions of a service resource (block format, see README). */
	public static void loadServices(Vector blocks)
	{
		for (int i = 0; i < blocks.size(); i++)
		{
			Vector block = (Vector)blocks.elementAt(i);
			ServiceData sd = new ServiceData();
			for (int j = 0; j < block.size(); j++)
			{
				String[] pair = (String[])block.elementAt(j);
				String key = pair[0];
				String value = pair[1];
				if (key.equals("service"))
				{
					sd.m_name = value;
				}
				else if (key.equals("class"))
				{
					sd.m_classID = value;
				}
				else if (key.equals("error"))
				{
					sd.m_errorMsg = value;
				}
				else if (key.equals("access"))
				{
					// "admin", or the privilege an item's group needs (1 read, 2 write, 4 delete)
					if (value.equals("admin"))
					{
						sd.m_access = value;
					}
					else
					{
						sd.m_accessLevel = Integer.parseInt(value);
					}
				}
				else if (key.equals("java"))
				{
					int colon = value.indexOf(':');
					Action a = new Action(Action.JAVA, colon < 0 ? value : value.substring(0, colon));
					if (colon >= 0)
					{
						a.m_params = ResourceLoader.split(value.substring(colon + 1), ',');
					}
					sd.m_actions.addElement(a);
				}
				else if (key.equals("select") || key.equals("execute"))
				{
					int colon = value.indexOf(':');
					Action a = new Action(key.equals("select") ? Action.SELECT : Action.EXECUTE,
						colon < 0 ? value : value.substring(0, colon));
					a.m_resultSetName = colon < 0 ? null : value.substring(colon + 1);
					sd.m_actions.addElement(a);
				}
			}
			m_services.put(sd.m_name, sd);
		}
	}

	protected DataBinder m_binder = new DataBinder();
	protected OutputStream m_output;

	public void setControlFlags(boolean isStandAlone, boolean isRemote)
	{
	}

	/** Reads the request of the connection: header lines, a "$$$$" line, the form line, then the serialized binder. */
	public void init(IncomingConnection connection)
		throws IOException, DataException
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
		String line;
		while ((line = reader.readLine()) != null && !line.equals("$$$$"))
		{
			int eq = line.indexOf('=');
			if (eq > 0)
			{
				m_binder.setEnvironmentValue(line.substring(0, eq), line.substring(eq + 1));
			}
		}
		reader.readLine();
		m_binder.receive(reader);
	}

	public DataBinder getDataBinder()
	{
		return m_binder;
	}

	public void setOutputStream(OutputStream os)
	{
		m_output = os;
	}

	/** Runs the request's service as the user REMOTE_USER and writes the resulting binder to the output. */
	public void processCommand()
		throws IOException, ServiceException, DataException
	{
		Workspace ws = (Workspace)Providers.getProvider("SystemDatabase").getProvider();
		executeRequest(m_binder, ws, m_output, m_binder.getEnvironmentValue("REMOTE_USER"));
		sendResponse();
	}

	/** Writes the binder, the request's answer, to the output. */
	protected void sendResponse()
		throws IOException
	{
		Writer w = new OutputStreamWriter(m_output, "UTF-8");
		m_binder.send(w);
		w.flush();
	}

	/**
	 * Runs the binder's IdcService as the named user (none when null) and returns the service; the
	 * outcome is left in the binder's StatusCode and StatusMessage. An unknown service or user throws.
	 */
	public static Service executeRequest(DataBinder binder, Workspace ws, OutputStream os, String user)
		throws ServiceException, DataException
	{
		String name = binder.getLocal("IdcService");
		ServiceData sd = getService(name);
		if (sd == null)
		{
			throw new ServiceException(LocaleUtils.encodeMessage("csNoServiceDefined", null, name));
		}
		Service service = createService(sd.m_classID, ws, os, binder, sd);
		if (user != null)
		{
			UserData ud = UserData.loadUser(user);
			if (ud == null)
			{
				throw new ServiceException(LocaleUtils.encodeMessage("csUserNotFound", null, user));
			}
			service.setUserData(ud);
		}
		service.initDelegatedObjects();
		try
		{
			service.doRequest();
		}
		catch (ServiceException e)
		{
			// the outcome is in the binder
		}
		return service;
	}

	/** A request that failed outside its service: StatusCode -1 and the message, sent as its answer. */
	public void onError(String msg)
	{
		m_binder.putLocal("StatusCode", "-1");
		m_binder.putLocal("StatusMessage", msg);
		try
		{
			sendResponse();
		}
		catch (IOException e)
		{
			// the connection takes no answer
		}
	}

	/**
	 * Adds the registrations of a handler resource (blocks of class and handler). For one class,
	 * a resource's handlers come before those of the resources loaded earlier: a component's
	 * handlers override the host's.
	 */
	public static void loadHandlers(Vector blocks)
	{
		Hashtable positions = new Hashtable();
		for (int i = 0; i < blocks.size(); i++)
		{
			Vector block = (Vector)blocks.elementAt(i);
			String serviceClass = ResourceLoader.getValue(block, "class");
			Vector list = (Vector)m_classHandlers.get(serviceClass);
			if (list == null)
			{
				list = new Vector();
				m_classHandlers.put(serviceClass, list);
			}
			String handler = ResourceLoader.getValue(block, "handler");
			if (!list.contains(handler))
			{
				Integer at = (Integer)positions.get(serviceClass);
				list.insertElementAt(handler, at == null ? 0 : at.intValue());
				positions.put(serviceClass, Integer.valueOf(at == null ? 1 : at.intValue() + 1));
			}
		}
	}

	/** The handlers registered for the service's class and, after them, for its super classes. */
	public static Vector getHandlers(Class serviceClass)
	{
		Vector handlers = new Vector();
		for (Class c = serviceClass; c != null && c != Object.class; c = c.getSuperclass())
		{
			Vector list = (Vector)m_classHandlers.get(c.getSimpleName());
			for (int i = 0; list != null && i < list.size(); i++)
			{
				if (!handlers.contains(list.elementAt(i)))
				{
					handlers.addElement(list.elementAt(i));
				}
			}
		}
		return handlers;
	}

	public static ServiceData getService(String name)
	{
		return name == null ? null : (ServiceData)m_services.get(name);
	}

	public static ServiceData getFullService(String name)
	{
		return getService(name);
	}

	public static Service createService(String classID, Workspace ws, OutputStream os, DataBinder binder, ServiceData sd)
	{
		String name = classID == null ? "Service" : classID;
		if (name.indexOf('.') < 0)
		{
			name = "intradoc.server." + name;
		}
		Service service;
		try
		{
			service = (Service)Class.forName(name).getDeclaredConstructor().newInstance();
		}
		catch (Exception e)
		{
			service = new Service();
		}
		service.init(ws, os, binder, sd);
		return service;
	}
}
