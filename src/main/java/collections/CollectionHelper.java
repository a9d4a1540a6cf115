/*
 * Static helpers for a content-server collections (folder) feature: building a full-text query
 * restricted to a folder and all its subfolders, converting between Properties, DataBinder and
 * result sets, sorting result set rows, escaping text for XML, and asking which database backs the
 * server. A static initializer creates one JdbcManager from the "SystemDatabase" provider and
 * caches whether it reports Tamino; the isXxx database checks and getJdbcManager all read that
 * shared state. The database checks first ask isJDBC, from the "IsJdbc" environment flag, and
 * return false without touching the manager when it is off. Sorting works in two ways:
 * sortResultSet sorts a whole DataResultSet through an IdcComparator, while putInList inserts one
 * row at a time into a Vector kept in order.
 */
package collections;

import intradoc.common.IdcComparator;
import intradoc.common.IdcDateFormat;
import intradoc.common.LocaleResources;
import intradoc.common.LocaleUtils;
import intradoc.common.ServiceException;
import intradoc.common.Sort;
import intradoc.common.SystemUtils;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.FieldInfo;
import intradoc.data.ResultSet;
import intradoc.data.ResultSetUtils;
import intradoc.data.Workspace;
import intradoc.jdbc.JdbcManager;
import intradoc.provider.Provider;
import intradoc.provider.Providers;
import intradoc.server.PageMerger;
import intradoc.server.Service;
import intradoc.shared.SharedObjects;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

public class CollectionHelper
{
		/**
		 * Shared manager built once in the static initializer; it is the object every JDBC-backed
		 * check delegates to.
		 */
		static JdbcManager		m_jdbcmanager;
		/**
		 * Cached Tamino answer, read by isTamino and isCase; it stays false unless the manager has
		 * an isTamino method that returns true.
		 */
		static boolean			m_bTamino;
		/**
		 * Runs once on class load. If init fails the cause is wrapped in a RuntimeException, so
		 * class initialization fails and later use of the class raises an error instead of working
		 * without a manager.
		 */
		static
		{
				Provider pd = Providers.getProvider("SystemDatabase");
				m_jdbcmanager = new JdbcManager();
				try
				{
					  m_jdbcmanager.init(pd);
				}
				catch (Exception e)
				{
					  m_jdbcmanager = null;
					  throw (RuntimeException) new RuntimeException().initCause(e);
				}

				// isTamino is only present on some JdbcManager versions
				m_bTamino = false;
				// getMethod throws NoSuchMethodException when the method is absent rather than
				// returning null, so the empty catch is the path that leaves the flag false.
				try
				{
					Class c = getJdbcManager().getClass();
					Method isTamino = c.getMethod("isTamino", new Class[0]);
					if (isTamino != null)
					{
						m_bTamino = getJdbcManager().isTamino();
					}
				}
				catch (Exception e)  { }
		}

        /**
         * Returns null when the binder value named strName is missing, empty, "-1" or not a whole
         * number; otherwise returns the binder's local QueryText joined by <AND> to an <OR> chain
         * of xCollectionID clauses, one per folder in the subtree. For example, folder 5 with
         * child 7 and QueryText "foo" gives something like foo <AND> ( xCollectionID = `5` <OR>
         * xCollectionID = `7` ), with the clause order following HashSet iteration.
         */
        public static String getQueryTextWithSubfolderCondition(String strName, Service service,
			  Workspace ws, DataBinder db) throws DataException
        {
                /* determine if recursive search to include subfolders, was request ... */

                String strCollectionID = db.getAllowMissing(strName);

                /* if searching in top level, no specific collection ... */

                if ( (strCollectionID == null) ||
                     (strCollectionID.length() == 0) ||
                     (strCollectionID.equals("-1")) )
                {
                        return null;
                }

                /* collection ids are numeric; anything else must not reach the SQL ... */

                try
                {
                        // The id is spliced straight into the SQL text in accumulateAllSubFolders,
                        // so only a value that parses as a long goes on.
                        Long.parseLong(strCollectionID);
                }
                catch (NumberFormatException e)
                {
                        return null;
                }

                /* query for obtaining all subfolders of a given folder ... */

                String childFolderQuery = "SELECT dCollectionID FROM Collections WHERE dParentCollectionID=";

                /* accumulate ALL folders from parent to last leaf child ... */

                HashSet allSubFolders = new HashSet();

                // The set always gets at least the starting id, so the loop below runs at least
                // once and subfolder_condition is non-null when used.
                accumulateAllSubFolders(childFolderQuery, strCollectionID, allSubFolders, ws);

                /* generate subfolder condition ... */

                String subfolderClause = "xCollectionID = `";
                StringBuffer subfolder_condition = null;

                for (Iterator i = allSubFolders.iterator(); i.hasNext();)
                {
                        // On the first pass a new buffer is made with no separator; each later
                        // pass appends " <OR> " before the next clause.
                        subfolder_condition = subfolder_condition == null ?
                                                new StringBuffer() :
                                                subfolder_condition.append(" <OR> ");
                        subfolder_condition.append(subfolderClause);
                        subfolder_condition.append( (String) i.next() );
                        subfolder_condition.append("`");
                }

                /* make new query text using full-text condition AND subfolder condition ... */

                String queryText = db.getLocal("QueryText");
                // With no existing query text the result is just the parenthesised folder
                // condition, with no leading <AND>.
                if (queryText != null && queryText.length() > 0)
                {
                    queryText = queryText + " <AND> ";
                }
                else
                {
                    queryText = "";
                }

                queryText = queryText + "( " + subfolder_condition.toString() + " )";

                return queryText;
        }

