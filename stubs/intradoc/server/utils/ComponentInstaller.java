// Host stand-in: installs and uninstalls components and reports the application features installed.
package intradoc.server.utils;

import intradoc.common.ServiceException;
import intradoc.common.StringUtils;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.FieldInfo;
import intradoc.shared.SharedObjects;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class ComponentInstaller
{
	public ComponentInstaller()
	{
	}

	/**
	 * The features the installed components provide, feature name -> level: the rows of the
	 * shared table "Features" (columns featureName, featureLevel, featureEnabled) that
	 * are enabled (or disabled), restricted to the named features when a list is given.
	 */
	public Map getAppFeatureLevels(boolean isEnabled, boolean isDisabled, String[] features)
	{
		Map levels = new HashMap();
		DataResultSet table = SharedObjects.getTable("Features");
		if (table == null)
		{
			return levels;
		}
		int nameIndex = index(table, "featureName");
		int levelIndex = index(table, "featureLevel");
		int enabledIndex = index(table, "featureEnabled");
		if (nameIndex < 0 || levelIndex < 0)
		{
			return levels;
		}
		for (int i = 0; i < table.getNumRows(); i++)
		{
			Vector row = table.getRowValues(i);
			String name = (String)row.elementAt(nameIndex);
			boolean enabled = enabledIndex < 0 || StringUtils.convertToBool((String)row.elementAt(enabledIndex), true);
			if ((enabled && !isEnabled) || (!enabled && !isDisabled))
			{
				continue;
			}
			if (features != null && StringUtils.findStringIndex(features, name) < 0)
			{
				continue;
			}
			levels.put(name, row.elementAt(levelIndex));
		}
		return levels;
	}

	protected int index(DataResultSet rs, String name)
	{
		FieldInfo fi = new FieldInfo();
		return rs.getFieldInfo(name, fi) ? fi.m_index : -1;
	}

	/** Where the backup of a component is kept: "<DataDir>/components/backup/<component>.zip". */
	public String getComponentBackupPath(String installID, String compName)
	{
		return CompInstallUtils.getComponentsDirectory() + "backup/" + compName + ".zip";
	}

	/** Runs the installer for the component: with Uninstall, the component's directory is removed. */
	public void executeInstaller(DataBinder binder, String installID, String compName)
		throws ServiceException, DataException
	{
		if (StringUtils.convertToBool(binder.getLocal("Uninstall"), false))
		{
			delete(new File(CompInstallUtils.getComponentsDirectory() + compName));
		}
	}

	protected void delete(File file)
	{
		File[] files = file.listFiles();
		for (int i = 0; files != null && i < files.length; i++)
		{
			delete(files[i]);
		}
		file.delete();
	}
}
