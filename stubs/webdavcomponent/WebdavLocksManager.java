// Host stand-in: the WebDAV component's lock manager, holding the locks in memory by their key.
package webdavcomponent;

import intradoc.common.LocaleUtils;
import intradoc.common.ServiceException;
import java.util.Enumeration;
import java.util.Hashtable;
import org.w3c.dom.Element;

/**
 * A lock is kept under a key: the content ID of a locked item, or the path of a name locked
 * before it has content (a virtual lock). A lapsed lock counts as gone.
 */
public class WebdavLocksManager
{
	protected static Hashtable m_locks = new Hashtable();
	/** Locks are numbered from 1 in each start, in the form of a UUID. */
	protected static long m_count = 0;

	public static synchronized WebdavLock getLock(String key)
	{
		WebdavLock lock = key == null ? null : (WebdavLock)m_locks.get(key);
		if (lock != null && lock.isExpired())
		{
			m_locks.remove(key);
			lock = null;
		}
		return lock;
	}

	public static boolean isLocked(String key)
	{
		return getLock(key) != null;
	}

	public static synchronized WebdavLock doLock(String key, String type, String scope, Element owner, String depth,
		boolean isVirtual, String user, long timeout)
	{
		String id = "00000000-0000-0000-0000-" + String.format("%012d", Long.valueOf(++m_count));
		WebdavLock lock = new WebdavLock(id, type, scope, owner, depth, isVirtual, user, timeout);
		m_locks.put(key, lock);
		return lock;
	}

	public static synchronized void doUnlock(String id)
	{
		String key = findKey(id);
		if (key != null)
		{
			m_locks.remove(key);
		}
	}

	/** Starts the lock's timeout anew. */
	public static synchronized void updateLock(String id)
		throws ServiceException
	{
		getLockById(id).m_refreshed = System.currentTimeMillis();
	}

	/** Keeps the lock under another key. */
	public static synchronized void updateLockId(String id, String newKey)
		throws ServiceException
	{
		WebdavLock lock = getLockById(id);
		m_locks.remove(findKey(id));
		m_locks.put(newKey, lock);
	}

	/** A virtual lock becomes the lock of the item fileId. */
	public static synchronized void convertVirtualToStatic(String id, String fileId)
		throws ServiceException
	{
		updateLockId(id, fileId);
		getLockById(id).m_isVirtual = false;
	}

	public static synchronized void setHasSaved(String id)
		throws ServiceException
	{
		getLockById(id).m_isSaved = true;
	}

	protected static String findKey(String id)
	{
		for (Enumeration e = m_locks.keys(); e.hasMoreElements();)
		{
			String key = (String)e.nextElement();
			if (((WebdavLock)m_locks.get(key)).getId().equals(id))
			{
				return key;
			}
		}
		return null;
	}

	protected static WebdavLock getLockById(String id)
		throws ServiceException
	{
		String key = findKey(id);
		if (key == null)
		{
			throw new ServiceException(LocaleUtils.encodeMessage("csWebdavLockNotFound", null, id));
		}
		return (WebdavLock)m_locks.get(key);
	}
}