        /**
         * Depth-first walk of the folder tree: adds the given id, runs one query for its direct
         * children, then recurses on each child, so one query is issued per folder visited. The
         * HashSet keeps each id once.
         */
        protected static void accumulateAllSubFolders(String childFolderQuery, String parentCollectionID,
                HashSet allSubFolders, Workspace ws) throws DataException
        {
                /* add parent collection to the list of all subfolders ... */

                allSubFolders.add(parentCollectionID);

                /* generate full query text, by appending parent collection id ... */

                ResultSet rs = ws.createResultSetSQL(childFolderQuery + parentCollectionID);

                /* iterate subfolders ... */

                if ((rs != null) && rs.first())
                {
                        /* accumulate children folders first ... */

                        ArrayList children = new ArrayList();

                        // Child ids are read into a list and the result set is closed before any
                        // recursion, so no result set stays open while the nested queries run.
                        do
                        {
                                children.add( rs.getStringValue(0) );
                        }
                        while (rs.next());

                        rs.closeInternals();

                        for (Iterator i = children.iterator(); i.hasNext();)
                        {
                                accumulateAllSubFolders(childFolderQuery, (String) i.next(), allSubFolders, ws);
                        }
                }
                else if (rs != null)
                {
                        // An empty but non-null result still has its internals closed.
                        rs.closeInternals();
                }
        }


	/**
	 * True only on a JDBC database that is not Tamino; any exception from the checks is treated as
	 * false.
	 */
	public static boolean isCase()
	{
	    try
		{
			return !isAccess() && !isTamino();
		}
		catch(Exception e)
		{
			return false;
		}
	}

	/**
	 * Any server not flagged as JDBC counts as Access here.
	 */
	public static boolean isAccess() throws ServiceException, DataException
	{
		return !isJDBC();
	}
    public static String getUniqueContentMeta()
	{
        return "dRevClassID";
    }

    public static String getUniqueContentMetaTable()
	{
        // Gives the column qualified by its table, "Revisions.dRevClassID".
        return "Revisions." + getUniqueContentMeta();
    }

	/**
	 * Each element must be a ResultSet; its current dCollectionName is prefixed with "/". Two
	 * elements named A and B give "/A/B"; an empty vector gives "".
	 */
	public static String getSlashSeperatedString(Vector vector)
	{
		String path = "";
		for(int i = 0; i < vector.size(); i++)
        {
			path = path + "/" + ResultSetUtils.getValue((ResultSet)vector.elementAt(i), "dCollectionName");
        }

		return path;
	}
	/**
	 * Takes the text before the first dot of the product version and parses it, so "11.1.1" gives
	 * 11; text that is not a whole number there throws NumberFormatException.
	 */
	public static int getSignificantVersion()
	{
		String strProductVersionInfo = SystemUtils.getProductVersionInfo();
		int nIndex = strProductVersionInfo.indexOf(".");
		if (nIndex != -1)
		{
			strProductVersionInfo = strProductVersionInfo.substring(0, nIndex);
		}
		return Integer.valueOf(strProductVersionInfo).intValue();
	}

