package collections;

import intradoc.data.DataResultSet;
import intradoc.data.FieldInfo;
import intradoc.data.ResultSet;

import java.util.Vector;

/**
 * A fixed-width row of values laid out like the columns of m_rs. Every cell starts as "".
 */
class Row
{
  DataResultSet m_rs;
  Vector row;

  public Row(DataResultSet rs)
  {
    m_rs = rs;

    row = new Vector(m_rs.getNumFields());
 
    for(int i = 0; i < m_rs.getNumFields(); i++)
    {
      row.addElement("");
    }
  }

  /** Copy the current row of the given result set into this row */
  public void set(ResultSet rs)
  {
    for(int i = 0; i < rs.getNumFields(); i++)
    {
      FieldInfo fi = new FieldInfo();
      rs.getIndexFieldInfo(i, fi); 
      String value = rs.getStringValue(i);
      set(fi.m_name, value);
    } 
  } 

  /** Set an arbitrary value into this row */
  public void set(String field, Object obj)
  {
    int i;
    boolean bFound = false;
    // A field name not present in m_rs is silently ignored, so only matching columns get copied.
    for(i = 0; i < m_rs.getNumFields(); i++)
    {
      FieldInfo fi = new FieldInfo();
      m_rs.getIndexFieldInfo(i, fi);      

      if(fi.m_name.equals(field))
      {
        bFound = true;
        break;
      }
    }
    if(bFound)
      row.setElementAt(obj,i);
  }

  /** Get the vector in the row */
  public Vector getVector()
  {
      return row;
  }

   /** Return the version information of this class */
   public static Object idcVersionInfo(Object revision)
   {
   	return "releaseInfo=dev,releaseRevision=$Rev: 62819 $";
   }

 
}
