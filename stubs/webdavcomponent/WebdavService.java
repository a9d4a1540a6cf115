// Host stand-in: the service class of the WebDAV layer. A WebDAV request runs the service
// WEBDAV_<method>; its HTTP headers reach the actions as environment values, and the HTTP status
// of the answer is left in the local httpStatusReturnCode.
package webdavcomponent;

import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.Workspace;
import intradoc.server.FileService;
import intradoc.server.ServiceData;
import java.io.OutputStream;

public class WebdavService extends FileService
{
	/** The request headers a WebDAV request hands on. */
	public static final String[] HEADERS = { "DEPTH", "OVERWRITE", "DESTINATION", "TIMEOUT", "IF", "LOCK-TOKEN",
		"IF-NONE-MATCH" };

	/** The service of a WebDAV request (local WebdavMethod), set as its IdcService; null for another request. */
	public static String prepareRequest(DataBinder binder)
	{
		String method = binder.getLocal("WebdavMethod");
		if (method != null && binder.getLocal("IdcService") == null)
		{
			binder.putLocal("IdcService", "WEBDAV_" + method.toUpperCase());
		}
		return method == null ? null : binder.getLocal("IdcService");
	}

	/** The headers given as local values become environment values of the request. */
	public void init(Workspace ws, OutputStream os, DataBinder binder, ServiceData sd)
	{
		super.init(ws, os, binder, sd);
		for (int i = 0; i < HEADERS.length; i++)
		{
			String value = (String)binder.getLocalData().remove(HEADERS[i]);
			if (value != null)
			{
				binder.setEnvironmentValue(HEADERS[i], value);
			}
		}
	}

	/** A failure answers with the HTTP status its error carries (500 without one); success with 200 unless set. */
	public void doRequest()
		throws ServiceException
	{
		try
		{
			super.doRequest();
		}
		catch (ServiceException e)
		{
			if (e.m_protocolCode > 0)
			{
				m_binder.putLocal("httpStatusReturnCode", String.valueOf(e.m_protocolCode));
			}
			throw e;
		}
		finally
		{
			if (m_binder.getLocal("httpStatusReturnCode") == null)
			{
				m_binder.putLocal("httpStatusReturnCode", "0".equals(m_binder.getLocal("StatusCode")) ? "200" : "500");
			}
		}
	}
}
