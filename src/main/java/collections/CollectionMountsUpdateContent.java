/*
 * Runs the COLLECTION_UPDATE_MOUNTS service against the given workspace, on a shallow copy of the
 * incoming binder, and then returns 0.
 */
package collections;

import intradoc.common.ExecutionContext;
import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.Workspace;
import intradoc.server.Service;
import intradoc.server.ServiceData;
import intradoc.server.ServiceManager;
import intradoc.shared.FilterImplementor;

// mount filter class
public class CollectionMountsUpdateContent implements FilterImplementor
{

    public CollectionMountsUpdateContent ()
    {}

    public int doFilter (Workspace workspace, DataBinder binder, ExecutionContext cxt)
        throws DataException, ServiceException
    {
        if(CollectionAdminHandler.isDebug())
            System.out.println( "CollectionMountsUpdateContent");
        
        DataBinder rbinder = binder.createShallowCopy ();

        ServiceData serviceData = ServiceManager.getService("COLLECTION_UPDATE_MOUNTS");
        // The context argument is not used; the service gets only the workspace and the copied
        // binder, and is initialized before its actions run.
        Service callservice = ServiceManager.createService(serviceData.m_classID, workspace, null, rbinder, serviceData);
        callservice.initDelegatedObjects();
        callservice.doActions();
        
        return 0;
    }
    
    public static Object idcVersionInfo(Object revList)
    {
        return "releaseInfo=dev,releaseRevision=$Rev: 60641 $";
    }
};
