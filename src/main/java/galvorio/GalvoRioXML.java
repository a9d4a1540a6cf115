package galvorio;

import intradoc.common.LocaleResources;
import intradoc.common.ServiceException;
import intradoc.data.ResultSet;
import intradoc.data.ResultSetUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import webdavcomponent.WebdavLock;
import webdavcomponent.WebdavLocksManager;

/**
 * Writes the DAV answers: the lock of a LOCK answer, and the responses of a PROPFIND multistatus
 * answer for folders and items.
 */
public class GalvoRioXML
{
	/**
	 * Namespace of every element made by add, written with the prefix D.
	 */
	public static final String DAV = "DAV:";

	/** Writes the reference's lock into the prop document of a LOCK answer. */
	public static void setLockProp(WebDAVFileRef ref, Document out)
	{
		addLockDiscovery(out.getDocumentElement(), ref.getLock());
	}

	/**
	 * Writes a response per row of the result set (folders when isCollection, named by column
	 * nameCol), in the folder at the reference's level. Without a result set the reference itself
	 * is written: a folder (or the root), or a name locked before it has content.
	 */
	public static void writeItemsXML(String[] reqProps, ResultSet rs, String nameCol,
			Hashtable<String, String> metaMap, WebDAVFileRef ref, int level,
			boolean isCollection, Document out) throws ServiceException
	{
		if (rs == null)
		{
			// a locked name: the last element of the reference's path, in the folder before it
			if (!isCollection)
				level = ref.getRefSize() - 1;
			// The folder itself is written with an empty name. Its href then ends at the built
			// path and gets no trailing slash. Only a locked name carries a lock.
			writeItem(reqProps, null, isCollection ? "" : ref.getLastRef(), metaMap, ref, level,
					isCollection, isCollection ? null : ref.getLock(), false, out);
			return;
		}
		// An empty result set writes no response.
		for (boolean isRow = rs.first(); isRow; isRow = rs.next())
		{
			writeItem(reqProps, rs, ref.getDisplayName(rs, isCollection, nameCol), metaMap, ref,
					level, isCollection, null, false, out);
		}
	}

	/**
	 * Writes a response per item (or shortcut) row, named as the reference's file name order
	 * gives, with its size, type, dates, ETag and lock. The eighth argument is not used.
	 */
	public static void writeItemsXMLEx(String[] reqProps, ResultSet rs, String nameCol,
			Hashtable<String, String> metaMap, WebDAVFileRef ref, int level,
			boolean isCollection, Object unused, Document out, boolean isWebView)
			throws ServiceException
	{
		// There is no null case here, unlike writeItemsXML: rs must be given.
		for (boolean isRow = rs.first(); isRow; isRow = rs.next())
		{
			// The lock is looked up by the raw nameCol value, not by the display name, which the
			// file name order may change.
			String dDocName = ResultSetUtils.getValue(rs, nameCol);
			writeItem(reqProps, rs, ref.getDisplayName(rs, isCollection, nameCol), metaMap, ref,
					level, isCollection, WebdavLocksManager.getLock(dDocName), isWebView, out);
		}
	}

