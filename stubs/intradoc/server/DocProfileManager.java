// Host stand-in: document profiles (named sets of check-in and search settings chosen by a trigger field's value).
package intradoc.server;

import intradoc.common.ExecutionContext;
import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.FieldInfo;
import intradoc.resource.ResourceUtils;
import intradoc.shared.SharedObjects;
import java.util.Vector;

/**
 * The profiles are the rows of the shared table "DocumentProfiles" (DocProfileStorage's columns,
 * optionally dpCheckinEnabled and dpSearchEnabled). The trigger field is the metadata field named
 * by the environment value ProfileTriggerField; no profiles are used without it.
 */
public class DocProfileManager
{
	/**
	 * Reads the profiles into the shared table from the result set DocumentProfiles of
	 * "<DataDir>/profiles/documentprofiles.hda", when that file exists.
	 */
	public static void loadProfiles()
		throws ServiceException
	{
		DataBinder data = new DataBinder();
		if (ResourceUtils.serializeDataBinder(DirectoryLocator.getDataDirectory() + "profiles/", "documentprofiles.hda",
			data, false, false) && data.getResultSet("DocumentProfiles") != null)
		{
			DataResultSet drs = new DataResultSet();
			drs.copy(data.getResultSet("DocumentProfiles"));
			SharedObjects.putTable("DocumentProfiles", drs);
		}
	}

	public static String getTriggerField()
	{
		return SharedObjects.getEnvironmentValue("ProfileTriggerField");
	}

	/**
	 * Puts the name and description of the profile whose dpTriggerValue matches the request's
	 * trigger value (local dpTriggerValue, else the trigger field's value) into local data.
	 */
	public static void loadDocumentProfile(DataBinder binder, ExecutionContext cxt, boolean isSearch)
		throws ServiceException, DataException
	{
		DataResultSet profiles = SharedObjects.getTable("DocumentProfiles");
		String triggerField = getTriggerField();
		if (profiles == null || triggerField == null || triggerField.trim().length() == 0)
		{
			return;
		}
		String trigger = binder.getLocal("dpTriggerValue");
		if (trigger == null)
		{
			trigger = binder.getLocal(triggerField.trim());
		}
		if (trigger == null || trigger.length() == 0)
		{
			return;
		}
		int triggerIndex = index(profiles, "dpTriggerValue");
		if (triggerIndex < 0)
		{
			return;
		}
		for (int i = 0; i < profiles.getNumRows(); i++)
		{
			Vector row = profiles.getRowValues(i);
			if (trigger.equals(row.elementAt(triggerIndex)))
			{
				copyValue(profiles, row, "dpName", binder);
				copyValue(profiles, row, "dpDescription", binder);
				return;
			}
		}
	}

	/**
	 * Sets dpCheckinEnabled and dpSearchEnabled in params from the profile's own flags when its
	 * row has them; otherwise the caller's values stay.
	 */
	public static void checkProfileLinks(String name, DataBinder params, ExecutionContext cxt,
		PageMerger pageMerger, boolean isEnabledCheck)
		throws DataException
	{
		DataResultSet profiles = SharedObjects.getTable("DocumentProfiles");
		if (profiles == null || name == null)
		{
			return;
		}
		int nameIndex = index(profiles, "dpName");
		if (nameIndex < 0)
		{
			return;
		}
		for (int i = 0; i < profiles.getNumRows(); i++)
		{
			Vector row = profiles.getRowValues(i);
			if (name.equals(row.elementAt(nameIndex)))
			{
				copyValue(profiles, row, "dpCheckinEnabled", params);
				copyValue(profiles, row, "dpSearchEnabled", params);
				return;
			}
		}
	}

	protected static int index(DataResultSet rs, String column)
	{
		FieldInfo fi = new FieldInfo();
		return rs.getFieldInfo(column, fi) ? fi.m_index : -1;
	}

	protected static void copyValue(DataResultSet rs, Vector row, String column, DataBinder binder)
	{
		int index = index(rs, column);
		if (index >= 0)
		{
			String value = (String)row.elementAt(index);
			if (value != null && value.length() > 0)
			{
				binder.putLocal(column, value);
			}
		}
	}
}
