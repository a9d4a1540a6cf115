/*
 * Presents a system folder of three ".html" entries that each open a server page. getInputStream
 * maps an entry name to its service query through getReference. It returns a small HTML page whose
 * onload sends the browser to that query on the server's CGI URL, with changeToUser set to the
 * requesting user's URL-encoded name.
 */
package collections;

import intradoc.common.LocaleResources;
import intradoc.common.LocaleUtils;
import intradoc.common.ServiceException;
import intradoc.common.StringUtils;
import intradoc.data.DataException;
import intradoc.server.DirectoryLocator;
import intradoc.shared.DocumentPathBuilder;
import intradoc.shared.SharedObjects;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Properties;

class CollectionSystemServicePageStructure extends CollectionStructure
  implements CollectionGetContent
{
  static final String m_ext = ".html";
  /**
   * Each row pairs a display name, shown with m_ext appended, with the query string placed after
   * IdcService=NEXT.
   */
  static final String[][] m_strServices = { { "Administration", "IdcServiceNext=GET_ADMIN_PAGE&Action=GetTemplatePage&Page=ADMIN_LINKS" }, { "User Information", "IdcServiceNext=GET_USER_INFO&ext=.htm" }, { "Folder User Configuration", "IdcServiceNext=COLLECTION_GET_USER_CONFIG&ext=.htm" } };

  public CollectionSystemServicePageStructure(CollectionAdminHandler cd, String name, CollectionStructure parent)
    throws ServiceException, DataException
  {
    super(cd, name, SYSTEM_COLLECTION, parent);
    setQueriesContent(false);
    setID(cd, 0);
    setEnable(false);

    for (int i = 0; i < m_strServices.length; ++i)
    {
      addContent(cd, new CollectionContent(m_strServices[i][0] + m_ext, this));
    }
  }

  /**
   * Matches only full names that include ".html", such as "User Information.html"; any other name
   * gives null.
   */
  public String getReference(String name)
  {
    for (int i = 0; i < m_strServices.length; ++i)
    {
      if (name.equals(m_strServices[i][0] + m_ext))
      {
        return m_strServices[i][1];
      }
    }

    return null;
  }

  /**
   * Splits at the first '=', so "ext=.htm" adds key ext with value .htm; text without '=' adds
   * nothing.
   */
  public void addProp(Properties p, String e)
  {
    int index = e.indexOf("=");
    if (index != -1)
      p.put(e.substring(0, index), e.substring(index + 1));
  }

  public InputStream getInputStream(CollectionAdminHandler cd, String name)
  {
    name = getReference(name);

    String strUrl = '"' + DocumentPathBuilder.getBaseAbsoluteRoot() + DirectoryLocator.getRelativeCgiRoot() + SharedObjects.getEnvironmentValue("CgiFileName") + "?" + "IdcService=NEXT&changeToUser=" + StringUtils.urlEncodeEx(cd.getService().getUserData().m_name, true, "full", "UTF-8") + "&" + name + '"';

    // The same quoted URL serves as the onload target and as a visible link, under the localized
    // apCollectionRedirect message.
    String strHtml = "<html><body onload='location.href=" + strUrl + "'>" + LocaleResources.localizeMessage(LocaleUtils.encodeMessage("apCollectionRedirect", null), cd.getService()) + "<BR>" + "<a href='" + strUrl + "'>" + strUrl + "</a>" + "</body></html>";

    return new ByteArrayInputStream(strHtml.getBytes());
  }

  public CollectionContent getContent(CollectionAdminHandler cd, String contentName)
  {
    return new CollectionContent(contentName, this);
  }

  public String getContentType()
    throws ServiceException, DataException
  {
    return "folder/system page service";
  }

  public static Object idcVersionInfo(Object arg) {
    return "releaseInfo=dev,releaseRevision=$Rev: 62820 $";
  }
}
