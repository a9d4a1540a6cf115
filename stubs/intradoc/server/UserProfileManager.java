// Host stand-in: access to a user's profile (its topics) for a request.
package intradoc.server;

import intradoc.common.ExecutionContext;
import intradoc.common.ServiceException;
import intradoc.data.DataException;
import intradoc.data.Workspace;
import intradoc.shared.UserData;

public class UserProfileManager
{
	protected UserData m_userData;
	protected Workspace m_workspace;
	protected ExecutionContext m_cxt;
	protected UserProfileEditor m_editor;

	public UserProfileManager(UserData userData, Workspace ws, ExecutionContext cxt)
	{
		m_userData = userData;
		m_workspace = ws;
		m_cxt = cxt;
	}

	public void init()
		throws ServiceException, DataException
	{
		if (m_userData == null)
		{
			throw new ServiceException("!csUserProfileNoUser");
		}
		m_editor = new UserProfileEditor(m_userData, m_cxt);
	}

	public UserProfileEditor getProfileEditor()
	{
		return m_editor;
	}
}
