package collections;

import helper.HelperUtils;

import intradoc.common.IdcDateFormat;
import intradoc.data.DataException;
import intradoc.data.FieldInfo;
import intradoc.data.ResultSet;

import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
* Wraps a ResultSet and gives access to the underlying ResultSet. Extra
* columns can be added, existing columns overridden or renamed, further
* ResultSets appended, the number of rows limited and rows filtered.
*/

public class ResultSetWrapper implements ResultSet
{
  /** The main ResultSet that this class is a wrapper around */
  ResultSet		m_basers = null;
  /** The ResultSet that is currently being used */
  ResultSet		m_rs = null;
  /** An internal pointer that is used to recognize where the logical table is pointing */
  int			m_row = 1;
  /** The maximum number of rows that it is possible to include */
  int 			m_maxRows = -1;
  /** The index of the current ResultSet that has been appended */
  int			m_current = 0;

  /** Should we output statements to standard out */
  boolean		m_debug = false;

  /** This is a list of the extra columns that have been added to this ResultSet. Their order is important */
  Vector		m_vExtraColumns = new Vector();
  /** This is a list of columns in this ResultSet that should be overridden */
  Hashtable		m_hOverrodeColumns = new Hashtable();
  /** This is a list of columns that should have their names replaced with another name */
  Properties		m_replaceColumns = new Properties();
  /** This is a reverse list of columns that should have their names replaced with another name */
  Properties		m_replaceColumnsOld = new Properties();
 	
  /** This is a Vector of ResultSets that have been appended to this one */	
  Vector		m_vAppended = new Vector();

  /** The row filter; rows it does not contain are skipped */
  ResultSetRow		m_RSrow = null;

  /** A count of created resultset wrappers to help with debugging */
  static	int	m_count = 0;

  /** Constructor, set the base result set  */
  public		ResultSetWrapper(ResultSet rs)
  {
    // A null set leaves the wrapper without a base; methods that call verifyBase then throw.
    if(rs != null ) 
    {
      m_vAppended.addElement(rs);
      m_basers = rs; 
      m_rs = rs;
      m_rs.first();
    }
  }

  /** Constructor, set the base result set and optional call first */
  public		ResultSetWrapper(ResultSet rs, boolean bFirst)
  {
    if(rs != null) 
    {
      m_vAppended.addElement(rs);
      m_basers = rs; 
      m_rs = rs;
   
      if(bFirst)
        m_rs.first();
    }
  }

  /** return the active result set */
  public ResultSet	 getActive()
  {
    return m_rs;
  }

  /** raise exception if we don't have a base result set */
  public void		verifyBase()
  {
    if(m_basers == null)  throw new RuntimeException("Result set null");
  }

  /** Get a copy of the number of rows */ 
  public int		getNumRows()
  {
    // The count walks the rows through next(), so the maximum-row limit and the filter are
    // applied; the cursor ends on the first row.
    if(first())
    {
      int i = 1;
      while(next())
 	i++;
      first();
      return i;
    }
    return 0;
  }

  /** Get the old column name from the specified column name */
  public String         getOldColumnNameFrom(String col)
  {
    return m_replaceColumnsOld.getProperty(col);  
  }

  /** Set debugging to true */
  public ResultSetWrapper setDebug()
  {
    m_debug = true; 
    return this;
  }

  /** is debugging turned on */
  public boolean        isDebug()
  {
    return m_debug;
  }

  /** Debug Print */
  public void           println(Object obj)
  {
    if (isDebug())
      System.out.println(obj);
  }
  
  /** Add a filter that we can include */
  public void		addFilterRow(ResultSetRow row)
  {
    m_RSrow = row;
  }

  /** get the index of the corresponding row in the current ResultSet */
  public int		getSameIndex(int index)
  {
    verifyBase();
    FieldInfo fi = new FieldInfo();
    m_basers.getIndexFieldInfo(index, fi);
 
    String strName = fi.m_name;
    for(int i = 0; i < m_rs.getNumFields(); i++)
    {
      m_rs.getIndexFieldInfo(i, fi);
      if(fi.m_name.equals(strName))
        return i;
    }
    return -1;
  }
	