	/**
	 * Splits on both '/' and '\' and drops empty parts, so "/a\b//c" gives [a, b, c]. Null or
	 * empty input returns null, not an empty vector.
	 */
	public static Vector getSlashSeparatedList(String text)
	{
		Vector list = new Vector();
		if(text == null || text.length() == 0)
	    {
			return null;
        }

		while(true)
		{
			int index = text.indexOf('/');
			int backslashIndex = text.indexOf('\\');
			// Picks whichever separator comes first; when only one kind is present that one is
			// used.
			if(index == -1)
            {
				index = backslashIndex;
            } else
			if(backslashIndex != -1 && backslashIndex < index)
            {
				index = backslashIndex;
            }
			if(index == -1)
		    {
				if(text.length() != 0)
                {
					list.addElement(text);
                }
				break;
		    }
			String part = text.substring(0, index);
			// A separator at position 0 yields an empty part, which is skipped; this is what drops
			// leading and doubled separators.
			if(index != 0)
            {
				list.addElement(part);
            }
			text = text.substring(index + 1);
		}

		return list;

	}
    /**
     * One row per property with columns key and value; propertyNames also walks any default
     * properties, so those become rows too.
     */
    public static DataResultSet propertiesToResultSet(Properties p)
	{
		String[] fields = {"key", "value"};
		DataResultSet drs = new DataResultSet(fields);
		Enumeration e = p.propertyNames();
		while(e.hasMoreElements()){
			Vector row = new Vector();
			String key = (String)e.nextElement();
			String value = p.getProperty(key);
			row.addElement(key);
			row.addElement(value);
			drs.addRow(row);
		}
		return drs;
	}
    /**
     * Reads the first column as key and the second as value for every row, moving the cursor from
     * the first row to the end; a null or empty set gives an empty Properties.
     */
    public static Properties resultsetToProperties(ResultSet rs)
	{
		Properties p = new Properties();
		if(rs == null || rs.isEmpty())
	       {
            return p;
           }
		rs.first();
		do
		{
			String key = rs.getStringValue(0);
			String value = rs.getStringValue(1);
			p.put(key, value);
		}while(rs.next());
		return p;
	}

	/**
	 * Copies only keys that start with prefix, with the prefix cut off, so prefix "x" and key
	 * "xName" give "Name". keys() does not include defaults.
	 */
	public static Properties getPrefixedProperties(String prefix, Properties props){
		Properties p = new Properties();
		Enumeration e = props.keys();
		while(e.hasMoreElements()){
			String key = (String)e.nextElement();

			if(key.startsWith(prefix))
				p.put(key.substring(prefix.length()),props.get(key));
		}
		return p;
	}
	/**
	 * Builds a one-row copy of the current row only; DATE columns keep their Date objects and all
	 * others are read as strings.
	 */
	public static DataResultSet createResultSetOnRow(ResultSet rs)
	{
		DataResultSet drs = new DataResultSet();
		drs.copyFieldInfo(rs);
		Vector row = new Vector();
		for(int i = 0 ; i < rs.getNumFields(); i++){
				FieldInfo fi = new FieldInfo();
				rs.getIndexFieldInfo(i, fi);
				if(fi.m_type == FieldInfo.DATE)
				{
					row.addElement(rs.getDateValue(i));

				}
				else
				{
					row.addElement(rs.getStringValue(i));
				}
		}
		drs.addRow(row);
		return drs;

	}
    /**
     * Like createResultSetOnRow, but every column, dates included, is read as a string.
     */
    public static DataResultSet getRow(ResultSet rs)
	{
		DataResultSet drs = new DataResultSet();
		drs.copyFieldInfo(rs);
		Vector row = new Vector();
		for(int i = 0 ; i < rs.getNumFields(); i++){
				FieldInfo fi = new FieldInfo();
				rs.getIndexFieldInfo(i, fi);
				row.addElement(rs.getStringValue(i));
		}
		drs.addRow(row);
		return drs;
	}

    /**
     * Exact, case-sensitive match on field names.
     */
    public static boolean doesColumnExist(ResultSet rs, String column)
	{
		for(int i = 0 ; i < rs.getNumFields(); i++){
			FieldInfo fi = new FieldInfo();
			rs.getIndexFieldInfo(i, fi);
			if(fi.m_name.equals(column))
			{
				return true;
			}
		}
		return false;
	}
	/**
	 * One column per key and a single row of values; column order follows the Properties
	 * enumeration, which is not sorted.
	 */
	public static ResultSet getResultSet(Properties p)
	{
		Vector fields = new Vector();
		Enumeration e = p.keys();
		while(e.hasMoreElements())
		{
			fields.addElement(e.nextElement());
		}
		String[] fieldNames = new String[fields.size()];
		Vector row = new Vector();
		for(int i = 0; i< fields.size(); i++)
		{
			fieldNames[i] = (String)fields.elementAt(i);
			row.addElement(p.getProperty((String)fields.elementAt(i)));
		}
		DataResultSet drs = new DataResultSet(fieldNames);
		drs.addRow(row);
		return drs;
	}

