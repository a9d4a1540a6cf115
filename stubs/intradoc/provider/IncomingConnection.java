// Host stand-in: a request connection as the host's listener hands it to a service.
package intradoc.provider;

import intradoc.common.ExecutionContext;
import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface IncomingConnection
{
	public InputStream getInputStream() throws IOException;

	public OutputStream getOutputStream() throws IOException;

	public void close();

	public DataBinder getProviderData();

	public void setProviderData(DataBinder data);

	public void checkRequestAllowed(DataBinder binder, ExecutionContext cxt) throws ServiceException;

	public void prepareUse(DataBinder binder);
}