	/**
	 * One response element with a single propstat. Properties that are asked for but have no value
	 * are left out, not reported with their own status.
	 */
	protected static void writeItem(String[] reqProps, ResultSet rs, String name,
			Hashtable<String, String> metaMap, WebDAVFileRef ref, int level, boolean isCollection,
			WebdavLock lock, boolean isWebView, Document out) throws ServiceException
	{
		Element response = add(out.getDocumentElement(), "response", null);
		String href = ref.getPrePath() + ref.buildItemRef(level)
				+ WebDAVFileRef.encode(WebDAVFileRef.replaceInvalidCharacters(name));
		// Named folders get a trailing slash. The reference itself (empty name) does not.
		add(response, "href", href + (isCollection && name.length() > 0 ? "/" : ""));
		Element propstat = add(response, "propstat", null);
		Element prop = add(propstat, "prop", null);
		if (isWanted(reqProps, "displayname"))
			add(prop, "displayname", name);
		if (isWanted(reqProps, "resourcetype"))
		{
			Element type = add(prop, "resourcetype", null);
			if (isCollection)
				add(type, "collection", null);
		}
		// Without a row, only displayname, resourcetype and lockdiscovery can be written.
		if (rs != null)
		{
			// Items have only dInDate, so their creation and modification dates are the same.
			Date created = parseDate(rs, isCollection ? "dCreateDate" : "dInDate");
			Date modified = parseDate(rs, isCollection ? "dLastModifiedDate" : "dInDate");
			// A date that is not parsed leaves its property out. creationdate uses the ISO 8601
			// form and getlastmodified the HTTP date form.
			if (created != null && isWanted(reqProps, "creationdate"))
				add(prop, "creationdate", format("yyyy-MM-dd'T'HH:mm:ss'Z'", created));
			if (modified != null && isWanted(reqProps, "getlastmodified"))
				add(prop, "getlastmodified", format("EEE, dd MMM yyyy HH:mm:ss 'GMT'", modified));
			// Example ETag for dID 42 modified at 1000 ms: "vault-42-1000" with the quotes, or
			// "web-42-1000" in web view.
			if (!isCollection)
			{
				if (isWanted(reqProps, "getcontentlength"))
					add(prop, "getcontentlength", ResultSetUtils.getValue(rs, "dFileSize"));
				if (isWanted(reqProps, "getcontenttype"))
					add(prop, "getcontenttype", ResultSetUtils.getValue(rs, "dFormat"));
				// as GalvoRioHandler.constructEtag makes it for GET and HEAD
				if (modified != null && isWanted(reqProps, "getetag"))
					add(prop, "getetag", "\"" + (isWebView ? "web" : "vault") + "-"
							+ ResultSetUtils.getValue(rs, "dID") + "-" + modified.getTime() + "\"");
			}
		}
		// Written even without a lock, as an empty lockdiscovery, which means unlocked.
		if (!isCollection && isWanted(reqProps, "lockdiscovery"))
			addLockDiscovery(prop, lock);
		for (Enumeration<String> e = metaMap.keys(); rs != null && e.hasMoreElements();)
		{
			String key = e.nextElement();
			// metaMap maps a property name to the column that holds its value.
			String value = ResultSetUtils.getValue(rs, metaMap.get(key));
			if (value != null && isWanted(reqProps, key))
				addValue(prop, key, value);
		}
		// other properties asked for by a field name: the field's value
		for (int i = 0; rs != null && reqProps != null && i < reqProps.length; i++)
		{
			String value = ResultSetUtils.getValue(rs, reqProps[i]);
			// Properties mapped through metaMap were written by the loop above and are not written
			// twice. With reqProps null, no field properties are added.
			if (value != null && !metaMap.containsKey(reqProps[i]))
				addValue(prop, reqProps[i], value);
		}
		// The status is always 200 for the single propstat.
		add(propstat, "status", "HTTP/1.1 200 OK");
	}

	/**
	 * Always adds lockdiscovery; a null lock leaves it empty.
	 */
	protected static void addLockDiscovery(Element prop, WebdavLock lock)
	{
		Element discovery = add(prop, "lockdiscovery", null);
		if (lock == null)
			return;
		Element active = add(discovery, "activelock", null);
		// The lock's type and scope become element names, so they must be valid XML names.
		add(add(active, "locktype", null), lock.getType(), null);
		add(add(active, "lockscope", null), lock.getScope(), null);
		add(active, "depth", lock.getDepth());
		// The owner node belongs to another document. It must be imported first, because DOM
		// refuses to append a node from a different document.
		if (lock.getOwner() != null)
			active.appendChild(prop.getOwnerDocument().importNode(lock.getOwner(), true));
		// The timeout is in milliseconds and negative means infinite. Example: 3600000 gives
		// Second-3600; 1500 gives Second-1, since integer division drops the rest.
		add(active, "timeout", lock.getTimeout() < 0 ? "Infinite" : "Second-" + lock.getTimeout() / 1000);
		add(add(active, "locktoken", null), "href", lock.getToken());
	}

	/**
	 * A null list stands for every property. Otherwise names must match exactly, with case.
	 */
	protected static boolean isWanted(String[] reqProps, String name)
	{
		if (reqProps == null)
			return true;
		for (int i = 0; i < reqProps.length; i++)
		{
			if (reqProps[i].equals(name))
				return true;
		}
		return false;
	}

	protected static Date parseDate(ResultSet rs, String column) throws ServiceException
	{
		return LocaleResources.parseDate(ResultSetUtils.getValue(rs, column), null);
	}

	protected static String format(String pattern, Date date)
	{
		// A new formatter per call, since SimpleDateFormat is not thread-safe. US names and UTC
		// match the literal Z and GMT in the patterns.
		SimpleDateFormat fmt = new SimpleDateFormat(pattern, Locale.US);
		fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
		return fmt.format(date);
	}

	protected static Element add(Element parent, String name, String text)
	{
		Element e = parent.getOwnerDocument().createElementNS(DAV, "D:" + name);
		if (text != null)
			e.appendChild(parent.getOwnerDocument().createTextNode(text));
		parent.appendChild(e);
		return e;
	}

	/** A property that is not DAV's own, with its value. */
	protected static void addValue(Element prop, String name, String value)
	{
		// Made without a namespace, from a field or property name, which must therefore be a valid
		// XML name.
		prop.appendChild(prop.getOwnerDocument().createElement(name)).setTextContent(value);
	}
}
