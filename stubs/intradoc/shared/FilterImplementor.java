// Host stand-in: a class that the server calls at a named hook (a filter).
package intradoc.shared;

import intradoc.common.ExecutionContext;
import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.Workspace;

public interface FilterImplementor
{
	/** Go on with the next filter. */
	int CONTINUE = 0;
	/** Stop: the filter has done the work. */
	int FINISHED = 1;
	/** Stop: the work must not go on. */
	int ABORT = -1;

	int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
		throws DataException, ServiceException;
}