	/**
	 * Null or empty passes. Anything Integer.valueOf rejects, including numbers outside int range
	 * such as "2147483648", raises a ServiceException carrying the csCollectionNotAnInteger
	 * message.
	 */
	public static void verifyInt(String value)
     	   throws ServiceException, DataException
	{
		if (value == null || value.length() == 0) {
			return;
	    }
	       	try
           {
		        Integer.valueOf(value).intValue();
           }
		catch (NumberFormatException e)
		{
			throw new ServiceException(LocaleUtils.encodeMessage("csCollectionNotAnInteger", null, value));
		}
	}
	public static void verifyInt(Properties p, String key)
     	   throws ServiceException, DataException
	{
		verifyInt(p.getProperty(key));
	}
	/**
	 * Removes entries whose value is the empty string from p itself and returns that same object.
	 */
	public static Properties removeBlank(Properties p)
	{
		Enumeration e = p.keys();
		while(e.hasMoreElements())
		{
			String strKey = (String)e.nextElement();
			String strValue = p.getProperty(strKey);
			if(strValue.length() == 0)
			{
				p.remove(strKey);
			}
		}
		return p;
	}
	public static Properties merge(Properties p1, Properties p2)
	{
			return merge( p1, p2, false);
	}
    /**
     * Writes every property of p2 into p1 and returns p1, so p1 is changed in place and p2 wins on
     * shared keys. With removeblank, an empty value in p2 removes that key from p1 instead of
     * setting it.
     */
    public static Properties merge(Properties p1, Properties p2, boolean removeblank)
	{
       		String key;
		    String value;
		    Enumeration e = p2.propertyNames();
		    for(;e.hasMoreElements();)
		    {
			       	key = (String)e.nextElement();
                   	value = p2.getProperty(key);
                   	if(removeblank && value.length() == 0)
                   	{
    	               p1.remove(key);
		           }
					else
					{
				        p1.put(key, value);
					}
				}
		    return p1;
	}

   	/**
   	 * Case-sensitive membership check.
   	 */
   	public static boolean exists(String key, String[] array)
    {
			return exists(key, array, true);

	}
	public static boolean exists(String key, String[] array, boolean bCaseSen)
    {
				for(int i =0; i < array.length; i++)
                {
						if(bCaseSen)
                        {
								if(key.equals(array[i]))
                                {
 			                       return true;
                                }
				        }
                        else
                        {
								if(key.equalsIgnoreCase(array[i]))
                                {
 				                    return true;
                                }
                        }
                }

			    return false;
	}

	/**
	 * Same search over a Vector; in the case-insensitive branch every element must be a String.
	 */
	public static boolean exists(String key, Vector vector, boolean bCaseSen)
    {
				for(int i =0; i < vector.size(); i++)
                {
						if(bCaseSen)
                        {
								if(key.equals(vector.elementAt(i)))
                                {
 			                       return true;
                                }
				        }
                        else
                        {
								if(key.equalsIgnoreCase((String)vector.elementAt(i)))
                                {
 				                    return true;
                                }
                        }
                }

			    return false;
	}

	/**
	 * Turns each single quote into the sequence '+"'"+' so the text can sit inside a single-quoted
	 * string built by concatenation. For "a'b" the result is a'+"'"+'b.
	 */
	public static String replaceQuotes(String option)
    {
		int index = -1;
		int pos = 0;
		if (option == null)
		{
		    return null;
		}
		do
		{
		    index = option.indexOf("'", pos);
		    if(index != -1)
		    {
		        // The inserted text is seven characters long, so the search restarts just after it
		        // and never finds the quotes it just added.
		        pos = index + 7;
		        option = option.substring(0, index) + "'+\"'\"+'" + option.substring(index + 1);
		    }
		} while(index != -1);
		return option;
	}
	/**
	 * Replaces every occurrence from left to right without rescanning replaced text:
	 * replace("a.b.c", ".", "/") gives "a/b/c". Null input returns null.
	 */
	public static String replace(String str, String replace, String with)
    {
		int index = 0;
		StringBuffer strRep = new StringBuffer();
        if(str == null)
        {
               return null;
        }
		while(true)
        {
				index = str.indexOf(replace);

			    if ( index == -1)
                {
							break;
				}
			    strRep.append(str.substring(0, index) + with);
				str=str.substring(index + replace.length());
		}
         return strRep.append(str).toString();
	}
	/**
	 * Swaps keys and values. When two keys share a value only one pair survives, and which one
	 * depends on enumeration order.
	 */
	public static Properties reverse(Properties p)
	{
		Properties ret = new Properties();
		for(Enumeration e = p.propertyNames(); e.hasMoreElements();)
		{
		       String key = (String)e.nextElement();
			   String value = p.getProperty(key);
		       ret.put(value,key);
		}
		return ret;
	}

