/*
 * Runs when content changes and uses the dAction and wfAction values from the calling service's
 * binder. Update or Delete forces a resync of the links. Update or Checkin moves the document's
 * other revisions into the submitted collection. It then rebuilds the collection structure through
 * COLLECTION_UPDATE_STRUCTURE whenever there is no service, or when either action value is set.
 */
package collections;

import helper.HelperUtils;

import intradoc.common.ExecutionContext;
import intradoc.common.ServiceException;
import intradoc.common.StringUtils;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.ResultSet;
import intradoc.data.ResultSetUtils;
import intradoc.data.Workspace;
import intradoc.server.Service;
import intradoc.server.ServiceData;
import intradoc.server.ServiceManager;
import intradoc.shared.FilterImplementor;

// When something is checked in, updated or deleted, refresh the
// collection structure.
public class CollectionNotifySubjectsUpdate
  implements FilterImplementor
{
  public CollectionNotifySubjectsUpdate() {}

  public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
    throws DataException, ServiceException
  {
    String wfAction = null, dAction = null;

    Service service = null;

    try
      {
        if (cxt instanceof Service)
          service = (Service)cxt;
      }
    catch(Exception e)
      {}

    if (service != null)
      {
        wfAction = service.getBinder().getLocal("wfAction");
        dAction  = service.getBinder().getLocal("dAction");
      }

    if(dAction!=null && (dAction.equals("Update") ||
        dAction.equals("Delete")))
    {
      CollectionStructure.forceReSyncLinks(ws);
    }

    // service is non-null here, because dAction can only be set when the context was a Service.
    if("Update".equals(dAction) || "Checkin".equals(dAction))
    {
      String strCollectionID =
        service.getBinder().getAllowMissing(CollectionAdminHandler.getHierarchyMeta());
      String strDocName =
        service.getBinder().getAllowMissing("dDocName");
      // the collection id goes unquoted into the SQL, so only numeric values are accepted
      if ((strCollectionID != null) && (strCollectionID.length() != 0)
          && strCollectionID.matches("-?\\d+")
          && (strDocName != null) && (strDocName.length() != 0))
      {
        // Selects the dID of each revision of the document, matching dDocName case-insensitively
        // through getUpper, whose hierarchy field differs from the submitted id. Rows where that
        // field is NULL do not match, since NOT(NULL=12) is not true in SQL.
        String strSelect = "SELECT DocMeta.dID FROM Revisions,DocMeta WHERE "
          + HelperUtils.getUpper("dDocName") + "="
          + HelperUtils.getUpper("'" + StringUtils.createQuotableString(strDocName) + "'")
          + " AND NOT(DocMeta." + CollectionAdminHandler.getHierarchyMeta() + "="
          + strCollectionID
          + ") AND Revisions.dID=DocMeta.dID";
        ResultSet rs =
          service.getWorkspace().createResultSetSQL(strSelect);
        DataResultSet drs = new DataResultSet();
        drs.copy(rs);

        if(drs.first())
        {
          do
          {
            // For example, collection id 12 and a row with dID 40 give "UPDATE DocMeta SET
            // <hierarchy field>=12 WHERE dID=40".
            String strUpdate =
              "UPDATE DocMeta SET "
                + CollectionAdminHandler.getHierarchyMeta()
                + "=" + strCollectionID
                + " WHERE dID=" + ResultSetUtils.getValue(drs, "dID");
            service.getWorkspace().executeSQL(strUpdate);
          }
          while(drs.next());
        }
      }
    }

    // With no service, both action values stay null, so the rebuild always runs. With a service,
    // it runs only if dAction or wfAction was set.
    if ((service == null) ||  (dAction != null) || (wfAction != null))
    {
      if(CollectionAdminHandler.isDebug())
      {
        System.out.println("CollectionNotifySubjectsUpdate " +
           dAction + " " + wfAction);
        if(  service != null )
        {
            HelperHandler.displayBinder(service.getBinder());
        }
      }

      ServiceData serviceData = ServiceManager.getService("COLLECTION_UPDATE_STRUCTURE");
      // The rebuild gets a fresh empty binder, so no values from the triggering request reach it.
      Service callservice = ServiceManager.createService(serviceData.m_classID, ws, null, new DataBinder(), serviceData);
      callservice.initDelegatedObjects();
      callservice.doActions();
    }

    return 0;
  }

  public static Object idcVersionInfo(Object revList)
  {
    return "releaseInfo="+"dev"+",releaseRevision=$Rev: 64530 $";
  }
};
