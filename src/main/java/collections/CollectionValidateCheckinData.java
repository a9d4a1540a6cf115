/*
 * Checkin filter that validates collection metadata by running COLLECTION_ISVALID_META as a nested
 * service, with the caller's user, a global security check and the caller's condition variables.
 * It works on a copy of the binder with its own local data and afterwards puts back a snapshot of
 * the caller's local data. It returns 0 in both the skip and the run case.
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

import java.util.Properties;

public class CollectionValidateCheckinData
  implements FilterImplementor
{
  public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
    throws DataException, ServiceException
  {
    if (CollectionAdminHandler.isDebug())
    {
      System.out.println("CollectionValidateCheckinData");
    }

    String colid = binder.getLocal(CollectionAdminHandler.getHierarchyMeta());
    String primaryFilePath = binder.getLocal("primaryFile:path");
    String strID = binder.getLocal("dID");
    // Skipped when the hierarchy field is empty or "0", and also when there is no primary file
    // path and dID is empty or "0".
    if ((colid == null) || (colid.length() == 0) || (colid.equals("0")) || ((primaryFilePath == null) && ((strID == null) || (strID.length() == 0) || (strID.equals("0")))))
    {
      return 0;
    }

    try
    {
      DataBinder db = binder.createShallowCopy();
      db.setLocalData((Properties)binder.getLocalData().clone());

      // The snapshot is taken before the nested run and set back at the end, so the request
      // continues with its local values as they were.
      Properties p = (Properties)binder.getLocalData().clone();
      db.putLocal("hasCollectionID", "true");
      db.removeLocal("dCollectionID");

      ServiceData serviceData = ServiceManager.getService("COLLECTION_ISVALID_META");
      Service service = ServiceManager.createService(serviceData.m_classID, ws, null, db, serviceData);

      service.setCachedObject("ConditionVariables", cxt.getCachedObject("ConditionVariables"));

      service.setSendFlags(true, true);

      service.initDelegatedObjects();

      // cxt must be a Service here, and the nested run acts with that service's user data.
      service.setUserData(((Service)cxt).getUserData());

      service.globalSecurityCheck();
      service.preActions();
      service.doActions();
      service.postActions();

      binder.setLocalData(p);
    }
    catch (DataException e)
    {
      throw e;
    }

    return 0;
  }

  public static Object idcVersionInfo(Object arg) {
    return "releaseInfo=dev,releaseRevision=$Rev: 60641 $";
  }
}
