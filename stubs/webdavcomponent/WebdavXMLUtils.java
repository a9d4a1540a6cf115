// Host stand-in: the WebDAV component's XML helpers (the JDK's DOM, namespace aware; DAV: elements
// are written with the prefix D).
package webdavcomponent;

import intradoc.common.LocaleResources;
import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import java.io.File;
import java.util.Properties;
import java.util.Vector;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WebdavXMLUtils
{
	public static final String DAV = "DAV:";

	protected static DocumentBuilder newBuilder()
		throws Exception
	{
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		DocumentBuilder builder = f.newDocumentBuilder();
		// a body that does not parse is answered, not reported
		builder.setErrorHandler(new org.xml.sax.helpers.DefaultHandler());
		return builder;
	}

	/** The request body (the file primaryFile:path) as XML; null without a body or when it does not parse. */
	public static Document getXML(DataBinder binder)
	{
		if (WebdavUtils.getContentLength(binder) == 0)
		{
			return null;
		}
		try
		{
			return newBuilder().parse(new File(binder.getLocal("primaryFile:path")));
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/** A new answer document whose root is the DAV: element of that name. */
	public static Document getXML(String root)
		throws ServiceException
	{
		try
		{
			Document doc = newBuilder().newDocument();
			Element base = doc.createElementNS(DAV, "D:" + root);
			base.setAttribute("xmlns:D", DAV);
			doc.appendChild(base);
			return doc;
		}
		catch (Exception e)
		{
			throw new ServiceException(e);
		}
	}

	/** A new multistatus answer. */
	public static Document getXML()
		throws ServiceException
	{
		return getXML("multistatus");
	}

	public static Element getBase(Document doc)
	{
		return doc == null ? null : doc.getDocumentElement();
	}

	/** The first element of that (local) name under the element, or null. */
	public static Element getElement(Element parent, String name)
	{
		NodeList list = parent.getElementsByTagNameNS("*", name);
		return list.getLength() == 0 ? null : (Element)list.item(0);
	}

	/** The local names of the element's child elements. */
	public static Vector getChildNames(Element parent)
	{
		Vector names = new Vector();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n instanceof Element)
			{
				names.addElement(n.getLocalName());
			}
		}
		return names;
	}

	/** The properties of a PROPFIND body's prop element; null for allprop. */
	public static String[] getReqProperties(Document doc)
	{
		Element prop = getElement(getBase(doc), "prop");
		return prop == null ? null : WebdavUtils.toStringArray(getChildNames(prop));
	}

	/** The properties a PROPPATCH body sets, with their values. */
	public static Properties getReqSetProperties(Document doc)
	{
		Properties props = new Properties();
		Vector set = getPropElements(doc, "set");
		for (int i = 0; i < set.size(); i++)
		{
			Element e = (Element)set.elementAt(i);
			props.put(e.getLocalName(), e.getTextContent());
		}
		return props;
	}

	/** The properties a PROPPATCH body removes; null for none. */
	public static String[] getReqRemoveProperties(Document doc)
	{
		Vector remove = getPropElements(doc, "remove");
		if (remove.size() == 0)
		{
			return null;
		}
		String[] names = new String[remove.size()];
		for (int i = 0; i < names.length; i++)
		{
			names[i] = ((Element)remove.elementAt(i)).getLocalName();
		}
		return names;
	}

	/** The property elements inside the set (or remove) elements of a PROPPATCH body. */
	protected static Vector getPropElements(Document doc, String action)
	{
		Vector props = new Vector();
		NodeList actions = doc == null ? null : doc.getElementsByTagNameNS("*", action);
		for (int i = 0; actions != null && i < actions.getLength(); i++)
		{
			Element prop = getElement((Element)actions.item(i), "prop");
			for (Node n = prop == null ? null : prop.getFirstChild(); n != null; n = n.getNextSibling())
			{
				if (n instanceof Element)
				{
					props.addElement(n);
				}
			}
		}
		return props;
	}

	/** Adds a response for href with the error's HTTP status (its protocol code) and message. */
	public static void addErrorAndReport(Document doc, String href, ServiceException e)
	{
		Element response = addElement(getBase(doc), "response", null);
		addElement(response, "href", href);
		addElement(response, "status", "HTTP/1.1 " + e.m_protocolCode);
		addElement(response, "responsedescription", LocaleResources.localizeMessage(e.getMessage(), null));
	}

	/** Appends a DAV: element, with the text when given. */
	protected static Element addElement(Element parent, String name, String text)
	{
		Element e = parent.getOwnerDocument().createElementNS(DAV, "D:" + name);
		if (text != null)
		{
			e.appendChild(parent.getOwnerDocument().createTextNode(text));
		}
		parent.appendChild(e);
		return e;
	}
}