  /** Append a ResultSet to this resultset wrapper. Calls first on the result set */
  public void 		appendResultSet(ResultSet rs)
  	 		throws DataException
  {
    if(rs != null && !rs.isEmpty())
    {
      if(m_basers == null)
      {
        m_basers = rs;
        m_rs = rs;
	m_vAppended.addElement(rs);
      }
      else
      {
	// switch date formats for correct date value calculation
        IdcDateFormat idf1 = rs.getDateFormat();
        IdcDateFormat idf2 = m_basers.getDateFormat();
        // Dates in an appended set are converted to the base set's format so they read correctly
        // when mixed. The format is switched when exactly one side is null or both differ.
        if( !(idf1==null && idf2==null) && (idf1 == null && idf2 != null || 
  	    idf1 != null && idf2 == null || !idf1.equals(idf2)) )
        {
          HelperUtils.setDateFormat(HelperUtils.getDataResultSet(rs), idf2);
	}
      
	// Only sets positioned on a row are kept, so next() can count every appended set as holding at
	// least one row.
	if(rs.first())
          m_vAppended.addElement(rs);
      }
    }
    // Every append rewinds the wrapper to the first logical row.
    first();
  }

  /** Set the maximum number of rows */
  public void		setMaxRows(int max)
  {
    m_maxRows = max;
  }

  /** Get the number to max rows */
  public int		getMaxRows()
  {
    return m_maxRows;
  }

  /** Replace a specific column name */
  public void 		updateField(FieldInfo fieldinfo)
  {
    String rep = m_replaceColumns.getProperty(fieldinfo.m_name);
    if(rep != null)
      fieldinfo.m_name = rep; 
  }

  /*** Replace a specific column name */
  public void		replaceColumnName(String orig, String cur)
  {
    // Renaming a column to its own name is ignored so the reverse map never maps a name onto
    // itself.
    if(orig.equals(cur))
      return;
    m_replaceColumns.put(orig, cur);
    m_replaceColumnsOld.put(cur, orig);
    
  }

  

  /** Add a column to the extra columns vector */
  public void		addColumn(Column c)
  {
    c.setWrapper(this); 
    if(m_basers != null)
      c.setDateFormat(m_basers.getDateFormat());
    m_vExtraColumns.addElement(c);

    // Both field-count caches are reset so the next count includes the new column. m_hmFieldNames
    // is not cleared.
    m_nNumBaseFields = -1;
    m_nNumFields = -1;
  }

  /** Add column override for the specifed column field name */
  public void		addColumnOverride(String strColumn, Column c)
  {
    m_hOverrodeColumns.put(strColumn, c);
  }
   
  /** Get the column override for the specified column field name. Return null if none found */
  public Column getOverrodeColumn(String strColumn)
  {
    return (Column)m_hOverrodeColumns.get(strColumn);
  }

  /** get the extra column */
  public Column		getColumn(int index)
  {
    verifyBase();
    // Indices at or above the base field count refer to extra columns; with 5 base fields, index 6
    // is extra column 1. An index past the last extra column returns null.
    int column = index - m_basers.getNumFields();
    if(column < 0)
      throw new RuntimeException("Less that zero");
    if(column >= m_vExtraColumns.size())
	return null;
    return (Column)m_vExtraColumns.elementAt(column);
  }

  /** Cache the number of fields of the base result set */
  int 			m_nNumBaseFields = -1; 

  /** Is the passed in field name from the base result set or the field name to a column */
  public boolean	isExtraColumn(int index)
  {
    if(m_nNumBaseFields == -1)
    {
      verifyBase();
      m_nNumBaseFields = m_basers.getNumFields();
    }

    return ( m_nNumBaseFields <= index );
  }

