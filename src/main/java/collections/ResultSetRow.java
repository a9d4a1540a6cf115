package collections;

import intradoc.data.ResultSet;

/******************************************************************************
 *  This class is a small wrapper object for organizing common properties
 *  and functionality for Collections objects.
 ******************************************************************************/

public class ResultSetRow
{
  public void setObject(Object obj)
  {
	m_obj = obj;
  }

  public Object getObject()
  {
	return m_obj;
  }
  
  /**
   * This always returns true, whatever result set is passed.
   */
  public boolean contains(ResultSet rs)
  {
	return true;
  }
  
  // members...
  Object m_obj;
  // version info...
  public static Object idcVersionInfo(Object pObject)
  {
	return "releaseInfo=dev,releaseRevision=$Rev: 60641 $";
  }

}