	/**
	 * Returns a new Properties with pre added to each key; p itself is not changed, and its
	 * defaults are not copied.
	 */
	public static Properties addPrefix(String pre, Properties p)
    {
		Properties ret = new Properties();
		for(Enumeration e = p.keys(); e.hasMoreElements();)
        {
		        String name = (String)e.nextElement();
			    ret.put(pre + name, p.get(name));
		}
		return ret;

	}

	/**
	 * Accepts only letters, digits and '_' as checked by Character; an empty key passes.
	 */
	public static boolean isSafeKey(String key)
	{
		for(int i = 0; i < key.length(); i++)
		{
			char c = key.charAt(i);
			if ( !Character.isLetterOrDigit(c) && c != '_')
			{
                        return false;
            }
       	}
		return true;
	}
	/**
	 * Replaces nine characters that cannot appear in an XML tag name with '_' and prepends '_'
	 * unless the first character is a letter, so "2 a" becomes "_2_a". str must be non-empty,
	 * since charAt(0) throws on an empty string.
	 */
	public static String getSafeKey(String str)
	{
		String strnew = str;

		strnew= replace(strnew, "&", "_");
		strnew= replace(strnew, "<", "_");
		strnew= replace(strnew, ">", "_");
		strnew= replace(strnew, " ", "_");
		strnew= replace(strnew, "=", "_");
		strnew= replace(strnew, ":", "_");
		strnew= replace(strnew, "#", "_");
		strnew= replace(strnew, "$", "_");
		strnew= replace(strnew, "?", "_");
		if( !Character.isLetter(strnew.charAt(0)))
		{
				strnew = "_" + strnew;
		}
		return strnew;
	}

	public static String getSafeValue(String str)
	{
		String strnew = str;

		// '&' is escaped first; doing it later would turn the '&' of "&lt;" and "&gt;" into
		// "&amp;" again.
		strnew= replace(strnew, "&", "&amp;");
		strnew= replace(strnew, "<", "&lt;");
		strnew= replace(strnew, ">", "&gt;");
		return strnew;
	}
    /**
     * Writes the binder as XML: local entries become elements named by their key, and each result
     * set becomes an element holding one Row element per row with one child per column. Values are
     * escaped with getSafeValue.
     */
    public static String binderToXML(DataBinder db)
    {
		    StringBuffer buffer = new StringBuffer();
            buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n\r\n");
	        buffer.append("<DataBinder>");
		    buffer.append("<LocalData>");
			String key;
			Enumeration e = db.getLocalData().keys();
		    for(;e.hasMoreElements();)
            {
				 key = (String)e.nextElement();

				 // Local keys are not renamed; a key that fails isSafeKey is left out of the XML
				 // completely.
				 if(isSafeKey(key))
                 {
					 buffer.append("<" + key + ">");
						buffer.append(getSafeValue(db.getLocalData().getProperty(key)));
					 buffer.append("</" + key + ">");
				 }
			 }

			 buffer.append("</LocalData>");
	         buffer.append("<ResultSets>");
			 e = db.getResultSetList();
			 for(;e.hasMoreElements();)
			 {
		 	     key = (String)e.nextElement();

				 // Result set and column names go through getSafeKey instead, so they are always
				 // written, possibly renamed.
				 String safekey = getSafeKey(key);
				 buffer.append("<" + safekey + ">");
				 ResultSet rs = db.getResultSet(key);
				 // An empty result set is still written, as an element with no rows.
				 if(!rs.isEmpty())
				 {

						// This moves the result set's cursor, leaving it past the last row after
						// the loop.
						rs.first();
						Vector cols = new Vector();

						for(int i = 0 ; i < rs.getNumFields(); i++)
                        {
							 FieldInfo fi = new FieldInfo();
							 rs.getIndexFieldInfo(i,fi);
							 cols.addElement(fi.m_name);
                        }
						do
						{
                            buffer.append("<Row>");
							for(int i = 0 ; i < rs.getNumFields(); i++)
                            {
 								String safecol = getSafeKey((String)cols.elementAt(i));

								buffer.append("<" + safecol + ">");
			      			   	 buffer.append(getSafeValue(rs.getStringValue(i)));
								buffer.append("</" + safecol + ">");

                            }
							buffer.append("</Row>");
                       }while(rs.next());
   		          }
		          buffer.append("</" + safekey + ">");
             }
		  buffer.append("</ResultSets>");
		  buffer.append("</DataBinder>");
		  return buffer.toString();
     }

