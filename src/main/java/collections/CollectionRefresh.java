/*
 * Rebuilds the collection structure each time it is called by running the
 * COLLECTION_UPDATE_STRUCTURE service on the given workspace with a new empty binder. The incoming
 * binder and context are ignored, and it returns 0.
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

public class CollectionRefresh
  implements FilterImplementor
{
  public CollectionRefresh() {}

  public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
    throws DataException, ServiceException
  {

          // serviceData is used without a null check, so the service must be defined.
          ServiceData serviceData = ServiceManager.getService("COLLECTION_UPDATE_STRUCTURE");
          Service callservice = ServiceManager.createService(serviceData.m_classID, ws, null, new DataBinder(), serviceData);
          callservice.initDelegatedObjects();
          callservice.doActions();

          return 0;
  }


  public static Object idcVersionInfo(Object revList)
  {
    return "releaseInfo="+"dev"+",releaseRevision=$Rev: 60641 $";
  }
};
