// Host stand-in: the actions of the few host services that the runs reach (stubs/host/services.txt),
// and of the mount services, which belong to another component and get a plain stand-in here.
package intradoc.server;

import intradoc.common.ServiceException;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.shared.PluginFilters;
import intradoc.shared.UserData;
import java.io.File;
import java.util.Enumeration;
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
		DataResultSet mounts = new DataResultSet();
		mounts.copy(m_workspace.createResultSetSQL("SELECT mdPath, mdName, mdValue FROM Mounts"));
		DataResultSet made = new DataResultSet(new String[] { "mdPath" });
		for (mounts.first(); mounts.isRowPresent(); mounts.next())
		{
			for (int i = 0; i < 3; i++)
			{
				m_binder.putLocal(mounts.getFieldName(i), mounts.getStringValue(i));
			}
			DataResultSet paths = new DataResultSet(new String[] { "path", "service" });
			m_binder.addResultSet("PATHS", paths);
			m_service.executeFilter("paths");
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
}
