/*
 * Builds the root system folder, which does not query content, has id 0 and is disabled. Its
 * Service and ServicePage subfolders are each created with this as their parent and are not kept
 * in fields.
 */
package collections;

import intradoc.common.ServiceException;
import intradoc.data.DataException;

class CollectionSystemStructure extends CollectionStructure
{
  public CollectionSystemStructure(CollectionAdminHandler cd, String name, CollectionStructure parent)
    throws ServiceException, DataException
  {
    super(cd, name, SYSTEM_COLLECTION, parent);
    setQueriesContent(false);
    setID(cd, 0);
    setEnable(false);
    new CollectionSystemServiceStructure(cd, "Service", this);
    new CollectionSystemServicePageStructure(cd, "ServicePage", this);
  }

  public String getContentType() throws ServiceException, DataException
  {
    return "folder/system";
  }

  public static Object idcVersionInfo(Object arg) {
    return "releaseInfo=dev,releaseRevision=$Rev: 60641 $";
  }
}
