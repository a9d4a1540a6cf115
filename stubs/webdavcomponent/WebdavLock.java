// Host stand-in: a WebDAV lock held in memory by the lock manager.
package webdavcomponent;

import intradoc.common.StringUtils;
import org.w3c.dom.Element;

public class WebdavLock
{
	protected String m_id;
	protected String m_type;
	protected String m_scope;
	protected String m_depth;
	protected Element m_owner;
	protected String m_user;
	protected boolean m_isVirtual;
	protected boolean m_isSaved;
	/** The timeout in milliseconds, -1 for none; the lock lapses m_timeout after m_refreshed. */
	protected long m_timeout;
	protected long m_refreshed;

	public WebdavLock(String id, String type, String scope, Element owner, String depth, boolean isVirtual,
		String user, long timeout)
	{
		m_id = id;
		m_type = type;
		m_scope = scope;
		m_owner = owner;
		m_depth = depth;
		m_isVirtual = isVirtual;
		m_user = user;
		m_timeout = timeout;
		m_refreshed = System.currentTimeMillis();
	}

	public String getId()
	{
		return m_id;
	}

	/** The lock token of the Lock-Token and If headers. */
	public String getToken()
	{
		return "opaquelocktoken:" + StringUtils.urlEncodeEx(m_id, true, "Full", "UTF-8");
	}

	public String getType()
	{
		return m_type;
	}

	public String getScope()
	{
		return m_scope;
	}

	public String getDepth()
	{
		return m_depth;
	}

	public Element getOwner()
	{
		return m_owner;
	}

	public long getTimeout()
	{
		return m_timeout;
	}

	public boolean isVirtual()
	{
		return m_isVirtual;
	}

	public boolean isSaved()
	{
		return m_isSaved;
	}

	public boolean isExpired()
	{
		return m_timeout >= 0 && System.currentTimeMillis() > m_refreshed + m_timeout;
	}
}