		/**
		 * True only when row1's value at index sorts strictly before row2's by case-sensitive
		 * String order; both values must be Strings.
		 */
		public static boolean compare(Vector row1, Vector row2, int index) {
			Object obj1 = row1.elementAt(index);
			Object obj2 = row2.elementAt(index);
			return ((String)obj1).compareTo((String)obj2) < 0;
		}

		public static void displayTable(Vector v)
		{
		   for(int i = 0; i < v.size(); i++)
		   {
			    Vector row = (Vector)v.elementAt(i);
				System.out.println(row);
			}
			System.out.println("-----------------");
		}

		// binary insertion of row into the sorted table between s and e
		public static void putInList(Vector row, Vector table, int s, int e, FieldInfo fi, boolean bSortDown)  {
			// When the range has shrunk to one slot or crossed over, the bounds are clamped into
			// the table, and the row goes before or after the element at e depending on the
			// comparison and direction.
			if(s == e || (e < s)) {
				if(e < 0)
				{
					e = 0;
				}
				if(s >= table.size())
				{
					s = table.size();
				}
				// An empty table has nothing to compare against, so the row becomes its only
				// element.
				if(table.size() == 0) {
				    table.insertElementAt(row, e);
					return;
				}

				if(compare(row, (Vector)table.elementAt(e), fi.m_index))
				{
					if(!bSortDown)
					{
						table.insertElementAt(row, e);
					}
					else
					{
						table.insertElementAt(row, e + 1);
					}
				}
				else
				{
					if(!bSortDown)
					{
						table.insertElementAt(row, e + 1);
					}
					else
					{
						table.insertElementAt(row, e);

					}
				}
				return;
			}
			// When the new row sorts before the middle row, an ascending search goes left and a
			// descending one goes right; otherwise the reverse.
			int nIndex = (s + e)/2;
			if(compare(row, (Vector)table.elementAt(nIndex), fi.m_index))
			{
				if(!bSortDown)
				{
					putInList(row, table, s, nIndex - 1, fi, bSortDown);
				}
				else
				{
					putInList(row, table, nIndex + 1, e, fi, bSortDown);
				}
		    }
			else
			{
				if(!bSortDown)
				{
					putInList(row, table, nIndex + 1, e, fi, bSortDown);
				}
				else
				{
					putInList(row, table, s, nIndex - 1, fi, bSortDown);
				}

			}
		}

		/**
		 * Finds the column named strOrderBy, ignoring case, and inserts row across the whole
		 * table. If no name matches, fi keeps the last column's info, so ordering falls on that
		 * column.
		 */
		public static void putInList(Vector table, String strOrderBy, boolean bSortDown, Vector row, ResultSet rs) {
			FieldInfo fi = new FieldInfo();
			for(int i = 0 ; i < rs.getNumFields(); i++){
				rs.getIndexFieldInfo(i,fi);
				if(fi.m_name.equalsIgnoreCase(strOrderBy)) {
					break;
				}
			}
			putInList(row, table, 0, table.size() -1, fi, bSortDown);
		}


		/**
		 * Appends every vector in table to rs as a row, in table order.
		 */
		public static void addVectors(DataResultSet rs, Vector table)
		{
			for(int i = 0 ; i< table.size(); i++)
			{
				rs.addRow((Vector) table.elementAt(i));
			}
		}

		public static String[] toStringArray(Vector v)
		{
			String[] str = new String[v.size()];
			for(int i = 0 ; i < v.size() ; i++)
			{
				str[i] = (String)v.elementAt(i);
			}
			return str;
		}

		/**
		 * Case-insensitive column lookup; -1 when absent.
		 */
		public static int getIndex(String[] columns, String key)
		{
			for(int i = 0 ; i < columns.length ; i++)
			{
				if(columns[i].equalsIgnoreCase(key))
					return i;
			}
			return -1;

		}

