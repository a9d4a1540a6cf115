// Host stand-in: a callback run when a subject (a named piece of shared server state) changes.
package intradoc.server;

import intradoc.common.ServiceException;
import intradoc.data.DataException;

public class SubjectCallbackAdapter
{
	public SubjectCallbackAdapter()
	{
	}

	public void refresh(String subject)
		throws DataException, ServiceException
	{
	}
}
