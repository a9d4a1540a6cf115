/*
 * Filter that, when invoked from a Service and the ColMeta table exists, runs the
 * COLLECTION_UPDATE_META_TABLE service on the same workspace. It returns 0 in every case,
 * including when the table or the service definition is missing.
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

public class CollectionUpdateDatabaseDesign
  implements FilterImplementor
{
  public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
    throws DataException, ServiceException
  {
    if (cxt instanceof Service)
    {
      if (CollectionAdminHandler.isDebug())
      {
        System.out.println("CollectionUpdateDatabaseDesign");
      }

      if (!(HelperHandler.doesTableExist(ws, "ColMeta")))
      {
        return 0;
      }

      ServiceData serviceData = ServiceManager.getService("COLLECTION_UPDATE_META_TABLE");
      if (serviceData != null)
      {
        // The nested service gets a fresh DataBinder, so none of the caller's binder values reach
        // it.
        Service service = ServiceManager.createService(serviceData.m_classID, ws, null, new DataBinder(), serviceData);

        service.initDelegatedObjects();
        service.doActions();
      }
    }

    return 0;
  }

  public static Object idcVersionInfo(Object arg) {
    return "releaseInfo=dev,releaseRevision=$Rev: 60641 $";
  }
}