	   	/**
	   	 * Returns null for a string of one character or less and for any parse failure, including
	   	 * a null string. Text starting with the ODBC escape "{ts '" uses the shared ODBC format,
	   	 * otherwise df when given, else the locale default parser.
	   	 */
	   	public static Date getDate(IdcDateFormat df, String strDate)
	   	{
	   		Date dte = null;
	   		try
	   		{
		   		{
					String str = strDate;
					if(str.length() > 1)
					{
						if(str.startsWith("{ts '")) // ODBC timestamp escape
						{
							dte = LocaleResources.m_odbcFormat.parseDate(str, null,null);
						}
						else if (df != null)
						{
							dte = df.parseDate(str, null, null);
						}
						else
						{
							dte = LocaleResources.parseDate(str, null);
						}
					}
				}
	   		}
	   		catch(Exception ignore)
	   		{
				// Failures are printed only when a format was passed in.
				if (df != null)
				{
					System.out.println("Date '"+strDate+"' cannot be parsed with '"+df.toPattern()+"'");
					ignore.printStackTrace();
				}
	   		}

	   		return dte;
	   	}
	   	 /**
	   	  * Sorts the rows in place by the keys, in order, with a later key used only when the
	   	  * earlier ones tie. The FieldInfo list from createInfoList supplies each key's type,
	   	  * which picks integer, float, date or case-insensitive string comparison.
	   	  */
	   	 public static void sortResultSet(DataResultSet rset, final String[] keys)
	   	 throws DataException
	   	 {

	   	 		 if(rset == null) return;
				final FieldInfo[] fiInfos = ResultSetUtils.createInfoList(rset, keys, true);
				final int numFields = rset.getNumFields();

	      		  final String[] columns = new String[numFields];

					// Read once, outside the comparator, so every date comparison uses the result
					// set's own format.
					final IdcDateFormat df = rset.getDateFormat();
					for(int i = 0; i < numFields; i++)
					{
							   FieldInfo fi = new FieldInfo();
	                           rset.getIndexFieldInfo(i,fi);
						       columns[i] = fi.m_name;
					}


					IdcComparator cmp = new IdcComparator(){

						@Override
							public int compare(Object obj1,	Object obj2){

							 Vector v1 = (Vector)obj1;
							 Vector v2 = (Vector)obj2;
		                    	 String s1 = null;
		                    	 String s2 = null;


			                     int result = 0;
		                		   for(int i = 0; i< keys.length; i++)
			                    {
							           int index;
			                		     String key = keys[i];
							     s1 = null;
							     s2 = null;
							    // For name keys a non-empty dLinkName is used when that column
							    // exists; a side left null here falls back to its own value in the
							    // key column below.
							    if(key.equals("dOriginalName")||key.equals("dCollectionName"))// prefer the link name so linked and non linked items compare alike
			                    {
					                        index = getIndex(columns,"dLinkName");
		                    					if(index != -1)
			                			     {
	                								  s1 = (String)v1.elementAt(index);
					                                  s2 = (String)v2.elementAt(index);
                                                    if(s1 != null && s1.length() == 0)
			                                        {
                                                         s1 = null;
			                                        }
			                                        if(s2 != null && s2.length() == 0)
						                          {

			                                             s2 = null;
			                                        }


						                          }
			                        }
					                        index = getIndex(columns,key);
			                				  if(s1 == null)
			                                  {
					                                s1 = (String)v1.elementAt(index);
			                                  }
						                   	  if(s2 == null)
		                                      {
					                                s2 = (String)v2.elementAt(index);
						                          }

			                			      FieldInfo fi = fiInfos[i];
                				          // Two blank values are equal. When only one side is
                				          // blank, the blank one comes first, whatever the type.
                				          if((s1 == null || s1.length() == 0) && (s2 == null || s2.length() == 0))
			                              {
	                	  				        result = 0;
				                          }
				                          else if(s1 == null || s1.length() == 0)
				                          {
				                                result = -1;
				                          }
				                          else if(s2 == null || s2.length() == 0)
				                          {
				                                result = 1;
				                          }
				                  	    else if(fi.m_type == FieldInfo.INT)
		                            {
		                                    // Both values must parse as ints here; a non-numeric
		                                    // value throws NumberFormatException.
		                                    result = Integer.valueOf(s1).intValue() - Integer.valueOf(s2).intValue();
				                    }
					                else if(fi.m_type == FieldInfo.FLOAT) {
				                            float f = Float.valueOf(s1)-Float.valueOf(s2);
		                                               if (f>0) result = 1;

						                                else if(f<0) result = -1;

		                                                     else result =0;

				                        }
						                else if (fi.m_type == FieldInfo.DATE)
				                   	    {

					                			Date d1 = getDate(df, s1);
				                    				Date d2 = getDate(df, s2);
						                            // An unparsable date returns at once and
						                            // skips the later keys. When both dates are null,
						                            // the result is -1 whichever way the pair is
						                            // compared.
						                            if(d1 == null)
		                                                 return -1;
					                            	if(d2 == null)
                                                         return 1;

					                                if(d1.equals(d2)) result = 0;

					                                else if(d1.before(d2)) result = -1;

													else result = 1;


			                            }
									else
									{
										// Non-numeric, non-date columns compare by their
										// upper-cased text.
										result = s1.toUpperCase().compareTo(s2.toUpperCase());
									}
									 if(result != 0) break;
		                    }
	                       return result;
		                }

	                   };


	                   // Rows are copied into an array, sorted over the inclusive range 0 to
	                   // num-1, then written back position by position.
	                   int num = rset.getNumRows();
		               Object rowValues[] = new Object[num];
                       for(int i = 0; i < num; i++)
		               {
	                        rowValues[i] = rset.getRowValues(i);
	                	}
			      // sort the rows and write them back in order
		                Sort.sort(rowValues, 0, num -1 , cmp);
	                   for(int i = 0; i < num; i++)
			          {
        		                rset.setRowValues((Vector)rowValues[i], i);
	                   }

			    }
	   	    /**
	   	     * Reads the "IsJdbc" environment flag, defaulting to false when it is not set.
	   	     */
	   	    public static boolean isJDBC() throws ServiceException, DataException
	   	    {
	   			return SharedObjects.getEnvValueAsBoolean("IsJdbc", false);
	   		}

