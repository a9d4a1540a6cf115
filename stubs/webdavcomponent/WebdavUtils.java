// Host stand-in: the WebDAV component's request helpers. Its WebDAV layer (WebdavService) hands a
// request on as local data: WebdavMethod, WebdavPath (the path under the WebDAV root), the body as
// the file primaryFile:path, and the HTTP headers as environment values.
package webdavcomponent;

import intradoc.common.ServiceException;
import intradoc.common.StringUtils;
import intradoc.data.DataBinder;
import intradoc.server.DirectoryLocator;
import intradoc.server.Service;
import java.io.File;
import java.io.StringWriter;
import java.util.Vector;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;

public class WebdavUtils
{
	/** The request's path under the WebDAV root, starting with "/". */
	public static String getPath(DataBinder binder)
	{
		String path = binder.getLocal("WebdavPath");
		return path == null || !path.startsWith("/") ? "/" + (path == null ? "" : path) : path;
	}

	/** The web path of the WebDAV root, which the hrefs of the answers start with. */
	public static String getPrePath(DataBinder binder)
	{
		return DirectoryLocator.getCgiWebUrl(false) + "/webdav";
	}

	/** The Destination header as a path under the WebDAV root, decoded. */
	public static String getDestRef(DataBinder binder)
		throws ServiceException
	{
		String dest = binder.getEnvironmentValue("DESTINATION");
		if (dest == null)
		{
			return null;
		}
		int at = dest.indexOf(getPrePath(binder));
		if (at >= 0)
		{
			dest = dest.substring(at + getPrePath(binder).length());
		}
		try
		{
			dest = StringUtils.decodeHttpHeaderStyle(dest.replace("+", "%2B"));
		}
		catch (java.io.CharConversionException e)
		{
			throw new ServiceException(e);
		}
		return dest.startsWith("/") ? dest : "/" + dest;
	}

	/** The length of the request body, 0 without one. */
	public static long getContentLength(DataBinder binder)
	{
		String path = binder.getLocal("primaryFile:path");
		return path == null ? 0 : new File(path).length();
	}

	/** The value of the cookie of that name in the Cookie header, or null. */
	public static String getCookie(DataBinder binder, String name)
	{
		String cookies = binder.getEnvironmentValue("HTTP_COOKIE");
		String[] pairs = cookies == null ? new String[0] : cookies.split(";");
		for (int i = 0; i < pairs.length; i++)
		{
			int eq = pairs[i].indexOf('=');
			if (eq > 0 && pairs[i].substring(0, eq).trim().equals(name))
			{
				return pairs[i].substring(eq + 1).trim();
			}
		}
		return null;
	}

	/** Makes the XML document the body of the answer (local Body, as text/xml). */
	public static void send(Document doc, DataBinder binder, Service service)
		throws ServiceException
	{
		try
		{
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			StringWriter w = new StringWriter();
			t.transform(new DOMSource(doc), new StreamResult(w));
			binder.putLocal("Body", w.toString());
			binder.m_contentType = "text/xml; charset=\"utf-8\"";
		}
		catch (Exception e)
		{
			throw new ServiceException(e);
		}
	}

	public static String[] toStringArray(Vector v)
	{
		String[] array = new String[v.size()];
		v.copyInto(array);
		return array;
	}
}
