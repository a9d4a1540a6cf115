/*
 * Runs the COLLECTION_INDEX_MOUNTS service for one indexer step, but only when the execution
 * context holds a String under "filterParameter". That value, plus any "DemotedRevisionInfo"
 * result set cached on the context, is added to a shallow copy of the incoming binder, and the
 * service is then created, initialized and run against the given workspace.
 */
package collections;

import intradoc.common.ExecutionContext;
import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.ResultSet;
import intradoc.data.Workspace;
import intradoc.indexer.IndexerWorkObject;
import intradoc.server.Service;
import intradoc.server.ServiceData;
import intradoc.server.ServiceManager;
import intradoc.shared.FilterImplementor;

/* implementation of FilterImplementor to update index */
public class CollectionMountsIndexContent implements FilterImplementor
{
  
  public CollectionMountsIndexContent ()
  {}
  
  /* Implements updating indexer that content or meta data for collection file or folder has changed */
  public int doFilter (Workspace workspace, DataBinder binder, ExecutionContext cxt)
    throws DataException, ServiceException
  {
    Object obj = cxt.getCachedObject("filterParameter");

    String strParameter = null;
    IndexerWorkObject inobj = null;

    // A missing or non-String parameter ends the filter with 0, and no service is called.
    if(obj!=null && obj instanceof String)
      strParameter = (String)obj;
    else
      return 0;

    if(CollectionAdminHandler.isDebug())
      System.out.println( "CollectionMountsIndexContent");

    // The context must be an IndexerWorkObject by this point; any other type fails this cast with
    // a ClassCastException.
    inobj = (IndexerWorkObject)cxt;

    DataBinder rbinder = binder.createShallowCopy();
    rbinder.putLocal("filterParameter", strParameter);

    //check, if we have demoted revision info.
    if (inobj != null)
      {
        obj = inobj.getCachedObject("DemotedRevisionInfo");
        // Only a ResultSet is forwarded; any other cached object under this key is ignored.
        if (obj != null && obj instanceof ResultSet)
          {
            ResultSet rs = (ResultSet) obj;
            rbinder.addResultSet("DemotedRevisionInfo", rs);
          }
      }
    
    ServiceData serviceData = ServiceManager.getService("COLLECTION_INDEX_MOUNTS");
    Service callservice = ServiceManager.createService(serviceData.m_classID, workspace, null, rbinder, serviceData);
    // initDelegatedObjects has to run before doActions so the created service is ready to run its
    // actions.
    callservice.initDelegatedObjects();
    callservice.doActions();
    
    return 0;
  }

  public static Object idcVersionInfo(Object revList)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 60641 $";
  }
};
