/*
 * Rebuilds the collection structure by running the COLLECTION_UPDATE_STRUCTURE service with an
 * empty binder. It does nothing when that service lookup returns null, and it always returns 0.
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

// Trigger a refresh of the collection structure if the service is available.
public class CollectionPostDatabaseStepUpdate
  implements FilterImplementor
{
  public CollectionPostDatabaseStepUpdate() {}

  public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
    throws DataException, ServiceException
  {
    if(CollectionAdminHandler.isDebug())
      System.out.println( "CollectionPostDatabaseStepUpdate");

    ServiceData serviceData = ServiceManager.getService("COLLECTION_UPDATE_STRUCTURE");
    // A null lookup means no service is defined under that name; the rebuild is then skipped
    // rather than failing.
    if (serviceData != null) {
    Service callservice = ServiceManager.createService(serviceData.m_classID, ws, null, new DataBinder(), serviceData);
    callservice.initDelegatedObjects();
    callservice.doActions();
    }

    return 0;
  }


  public static Object idcVersionInfo(Object revList)
  {
    return "releaseInfo="+"dev"+",releaseRevision=$Rev: 60641 $";
  }
};
