// Host stand-in: install-time helpers for components (install data, config files, indexes, services).
package intradoc.server.utils;

import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.Workspace;
import intradoc.server.DirectoryLocator;
import intradoc.server.Service;
import intradoc.server.ServiceData;
import intradoc.server.ServiceManager;
import intradoc.shared.SharedObjects;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Properties;
import java.util.TreeSet;

/**
 * A component's install data live in "<DataDir>/components/<component>/": install.cfg (the
 * answers given at install) and config.cfg (its settings), both "name=value" lines.
 */
public class CompInstallUtils
{
	/** The components directory "<DataDir>/components/". */
	public static String getComponentsDirectory()
	{
		return DirectoryLocator.getDataDirectory() + "components/";
	}

	/** The ID of this installation: the environment value InstanceName, "standin" when unset. */
	public static String getInstallID(String compName)
	{
		String id = SharedObjects.getEnvironmentValue("InstanceName");
		if (id == null || id.trim().length() == 0)
		{
			id = "standin";
		}
		return id.trim();
	}

	/** The directory of the component's install data, ending in "/". */
	public static String getInstallConfPath(String installID, String compName)
	{
		return getComponentsDirectory() + compName + "/";
	}

	/** The component's definition file "<DataDir>/components/<component>/<component>.hda". */
	public static String computeAbsoluteComponentLocation(String compName)
	{
		return getComponentsDirectory() + compName + "/" + compName + ".hda";
	}

	/** The component's install data (install.cfg) or configuration (config.cfg); empty when there is none. */
	public static Properties loadComponentInstallOrConfigData(String compName, String installID, boolean isInstallData)
		throws ServiceException
	{
		String path = getInstallConfPath(installID, compName) + (isInstallData ? "install.cfg" : "config.cfg");
		return readProperties(path);
	}

	/** Writes the properties into the file (name=value lines): given names replace the file's, the others stay. */
	public static void setFileProperty(Properties props, String path)
		throws ServiceException
	{
		Properties all = readProperties(path);
		if (props != null)
		{
			all.putAll(props);
		}
		File file = new File(path);
		if (file.getParentFile() != null)
		{
			file.getParentFile().mkdirs();
		}
		try
		{
			Writer w = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
			try
			{
				TreeSet names = new TreeSet(all.keySet());
				for (java.util.Iterator i = names.iterator(); i.hasNext();)
				{
					String name = (String)i.next();
					w.write(name + "=" + all.getProperty(name).replace("\n", "\\n") + "\n");
				}
			}
			finally
			{
				w.close();
			}
		}
		catch (IOException e)
		{
			throw new ServiceException("!csUnableToWriteFile," + path, e);
		}
	}

	protected static Properties readProperties(String path)
		throws ServiceException
	{
		Properties props = new Properties();
		File file = new File(path);
		if (!file.isFile())
		{
			return props;
		}
		try
		{
			BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			try
			{
				String line;
				while ((line = r.readLine()) != null)
				{
					if (line.trim().length() == 0 || line.trim().startsWith("#"))
					{
						continue;
					}
					int eq = line.indexOf('=');
					if (eq > 0)
					{
						props.put(line.substring(0, eq).trim(), line.substring(eq + 1).replace("\\n", "\n"));
					}
				}
			}
			finally
			{
				r.close();
			}
		}
		catch (IOException e)
		{
			throw new ServiceException("!csUnableToReadFile," + path, e);
		}
		return props;
	}

	/** Adds an index on the column of the table, unless it has one of that name already. */
	public static void addIndex(Workspace ws, String table, String column)
		throws ServiceException
	{
		String name = "idx_" + table + "_" + column;
		try
		{
			ws.executeSQL("CREATE INDEX IF NOT EXISTS " + name + " ON " + table + " (" + column + ")");
		}
		catch (DataException e)
		{
			throw new ServiceException("!csUnableToAddIndex," + table + "," + column, e);
		}
	}

	/** Runs the service on the binder, as the system (no user); a failure is thrown. */
	public static void executeService(Workspace ws, String serviceName, DataBinder binder)
		throws ServiceException, DataException
	{
		ServiceData sd = ServiceManager.getFullService(serviceName);
		if (sd == null)
		{
			throw new ServiceException("!csNoServiceDefined," + serviceName);
		}
		Service service = ServiceManager.createService(sd.m_classID, ws, null, binder, sd);
		service.initDelegatedObjects();
		service.preActions();
		service.doActions();
		service.postActions();
	}
}
