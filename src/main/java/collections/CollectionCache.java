package collections;

import intradoc.data.DataResultSet;

import java.util.Hashtable;

/**
 * What a folder has loaded about its contents, for one view (web view or not) or one user: the
 * child folders by name, the generated content items by name, the children, content and link
 * result sets, and the link objects by link name. A null result set or link table means not yet
 * loaded; the children and content tables always exist, since callers lock on them.
 */
public class CollectionCache
{
	Hashtable m_children = new Hashtable();
	Hashtable m_content = new Hashtable();
	/**
	 * Kept apart from m_children because an empty table cannot tell "loaded, none" from "not
	 * loaded".
	 */
	boolean m_bChildrenLoaded = false;

	DataResultSet m_rsChildren = null;
	DataResultSet m_rsContent = null;
	DataResultSet m_rsCollectionLinks = null;
	DataResultSet m_rsContentLinks = null;
	/**
	 * Unlike the children and content tables, these start as null until the links are loaded.
	 */
	Hashtable m_collectionLinks = null;
	Hashtable m_contentLinks = null;

	public CollectionCache()
	{
	}

	public Hashtable getChildren()
	{
		return m_children;
	}

	/**
	 * Replaces the table object. A caller that locked the old table does not hold a lock on the
	 * new one. Passing null breaks the rule that the children table always exists.
	 */
	public void setChildren(Hashtable children)
	{
		m_children = children;
	}

	public Hashtable getContent()
	{
		return m_content;
	}

	public boolean areChildrenLoaded()
	{
		return m_bChildrenLoaded;
	}

	public void setChildrenLoaded(boolean b)
	{
		m_bChildrenLoaded = b;
	}

	public DataResultSet getChildrenResultSet()
	{
		return m_rsChildren;
	}

	public void setChildrenResultSet(DataResultSet rs)
	{
		m_rsChildren = rs;
	}

	public DataResultSet getContentResultSet()
	{
		return m_rsContent;
	}

	public void setContentResultSet(DataResultSet rs)
	{
		m_rsContent = rs;
	}

	public DataResultSet getCollectionLinksResultSet()
	{
		return m_rsCollectionLinks;
	}

	public void setCollectionLinksResultSet(DataResultSet rs)
	{
		m_rsCollectionLinks = rs;
	}

	public DataResultSet getContentLinksResultSet()
	{
		return m_rsContentLinks;
	}

	public void setContentLinksResultSet(DataResultSet rs)
	{
		m_rsContentLinks = rs;
	}

	public Hashtable getCollectionLinks()
	{
		return m_collectionLinks;
	}

	public void setCollectionLinks(Hashtable links)
	{
		m_collectionLinks = links;
	}

	public Hashtable getContentLinks()
	{
		return m_contentLinks;
	}

	public void setContentLinks(Hashtable links)
	{
		m_contentLinks = links;
	}
}
