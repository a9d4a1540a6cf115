package helper;

import intradoc.server.Service;

import java.util.Map;

/**
 * Service class whose cached objects can be listed, so that a handler starting a service of its
 * own (BackgroundThreadHandler) can hand every cached object on to it.
 */
public class HelperService extends Service
{
	public Map getCachedObjects()
	{
		// The service's own map, not a copy, so changes made through it reach the service.
		return m_cachedObjects;
	}
}