  /**
   * Return whether the base result set is mutable.
   * @return false if there is no base result set
   */
  public boolean isMutable()
  {
    if(m_basers == null)
        return false;
    return m_basers.isMutable();
  }

  /**
   * Return whether the base result set can take raw objects as values.
   * @return false if there is no base result set
   */
  public boolean   hasRawObjects()
  {
    if (m_basers == null)
        return false;
    return m_basers.hasRawObjects();
  }

  /** Cache the number of fields, including added columns */
  int 			m_nNumFields = -1 ;
  /** Get the number of fields we are working with. This includes added columns */
  public int		getNumFields()
  {
    if(m_basers == null)
      return 0;
    if(m_nNumFields == -1)
      m_nNumFields  = m_basers.getNumFields() + m_vExtraColumns.size(); 
    return m_nNumFields;
  }
 
  /** Return true if there are no rows in the underlying data source */
  public boolean	isEmpty() 
  {
    // Any appended set makes the wrapper non-empty, since appendResultSet adds only sets that have
    // rows.
    if(m_vAppended.size() > 1)
      return false;
 
    if(m_rs == null)
      return true; 
    // false if there are rows positioned correctly
    if( m_row == 1 && !isRowPresent())
      return true;
 
    return m_rs.isEmpty();
  }

  /** is a row here to get a value */
  public boolean	isRowPresent()
  {
    if( getMaxRows() != -1 && 
	m_row > getMaxRows() )
    {
      return false;
    }
    // If more appended sets remain after the current one, a row is treated as present even when
    // the current set is exhausted.
    if( (m_vAppended.size() - 1) > m_current ) 
      return true;

    if(m_rs == null) 
      return false;
    
    return m_rs.isRowPresent();
  }

  /** Cache of field names by index */
  Map m_hmFieldNames = new HashMap();

  /** get a field name */
  public String getFieldName(int index)
  {
    String strFieldName = (String)m_hmFieldNames.get(new Integer(index));
    if(strFieldName == null)
    {
      verifyBase();
      if(isExtraColumn(index))
      {
        Column c = getColumn(index);
        if(c == null)
        {
          strFieldName = m_basers.getFieldName(m_basers.getNumFields());
        }
	else
	{
          strFieldName = c.getName();
	}
      }
      else
      {
        strFieldName = m_basers.getFieldName(index);

	Column c = getOverrodeColumn(strFieldName);
	if( c != null )
	  strFieldName = c.getName();
      }

      // Replaced names are returned without caching, so the replacement map is consulted on every
      // call for those indices.
      String rep = m_replaceColumns.getProperty(strFieldName);
      if(rep!= null)
      {
	return rep;
      }
      m_hmFieldNames.put(new Integer(index), strFieldName);
    }
    return strFieldName;
  }

  /** get the field information */
  public boolean 	getFieldInfo(String fieldName, FieldInfo fieldInfo)
  {
    verifyBase();
   
    boolean bFound = false;
    for(int i = 0; i < m_vExtraColumns.size() ; i++)
    {
      Column c = getColumn(m_basers.getNumFields() + i);
      if(fieldName.equals(c.getName()))
      {
        c.getField(m_basers,fieldInfo);
        // Extra column indices follow the base fields, matching the numbering used by getColumn.
        fieldInfo.m_index = i + m_basers.getNumFields();
	bFound = true;
	break;
      }
    }

    if(!bFound)
    {
      Column c = getOverrodeColumn(fieldName);
      if( c != null )
      {
	c.getField(m_basers,fieldInfo);
	bFound = true;
      }
      else
      {
        // A new name is translated back to its original because the base set only knows the
        // original.
        String fieldName2 = getOldColumnNameFrom(fieldName);
        
        // if the name replaced another one, look up the original name
        if( fieldName2 != null)
          fieldName = fieldName2;
    
        bFound = m_basers.getFieldInfo(fieldName, fieldInfo);
      }
    }
 
    if(bFound)
      updateField(fieldInfo);
    return bFound;
  }

