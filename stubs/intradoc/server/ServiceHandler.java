// Host stand-in: base of the handlers whose public methods are service actions.
package intradoc.server;

import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.Workspace;

public class ServiceHandler
{
	protected DataBinder m_binder;
	protected Service m_service;
	protected Workspace m_workspace;
	protected Action m_currentAction;

	public void init(Service service)
		throws ServiceException, DataException
	{
		m_service = service;
		m_binder = service.getBinder();
		m_workspace = service.getWorkspace();
	}

	public void setCurrentAction(Action action)
	{
		m_currentAction = action;
	}

	public void executeAction(String name)
		throws ServiceException, DataException
	{
		if (!m_service.invokeHandlerMethod(this, name))
		{
			throw new ServiceException("!csMethodNotFound," + name);
		}
	}
}
