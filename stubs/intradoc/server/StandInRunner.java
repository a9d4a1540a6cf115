// Host stand-in: the start. Reads the settings, opens the database, loads the host's and the component's
// resources, fires the start-up hooks, then runs each request of a request file and prints its result.
package intradoc.server;

import intradoc.common.DataStreamWrapper;
import intradoc.common.LocaleResources;
import intradoc.common.LocaleUtils;
import intradoc.common.ScriptExtensionsAdaptor;
import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataResultSet;
import intradoc.data.ResultSet;
import intradoc.jdbc.JdbcWorkspace;
import intradoc.provider.Provider;
import intradoc.provider.Providers;
import intradoc.server.utils.CompInstallUtils;
import intradoc.shared.ComponentClassFactory;
import intradoc.shared.MetaFieldUtils;
import intradoc.shared.PluginFilters;
import intradoc.shared.SharedObjects;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.Properties;
import java.util.TreeSet;
import java.util.Vector;
import webdavcomponent.WebdavService;

public class StandInRunner
{
	/** Resource folders on the class path, host first: the host stand-in's, then the component's. */
	public static final String[] RESOURCE_DIRS = { "host", "folders_g" };

	public static final String[] START_HOOKS = { "extraAfterConfigInit", "extraAfterServicesLoadInit", "initSubjects" };

	protected JdbcWorkspace m_workspace;
	protected PrintStream m_out;
	protected int m_number;

	public static void main(String[] args)
		throws Exception
	{
		Properties settings = new Properties();
		String requestFile = null;
		for (int i = 0; i < args.length; i++)
		{
			int eq = args[i].indexOf('=');
			if (eq > 0)
			{
				settings.put(args[i].substring(0, eq), args[i].substring(eq + 1));
			}
			else
			{
				requestFile = args[i];
			}
		}
		StandInRunner runner = new StandInRunner(System.out);
		try
		{
			runner.start(settings);
			if ("-".equals(requestFile))
			{
				// standard input: each request runs as soon as its block has ended
				java.io.BufferedReader in = new java.io.BufferedReader(new InputStreamReader(System.in, "UTF-8"));
				for (String line = ""; line != null;)
				{
					StringBuffer block = new StringBuffer();
					while ((line = in.readLine()) != null && line.trim().length() > 0)
					{
						block.append(line).append('\n');
					}
					runner.runRequests(ResourceLoader.readBlocks(new java.io.StringReader(block.toString())));
				}
			}
			else if (requestFile != null)
			{
				runner.runRequests(ResourceLoader.readBlocks(new InputStreamReader(new FileInputStream(requestFile), "UTF-8")));
			}
		}
		finally
		{
			runner.stop();
		}
	}

	public StandInRunner(PrintStream out)
	{
		m_out = out;
	}

	/** Settings: DataDir (default "data") and any environment values. */
	public void start(Properties settings)
		throws Exception
	{
		for (int i = 0; i < RESOURCE_DIRS.length; i++)
		{
			loadValues("/" + RESOURCE_DIRS[i] + "/environment.cfg", SharedObjects.getEnvironment());
			loadValues("/" + RESOURCE_DIRS[i] + "/strings.txt", LocaleResources.m_strings);
		}
		for (Enumeration e = settings.keys(); e.hasMoreElements();)
		{
			String key = (String)e.nextElement();
			SharedObjects.putEnvironmentValue(key, settings.getProperty(key));
		}
		String dataDir = SharedObjects.getEnvironmentValue("DataDir");
		if (dataDir == null)
		{
			dataDir = "data";
		}
		File dir = new File(dataDir).getAbsoluteFile();
		dir.mkdirs();
		SharedObjects.putEnvironmentValue("DataDir", dir.getPath());
		// The settings that installed components wrote to their config.cfg; the start's settings win.
		File[] components = new File(CompInstallUtils.getComponentsDirectory()).listFiles();
		for (int i = 0; components != null && i < components.length; i++)
		{
			Properties config = CompInstallUtils.loadComponentInstallOrConfigData(components[i].getName(), null, false);
			for (Enumeration e = config.keys(); e.hasMoreElements();)
			{
				String key = (String)e.nextElement();
				if (!settings.containsKey(key))
				{
					SharedObjects.putEnvironmentValue(key, config.getProperty(key));
				}
			}
		}

		m_workspace = new JdbcWorkspace("jdbc:h2:file:" + new File(dir, "db/system").getPath()
			+ ";DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;IGNORECASE=TRUE;AUTO_SERVER=TRUE");
		Providers.addProvider("SystemDatabase", new Provider("SystemDatabase", m_workspace));

		for (int i = 0; i < RESOURCE_DIRS.length; i++)
		{
			String base = "/" + RESOURCE_DIRS[i] + "/";
			JdbcWorkspace.loadQueries(ResourceLoader.readResource(base + "queries.txt"));
			ServiceManager.loadServices(ResourceLoader.readResource(base + "services.txt"));
			ServiceManager.loadHandlers(ResourceLoader.readResource(base + "handlers.txt"));
			PluginFilters.loadFilters(ResourceLoader.readResource(base + "filters.txt"));
			ComponentClassFactory.loadAliases(ResourceLoader.readResource(base + "classes.txt"));
			Vector scripts = ResourceLoader.readResource(base + "scripts.txt");
			for (int j = 0; j < scripts.size(); j++)
			{
				String name = ResourceLoader.getValue((Vector)scripts.elementAt(j), "class");
				PageMerger.registerScriptExtension((ScriptExtensionsAdaptor)Class.forName(name).getDeclaredConstructor().newInstance());
			}
			loadTables(ResourceLoader.readResource(base + "tables.txt"));
		}
		createHostTables();
		MetaFieldUtils.loadMetaDefinitions(m_workspace);
		DocProfileManager.loadProfiles();

		IdcExtendedLoader loader = new IdcExtendedLoader();
		for (int i = 0; i < START_HOOKS.length; i++)
		{
			PluginFilters.filter(START_HOOKS[i], m_workspace, new DataBinder(), loader);
		}
	}