  /** get the field information */
  public void 		getIndexFieldInfo(int index, FieldInfo fieldInfo)
  { 
    verifyBase();

    if(isExtraColumn(index))
    {
      Column c = getColumn(index);
      if(c == null)
      {
        m_basers.getIndexFieldInfo(m_basers.getNumFields(), fieldInfo);
      }
      else
      {
        c.getField(m_basers,fieldInfo);
        fieldInfo.m_index = index;
      }
    }
    else
    {
      String field = m_basers.getFieldName(index);
      Column c = getOverrodeColumn(field);
      if( c != null )
      {
	c.getField(m_basers,fieldInfo);
      }
      else
      {
	m_basers.getIndexFieldInfo(index, fieldInfo);
      }
    } 
    updateField(fieldInfo);
  }

  /**
   * Get the data of the field specified in the index.
   *
   * @param index index of field.
   * @return  string contained in the field.
   */

  public String 	getStringValue(int index)
  {
    if(isExtraColumn(index))
    {
      Column c = getColumn(index);
      if(c == null)
      {
	return m_rs.getStringValue(m_rs.getNumFields());
      }
      return c.getStringValue(m_rs, m_row);
    }
    verifyBase();
    // Get a potential override column
    Column c = getOverrodeColumn(m_basers.getFieldName(index));
    if( c != null )
      return c.getStringValue(m_rs,m_row);

    // After next() has moved into an appended set, column positions can differ from the base set.
    // The value is looked up by the base field name, and a missing field or null value gives "".
    if(m_rs != m_basers)
    {
      int i = getSameIndex(index);
      if(i >= 0) 
      {
        String str = m_rs.getStringValue(i);
        if(str == null)
          return "";
        return str;
      }
      else
      {
        // row does not have this field
        return "";
      }      
    }
    else
      return m_rs.getStringValue(index);
  }
	
  /** get a date out of the sql source */
  public Date		getDateValue(int index)
  { 
    if(isExtraColumn(index))
    {
      Column c = getColumn(index);
    
      if(c == null)
        return m_rs.getDateValue(m_rs.getNumFields());
      return c.getDateValue(m_rs, m_row);
    }	
 
    verifyBase();
 
    // Get a potential override column
    String field = m_basers.getFieldName(index);
    Column c = getOverrodeColumn(field);
    if( c != null )
      return c.getDateValue(m_rs,m_row);
    
    // Same mapping as for strings, but a field missing from the appended set yields the current
    // time rather than an empty value.
    if(m_rs != m_basers)
    {
      // have to map to the correct column in the new result set. 
      int i = getSameIndex(index);
      if(i >= 0) 
	return m_rs.getDateValue(i);
      else
	return new Date();
    }
  
    return m_rs.getDateValue(index);
  }
	
  /** Set the result set date format */
  public void		setDateFormat(IdcDateFormat fmt)
  {
  
    verifyBase();
    // set the data format for the extra columns
    for(int i = 0; i < m_vExtraColumns.size(); i++)
    {
      Column c = getColumn(i + m_basers.getNumFields());
      c.setDateFormat(fmt);
    }
    // set the dataformat for the overrode columns
    Enumeration e = m_hOverrodeColumns.keys();
    while(e.hasMoreElements())
    {
      String key = (String)e.nextElement();
      Column c = (Column)m_hOverrodeColumns.get(key);
      c.setDateFormat(fmt);
    }
    // set the data format of the current result set
    m_rs.setDateFormat(fmt);
  }

  /** Get the result set date format  */
  public IdcDateFormat	getDateFormat()
  {
    if(m_rs == null)
      return null;
    return m_rs.getDateFormat();
  }

  /** skip over rows */
  public int		skip(int nSkip)
  {
    // Returns the number of rows actually moved, which is less than nSkip when the rows run out.
    for(int i = 0; i < nSkip; i++)
    {
      boolean bRet = next();
      if(!bRet)
        return i;
    }
    return nSkip;
  }

