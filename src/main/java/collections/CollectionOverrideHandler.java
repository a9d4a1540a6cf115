/*
 * Service handler that wraps the inherited updateDocInfo between the plugin filter events
 * beforeUpdateDocInfo and afterUpdateDocInfo. Each filter gets the service's workspace, its binder
 * and the service itself as context.
 */
package collections;

import intradoc.common.ServiceException;
import intradoc.data.DataException;
import intradoc.server.DocServiceHandler;
import intradoc.shared.PluginFilters;

/**
 * Overridden handler that runs plugin filters before and after
 * updating the document info.
 *
 **/
public class CollectionOverrideHandler extends DocServiceHandler
{

    public CollectionOverrideHandler ()
        throws ServiceException, DataException
    {
    }

    public void updateDocInfo ()
        throws ServiceException, DataException
    {
        String event = "beforeUpdateDocInfo";

        PluginFilters.filter(event, m_service.getWorkspace(), m_service.getBinder(), m_service);

        // An exception from the first filter or from this call skips everything after it, so the
        // after-filter runs only once the update has completed.
        super.updateDocInfo ();

        event = "afterUpdateDocInfo";
        PluginFilters.filter(event, m_service.getWorkspace(), m_service.getBinder(), m_service);


    }
    public static Object idcVersionInfo( Object revList )
    {
        return "releaseInfo="+"dev"+",releaseRevision=$Rev: 60641 $";
    }
};
