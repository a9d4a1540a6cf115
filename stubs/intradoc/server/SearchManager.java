// Host stand-in: the search manager; knows which request values make up the key of a cached search result.
package intradoc.server;

import intradoc.common.ServiceException;
import intradoc.data.DataBinder;

/**
 * A search result may be reused for a later request whose cache query fields all have the same
 * values. Subclasses (registered in place of this class) extend the field list in
 * computeCacheQueryFields.
 */
public class SearchManager
{
	public static final String[] BASE_CACHE_QUERY_FIELDS = { "QueryText", "SortField", "SortOrder",
		"ResultCount", "StartRow", "SearchEngineName" };

	protected String[] m_cacheQueryFields;

	public SearchManager()
	{
	}

	public void init()
		throws ServiceException
	{
		computeCacheQueryFields();
	}

	protected void computeCacheQueryFields()
		throws ServiceException
	{
		m_cacheQueryFields = (String[])BASE_CACHE_QUERY_FIELDS.clone();
	}

	public String[] getCacheQueryFields()
		throws ServiceException
	{
		if (m_cacheQueryFields == null)
		{
			computeCacheQueryFields();
		}
		return m_cacheQueryFields;
	}

	/** The cache key of the request: "field=value" for each cache query field, one per line. */
	public String computeCacheKey(DataBinder binder)
		throws ServiceException
	{
		String[] fields = getCacheQueryFields();
		StringBuffer key = new StringBuffer();
		for (int i = 0; i < fields.length; i++)
		{
			String value = binder.getAllowMissing(fields[i]);
			key.append(fields[i]).append('=').append(value == null ? "" : value).append('\n');
		}
		return key.toString();
	}
}
