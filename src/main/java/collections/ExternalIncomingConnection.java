package collections;

import intradoc.common.ExecutionContext;
import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.provider.IncomingConnection;
import intradoc.serialize.DataBinderSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.Enumeration;

/*
** this connection feeds a DataBinder to the server as a mocked HTTP request
** and collects the response in memory
*/

public class ExternalIncomingConnection implements IncomingConnection
{

   public DataBinder getDataBinder()
   {
      return m_db;
   }

   public boolean isJava()
   {
      return m_db.m_isJava;
   }

   /**
    * The whole request is built once, up front; later changes to the binder are not seen by the
    * input stream.
    */
   public ExternalIncomingConnection(DataBinder db)
   {
      m_db = db;

      // Dump the DataBinder to a string:
      CharArrayWriter caw = new CharArrayWriter();
      try
      {
         // Errors here are only printed, so the request still gets built with an empty binder
         // dump.
         new DataBinderSerializer().sendEx(m_db, caw, false, null);
      }
      catch(Exception e)
      {
         System.out.println(e.getMessage());
      }

      // Get any LocalData values as name-value pairs:
      //  this replicates similar URI attribute headings in HTTP requests
      String strBody = "NoHttpHeaders=1";
      // Each LocalData key becomes a form field, URL-encoded with the platform default charset; an
      // empty binder leaves only NoHttpHeaders=1.
      Enumeration e = m_db.getLocalData().keys();
      while(e.hasMoreElements())
      {
          String key = (String)e.nextElement();
          String value = URLEncoder.encode(m_db.getLocal(key));
          strBody += "&"+ key + "=" + value;
      }

      // Append the form dump to the end-
      strBody += "\n";
      // The serialized binder follows the newline, so the body carries both the form pairs and the
      // full binder dump; if serialization failed, this part is empty.
      strBody += caw.toString();

      // Mock up the HTTP request as a string:
      String strRequest = "REQUEST_METHOD=POST\n";
      // If REMOTE_USER is not set in the environment, the header reads REMOTE_USER=null.
      strRequest += "REMOTE_USER="+db.getEnvironmentValue("REMOTE_USER")+"\n";
      strRequest += "CONTENT_TYPE=text/html\n";
      // The length counts bytes in the platform default charset, the same encoding used to build
      // the input stream, so it matches for multi-byte text. For example, a body
      // "NoHttpHeaders=1\n" gives 16.
      strRequest += "CONTENT_LENGTH="+strBody.getBytes().length+"\n";
      strRequest += "SERVER_SOFTWARE=CONTENTSERVER\n";
      strRequest += "HTTP_HOST=IDCSERVERBEAN\n";
      // The "$$$$" line separates the header block from the body, and the body ends with a "$$"
      // line.
      strRequest += "$$$$\n";
      strRequest += strBody;
      strRequest += "$$\n";

      // Load the input stream with the HTTP request string:
      m_is = new ByteArrayInputStream(strRequest.getBytes());

      // Prepare the output stream:
      m_os = new ByteArrayOutputStream();
   }


   /**
    * Allows every service request; performs no checks.
    * @param dataBinder data binder to check
    * @param execContext execution context of the request
    * @throws ServiceException never thrown here
    */
   public void checkRequestAllowed(DataBinder dataBinder,
       ExecutionContext execContext) throws ServiceException
   {
   }
   /**
    * Closes any streams for this connection
    */
   public void close()
   {
      // Each stream is closed on its own, so a failure closing the input stream does not stop the
      // output stream from closing.
      try
      {
          m_is.close();
      }
      catch(Exception e)
      {
      }
      try
      {
          m_os.close();
      }
      catch(Exception e)
      {
      }
   }

   /**
    * Returns the incoming stream for this connection
    */
   public InputStream getInputStream() throws IOException
   {
      return m_is;
   }
   /**
    * Returns the outgoing stream for this connection
    */
   public OutputStream getOutputStream() throws IOException
   {
      // The response collects here in memory; the same stream is handed to the service manager and
      // returned by ExternalServices.executeService.
      return m_os;
   }

   /**
    * Returns data associated with the current connection that can be set
    * by providers.
    */
   public DataBinder getProviderData()
   {
      return m_pd;
   }
   /**
    * Sets data associated with the current connection.
    */
   public void setProviderData(DataBinder data)
   {
      m_pd = data;
   }

  /**
   * Marks the binder's environment as coming from a socket connection.
   */
  public void prepareUse(DataBinder binder)
  {
    if (null != binder)
    {
      // The service manager's binder is marked as coming from a socket connection before the
      // request runs.
      binder.setEnvironmentValue("IsSocketConnection", "1");
    }
  }

   // streams...
   InputStream m_is = null;
   OutputStream m_os = null;
   // binders...
   DataBinder m_pd = null;
   DataBinder m_db = null;

   public static Object idcVersionInfo(Object pObject)
   {
     return "releaseInfo=dev,releaseRevision=$Rev: 60641 $";
   }

}
