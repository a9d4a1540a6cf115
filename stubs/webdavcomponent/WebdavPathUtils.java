// Host stand-in: the WebDAV component's path conventions for item names.
package webdavcomponent;

/**
 * An item shown under a name built from its metadata starts with its content ID between two
 * markers ("[X000001]"), followed by the other values joined by the separator.
 */
public class WebdavPathUtils
{
	public static String getPreContentID()
	{
		return "[";
	}

	public static String getPostContentID()
	{
		return "]";
	}

	/** Never empty: its first character also stands for a slash inside a name. */
	public static String getSeparator()
	{
		return "_";
	}
}