	public void stop()
	{
		if (m_workspace != null)
		{
			m_workspace.releaseConnection();
		}
	}

	protected void loadValues(String path, Properties values)
		throws Exception
	{
		Vector blocks = ResourceLoader.readResource(path);
		for (int i = 0; i < blocks.size(); i++)
		{
			Vector block = (Vector)blocks.elementAt(i);
			for (int j = 0; j < block.size(); j++)
			{
				String[] pair = (String[])block.elementAt(j);
				values.put(pair[0], pair[1]);
			}
		}
	}

	/** Runs each CREATE TABLE statement of the host's tables.sql whose table does not exist yet. */
	protected void createHostTables()
		throws Exception
	{
		InputStream in = StandInRunner.class.getResourceAsStream("/host/tables.sql");
		if (in == null)
		{
			return;
		}
		StringBuffer text = new StringBuffer();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;)
		{
			text.append(new String(buf, 0, n, "UTF-8"));
		}
		in.close();
		Vector existing = new Vector();
		String[] tables = m_workspace.getTableList();
		for (int i = 0; i < tables.length; i++)
		{
			existing.addElement(tables[i].toUpperCase());
		}
		String[] statements = text.toString().split("(?m)^\\s*;\\s*$");
		boolean skip = false;
		for (int i = 0; i < statements.length; i++)
		{
			StringBuffer sql = new StringBuffer();
			String[] lines = statements[i].split("\n");
			for (int j = 0; j < lines.length; j++)
			{
				if (!lines[j].trim().startsWith("#") && !lines[j].trim().startsWith("--"))
				{
					sql.append(lines[j]).append('\n');
				}
			}
			String stmt = sql.toString().trim();
			if (stmt.length() == 0)
			{
				continue;
			}
			String[] words = stmt.split("\\s+");
			if (words.length > 2 && words[0].equalsIgnoreCase("CREATE") && words[1].equalsIgnoreCase("TABLE"))
			{
				String name = words[2].replaceAll("\\(.*", "").toUpperCase();
				skip = existing.contains(name);
			}
			// the rows that follow a table's creation are inserted only with the table
			if (!skip)
			{
				m_workspace.executeSQL(stmt);
			}
		}
	}

	/** Puts each table of a table resource (table, columns, then row lines) into the shared tables. */
	protected void loadTables(Vector blocks)
	{
		for (int i = 0; i < blocks.size(); i++)
		{
			Vector block = (Vector)blocks.elementAt(i);
			DataResultSet drs = new DataResultSet((String[])ResourceLoader.split(ResourceLoader.getValue(block, "columns"), ',').toArray(new String[0]));
			for (int j = 0; j < block.size(); j++)
			{
				String[] pair = (String[])block.elementAt(j);
				if (pair[0].equals("row"))
				{
					drs.addRow(ResourceLoader.split(pair[1], ','));
				}
			}
			SharedObjects.putTable(ResourceLoader.getValue(block, "table"), drs);
		}
	}

	/** Runs the requests in order; a block of only wait=<milliseconds> pauses, so that background threads go on. */
	public void runRequests(Vector requests)
		throws Exception
	{
		for (int i = 0; i < requests.size(); i++)
		{
			Vector block = (Vector)requests.elementAt(i);
			if (block.size() == 1 && ((String[])block.elementAt(0))[0].equals("wait"))
			{
				Thread.sleep(Long.parseLong(((String[])block.elementAt(0))[1]));
				continue;
			}
			DataBinder binder = new DataBinder();
			for (int j = 0; j < block.size(); j++)
			{
				String[] pair = (String[])block.elementAt(j);
				if (pair[0].startsWith("@"))
				{
					// a result set: its first line names the columns, each further line is a row
					Vector values = ResourceLoader.split(pair[1], ',');
					DataResultSet drs = (DataResultSet)binder.getResultSet(pair[0].substring(1));
					if (drs == null)
					{
						binder.addResultSet(pair[0].substring(1), new DataResultSet((String[])values.toArray(new String[0])));
					}
					else
					{
						drs.addRow(values);
					}
					continue;
				}
				binder.putLocal(pair[0], pair[1]);
			}
			boolean isWebdav = WebdavService.prepareRequest(binder) != null;
			String name = binder.getLocal("IdcService") + (isWebdav ? " " + binder.getLocal("WebdavPath") : "");
			runRequest(binder);
			if (isWebdav)
			{
				printWebdav(++m_number, name, binder);
			}
			else
			{
				print(++m_number, name, binder);
			}
			binder.cleanUpTempFiles();
		}
	}

	/**
	 * Runs one request on the binder; the outcome is left in its StatusCode and StatusMessage, and the
	 * service is returned (null when none ran). A download a file service leaves is saved under its
	 * client name in the data directory's downloads folder (local value "downloadPath") and read into
	 * "downloadContent", its name and type into "downloadName" and "downloadFormat".
	 */
	public Service runRequest(DataBinder binder)
	{
		WebdavService.prepareRequest(binder);
		try
		{
			// a file to upload (a <field>:path local) that cannot be read fails the request, as its upload would
			for (Enumeration e = binder.getLocalData().keys(); e.hasMoreElements();)
			{
				String key = (String)e.nextElement();
				if (key.endsWith(":path") && !new File(binder.getLocal(key)).isFile())
				{
					throw new ServiceException(LocaleUtils.encodeMessage("csFileNotFound", null, binder.getLocal(key)));
				}
			}
			Service service = ServiceManager.executeRequest(binder, m_workspace, null, binder.getLocal("dUser"));
			DataStreamWrapper download = service instanceof FileService ? ((FileService)service).getDownloadStream(false) : null;
			if (download != null && download.m_filePath != null && "0".equals(binder.getLocal("StatusCode")))
			{
				File file = new File(SharedObjects.getEnvironmentValue("DataDir") + "/downloads", new File(download.m_clientFileName).getName());
				file.getParentFile().mkdirs();
				Files.copy(Paths.get(download.m_filePath), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				binder.putLocal("downloadPath", file.getPath());
				binder.putLocal("downloadName", String.valueOf(download.m_clientFileName));
				binder.putLocal("downloadFormat", String.valueOf(download.m_dataType));
				binder.putLocal("downloadContent", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
			}
			return service;
		}
		catch (Throwable t)
		{
			binder.putLocal("StatusCode", "-1");
			binder.putLocal("StatusMessage", t.getMessage() == null ? t.toString() : t.getMessage());
			if (!(t instanceof ServiceException))
			{
				t.printStackTrace(m_out);
			}
		}
		return null;
	}

	/** A WebDAV request's answer: its HTTP status, its headers and its body (Body, or the download). */
	protected void printWebdav(int number, String name, DataBinder binder)
	{
		m_out.println("=== Request " + number + ": " + name);
		if (!"0".equals(binder.getLocal("StatusCode")))
		{
			m_out.println("StatusMessage=" + LocaleResources.localizeMessage(binder.getLocal("StatusMessage"), null));
		}
		m_out.println("HTTP " + binder.getLocal("httpStatusReturnCode"));
		String[] headers = { "Location", "ETag", "Lock-Token", "contentLength" };
		for (int i = 0; i < headers.length; i++)
		{
			if (binder.getLocal(headers[i]) != null)
			{
				m_out.println(headers[i] + ": " + binder.getLocal(headers[i]));
			}
		}
		String body = binder.getLocal("Body") != null ? binder.getLocal("Body") : binder.getLocal("downloadContent");
		if (body != null)
		{
			m_out.println();
			m_out.println(body.trim());
		}
		m_out.println();
	}

	protected void print(int number, String name, DataBinder binder)
	{
		m_out.println("=== Request " + number + ": " + name);
		m_out.println("StatusCode=" + binder.getLocal("StatusCode"));
		if (binder.getLocal("StatusMessage") != null)
		{
			m_out.println("StatusMessage=" + LocaleResources.localizeMessage(binder.getLocal("StatusMessage"), null));
		}
		m_out.println("--- LocalData");
		Properties local = binder.getLocalData();
		for (java.util.Iterator it = new TreeSet(local.keySet()).iterator(); it.hasNext();)
		{
			String key = (String)it.next();
			if (!key.equals("StatusCode") && !key.equals("StatusMessage"))
			{
				m_out.println(key + "=" + local.getProperty(key));
			}
		}
		for (Enumeration e = binder.getResultSetList(); e.hasMoreElements();)
		{
			String rsName = (String)e.nextElement();
			ResultSet rs = binder.getResultSet(rsName);
			DataResultSet drs = new DataResultSet();
			drs.copy(rs);
			m_out.println("--- ResultSet " + rsName + " (" + drs.getNumRows() + " rows)");
			StringBuffer header = new StringBuffer();
			for (int i = 0; i < drs.getNumFields(); i++)
			{
				header.append(i > 0 ? " | " : "").append(drs.getFieldName(i));
			}
			m_out.println(header);
			for (drs.first(); drs.isRowPresent(); drs.next())
			{
				StringBuffer row = new StringBuffer();
				for (int i = 0; i < drs.getNumFields(); i++)
				{
					row.append(i > 0 ? " | " : "").append(drs.getStringValue(i));
				}
				m_out.println(row);
			}
		}
		m_out.println();
	}
}
