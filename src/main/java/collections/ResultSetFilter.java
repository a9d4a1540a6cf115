package collections;

import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.FieldInfo;
import intradoc.data.ResultSet;
import intradoc.data.ResultSetUtils;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/******************************************************************************
 * Generates a ResultSet from an input ResultSet
 *****************************************************************************/
public class ResultSetFilter
{
	/**************************************************************************
	* Create a ResultSet from the input ResultSet
	* 
	* @param rs the input ResultSet
	* @param index						the name of the index column
	* @param id							the name of the column containing the id
 	*************************************************************************/
	public ResultSetFilter(ResultSet rs,String index,String id)
	{
		// The filter works on its own copy of the input, so rows are read from m_rs, not from rs.
		m_rs.copy(rs);
		m_index = index;
		m_id = id;
	}
	
	/**************************************************************************
	* filter the ResultSet
	* 
	* @param match						the binder containing the fields for which to search
	* @param nomatches					binders whose matching rows are excluded
	* @return new filtered ResultSet
 	*************************************************************************/
	public ResultSet filter(DataBinder match,DataBinder[] nomatches)
	throws DataException
	{
		try
		{
			// get the column names & indexs
			String strIndex = getIndex();
			String strID = getID();
			// The index column must exist, or a DataException is thrown before any rows are read.
			int nIndex = ResultSetUtils.getIndexMustExist(m_rs,strIndex);

			// create a Hashtable keyed by index value, holding the chosen row for each
			Hashtable ht = new Hashtable();
			
			// now walk the ResultSet and compile
			if(m_rs.first())
			{
				// A row is kept when it matches "match" (or match is null) and none of the nomatch
				// binders; a null entry in nomatches throws.
				do
				{
					// check each binder
					if(match == null || match(m_rs,match))
					{
						// assume match
						boolean bFound = true;
						
						// look for any nomatch
						if(nomatches != null)
						{
							for(int i=0;i<nomatches.length;i++)
							{
								if(match(m_rs,nomatches[i]))
								{
									// found a nomatch - stop
									bFound = false;
									break;
								}
							}
						}
						
						// only do if we found a match and no nomatch
						if(bFound == true)
						{
							// get the index
							String strValue = m_rs.getStringValue(nIndex);

							// see if it is in the hashtable
							Index row = (Index)ht.get(strValue);
							
							// get the id
							String objID1 = ResultSetUtils.getValue(m_rs,strID);
							Index row2 = new Index(objID1,m_rs.getCurrentRow());

							// if not in hashtable then add
							if(row == null)
							{
								ht.put(strValue,row2);
							}
							else
							{	
								// else replace if the id is larger
								String objID2 = row.getObject();
								// Only one row is kept per index value: the one with the largest
								// id, compared as an integer. On equal ids the first row seen
								// stays. A non-numeric id throws, which surfaces as a
								// DataException.
								if(compare(objID1,objID2) == true)
									ht.put(strValue,row2);	
							}
						}
					}
					
				}while(m_rs.next());
			}

			// now add back all object refs to new ResultSet
			DataResultSet drs = new DataResultSet();
			drs.copyFieldInfo(m_rs);
			
			// now mark the correct rows and copy them in their input order
			boolean[] kept = new boolean[m_rs.getNumRows()];
			Enumeration e = ht.elements();
			while(e.hasMoreElements())
			{
				Index row = (Index)e.nextElement();
				kept[row.getRow()] = true;
			}
			for(int i=0;i<kept.length;i++)
			{
				if(kept[i])
					drs.addRow(m_rs.getRowValues(i));
			}
			
			return drs;
		}
		catch(Exception e)
		{
			// Every failure is rethrown as a DataException, with the original error kept as its
			// cause.
			throw (DataException) new DataException(e.getMessage()).initCause(e);
		}
	}
	 
	/**************************************************************************
	* See if a row matches the binder
	* 
	* @param rs the target ResultSet
	* @param binder binder to match
	* @return true or false
 	*************************************************************************/
	public boolean match(ResultSet rs,DataBinder binder)
	throws DataException
	{
		try
		{
			// get all props
			Enumeration e = binder.getLocalData().keys();
			while(e.hasMoreElements())
			{
				String strKey = (String)e.nextElement();
				
				// get from resultset
				FieldInfo fi = new FieldInfo();
				// Fields are looked up in m_rs, not in the rs argument, so rs is not used for the
				// lookup.
				m_rs.getFieldInfo(strKey,fi);
				
				// A binder key that is not a column fails the whole filter rather than just
				// skipping the row.
				if(fi.m_index == -1)
					throw new DataException("Unable to find field " + strKey);
				
				if(fi.m_type == FieldInfo.DATE)
				{
					// For date fields, the binder text is parsed with the binder's locale format
					// when local localization is on, and with its base format otherwise. The two
					// dates must be equal.
					Date date = m_rs.getDateValue(fi.m_index);
					
					String strDate = binder.get(strKey);
					
					// parse as date
					Date binderDate = null;
					if(binder.m_checkLocalLocalization == true && binder.m_localeDateFormat != null)
						binderDate = binder.m_localeDateFormat.parseDate(strDate,null,null);
					else
						binderDate = binder.m_blDateFormat.parseDate(strDate,null,null);
					
					// compare
					if(binderDate.equals(date) == false)
						return false;
				}
				else
				{	
					String str = m_rs.getStringValue(fi.m_index);
					String strValue = binder.get(strKey);
					// Other fields are compared as text, ignoring case.
					if(strValue.equalsIgnoreCase(str) == false)
						return false;
				}
			}
			
			return true;
		}
		catch(Exception e)
		{
			throw (DataException) new DataException(e.getMessage()).initCause(e);
		}
	}
	 
	/**************************************************************************
	* get the index column
	* 
	* @return the index column name
 	*************************************************************************/
	public String getIndex()
	{
		return m_index;
	}
	 
	/**************************************************************************
	* get the ID column
	* 
	* @return the id column name
 	*************************************************************************/
	public String getID()
	{
		return m_id;
	}
	
	/**************************************************************************
	* see what is bigger
	* 
	* @param obj1	first object
	* @param obj2	second object
	* @return   true or false
 	*************************************************************************/

	boolean compare(Object obj1,Object obj2)
	{
		// Returns true only when obj1 is strictly greater; both must parse as int strings.
		return Integer.valueOf((String)obj1).intValue() > Integer.valueOf((String)obj2).intValue();
	}

	/**************************************************************************
	*  save the index for each object
 	*************************************************************************/
	class Index
	{
		/**********************************************************************
		* constructor
		* 
		* @param obj 	the object
		* @param row	the row
	 	*********************************************************************/
		public Index(String obj,int row)
		{
			m_obj = obj;
			m_row = row;
		}
		
		/**********************************************************************
		* get the object
		* 
		* @return 	the object
	 	*********************************************************************/
		public String getObject()
		{
			return m_obj;
		}
		
		/**********************************************************************
		* get the row
		* 
		* @return 	the row
	 	*********************************************************************/
		public int getRow()
		{
			return m_row;
		}

		// members...
		String m_obj;
		int    m_row;
	}
	
	// members...
	DataResultSet   m_rs = new DataResultSet();
	String			m_index;
	String			m_id;
	// version info...
	public static Object idcVersionInfo(Object pObject)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 63625 $";
	}
	
}
