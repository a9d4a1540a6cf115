// Host stand-in: helpers for script extensions (the calling service, its page merger, typed results).
package intradoc.server.script;

import intradoc.common.ExecutionContext;
import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.server.PageMerger;
import intradoc.server.Service;

public class ScriptExtensionUtils
{
	public static final int RETURN_VOID = -1;
	public static final int RETURN_STRING = 0;
	public static final int RETURN_BOOLEAN = 1;
	public static final int RETURN_INTEGER = 2;
	public static final int RETURN_FLOAT = 3;

	/** The context as a Service; a ServiceException with the message when it is not one. */
	public static Service getService(ExecutionContext cxt, String msg)
		throws ServiceException
	{
		if (cxt instanceof Service)
		{
			return (Service)cxt;
		}
		throw new ServiceException(msg);
	}

	/** The page merger of the context: the service's, else a cached "PageMerger", else one over an empty binder. */
	public static PageMerger getPageMerger(ExecutionContext cxt)
	{
		if (cxt instanceof Service)
		{
			return ((Service)cxt).getPageMerger();
		}
		Object obj = cxt == null ? null : cxt.getCachedObject("PageMerger");
		if (obj instanceof PageMerger)
		{
			return (PageMerger)obj;
		}
		return new PageMerger(new DataBinder(), cxt);
	}

	/** The result of a script function in its declared type: -1 void (""), 0 text, 1 boolean, 2 integer, 3 float. */
	public static Object computeReturnObject(int type, boolean bResult, int iResult, double dResult, Object oResult)
	{
		switch (type)
		{
		case RETURN_STRING:
			return oResult == null ? "" : oResult.toString();
		case RETURN_BOOLEAN:
			return Boolean.valueOf(bResult);
		case RETURN_INTEGER:
			return new Long(iResult);
		case RETURN_FLOAT:
			return new Double(dResult);
		default:
			return "";
		}
	}
}
