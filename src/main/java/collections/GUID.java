/*
 * Builds a 36-character identifier by hashing the current time, a random long and a text list of
 * the local host's addresses with MD5, then printing the digest as uppercase hex in dashed groups.
 * The no-argument constructor fills m_nTime and m_nRandom before getBytes reads them, then digests
 * and formats. The String constructor only stores the given text and leaves the other fields
 * unset.
 */
package collections;

import java.net.InetAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class GUID
{
  public static SecureRandom m_sr  = new SecureRandom();

  static
  {
    m_sr.setSeed(System.currentTimeMillis());
  }

  /**
   * Static fields initialize in textual order, so this lookup runs once per class load, and
   * m_space must stay below it because it reads this string.
   */
  public static String     m_strSpace = getSpace();
  public static byte[]     m_space = m_strSpace.getBytes();

  public long              m_nTime;
  public long              m_nRandom;
  public byte[]            m_bytes;
  public byte[]            m_digested;
  public String            m_string;

  public static MessageDigest m_md5 = null;

  public GUID(String strGUID)
  {
    m_string = strGUID;
  }

  public GUID()
  {
    m_nTime = getTime();
    m_nRandom = getRandom();
    m_bytes = getBytes();
    try
    {
      MessageDigest md = MessageDigest.getInstance("MD5");
      m_digested = md.digest(m_bytes);
      m_string = getString();
    }
    catch(NoSuchAlgorithmException e)
    {
      throw new RuntimeException("No MD5 Algorithm");
    }
  }

  protected static String getSpace()
  {
    try
    {
      StringBuffer sb = new StringBuffer();
      InetAddress[] inet =
          InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
      for (int i = 0; i < inet.length; i++)
      {
        if (i != 0)
        {
          sb.append(" ");
        }
        sb.append(inet[i].toString());
      }

      return sb.toString();
    }
    catch(Exception e)
    {
    }
    return "";
  }

  protected long getTime()
  {
    return System.currentTimeMillis();
  }

  protected long getRandom()
  {
    return m_sr.nextLong();
  }

  public byte[] getBytes()
  {
    // The layout is bytes 0-7 for the time, least significant byte first, bytes 8-15 for the
    // random value in the same order, and the address text after that.
    byte[] bytes = new byte[m_space.length + 8 + 8];
    for(int i=0; i<8; i++)
      bytes[i] = (byte)((m_nTime>>(8*i)) & 0xFF);
    for(int i=0; i<8; i++)
      bytes[i + 8] = (byte)((m_nRandom>>(8*i)) & 0xFF);
    for (int i = 0; i < m_space.length; i++)
    {
      bytes[i + 16] = m_space[i];
    }
    return bytes;
  }

  protected String getString()
  {
    StringBuffer sb = new StringBuffer();
    for(int i=0; i<m_digested.length; i++)
    {
      // Dashes before bytes 4, 6, 8 and 10 split the 16-byte digest into 8-4-4-4-12 hex groups,
      // and the padding below makes a byte of 10 print as 0A rather than A.
      if(i==4 || i==6 || i==8 || i==10)
        sb.append("-");
      byte b = m_digested[i];
      int nb = b & 0xFF;
      if(nb<16)
        sb.append('0');
      sb.append(Integer.toHexString(nb).toUpperCase());
    }
    return sb.toString();
  }

  public String toString()
  {
    return m_string;
  }

  public static void main(String[] args) throws Exception
  {
    for (int i = 0; i < 100; i++)
    {
      GUID guid = new GUID();
      System.out.println(guid);
    }
  }

  // version info...
  public static Object idcVersionInfo(Object pObject)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 60641 $";
  }

}
