package collections;

import java.util.Hashtable;

// Cache of profiles.
class CollectionProfileCache
  {
      /**
       * Hashtable is synchronized, so concurrent get and put calls are serialized. Null keys or
       * values throw NullPointerException.
       */
      Hashtable m_table = new Hashtable();

  public CollectionProfileCache()
  {
  }

  public Object get(Object obj)
  {
    return m_table.get(obj);
  }

  public void put(Object obj1, Object obj2)
  {
    m_table.put(obj1, obj2);
  }

  public static Object idcVersionInfo(Object revList)
  {
    return "releaseInfo="+"dev"+",releaseRevision=$Rev: 62820 $";
  }
};
