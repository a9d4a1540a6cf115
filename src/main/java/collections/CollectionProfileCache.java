/*
 * Thin wrapper over a Hashtable of cached profiles: get returns null for unknown keys, and put
 * replaces an existing entry.
 */
package collections;

import java.util.Hashtable;

// Cache of profiles.
class CollectionProfileCache
  {
      Hashtable m_table = new Hashtable();

  public CollectionProfileCache()
  {
  }

  public Object get(Object key)
  {
    return m_table.get(key);
  }

  public void put(Object key, Object value)
  {
    m_table.put(key, value);
  }

  public static Object idcVersionInfo(Object revList)
  {
    return "releaseInfo="+"dev"+",releaseRevision=$Rev: 62820 $";
  }
};