  /**
   * Move to the next row in the result set.
   * @return true if a row containing data.
   */


  public boolean	next()
  {
    // m_row is bumped before any check, so once the maximum is reached every further call keeps
    // raising it and returns false.
    m_row++;

    if( getMaxRows() != -1 && 
	m_row > getMaxRows() )
    {
      return false; 
    }

    boolean ret = false;
    if(m_rs != null)
      ret = m_rs.next();
 
    if(!ret && (m_vAppended.size() -1) > m_current) 
    {
      ret = true;
      m_current++;

      // Moving to the next appended ResultSet counts as a row only because appendResultSet adds a
      // set only when first() succeeded on it. The new set is then rewound so its first row is
      // current.
      m_rs = (ResultSet)m_vAppended.elementAt(m_current);
      m_rs.first();     
    }

    // Rows rejected by the filter are skipped by recursing, so a long run of rejected rows deepens
    // the stack by one frame per row. m_row still counts each skipped row against the maximum.
    if(ret && m_RSrow != null && !m_RSrow.contains(this))
    {
      return next();
    }

	 return ret;
  }

  /** Return the index of the appended ResultSet that is being used */
  public int getCurrentRow()
  {
    return m_current;
  }

  /**
   * Move to the first row in the result set.
   * @return true if a row containing data.
   */
  public boolean		first()
  {
    m_row = 1;
    // reset the currentRow to the start
    m_current = 0;
    boolean bRet = false;
  
    // set the result set to be the original
    m_rs = m_basers;

    if(m_rs != null)
      bRet = m_rs.first();
 
    // When the base set has no rows but others were appended, next() moves on to the first
    // appended set, whose first row is then row 1. The first row of the base set is not run
    // through the filter on this path.
    if(!bRet && m_vAppended.size() > 1) 
    {
      m_row = 0;
      bRet = next();
    }
    else if(bRet && m_RSrow != null && !m_RSrow.contains(this))
    {
      bRet = next();
    }
    return bRet;
  }
	
  // close all of the internals of all of the resultsets
  public void 		closeInternals()
  {
    for(int i = 0; i < m_vAppended.size(); i++)
    {
      ((ResultSet)m_vAppended.elementAt(i)).closeInternals();
    }   
  }

  /** print the field information, for testing */
  public void displayFields()
  {
 
    FieldInfo fi2 = new FieldInfo();

    getFieldInfo("dRead",fi2);
    System.out.println(fi2.m_name + " " +  fi2.m_index);
    getIndexFieldInfo(fi2.m_index, fi2);
    System.out.println(fi2.m_name + " " +  fi2.m_index);
    
    System.out.println(getFieldName(fi2.m_index) + " " +  fi2.m_index);
    System.out.println(getNumFields());

    for(int i = 0; i < getNumFields(); i++)
    {
      FieldInfo fi = new FieldInfo();
      getIndexFieldInfo(i, fi);
      System.out.println(fi.m_index + " " +  fi.m_name);
    	
    }
    return;
  }
	
    public int getFieldInfoIndex(String fieldName)
    {
        return -1;
    }
    
    public boolean canRenameFields()
    {
        return false;
    }
    
    public boolean renameField(String from, String to)
    {
        return false;
    }


      /** get the date value */ 
  public Date getDateValueByName(String str)
  {
    FieldInfo fi = new FieldInfo();
    getFieldInfo(str, fi);
    if(fi.m_index < 0)
    { 
      return null;
    }
    else
      return getDateValue(fi.m_index);
  }
	
  /** get the string value using the field name */
  public String getStringValueByName(String str)
  {
    FieldInfo fi = new FieldInfo();
    getFieldInfo(str, fi);
    if(fi.m_index < 0)
    {
      return null;
    }
    else
      return getStringValue(fi.m_index);
  }

  /** Return the version information of this class */
  public static Object idcVersionInfo(Object revision)
  {
  	return "releaseInfo=dev,releaseRevision=$Rev: 64530 $";
  }
}
