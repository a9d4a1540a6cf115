package collections;

import intradoc.data.DataResultSet;
import intradoc.data.ResultSet;
import intradoc.data.ResultSetUtils;
import intradoc.shared.UserData;

// This class is used to keep track of parent/child relationships between
// collection and/or files.
public class CollectionLink
  {
      /* ID of this link. Must be unique */
      int     m_nLinkID;

      /* if this link is a file this is the collection it belongs to */
      int     m_nParentID;

      /* name of link */
      String  m_strName;

      /* Owner of this link */
      String  m_strOwner;

      /* ID of item which is linked */
      int     m_nItemID;

      /* type of document collection/file */
      int     m_nType;

      /* m_rs is just a holder of resultset information; it is not updated.
         it's initialized to contain the information from the resultset. */
      DataResultSet m_rs;

  public CollectionLink(ResultSet rs)
  {
    // The constructor copies only the current row of rs into m_rs, so later moves of rs do not
    // change this link. Integer.valueOf throws NumberFormatException if dLinkID,
    // dLinkCollectionID, dLinkItemID or dLinkType is empty or not numeric.
    m_rs       = CollectionHelper.getRow(rs);
    
    /* ID of this link. Must be unique */
    m_nLinkID  = Integer.valueOf(ResultSetUtils.getValue(m_rs, "dLinkID")).intValue();

    /* the parent of this link */
    m_nParentID = Integer.valueOf(ResultSetUtils.getValue(m_rs, "dLinkCollectionID")).intValue();

    /* the id of the item which is referenced through the link */
    m_nItemID = Integer.valueOf(ResultSetUtils.getValue(m_rs, "dLinkItemID")).intValue();

    /* name of link */
    m_strName = ResultSetUtils.getValue(m_rs, "dLinkName");

    /* Owner of link */
    m_strOwner = ResultSetUtils.getValue(m_rs, "dLinkOwner");

    /* type of link (file/collection) */
    m_nType = Integer.valueOf(ResultSetUtils.getValue(m_rs, "dLinkType")).intValue();
  }

  /* returns id of actual link */
  public int getLinkID() { return m_nLinkID; }

  /* returns id of parent collection where this link is located at */
  public int getParentID() { return m_nParentID; }

  /* returns name of this link */
  public String getName() { return m_strName; }

  /* returns id of the item that is linked */
  public int getItemID() { return m_nItemID; }

  /* returns owner of link */
  public String getOwner() { return m_strOwner; }

  /* returns type of link - collection or file */
  public int getType() { return m_nType; }

  /* return resultset describing this link and its security attributes */
  public ResultSet
    getSecureResultSet(CollectionAdminHandler cd, boolean bNoLock)
  {
    // The second argument is passed as true, and bNoLock is handed on unchanged; the returned
    // result set is the one the permission checks read.
    ResultSet rs  = cd.addSecurity(m_rs, true, bNoLock);
      
    return rs;
  }

  /* returns resultset for this CollectionLink */
  public ResultSet
    getSecureResultSet(CollectionAdminHandler cd)
  {
    return cd.addSecurity(m_rs, true);
  }

  /* returns true if current user has read permission on collection
           through this link */
  public boolean canRead(CollectionAdminHandler cd)
  {
    // Each permission check builds a fresh secured result set with bNoLock false, so every call
    // goes back through addSecurity.
    UserData ud  = cd.getService().getUserData();
    ResultSet rs = getSecureResultSet(cd, false);
    
    // Read is granted when dRead is anything but the string "0", or when the link owner equals the
    // current user name. The owner therefore always passes, whatever the security flags say.
    return
      (!ResultSetUtils.getValue(rs, "dRead").equals("0") ||
       ResultSetUtils.getValue(rs, "dLinkOwner").equals(ud.m_name));
  }

  /* returns true if current user has write permission on collection
           through this link */
  public boolean canWrite(CollectionAdminHandler cd)
  {
    UserData ud  = cd.getService().getUserData();
    ResultSet rs = getSecureResultSet(cd, false);
    
    // Same rule as canRead, applied to dWrite: any value other than "0", or ownership of the link,
    // grants write.
    return
      (!ResultSetUtils.getValue(rs, "dWrite").equals("0") ||
       ResultSetUtils.getValue(rs, "dLinkOwner").equals(ud.m_name));
  }

  /* returns true if current user has delete permission on collection
           through this link */
  public boolean canDelete(CollectionAdminHandler cd)
  {
    UserData ud  = cd.getService().getUserData();
    ResultSet rs = getSecureResultSet(cd, false);
    // Same rule applied to dDelete: the owner can always delete through this link.
    return
      (!ResultSetUtils.getValue(rs, "dDelete").equals("0") ||
       ResultSetUtils.getValue(rs, "dLinkOwner").equals(ud.m_name));
  }

  /* returns true if current user has administrator rights on collection
           through this link */
  public boolean canAdmin(CollectionAdminHandler cd)
  {
    UserData ud  = cd.getService().getUserData();
    ResultSet rs = getSecureResultSet(cd, false);
    // Same rule applied to dAdmin: the owner is always treated as having admin rights through this
    // link.
    return
      (!ResultSetUtils.getValue(rs, "dAdmin").equals("0") ||
       ResultSetUtils.getValue(rs, "dLinkOwner").equals(ud.m_name));
  }

  public static Object idcVersionInfo (Object revList)
  {
    return "releaseInfo="+"dev"+",releaseRevision=$Rev: 60641 $";
  }
};
