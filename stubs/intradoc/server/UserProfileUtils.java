// Host stand-in: profile topic lookups for the user of an execution context.
package intradoc.server;

import intradoc.common.ExecutionContext;
import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.shared.TopicInfo;
import intradoc.shared.UserData;

public class UserProfileUtils
{
	/** The user of the context (its cached "UserData", or the service's user); null when there is none. */
	public static UserData getUserData(ExecutionContext cxt)
	{
		if (cxt == null)
		{
			return null;
		}
		Object obj = cxt.getCachedObject("UserData");
		if (obj instanceof UserData)
		{
			return (UserData)obj;
		}
		if (cxt instanceof Service)
		{
			return ((Service)cxt).getUserData();
		}
		return null;
	}

	/** The topic of the context's user; null when there is no user or the user has no such topic. */
	public static TopicInfo getTopicInfo(ExecutionContext cxt, String topic)
		throws DataException
	{
		UserData user = getUserData(cxt);
		if (user == null)
		{
			return null;
		}
		return user.getTopicInfo(topic);
	}

	/**
	 * Saves the topic edits queued in the binder (numTopics, topicString<n>) for the context's
	 * user. Service.doRequest calls this when a request has run its actions.
	 */
	public static void applyTopicEdits(ExecutionContext cxt, DataBinder binder)
		throws ServiceException, DataException
	{
		UserData user = getUserData(cxt);
		if (user == null || binder == null || binder.getLocal("numTopics") == null)
		{
			return;
		}
		new UserProfileEditor(user, cxt).applyTopicEdits(binder);
	}
}
