// Host stand-in: the actions of the few host services that the runs reach (stubs/host/services.txt),
// and of the mount services, which belong to another component and get a plain stand-in here.
package intradoc.server;

import intradoc.common.ServiceException;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.ResultSet;
import intradoc.data.ResultSetUtils;
import intradoc.shared.PluginFilters;
import intradoc.shared.UserData;
import java.io.File;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class HostServiceHandler extends ServiceHandler
{
	/** GET_USER_INFO: the user's attributes (dName, dFullName, dEmail, roles, ...) into local data. */
	public void loadUserInfo()
		throws ServiceException
	{
		UserData user = m_service.getUserData();
		if (user == null)
		{
			throw new ServiceException("!csMustNotBeAnonymous");
		}
		for (Enumeration e = user.m_properties.keys(); e.hasMoreElements();)
		{
			String key = (String)e.nextElement();
			m_binder.putLocal(key.equals("name") ? "dName" : key, user.m_properties.getProperty(key));
		}
	}

	/** Runs the uninstall filter that the action's parameter names (the hook the component registers it at). */
	public void uninstallComponent()
		throws ServiceException, DataException
	{
		PluginFilters.filter(m_currentAction.getParamAt(0), m_workspace, m_binder, m_service);
	}

	/**
	 * COLLECTION_UPDATE_MOUNTS: for each mount (Mounts row), asks the "paths" hook where the changed
	 * folder (xCollectionID) lies below the mounted folder (mdValue) and creates that directory
	 * below the mount's mdPath. RS MOUNTPATHS lists the directories.
	 */
	public void createMountDirectories()
		throws ServiceException, DataException
	{
		DataResultSet mounts = loadMounts();
		DataResultSet made = new DataResultSet(new String[] { "mdPath" });
		for (mounts.first(); mounts.isRowPresent(); mounts.next())
		{
			DataResultSet paths = askPaths(mounts);
			for (paths.first(); paths.isRowPresent(); paths.next())
			{
				File dir = new File(mounts.getStringValue(0), paths.getStringValue(0));
				if (paths.getStringValue(1).length() == 0 && (dir.isDirectory() || dir.mkdirs()))
				{
					Vector row = new Vector();
					row.addElement(dir.getPath());
					made.addRow(row);
				}
			}
		}
		m_binder.addResultSet("MOUNTPATHS", made);
	}

	/** The mounts: the Mounts rows (mdPath, mdName, mdValue). */
	protected DataResultSet loadMounts()
		throws DataException
	{
		DataResultSet mounts = new DataResultSet();
		mounts.copy(m_workspace.createResultSetSQL("SELECT mdPath, mdName, mdValue FROM Mounts"));
		return mounts;
	}

	/** Puts the current mount's values into local data and asks the "paths" hook: RS PATHS (path, service). */
	protected DataResultSet askPaths(DataResultSet mounts)
		throws ServiceException, DataException
	{
		for (int i = 0; i < 3; i++)
		{
			m_binder.putLocal(mounts.getFieldName(i), mounts.getStringValue(i));
		}
		DataResultSet paths = new DataResultSet(new String[] { "path", "service" });
		m_binder.addResultSet("PATHS", paths);
		m_service.executeFilter("paths");
		return paths;
	}

	/**
	 * COLLECTION_INDEX_MOUNTS: for each mount, asks the "paths" hook where the revision in local
	 * data lies below the mounted folder and copies its vault file there; the file of the revision
	 * it replaced (RS DemotedRevisionInfo) goes when its path differs (a renamed or moved item).
	 */
	public void writeMountFiles()
		throws ServiceException, DataException
	{
		String vault = DirectoryLocator.computeVaultPath(DirectoryLocator.computeVaultFileName(m_binder), m_binder);
		ResultSet demoted = m_binder.getResultSet("DemotedRevisionInfo");
		DataResultSet mounts = loadMounts();
		for (mounts.first(); mounts.isRowPresent(); mounts.next())
		{
			String path = itemMountPath(mounts, null);
			String old = demoted == null ? null : itemMountPath(mounts, demoted);
			if (old != null && !old.equals(path))
			{
				new File(mounts.getStringValue(0), old).delete();
			}
			if (path != null)
			{
				File file = new File(mounts.getStringValue(0), path);
				file.getParentFile().mkdirs();
				try
				{
					java.nio.file.Files.copy(new File(vault).toPath(), file.toPath(),
						java.nio.file.StandardCopyOption.REPLACE_EXISTING);
				}
				catch (java.io.IOException e)
				{
					throw new ServiceException("!csUnableToCopyFile," + file, e);
				}
			}
		}
	}

	/**
	 * The item's path below the current mount, as the "paths" hook gives it for the revision in
	 * local data or, given a row, for the row's folder and name; null outside the mount.
	 */
	protected String itemMountPath(DataResultSet mounts, ResultSet row)
		throws ServiceException, DataException
	{
		Properties local = m_binder.getLocalData();
		if (row != null)
		{
			m_binder.setLocalData((Properties)local.clone());
			m_binder.putLocal("xCollectionID", ResultSetUtils.getValue(row, "xCollectionID"));
			m_binder.putLocal("dOriginalName", ResultSetUtils.getValue(row, "dOriginalName"));
		}
		DataResultSet paths = askPaths(mounts);
		m_binder.setLocalData(local);
		for (paths.first(); paths.isRowPresent(); paths.next())
		{
			if (paths.getStringValue(1).length() > 0)
			{
				return paths.getStringValue(0);
			}
		}
		return null;
	}
}
