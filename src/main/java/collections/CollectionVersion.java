/*
 * Holds fixed release and build descriptor strings as static constants, with no methods or other
 * state.
 */
package collections;

public class CollectionVersion
{
  static final String m_date = "Wed 12/19/2003";
  static final String m_time = "00:00:00.00";
  static final String m_version = "6.5";
  static final String m_revision = "0";
  static final String m_build = "3243";
  public static final String IDC_VERSION_INFO = "releaseInfo=dev,releaseRevision=$Rev: 62820 $";
}
