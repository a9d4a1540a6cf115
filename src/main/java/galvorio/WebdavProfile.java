/*
 * Keeps per-profile WebDAV mapping state: a user property, per-level tables that map a
 * collection's new name back to its old one, and a map from virtual paths to real paths carrying a
 * file flag. Lookups fall back to the name passed in when no mapping is stored.
 */
package galvorio;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class WebdavProfile {
   private Properties m_properties  = new Properties();
   private Hashtable m_fileAssoc    = new Hashtable();
   // one table per collection level, mapping the new name to the old one
   private Vector m_collSubst    = new Vector();

   class FileAssociation {
      String m_real;
      boolean m_isFile;
      
      public FileAssociation(String real,boolean isFile) {
         m_real=real;
         m_isFile=isFile;
      }
      
      public String getRealFile() {
         return m_real;
      }
      
      public boolean isFile() {
         return m_isFile;
      }
   }

   public void setUser(String user) {
      m_properties.put("user",user);
   }

   public String getUser() {
      return m_properties.getProperty("user");
   }

   public void setCollSubst(int level,String strOld,String strNew) {
      // Identical names are not stored, because a lookup that finds nothing already returns the
      // name unchanged.
      if (!strOld.equals(strNew)) {
         int i;
         // Appends empty tables until index level exists; for example, level 2 on an empty vector
         // adds three tables.
         for(i=0;m_collSubst.size()<level+1;i++) m_collSubst.addElement(new Hashtable());
         ((Hashtable)m_collSubst.elementAt(level)).put(strNew,strOld);
      }
   }

   public String getCollSubst(int level,String strNew) {
      // Levels past the end of the vector have no substitutions, so the name passes through.
      if (m_collSubst.size()<=level) return strNew;
      String coll=(String)(((Hashtable)m_collSubst.elementAt(level)).get(strNew));
      if (coll==null) return strNew;
      return coll;
   }

   public void setFileAssoc(String virtual,String real,boolean isFile) {
      // As with collections, a path mapped to itself is not stored.
      if (!virtual.equals(real)) m_fileAssoc.put(virtual,new FileAssociation(real,isFile));
   }

   public FileAssociation getFileAssoc(String virtual,boolean isFile) {
      FileAssociation file = (FileAssociation)m_fileAssoc.get(virtual);
      // For an unmapped path, a fresh association pointing at itself is built, using the caller's
      // isFile flag.
      if (file==null) return new FileAssociation(virtual,isFile);
      return file;
   }

   public void removeAssoc(String virtual) {
      m_fileAssoc.remove(virtual);
   }

   public void removeAssocColl(String virtual) {
      String col;
      Enumeration e=m_fileAssoc.keys(); 
      while(e.hasMoreElements()) {
         // This is a plain prefix match, so removing "/a" also drops "/a/b" and "/ab".
         if ((col=(String)e.nextElement()).startsWith(virtual)) m_fileAssoc.remove(col);
      }
   }

  public static Object idcVersionInfo(Object arg) {
     return "releaseInfo="+"dev"+",releaseRevision="+"$Rev: 60634 $";
  }

}
