/*
 * Presents a system folder whose entries are themselves service queries ending in ext=.xml.
 * getInputStream turns an entry name into request parameters, runs them through the handler's
 * executeCommand, and returns the resulting binder as UTF-8 XML. A failure still returns XML,
 * holding the error message and stack trace instead. The constructor marks the folder as not
 * querying content, gives it id 0, disables it and registers each entry.
 */
package collections;

import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

class CollectionSystemServiceStructure extends CollectionStructure
  implements CollectionGetContent
{
  public CollectionSystemServiceStructure(CollectionAdminHandler cd, String name, CollectionStructure parent)
    throws ServiceException, DataException
  {
    super(cd, name, SYSTEM_COLLECTION, parent);
    setQueriesContent(false);
    setID(cd, 0);
    setEnable(false);

    addContent(cd, new CollectionContent("IdcService=GET_USERS&ext=.xml", this));
    addContent(cd, new CollectionContent("IdcService=GET_ALIASES&ext=.xml", this));
    addContent(cd, new CollectionContent("IdcService=GET_USER_INFO&ext=.xml", this));
    addContent(cd, new CollectionContent("IdcService=GET_ENVIRONMENT&ext=.xml", this));
    addContent(cd, new CollectionContent("IdcService=GET_METADEFS&ext=.xml", this));
    addContent(cd, new CollectionContent("IdcService=GET_DOCTYPES&ext=.xml", this));
    addContent(cd, new CollectionContent("IdcService=GET_DOCEXTENSIONS&ext=.xml", this));
    addContent(cd, new CollectionContent("IdcService=GET_DOCFORMATS&ext=.xml", this));
    addContent(cd, new CollectionContent("IdcService=PING_SERVER&ext=.xml", this));
    addContent(cd, new CollectionContent("IdcService=GET_OPTION_LIST&ext=.xml", this));
    addContent(cd, new CollectionContent("IdcService=GET_ARCHIVECOLLECTIONS&ext=.xml", this));
    addContent(cd, new CollectionContent("IdcService=SUBSCRIPTION_LIST&ext=.xml", this));
    addContent(cd, new CollectionContent("IdcService=GET_SYSTEM_AUDIT_INFO&ext=.xml", this));
    addContent(cd, new CollectionContent("IdcService=GET_SERVER_OUTPUT&ext=.xml", this));
    addContent(cd, new CollectionContent("IdcService=CONFIG_INFO&ext=.xml", this));
    addContent(cd, new CollectionContent("IdcService=REQUEST_SECURITYINFO&ext=.xml", this));
    addContent(cd, new CollectionContent("IdcService=GET_ALL_PROVIDERS&ext=.xml", this));
    addContent(cd, new CollectionContent("IdcService=GET_DOC_CONFIG_INFO&ext=.xml", this));
    addContent(cd, new CollectionContent("IdcService=COLLECTION_PROFILE_GET_COLUMNS&ext=.xml", this));
  }

  /**
   * Splits at the first '=', so "a=b=c" gives key a with value "b=c"; a part with no '=' is
   * dropped.
   */
  public void addProp(Properties p, String e)
  {
    int index = e.indexOf("=");
    if (index != -1)
      p.put(e.substring(0, index), e.substring(index + 1));
  }

  public InputStream getInputStream(CollectionAdminHandler cd, String name)
  {
    // split the name into '&'-separated key=value service parameters
    Properties p = new Properties();
    int index;
    // Each pass cuts off the text before the next '&'; after the loop, name holds the last part,
    // which is added separately. "IdcService=GET_USERS&ext=.xml" gives IdcService=GET_USERS and
    // ext=.xml.
    do
    {
      index = name.indexOf('&');

      if (index != -1)
      {
        String sub = name.substring(0, index);
        name = name.substring(index + 1);
        addProp(p, sub);
      }
    }while (index != -1);
    addProp(p, name);
    try
    {
      DataBinder db = cd.executeCommand(p);
      // A null binder from executeCommand yields a null stream rather than empty XML.
      if (db == null) return null;
      String xml = CollectionHelper.binderToXML(db);
      return new ByteArrayInputStream(xml.getBytes("UTF-8"));
    }
    catch (Exception e)
    {
      // The error document is a new binder holding only the error and stack locals, so the caller
      // still receives XML; error is left out when the exception has no message.
      DataBinder db = new DataBinder();
      String msg = e.getMessage();
      if (msg != null)
      {
        db.putLocal("error", msg);
      }
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);
      e.printStackTrace(pw);
      String stack = sw.toString();
      if (stack != null)
      {
        db.putLocal("stack", stack);
      }
      String xml = CollectionHelper.binderToXML(db);
      try
      {
        return new ByteArrayInputStream(xml.getBytes("UTF-8"));
      }
      catch (UnsupportedEncodingException ev)
      {
        // Falls back to the platform default charset only if UTF-8 is reported as unsupported.
        return new ByteArrayInputStream(xml.getBytes());
      }
    }
  }

  /**
   * Builds a content object for any name, without checking that it is one of the registered
   * entries.
   */
  public CollectionContent getContent(CollectionAdminHandler cd, String contentName)
  {
    return new CollectionContent(contentName, this);
  }

  public String getContentType()
    throws ServiceException, DataException
  {
    return "folder/system service";
  }

  public static Object idcVersionInfo(Object arg) {
    return "releaseInfo=dev,releaseRevision=$Rev: 62820 $";
  }
}
