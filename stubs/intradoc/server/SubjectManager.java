// Host stand-in: subjects (named pieces of shared state) and the callbacks that reload them when they change.
package intradoc.server;

import intradoc.data.DataBinder;
import intradoc.data.Workspace;
import intradoc.provider.Providers;
import intradoc.shared.PluginFilters;
import java.util.Hashtable;

/**
 * One callback per subject: registering again replaces it. notifyChanged runs the subject's
 * callback at once, then fires the "refresh" hook; a failure is reported and does not stop the caller.
 */
public class SubjectManager
{
	protected static Hashtable m_callbacks = new Hashtable();

	public static void registerCallback(String subject, SubjectCallbackAdapter callback)
	{
		if (subject == null || callback == null)
		{
			return;
		}
		m_callbacks.put(subject, callback);
	}

	public static void notifyChanged(String subject)
	{
		if (subject == null)
		{
			return;
		}
		SubjectCallbackAdapter callback = (SubjectCallbackAdapter)m_callbacks.get(subject);
		if (callback == null)
		{
			return;
		}
		try
		{
			callback.refresh(subject);
			PluginFilters.filter("refresh", (Workspace)Providers.getProvider("SystemDatabase").getProvider(), new DataBinder(), null);
		}
		catch (Exception e)
		{
			System.err.println("Subject " + subject + " could not be refreshed: " + e.getMessage());
			e.printStackTrace();
		}
	}
}