	   		public static JdbcManager getJdbcManager() throws DataException
	   		{

				return m_jdbcmanager;
	   		}

			/**
			 * Calls isOracle up to 1000 times, printing a line each time it is false, and prints
			 * once more when all 1000 attempts were used.
			 */
			public static void debugDatabase() throws ServiceException, DataException
			{
				int i = 0;
				while(!isOracle() && i < 1000)
				{
					i++;
					System.out.println("not oracle");
				}
				if(i == 1000)
				{
					System.out.println("a thousand attempts made");
				}

			}
	   		/**
	   		 * Non-JDBC servers report false; otherwise the shared manager answers. The database
	   		 * checks that follow work the same way.
	   		 */
	   		public static boolean useUnicode() throws ServiceException, DataException
	   		{
	   			if(!isJDBC())
	   			{
	   				return false;
	   			}
	   			else
	   			{
	   				return getJdbcManager().useUnicode();
	   			}
	   		}
	   		public static boolean isSybase() throws ServiceException, DataException
	   		{
	   			if(!isJDBC())
	   			{
	   				return false;
	   			}
	   			else
	   			{
	   				return getJdbcManager().isSybase();
	   			}
	   		}
	   		public static boolean isOracle() throws ServiceException, DataException
	   		{
	   			if(!isJDBC())
	   			{
	   				return false;
	   			}
	   			else
	   			{
	   				return getJdbcManager().isOracle();
	   			}

	       	}
	   		public static boolean isDB2() throws ServiceException, DataException
	   		{

	   			if(!isJDBC())
	   			{
	   				return false;
	   			}
	   			else
	   			{
	   				return getJdbcManager().isDB2();
	   			}
	   		}
	   		public static boolean isInformix() throws ServiceException, DataException
	   		{

	   			if(!isJDBC())
	   			{
	   				return false;
	   			}
	   			else
	   			{
	   				return getJdbcManager().isInformix();
	   			}
	   		}

	   		/**
	   		 * Returns the flag cached at class load; it is not asked of the manager again.
	   		 */
	   		public static boolean isTamino() throws ServiceException, DataException
			{
				return m_bTamino;

			}
			/**
			 * Checks by reflection on each call that the manager has isPostgreSQL; a missing
			 * method, or any exception, including one from the call itself, gives false.
			 */
			public static boolean isPostgreSQL() throws ServiceException, DataException
			{
				Class c = getJdbcManager().getClass();
				try
				{
					Method isPostgreSQL = c.getMethod("isPostgreSQL", new Class[0]);
					if(isPostgreSQL == null)
					{
						return false;
					}
					else
					{
						return getJdbcManager().isPostgreSQL();
					}
				}
				catch(Exception e)
				{
					return false;
				}
			}

			/**
			 * Returns null when service is null or has no "CollectionUserHandler"; otherwise
			 * init(service) runs on the handler at every call before it is returned.
			 */
			public static CollectionUserHandler getCollectionHandler(Service service) throws ServiceException,
					DataException
			{
				CollectionUserHandler cuh = null;
				if(service != null)
				{
					cuh = (CollectionUserHandler)service.getHandler("CollectionUserHandler");
				}
				if(cuh != null)
				{
					cuh.init(service);
				}
				return cuh;
			}

			public static void releaseAllTemporary(PageMerger pm)
			{
				pm.releaseAllTemporary();
			}
			/**
			 * Returns the same fixed release-info string whatever arg is.
			 */
			public static Object idcVersionInfo(Object arg)
			{
				return "releaseInfo=dev,releaseRevision=$Rev: 63795 $";
			}
	   	}
