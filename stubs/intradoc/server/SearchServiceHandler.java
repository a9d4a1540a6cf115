// Host stand-in: the host's search (GET_SEARCH_RESULTS), a plain search over the revisions' values
// in place of a full-text index.
package intradoc.server;

import intradoc.common.ServiceException;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.PropParameters;
import intradoc.jdbc.JdbcWorkspace;
import intradoc.shared.ComponentClassFactory;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * QueryText holds conditions "field = `value`" (equal) or "field <substring> `value`", ignoring case,
 * joined by <AND>, <OR>, <NOT> and parentheses; an empty QueryText matches every current revision.
 * Found rows are cached under the search manager's cache key, until the database changes.
 */
public class SearchServiceHandler extends ServiceHandler
{
	protected static SearchManager m_searchManager;
	protected static Hashtable m_cache = new Hashtable();

	protected Vector m_tokens;
	protected int m_pos;

	/**
	 * Fires prepareQueryText, finds the current revisions that match QueryText and that the user may
	 * read (RS SearchResults), then fires preDoSearchResponse.
	 */
	public void getSearchResults()
		throws ServiceException, DataException
	{
		if (m_searchManager == null)
		{
			m_searchManager = (SearchManager)ComponentClassFactory.createClassInstance("SearchManager",
				"intradoc.server.SearchManager", "!csSearchManagerNotCreated");
			m_searchManager.init();
		}
		String key = m_searchManager.computeCacheKey(m_binder) + JdbcWorkspace.getChangeCount();
		DataResultSet found = (DataResultSet)m_cache.get(key);
		if (found == null)
		{
			m_service.executeFilter("prepareQueryText");
			DataResultSet rows = new DataResultSet();
			rows.copy(m_workspace.createResultSet("QsearchRevisions", new PropParameters(new Properties())));
			found = new DataResultSet();
			found.copyFieldInfo(rows);
			String text = m_binder.getLocal("QueryText");
			m_tokens = tokenize(text == null ? "" : text);
			for (rows.first(); rows.isRowPresent(); rows.next())
			{
				m_pos = 0;
				if (m_tokens.size() == 0 || matchesAny(rows))
				{
					found.addRow(rows.getCurrentRowValues());
				}
			}
			m_cache.put(key, found);
		}
		DataResultSet results = new DataResultSet();
		results.copyFieldInfo(found);
		for (found.first(); found.isRowPresent(); found.next())
		{
			if (m_service.checkAccess(m_binder, found, 1))
			{
				results.addRow(new Vector(found.getCurrentRowValues()));
			}
		}
		m_binder.addResultSet("SearchResults", results);
		m_service.executeFilter("preDoSearchResponse");
	}

	/** Words, operators in angle brackets, parentheses, "=" and `quoted values` (without the quotes). */
	protected static Vector tokenize(String text)
	{
		Vector tokens = new Vector();
		for (int i = 0; i < text.length();)
		{
			char c = text.charAt(i);
			int end;
			if (Character.isWhitespace(c))
			{
				i++;
				continue;
			}
			if (c == '`')
			{
				end = text.indexOf('`', i + 1);
				end = end < 0 ? text.length() : end;
				tokens.addElement(new StringBuffer(text.substring(i + 1, end)));
				i = end + 1;
				continue;
			}
			if (c == '<')
			{
				end = text.indexOf('>', i) + 1;
			}
			else if (c == '(' || c == ')' || c == '=')
			{
				end = i + 1;
			}
			else
			{
				for (end = i; end < text.length() && " \t()=<`".indexOf(text.charAt(end)) < 0; end++)
				{
				}
			}
			end = end <= i ? text.length() : end;
			tokens.addElement(text.substring(i, end));
			i = end;
		}
		return tokens;
	}

	protected Object token()
	{
		return m_pos < m_tokens.size() ? m_tokens.elementAt(m_pos) : "";
	}

	protected boolean matchesAny(DataResultSet row)
		throws DataException
	{
		boolean match = matchesAll(row);
		while ("<OR>".equalsIgnoreCase(token().toString()))
		{
			m_pos++;
			match = matchesAll(row) | match;
		}
		return match;
	}

	protected boolean matchesAll(DataResultSet row)
		throws DataException
	{
		boolean match = matchesOne(row);
		while ("<AND>".equalsIgnoreCase(token().toString()))
		{
			m_pos++;
			match = matchesOne(row) & match;
		}
		return match;
	}

	protected boolean matchesOne(DataResultSet row)
		throws DataException
	{
		String word = token().toString();
		m_pos++;
		if (word.equalsIgnoreCase("<NOT>"))
		{
			return !matchesOne(row);
		}
		if (word.equals("("))
		{
			boolean match = matchesAny(row);
			m_pos++;
			return match;
		}
		String op = token().toString();
		Object value = m_pos + 1 < m_tokens.size() ? m_tokens.elementAt(m_pos + 1) : null;
		if (!(value instanceof StringBuffer) || !(op.equals("=") || op.equalsIgnoreCase("<substring>")))
		{
			throw new DataException("!csSearchQueryParseError," + word);
		}
		m_pos += 2;
		String actual = row.getStringValueByName(word);
		actual = actual == null ? "" : actual.toLowerCase();
		String wanted = value.toString().toLowerCase();
		return op.equals("=") ? actual.equals(wanted) : actual.indexOf(wanted) >= 0;
	}
}
