/*
 * Runs one content-server service for a caller that supplies an ExternalIncomingConnection, which
 * holds the mocked request and collects the response in memory. executeService builds a
 * ServiceManager and initializes it from the connection. It copies the connection binder's
 * REMOTE_USER into the manager's binder, attaches the connection's output stream and processes the
 * command. Any failure becomes a localized message passed to the manager's onError after pooled
 * provider connections are released, and the connection is then closed and its output stream
 * returned.
 */
package collections;

import intradoc.common.LocaleUtils;
import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.provider.Providers;
import intradoc.server.ServiceManager;

import java.io.IOException;
import java.io.OutputStream;

public class ExternalServices
{
    public static DataBinder getBinder()
    {
        return null;
    }
   
    /*
    ** service manager processor
    */
    public static OutputStream executeService(ExternalIncomingConnection connection)
    {
        ServiceManager sman = null;
	    String errMsg = "";
	    OutputStream outStream = null;

	    try
	    {
            // Create the service manager and initialize
            sman = new ServiceManager();
			sman.setControlFlags(false,false);
			connection.getInputStream();

			try
			{
				sman.init(connection);
    
    		    // Mock the remote user
				DataBinder binder = sman.getDataBinder();
				connection.prepareUse(binder);
				String remote = connection.getDataBinder().getEnvironmentValue("REMOTE_USER");
				if(remote != null)
				{
					binder.setEnvironmentValue("REMOTE_USER",remote);
				}
			}
			catch(IOException e)
			{
				e.printStackTrace();
				// The DataException thrown here is caught by the outer handler, so a request that
				// cannot be read is reported under csNetworkMessageFormatError wrapping this
				// message.
				String msg = LocaleUtils.encodeMessage("csUnableToParseBrowserEnvironment", e.getMessage());
				throw new DataException(msg);
			}
			finally
			{
	            // Prepare the output stream for the service
				outStream = connection.getOutputStream();
	            // Because this sits in a finally block, the output stream is attached even when
	            // init fails, so the caller still gets the connection's stream back.
	            sman.setOutputStream(outStream);
			}
            
            // Make the service call
			sman.processCommand();
	    }
	    catch(IOException e)
	    {
			e.printStackTrace();
            errMsg = LocaleUtils.encodeMessage("syIOError",e.getMessage());
	    }
	    catch(DataException e)
	    {
            errMsg = LocaleUtils.encodeMessage("csNetworkMessageFormatError",e.getMessage());
	    }
	    catch(Throwable t)
	    {
            errMsg = LocaleUtils.encodeMessage("csSystemCodeExecutionError",
                ServiceException.getFullErrorMessage(t));
        }
	    finally
	    {
    		// Release the connection:
  	    	Providers.releaseConnections();
	    }

	    // If the service processing errored-
	    if(errMsg.length() > 0)
	    {
            // Handle the error in the service manager
    	    sman.onError(errMsg);
	    }

	    // Close the connection:
	    if(connection != null)
	    {
		    connection.close();
	    }

        // Return the output stream:
	    return outStream;
    }
   
    public ExternalServices()
    {
    }
    
    // version info...
    public static Object idcVersionInfo(Object pObject)
    {
      return "releaseInfo=dev,releaseRevision=$Rev: 60641 $";
    }
}
