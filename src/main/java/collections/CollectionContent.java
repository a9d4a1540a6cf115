package collections;

import java.io.InputStream;

/**
 * One named item of a folder whose content is generated rather than checked in (the System
 * service folders). The name is the key in the folder's content cache and the file name listed
 * for it; the owning folder produces the bytes.
 */
public class CollectionContent
{
	String m_name;
	CollectionStructure m_owner;

	public CollectionContent(String name, CollectionStructure owner)
	{
		m_name = name;
		m_owner = owner;
	}

	public String getFilename()
	{
		return m_name;
	}

	/**
	 * Asks the owning folder for the item's bytes; null when the owner cannot supply content.
	 */
	public InputStream getInputStream(CollectionAdminHandler cd)
	{
		// Owners that do not implement CollectionGetContent give no stream, so callers must handle
		// null.
		if (!(m_owner instanceof CollectionGetContent))
		{
			return null;
		}
		return ((CollectionGetContent)m_owner).getInputStream(cd, m_name);
	}
}
