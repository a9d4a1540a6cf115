package collections;

import helper.HelperUtils;

import intradoc.common.IdcDateFormat;
import intradoc.common.IdcLocale;
import intradoc.common.LocaleResources;
import intradoc.common.LocaleUtils;
import intradoc.common.ParseStringException;
import intradoc.common.ServiceException;
import intradoc.common.StringUtils;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.FieldInfo;
import intradoc.data.ResultSet;
import intradoc.data.ResultSetUtils;
import intradoc.shared.FieldDef;
import intradoc.shared.MetaFieldData;
import intradoc.shared.SharedObjects;
import intradoc.shared.ViewFields;

import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

/**
 *  This class handles most of the metadata related functions for collections.
 *  It includes methods to verify metadata, list metadata, and convert
 *  metadata to database style.
 *
 */
public class CollectionMetaHandler extends HelperHandler
{

    /**
     *  The Meta class is a wrapper around a metadata field.  This stores the
     *  name, the caption, and the type of metadata.  Additionally, this records
     *  whether the metadata is modifyable.
     */

    public class Meta
    {
        String m_strName;
        String m_strCaption;
        String m_strType;
        boolean m_bModifyable;

        public Meta(String strName, String strCaption, String strType,
                    boolean bModifyable)
        {
            m_strName = strName;
            m_strCaption = strCaption;
            m_strType = strType;
            m_bModifyable = bModifyable;
        }

        String getName()
        {
            return m_strName;
        }

        String getCaption()
        {
            return m_strCaption;
        }

        String getType()
        {
            return m_strType;
        }

        boolean getModifyable()
        {
            return m_bModifyable;
        }

        boolean isType(String type)
        {
            return (type.equalsIgnoreCase(getType()));
        }
    }

    /**
     *  Gets all the defined metadata names.  This does not return the caption
     *  or type of each piece of metadata.  This method uses the getAllMeta()
     *  method.
     *
     *  @return a String vector where each object is the name of a piece of
     *  metadata
     */

    public Vector getAllMetaNames() throws ServiceException, DataException
    {
        Vector v = getAllMeta();
        Vector list = new Vector();

        for (int i = 0; i < v.size(); i++)
        {
            list.addElement(((Meta) v.elementAt(i)).getName());
        }

        return list;
    }

    /**
     *  Gets a vector object to put in a result set
     *
     *  @param dName the name
     *  @param dCaption the caption key, localized for the current service
     *  @param dType the type
     *  @param changeable whether the field is modifyable
     *  @return the vector object
     */

    public Vector getVector(String dName, String dCaption, String dType,
                            boolean changeable)
    {
        Vector v = new Vector();
        v.addElement(dName);
        v.addElement(LocaleResources.getString(dCaption, m_service));
        v.addElement(dType);
        v.addElement(String.valueOf(changeable));
        return v;
    }


    /**
     *  Gets all the standard metadata names, including all DATES.
     *
     *  @return the result set with all the standard metadata fields
     */

    public DataResultSet getAllStandardMeta(boolean bAll)
    {
        String fields[] = { "dName", "dCaption", "dType", "dModifyable" };
        DataResultSet drs = new DataResultSet(fields);

        Vector v = null;

        v = getVector("dDocName", "apTitleDocName", "text", false);
        drs.addRow(v);

        v = getVector("dDocTitle", "apTitleDocTitle", "text", true);
        drs.addRow(v);

        v = getVector("dDocAuthor", "apTitleDocAuthor", "text", true);
        drs.addRow(v);

        v = getVector("dDocType", "apTitleDocType", "text", true);
        drs.addRow(v);

        v = getVector("dSecurityGroup", "apTitleSecurityGroup", "text", true);
        drs.addRow(v);

        v = getVector("dRevLabel", "apTitleRevision", "text", true);
        drs.addRow(v);

        v = getVector("dDocAccount", "apTitleAccount", "text", true);
        drs.addRow(v);

		 v = getVector("dCreateDate", "apTitleCreateDate", "date", false);
        drs.addRow(v);

		 v = getVector("dReleaseDate", "apTitleReleaseDate", "date", false);
        drs.addRow(v);

        v = getVector("dInDate", "apTitleInDate", "date", true);
        drs.addRow(v);

        v = getVector("dOutDate", "apTitleOutDate", "date", true);
        drs.addRow(v);

        v = getVector("dIsCheckedOut", "apTitleCheckedOut", "yes/no", false);
        drs.addRow(v);

        v = getVector("dRevRank", "apTitleRevRank", "integer", false);
        drs.addRow(v);

        v = getVector("dCheckoutUser", "apTitleCheckedOutBy", "text", false);
        drs.addRow(v);

        v = getVector("dStatus", "apTitleRevisionStatus", "text", false);
        drs.addRow(v);

        v = getVector("dReleaseState", "apTitleIndexerStatus", "text", false);
        drs.addRow(v);

        v = getVector("dProcessingState", "apTitleConversionStatus", "text", false);
        drs.addRow(v);

        v = getVector("dIndexerState", "apTitleIndexerCycle", "text", false);
        drs.addRow(v);

        v = getVector("dPublishType", "apTitlePublishType", "text", false);
        drs.addRow(v);

        v = getVector("dPublishState", "apTitlePublishStatus", "text", false);
        drs.addRow(v);

        v = getVector("dOriginalName", "apTitleOriginalFileName", "text", false);
        drs.addRow(v);

        v = getVector("dFormat", "apTitleVaultFileFormat", "text", false);
        drs.addRow(v);

        v = getVector("dFileSize", "apTitleVaultFileSize", "integer", false);
        drs.addRow(v);

        v = getVector("dExtension", "apTitleExtension", "text", false);
        drs.addRow(v);




		if (bAll)
		{
   		v = getVector("dIsPrimary", null, "yes/no", false);
        drs.addRow(v);

		v = getVector("dIsWebFormat", null, "yes/no", false);
        drs.addRow(v);


		v = getVector("dDocID", null, "integer", false);
		drs.addRow(v);

		v = getVector("dRevClassID", null, "integer", false);
		drs.addRow(v);

		}

        return drs;
    }

    /**
     *  Gets all non-standard metadata plus the standard metadata
     *
     *  @return a vector of Meta objects for all the standard metadata fields
     *  plus non-standard metadata fields
     */

    public Vector getAllMeta() throws ServiceException, DataException
    {
        Vector metaData = new Vector();
        MetaFieldData mData = (MetaFieldData)SharedObjects.getTable("DocMetaDefinition");

        ResultSet rs = SharedObjects.getTable("MetaFieldInfo");

        int nLength = 0;
        FieldInfo fi[] = null;
        if (rs != null)
        {
            nLength = rs.getNumFields();
            fi = new FieldInfo[nLength];
            for (int i = 0; i < nLength; ++i)
            {
                fi[i] = new FieldInfo();
                rs.getIndexFieldInfo(i, fi[i]);
            }
        }


        // When either table is missing, only the standard metadata is returned; no defined field
        // is listed.
        if ((rs == null) || (mData == null))
        {
            // Just add the standard metadata.
        }
        else if (!mData.isEmpty())
        {
            // scanned on a clone with its own cursor, which other requests do not move
            mData = mData.shallowClone();
            mData.first();
            do
            {
                String strName = mData.getStringValue(mData.m_nameIndex);
                boolean bFound = false;
                // A defined field is listed only if MetaFieldInfo also has a column of that name,
                // compared case-insensitively, so definitions without a matching column are
                // skipped.
                for (int i = 0; i < nLength; ++i)
                {
                    if (fi[i].m_name.  equalsIgnoreCase(strName) )  {
                        bFound = true;
                        break;
                    }
                }

                if(bFound)  {
                    addMetaData(metaData, mData.getStringValue(mData.m_nameIndex),
                                mData.getStringValue(mData.m_captionIndex),
                                mData.getStringValue(mData.m_typeIndex), true);
                }
            }
            while (mData.next());
        }

        rs = getAllStandardMeta(true);
        // The standard result set is never empty, so this do/while can read the current row before
        // calling next() without an emptiness check.
        do
        {
            addMetaData(metaData,
                        rs.getStringValue(0),
                        rs.getStringValue(1), rs.getStringValue(2),
                        getBool(rs.getStringValue(3)));
        }
        while (rs.next());

        return metaData;
    }

    private void addMetaData(Vector metaData, String dName, String dCaption,
                             String type, boolean changeable)
    {
        metaData.addElement(new Meta(dName, dCaption, type, changeable));
    }

    /**
     *  Returns true if the 'col' column name is in 'table'.  The column list
     *  of each table is cached after the first lookup.
     */

    protected boolean isInTable(String table, String col)
        throws DataException
    {
        // The column list is cached per table under the "collections" key as a copied
        // DataResultSet, so later calls make no database query; a table that changes shape after
        // the first lookup keeps its old column list.
        ResultSet rs = (ResultSet)SharedObjects.getObject("collections", table + "columns");
        if (rs == null)
        {
            // The "WHERE 0=1" condition returns no rows, so only the column metadata of the table
            // is fetched.
            String query = "SELECT * from " + table + " WHERE 0=1";
            rs = getResultSetSQL(query);
            DataResultSet drs = new DataResultSet();
            drs.copy(rs);
            SharedObjects.putObject("collections", table + "columns", drs);
        }

        FieldInfo fi = new FieldInfo();
        for (int i = 0; i < rs.getNumFields(); i++)
        {
            rs.getIndexFieldInfo(i, fi);
            if (fi.m_name.equalsIgnoreCase(col))
            {
                return true;
            }
        }
        return false;

    }

    /**
     *  Returns the table that the column is in, and pre-pends that
     */

    protected String getTableOfColumn(String col, Vector v)
        throws DataException
    {
        for (int i = 0; i < v.size(); i++)
        {
            if (isInTable((String)v.elementAt(i), col))
            {
                return  (String)v.elementAt(i) + "." + col;
            }
        }
        return col;
    }

    /**
     *    Gets the proper table name for the given column name
     */

    protected String getTableOfColumn(String col)
        throws DataException
    {
        // Any column whose name starts with "x" is mapped to DocMeta without checking that it
        // exists there.
        if (col.startsWith("x"))
        {
            return "DocMeta." + col;
        }
        else if (isInTable("Documents", col))
        {
            return "Documents." + col;
        }
        else if (isInTable("Revisions", col))
        {
            return "Revisions." + col;
        }
        else
        {
            return col;
        }

    }

    /**
     *  Uses the getAllMeta() method to find all the metadata and then deletes
     *  it from the current DataBinder.
     */

    public void removeContentReference()
        throws ServiceException, DataException
    {
        Vector v = getAllMeta();
        for (int i = 0; i < v.size(); i++)
        {
            m_binder.removeLocal(((Meta)v.elementAt(i)).getName());
        }

    }

    /**
     *  Given a metadata key, this will return the type of the metadata.  If
     *  the type cannot be found, the function returns NULL.
     */

    protected String getColType(String key)
        throws ServiceException, DataException
    {
        if (key.equalsIgnoreCase("dParentCollection"))
        {
            return "integer";
        }

        if (key.equalsIgnoreCase("dCollectionName"))
        {
            return "text";
        }

        if (key.equalsIgnoreCase("dCollectionType"))
        {
            return "integer";
        }

        if (key.equalsIgnoreCase("dCollectionQueries"))
        {
            return "yes/no";
        }

        if (key.equalsIgnoreCase("dCollectionEnabled"))
        {
            return "yes/no";
        }

        if (key.equalsIgnoreCase("dPromptForMetadata"))
        {
            return "yes/no";
        }

        if (key.equalsIgnoreCase("dChildManipulation"))
        {
            return "yes/no";
        }

        if (key.equalsIgnoreCase("dCollectionInherit"))
        {
            return "yes/no";
        }

        if (key.equalsIgnoreCase("dCollectionMark"))
        {
            return "text";
        }

        if (key.equalsIgnoreCase("dCollectionOwner"))
        {
            return "text";
        }

        // Lookup in the full metadata list is case-sensitive, unlike the fixed collection keys
        // above, and an unknown key gives null.
        Vector v = getAllMeta();
        for (int i = 0; i < v.size(); i++)
        {
            if (((Meta)v.elementAt(i)).getName().equals(key))
            {
                return ((Meta)v.elementAt(i)).getType();
            }
        }

        return null;
    }

    /**
     *  Returns true if the 'key' found in 'list' is of the type 'type'
     */

    protected boolean isOfType(String key, Vector list, int type)
    {
        if (list == null)
        {
            return false;
        }
        for (int i = 0; i < list.size(); i++)
        {
            FieldInfo fi = (FieldInfo)list.elementAt(i);
            if (fi.m_name.equalsIgnoreCase(key))
            {
                return fi.m_type == type;
            }
        }
        return false;
    }

    /**
     *  Returns true if the 'key' is of the type 'type'.  A call to the
     *  getColType() method. is used to make this determination.
     */

    protected boolean isOfType(String key, String type)
        throws ServiceException, DataException
    {
        String coltype = getColType(key);
        if (coltype != null)
        {
            return coltype.equalsIgnoreCase(type);
        }
        return false;
    }

    /**
     *  Gets the metadata fields associated with content that is being edited
     */

    public void getMetaOfContentItem()
        throws ServiceException, DataException
    {
        ResultSet rs = m_binder.getResultSet("content");
        // Only the current row of "content" is copied into local data; the cursor is then
        // advanced, so the next call copies the next row.
        if ((rs == null) || (rs.isEmpty()))
            return;

        for (int i = 0; i < rs.getNumFields() ; i++)
        {
            FieldInfo fi = new FieldInfo();
            rs.getIndexFieldInfo(i, fi);
            String value = rs.getStringValue(i);
            m_binder.putLocal(fi.m_name, value);
        }
        rs.next();
    }

    /**
     *  Returns a property list of metadata key-value pairs from the local
     *  DataBinder.  Only metadata will be included.  Keys with empty values
     *  will be added to the property list only if <i>bEmpty</i> is set to true.
     *
     *  @param bEmpty if true, keys with empty values will be added to
     *  the property list as well.
     */

    public Properties getAllDefinedMeta(boolean bEmpty)
        throws ServiceException, DataException
    {
        return getAllDefinedMeta(bEmpty, m_binder.getLocalData());
    }

    /**
     *  Returns a property list of metadata key-value pairs from the given
     *  Properties set.  Only metadata will be included.
     *
     */

    public Properties getAllDefinedMeta(Properties props)
        throws ServiceException, DataException
    {
        return getAllDefinedMeta(true, props);
    }

    /**
     *  Returns a property list of metadata key-value pairs from the given
     *  Properties set.  Only metadata will be included.  Rows with keys that are
     *  empty will be added to the property list only if <i>bEmpty</i>
     *  is set to true.  Date values are converted to ODBC format.
     *
     *  @param bEmpty if true, keys that are empty will be added to
     *  the property list as well; they will have an empty value.
     */

    public Properties getAllDefinedMeta(boolean bEmpty, Properties props)
        throws ServiceException, DataException
    {
        Properties p = new Properties();
        Vector v = getAllMeta();

        for (int i = 0; i < v.size(); i++)
        {
            Meta meta = (Meta)v.elementAt(i);
            String key = meta.getName();

            String value = props.getProperty(key);
            // Keys missing from props are always skipped; keys present with an empty value are
            // kept only when bEmpty is true.
            if (value == null)
            {
                continue;
            }
            else if (!bEmpty && value.length() == 0)
            {
                continue;
            }

            // An unparseable date is kept in its original form because the exception is swallowed;
            // for example, a value already in ODBC form may stay as it is.
            if (meta.getType().equals("date") && value.length() > 0 )
            {
                try
                {
                    Date date = LocaleResources.parseDate(value, m_service);
                    value = LocaleUtils.formatODBC(date);
                }
                catch (Exception e)
                {
                }
            }

            p.put(key, value);
        }

        return p;
    }

    /**
     *  Returns a property list of metadata key-value pairs from the local
     *  DataBinder.  Only metadata will be included.  Keys with empty values
     *  are included as well.
     *
     */

    public Properties getAllDefinedMeta()
        throws ServiceException, DataException
    {
        return getAllDefinedMeta(true);
    }

    /**
     *  Returns true if value1 has a sub-string within the value2 string.
     */

    public boolean hasSubstring(String value1, String value2)
    {
        return value2.indexOf(value1) != -1;
    }

    /**
     *  Returns true if value1 is `contained' by value2 as a whole word.  This
     *  means that the occurrence of value1 within value2 must be bounded by
     *  whitespace or by the ends of value2.
     */

    public boolean doesContain(String value1, String value2)
    {
        int index = -1;
        char c;
        // Each search resumes one character after the previous hit, so overlapping occurrences are
        // also tried; for example, "ab" in "xab ab" fails at index 1 because of the 'x' and then
        // matches at index 4.
        do
        {
            index =  value2.indexOf(value1, index + 1);
            if (index != -1)
            {
                if (index != 0)
                {
                    c = value2.charAt(index - 1);
                    if ((c != ' ') && (c != '\t') &&
                        (c != '\n') && (c != '\r'))
                    {
                        continue;
                    }
                }
                // A match that ends at the end of value2 needs no trailing whitespace.
                if (index + value1.length() < value2.length())
                {
                    c = value2.charAt(index + value1.length());
                    if ((c != ' ') && (c != '\t') &&
                        (c != '\n') && (c != '\r'))
                    {
                        continue;
                    }
                }
                return true;
            }
        }
        while (index != -1);

        return false;
    }

    /**
     *  Returns true if value1 matches value2.
     */

    public boolean doesMatch(String value1, String value2)
    {
        return value2.equals(value1);
    }

    /**
     *  Returns true if value2 starts with value1.
     */

    public boolean doesStart(String value1, String value2)
    {
        return value2.startsWith(value1);
    }

    /**
     *  Returns true if value2 ends with value1.
     */

    public boolean doesEnd(String value1, String value2)
    {
        return value2.endsWith(value1);
    }

    /**
     *  Returns true if value1 and value2 are `equal' based on the reference
     *  string.  The third parameter, <i>criteria</i>, states that if the
     *  value1 is a <i>sub-string</i>, <i>contained</i>, <i>starts</i>,
     *  <i>ends</i>, or <i>matches</i> on value2.
     *
     *  @param value1 scripted string that represents the criteria.  This is
     *  on the left hand side.
     *  @param value2 the string to check
     */

    public boolean verifyCriteria(String value1, String value2,
                                  String criteria)
    {
        // Both values are trimmed and lower-cased first, so every criterion compares
        // case-insensitively.
        value1 = value1.trim().toLowerCase();
        value2 = value2.trim().toLowerCase();

        // An empty criterion accepts any value, including an empty one; a non-empty criterion
        // rejects an empty value.
        if (value1.length() == 0)
        {
            return true;
        }

        if (value2.length() == 0)
        {
            return false;
        }

        if (criteria.equalsIgnoreCase("substring"))
        {
            return hasSubstring(value1, value2);
        }
        else if (criteria.equalsIgnoreCase("contains"))
        {
            return doesContain(value1, value2);
        }
        else if (criteria.equalsIgnoreCase("matches"))
        {
            return doesMatch(value1, value2);
        }
        else if (criteria.equalsIgnoreCase("starts"))
        {
            return doesStart(value1, value2);
        }
        else if (criteria.equalsIgnoreCase("ends"))
        {
            return doesEnd(value1, value2);
        }
        else
        {
            return false;
        }
    }

    /**
     *  Verifies the legality of a particular date
     *
     *  @param value a scripted string denoting the date that should be
     *    checked.  If this method returns true, the date is legal.
     *  @param before the latest acceptable date, or empty for no limit.
     *  @param after the earliest acceptable date, or empty for no limit.
     *  @return true, if the date that 'value' represents is in the range
     *    <i>after</i> to <i>before</i>, or if no limits and no value are
     *    given.
     */

    public boolean verifyDateCriteria(String value, String before,
                                      String after)
        throws ServiceException, DataException
    {
        value = value.trim();
        before = before.trim();
        after = after.trim();

        Date datebefore = null, dateafter = null;
        if (before.length() != 0)
        {
            datebefore = LocaleResources.parseDate(before, m_service);
        }

        if (after.length() != 0)
        {
            dateafter = LocaleResources.parseDate(after, m_service);
        }

        // With no limits and no value the date is accepted; with a limit but no value it is
        // rejected.
        if (datebefore == null && dateafter == null && value.length() == 0)
        {
            return true;
        }

        if (value.length() == 0)
        {
            return false;
        }

        Date date = LocaleResources.parseDate(value, m_service);

        // Both limits are inclusive: a date equal to either bound passes.
        return (datebefore == null || datebefore.after(date) ||
                datebefore.equals(date)) &&
            (dateafter == null || dateafter.before(date) ||
             dateafter.equals(date));
    }

    /**
     *  Verifies the legality of a particular integer.
     *
     *  @param value a scripted string that represents an integer
     *  @param less a string in scripted format that gives the constraint that
     *      no value larger than <i>less</i> is legal
     *  @param greater a string in scripted format that gives the constraint
     *      that no value smaller than <i>greater</i> is legal
     *  @return true if value is greater than or equal to greater and less than
     *      or equal to less.
     */

    public boolean verifyIntCriteria(String value, String less, String greater)
        throws ServiceException, DataException
    {
        value = value.trim();
        less = less.trim();
        greater = greater.trim();

        // With no limits, any value passes, even one that is not an integer.
        if (less.length() == 0 && greater.length() == 0)
        {
            return true;
        }

        if (value.length() == 0)
        {
            return false;
        }

        int intLess = 0, intGreater = 0;

        if (less.length() != 0)
        {
            // The limits and the value are checked before parsing, so a non-integer string stops
            // here.
            CollectionHelper.verifyInt(less);
            intLess = Integer.valueOf(less).intValue();
        }
        else
        {
            // A null here marks a limit as absent, so the zero left in intLess or intGreater is
            // not used in the comparison below.
            less = null;
        }

        if (greater.length() != 0)
        {
            CollectionHelper.verifyInt(greater);
            intGreater = Integer.valueOf(greater).intValue();
        }
        else
        {
            greater = null;
        }

        CollectionHelper.verifyInt(value);
        int intValue = Integer.valueOf(value).intValue();

        // Both limits are inclusive; for example, with less "10" and greater "5", the values 5
        // through 10 pass.
        return (less == null || intValue <= intLess) &&
            (greater == null || intValue >= intGreater);
    }

    /**
     *  Validates the defined metadata values against their comparison
     *  criteria from the local data.
     */

    public void validateComparision()
        throws ServiceException, DataException
    {
        Properties p = evaluateScript(getAllDefinedMeta());
        Enumeration e = p.propertyNames();

        while (e.hasMoreElements())
        {
            String meta = (String)e.nextElement();
            String specified = evaluateScript(m_binder.getLocal(meta));

            // A field's type decides which comparison keys are read: text-like types use
            // "compare"+name and "op"+name, dates use "compareBefore"/"compareAfter", and ints use
            // "compareLess"/"compareGreater".
            if (isOfType(meta, "text") || isOfType(meta, "memo") ||
                isOfType(meta, "bigtext"))
            {
                String value = evaluateScript(m_binder.getLocal("compare" + meta));
                String compare = evaluateScript(m_binder.getLocal("op" + meta));

                if (!verifyCriteria(value, specified, compare))
                {
                    m_service.createServiceException(null,
                                                     specified + " does not meet criteria " + compare + " for " + value + ".");
                }
            }

            if (isOfType(meta, "date"))
            {
                String before = evaluateScript(m_binder.getLocal("compareBefore" + meta));
                String after = evaluateScript(m_binder.getLocal("compareAfter" + meta));

                if (!verifyDateCriteria(specified, before, after))
                {
                    m_service.createServiceException(null,
                                                     specified + " does not fall between the dates " + after + " and " + before + ".");
                }
            }


            if (isOfType(meta, "int"))
            {
                String less = evaluateScript(m_binder.getLocal("compareLess" + meta));
                String greater = evaluateScript(m_binder.getLocal("compareGreater" + meta));

                if (!verifyIntCriteria(specified, less, greater))
                {
                    m_service.createServiceException(null,
                                                     specified + " does not fall between " + greater + " and " + less + ".");
                }
            }
        }
    }

    /**
     *  Validates the maximum length of a value for the standard document
     *  fields.  The maximum is read from the "name:maxLength" environment
     *  setting and defaults to 30.
     */
    protected void validateDBFieldLengths(String strName, String val)
        throws DataException, ServiceException
    {
        ViewFields docFields = new ViewFields(m_service);
        docFields.addStandardDocFields();
        Vector fieldDefs = docFields.m_viewFields;
        int numFields = fieldDefs.size();
        for(int i=0; i < numFields; i++)  {
            FieldDef def = (FieldDef) fieldDefs.elementAt(i);
            String name = def.m_name;
            if(strName.equals(name))  {
                String envKey = name + ":maxLength";
                // The limit is the "name:maxLength" setting, with 30 as the default; it applies
                // only to names found among the standard document fields.
                int maxLength = SharedObjects.getEnvironmentInt(envKey, 30);

                if(val.length() > maxLength)  {
                    String msg = LocaleUtils.encodeMessage("csCheckinFieldTooLong",
                                                   null,
                                                   def.m_caption, maxLength+"");
                    m_service.createServiceException(null, msg);
                }
            }
        }

    }

    /**
     *  Validates the metadata values in the local data.
     */

    public void validateMetadata()
        throws ServiceException, DataException
    {

		boolean useCollaboration = SharedObjects.getEnvValueAsBoolean("UseCollaboration", false);
		boolean isCollaboration = StringUtils.convertToBool(m_binder.getLocal("isCollaboration"), false);
		// Collaboration fields are rewritten only when the feature is on in the environment and
		// the request flags itself as collaboration; the account becomes "prj/" plus the trimmed
		// name.
		if (useCollaboration && isCollaboration)
		{
			String clbraName = m_binder.getAllowMissing("dClbraName");
			if(clbraName != null && clbraName.trim().length() != 0)
			{
				String account = null;
                                account = "prj/" + clbraName.trim();
				m_binder.putLocal("dDocAccount", account);
			}
			String strUserList = m_binder.getLocal("xClbraUserList");
			if (strUserList != null)
			{
				m_binder.putLocal("xClbraUserList", m_service.getSecurityImplementor().getDocumentAccessSecurity().addEntitySymbols(strUserList, "user", false));
			}
			String strAliasList = m_binder.getLocal("xClbraAliasList");
			if (strAliasList != null)
			{
				m_binder.putLocal("xClbraAliasList", m_service.getSecurityImplementor().getDocumentAccessSecurity().addEntitySymbols(strAliasList, "alias", false));
			}
		}

        Vector meta = getAllMeta();
        for (int i = 0; i < meta.size(); i++)
        {
            String name = ((Meta)meta.elementAt(i)).getName();
            String caption = ((Meta)meta.elementAt(i)).getCaption();
            String type = ((Meta)meta.elementAt(i)).getType();
            String value = m_binder.getLocal(name);
            // Empty or absent values are not validated at all.
            if (value == null || value.length() == 0)
            {
                continue;
            }

            // Script is evaluated and the result trimmed before any check, so the limits apply to
            // the evaluated text.
            value = evaluateScript(value);
            value = value.trim();
            validateDBFieldLengths(name, value);

            if (type.equalsIgnoreCase("date"))
            {
                try
                {
                    LocaleResources.parseDate(value, m_service);
                }
                catch (Exception e)
                {
                    String msg = LocaleUtils.encodeMessage("apValueNotDate", null, caption);
                    m_service.createServiceException(e, msg);
                }
            }
            else if ((type.equalsIgnoreCase("int")))
            {
                // The bounds default to the 32-bit int range; a setting that fails to parse is
                // logged and the default is kept.
                long max = Integer.MAX_VALUE, min = Integer.MIN_VALUE;

                try
                {
                    String tmp = SharedObjects.getEnvironmentValue("MaxIntegerAllowed");
                    if (tmp != null)
                    {
                        max = Long.parseLong(tmp);
                    }
                }
                catch (NumberFormatException e)
                {
                    System.err.println("NumberFormatException while parsing MaxIntegerAllowed: " + e.getMessage());
                }

                try
                {
                    String tmp = SharedObjects.getEnvironmentValue("MinIntegerAllowed");
                    if (tmp != null)
                    {
                        min = Long.parseLong(tmp);
                    }
                }
                catch (NumberFormatException e)
                {
                    System.err.println("NumberFormatException while parsing MinIntegerAllowed: " + e.getMessage());
                }

                long l = 0L;
                try
                {
                    // The value is parsed as a long, so numbers outside the int range can still be
                    // compared against configured bounds wider than int.
                    l = Long.parseLong(value);
                }
                catch (NumberFormatException e)
                {
                    String msg = LocaleUtils.encodeMessage("apValueNotInteger",
									   null, value, caption);
					m_service.createServiceException(null, msg);
				}

 				if (l > max)
                {
                    String msg = LocaleUtils.encodeMessage("apValueTooBig", null, value, caption, max+"");
					m_service.createServiceException(null, msg);
				}
				else if (l < min)
                {
                    String msg = LocaleUtils.encodeMessage("apValueTooSmall", null, value, caption, min+"");
					m_service.createServiceException(null, msg);
				}
			}
            else
            {
                if (value != null)
                {
					// The length limit defaults to 30 for text, to the MemoFieldSize setting (255
					// if unset) for memo, and to 100 for bigtext; a per-field "name:maxLength"
					// setting overrides any of these.
					int maxlen = 30;
					if (type.equalsIgnoreCase("memo"))
                    {
						maxlen = SharedObjects.getEnvironmentInt("MemoFieldSize", 255);
					}
                    else if (type.equalsIgnoreCase("bigtext"))
                    {
						maxlen = 100;
					}

					maxlen = SharedObjects.getEnvironmentInt(name + ":maxLength", maxlen);
					int len = value.length();
					if (len > maxlen)
                    {
                        String msg = LocaleUtils.encodeMessage("apValueTooLong", null, caption, maxlen+"");
                        m_service.createServiceException(null, msg);
					}
                }
            }
        }
    }

    /**
     *  Fills in the metadata author field with the current user if it is not
     *  defined.
     */

    public void fillInUndefinedAuthor()
        throws ServiceException, DataException
    {
        String author = m_binder.getLocal("dDocAuthor");
        if (author == null)
        {
            m_binder.putLocal("dDocAuthor", m_service.getUserData().m_name);
        }
    }

    /**
     *  Fills in default values for all metadata that is not already defined
     *  in the local data.
     */

    public void fillInUndefinedMeta()
        throws ServiceException, DataException
    {
        // Configured date defaults are parsed in the locale's own date format and stored back in
        // the binder's locale date format, so they match how user-entered dates are read.
        Properties p = topicToProperties("collectionuserconfig", "defaults", true);
        IdcLocale il = (IdcLocale)m_service.getLocaleResource(0);
        IdcDateFormat idf = il.m_dateFormat;
        ResultSet rset = SharedObjects.getTable("DocMetaDefinition");
        if (rset != null && rset.first())  {
            // scanned on a clone with its own cursor, which other requests do not move
            rset = ((MetaFieldData)rset).shallowClone();
            int nTypeIndex = ResultSetUtils.getIndexMustExist(rset, "dType");
            int nNameIndex = ResultSetUtils.getIndexMustExist(rset, "dName");
            do  {
                String strType = rset.getStringValue(nTypeIndex);

                // The type comparison here is case-sensitive, so only a type written exactly as
                // "Date" is converted.
                if(strType.equals("Date"))  {
                     // Get the Date (with respect to user locale)
                     String strName = rset.getStringValue(nNameIndex);
                     String strValue = (String) p.get(strName);
                     if(strValue != null && strValue.length() != 0)  {
                         try {
                           Date date = idf.parseDate(strValue, null, null);
                           p.put(strName, m_service.getBinder().m_localeDateFormat.format(date));
                         }
                         catch (ParseStringException pse)  {
                             throw (DataException)new DataException(pse.getMessage()).initCause(pse);
                         }
                     }
                }
            }
            while(rset.next());
        }
        Enumeration e = p.propertyNames();
        while (e.hasMoreElements())
        {
            String key = (String)e.nextElement();
            // dDocName is never defaulted, and values already present in local data are never
            // overwritten.
            if (key.equals("dDocName") || m_binder.getLocal(key) != null)
            {
                continue;
            }

            String value = p.getProperty(key);
            m_binder.putLocal(key, value);
        }

        // When accounts are in use, dDocAccount is set to an empty string if it is absent, so
        // later code can read it without a null check.
        if (SharedObjects.getEnvValueAsBoolean("UseAccounts", false))
        {
            if (m_binder.getLocal("dDocAccount") == null)
            {
                m_binder.putLocal("dDocAccount", "");
            }
        }
    }

    /**
     *  Gets the metadata information associated with the keys of <i>v</i>.
     *
     *  @return a result set containing the metadata name, caption, type, and
     *  whether it is modifyable.
     */

    public ResultSet getCollectionMetaOf(Vector v) throws ServiceException, DataException
    {
        Vector meta = getAllMeta();
        String fields[] = { "dName", "dCaption", "type", "modifyable" };
        DataResultSet drs = new DataResultSet(fields);
        for (int i = 0; i < v.size(); i++)
        {
            String dName = (String)v.elementAt(i);
            for (int j = 0; j < meta.size(); j++)
            {
                Meta curMeta = (Meta)meta.elementAt(j);
                // Rows follow the order of v; names without matching metadata are left out, and
                // for repeated names the first match is used.
                if (dName.equals(curMeta.getName()))
                {
                    Vector row = new Vector();
                    row.addElement(curMeta.getName());
                    row.addElement(curMeta.getCaption());
                    row.addElement(curMeta.getType().toLowerCase());
                    row.addElement(new Boolean(curMeta.getModifyable()));
                    drs.addRow(row);
                    break;
                }
            }
        }

        return drs;
    }

    /**
     *  Adds the defined metadata fields, followed by the standard metadata
     *  fields, to the DataBinder as the "metadata" result set.
     */

    public void getCollectionMeta()
        throws ServiceException, DataException
    {
        ResultSet rs = SharedObjects.getTable("DocMetaDefinition");
        DataResultSet drs = new DataResultSet();
        // Defined fields come first, followed by the standard fields; the standard fields leave
        // out the extra rows that getAllStandardMeta(true) adds.
        drs.copy(rs);

        ResultSetWrapper rsw = new ResultSetWrapper(drs);
        rs = getAllStandardMeta(false);
        rsw.appendResultSet(rs);
        rsw.first();

        m_binder.addResultSet("metadata", rsw);
    }

    /**
     *  Evaluates the literal meaning of metadata that is used in collection
     *  definitions.
     */

    public void evaluateMeta()
        throws ServiceException, DataException
    {
        CollectionHelper.merge(m_binder.getLocalData(), evaluateScript(getAllDefinedMeta()));
    }

    /**
     *  Gets the list of options for the given metadata field, used for the
     *  pop menus of metadata fields.
     */

    public Vector getOptionList(String strFields)
    {
        Vector opts = null;
        // A clone with its own cursor, so that other requests scanning the shared table do not
        // move it.
        MetaFieldData mData = ((MetaFieldData)SharedObjects.getTable("DocMetaDefinition")).shallowClone();
        if (strFields.equals("dDocType") ||
            strFields.equals("dSecurityGroup") ||
            strFields.equals("dDocAuthor"))
        {
            Vector params = new Vector();
            if (strFields.equals("dDocType"))
            {
                params.addElement("docTypes");
            } else if (strFields.equals("dSecurityGroup"))
            {
                params.addElement("securityGroups");
            } else if (strFields.equals("dDocAuthor"))
            {
                params.addElement("docAuthors");
            }
            // One-element arrays act as output parameters for computeOptionList; a failure there
            // is swallowed and opts stays null.
            Vector optList[] = { null };
            String selVal[] = { null };

            try
            {
                if (m_service.computeOptionList(params, optList,
                                                selVal))
                {
                    opts = optList[0];
                }
            }
            catch (Exception e)
            {
            }
        }
        mData.first();
        do
        {
            if (! mData.getName().equals(strFields))
            {
                continue;
            }
            // A field with its option-list flag at 0 returns whatever the built-in lists found,
            // which may be null.
            if (Integer.valueOf(mData.getStringValue(mData.m_isOptionListIndex)).intValue() == 0)
            {
                return opts;
            }

            String optionKey = mData.getStringValue(mData.m_optionsListKeyIndex);
            opts = SharedObjects.getOptList(optionKey);
        }
        while(mData.next());

        return opts;
    }

    public ResultSet getOptionListResultSet(String name)
    {
        Vector v = getOptionList(name);

        String fields[] = { "option" };
        DataResultSet drs = new DataResultSet(fields);
        if (v == null)
        {
            return drs;
        }
        for (int i = 0; i < v.size(); i++)
        {
            Vector row = new Vector();
            row.addElement(v.elementAt(i));
            drs.addRow(row);
        }
        return drs;
    }

    public void getUserStandardDefinedMetadataResultSet()
        throws ServiceException, DataException
    {
        String fields[] = { "dName", "dCaption"};
        DataResultSet drs = new DataResultSet(fields);
        Vector row = new Vector();

        row.addElement("dDocTitle");
        row.addElement(LocaleResources.getString("apTitleDocTitle", m_service));
        drs.addRow(row);

        row = new Vector();
        row.addElement("dDocAuthor");
        row.addElement(LocaleResources.getString("apTitleDocAuthor", m_service));
        drs.addRow(row);

        row = new Vector();
        row.addElement("dDocType");
        row.addElement(LocaleResources.getString("apTitleDocType", m_service));
        drs.addRow(row);

        row = new Vector();
        row.addElement("dSecurityGroup");
        row.addElement(LocaleResources.getString("apTitleSecurityGroup", m_service));
        drs.addRow(row);

		if (SharedObjects.getEnvValueAsBoolean("UseAccounts", false))
		{
			row = new Vector();
			row.addElement("dDocAccount");
			row.addElement(LocaleResources.getString("apTitleAccount", m_service));
			drs.addRow(row);
		}

        row = new Vector();
        row.addElement("dInDate");
        row.addElement(LocaleResources.getString("apTitleInDate", m_service));
        drs.addRow(row);

        row = new Vector();
        row.addElement("dOutDate");
        row.addElement(LocaleResources.getString("apTitleOutDate", m_service));
        drs.addRow(row);

        m_binder.addResultSet("USER_STANDARD_DEFINED_META", drs);
    }

    /**
     *  Returns true if ckey defines metadata that is defined in the system.
     */

    public boolean isMeta(String ckey)
        throws ServiceException, DataException
    {
        boolean bFound = false;
        Vector v = getAllMeta();
        for (int i = 0; i < v.size(); i++)
        {
            String key = ((Meta)v.elementAt(i)).getName();
            if (ckey.equalsIgnoreCase(key))
            {
                bFound = true;
                break;
            }
        }

        if (!bFound)
        {
            // These keys count as metadata even though they are not in the metadata list, so
            // clearAllButMeta keeps them.
            if (ckey.equals("dID") || ckey.equals("primaryFile") ||
                ckey.equals("alternateFile") || ckey.equals("primaryFile:path") ||
                ckey.equals("alternateFile:path") ||
                ckey.equals("dIsPrimary") || ckey.equals("dIsWebFormat")
                )
            {
                return true;
            }
        }

        return bFound;
    }

    /**
     *  Removes all values from the local DataBinder that are not defined as
     *  metadata.
     */

    public void clearAllButMeta()
        throws ServiceException, DataException
    {
        Vector vExceptions = m_currentAction.getParams();
        Properties p = m_binder.getLocalData();
        Enumeration e = p.propertyNames();

        while (e.hasMoreElements())
        {
            String key = (String)e.nextElement();

            // Parameters of the current action are kept even when they are not metadata.
            if (!isMeta(key) && !vExceptions.contains(key))
            {
                m_binder.removeLocal(key);
            }

        }
    }

    public String getDatabaseText(String str)
    {
        return "'" + StringUtils.createQuotableString(str) + "'";
    }

    /**
     *  Converts a property list from database style to IdcStyle.  This process
     *  converts yes/no values of 0 to false and any other value to true.
     *
     *  @param from the propertyList to be converted
     *  @return a new property list where the values reflect IDC-style
     *  values
     */

    public Properties getFromDatabaseStyle(Properties from)
        throws ServiceException, DataException
    {
        Properties p = new Properties();
        Enumeration e = from.keys();
        while (e.hasMoreElements())
        {
            String key = (String)e.nextElement();
            String value = from.getProperty(key);
            String converted = getColType(key);

            if (converted != null && converted.equalsIgnoreCase("yes/no"))
            {
                // Only the exact string "0" becomes false; any other value, including an empty
                // one, becomes true.
                if (value.equals("0"))
                {
                    p.put(key, "false");
                }
                else
                {
                    p.put(key, "true");
                }
            }
            else
            {
                p.put(key, value);
            }
        }

        return p;
    }

    /**
     *  Gets a database style value from the given type and IDC-style value.
     */

    public String getDatabaseStyleOfType(String type, String value)
        throws ServiceException, DataException
    {
        return getDatabaseStyleOfType(type, value, null);
    }

    /**
     *  Gets a database style value from the given type and IDC-style value.
     */

    public String getDatabaseStyleOfType(String type, String value, DataBinder db)
        throws ServiceException, DataException
    {
        if (type.equalsIgnoreCase("bigtext") ||
            type.equalsIgnoreCase("text") ||
            type.equalsIgnoreCase("memo"))
        {
            value = getDatabaseText(value);
        }
        else if (type.equalsIgnoreCase("date"))
        {
            if (db == null)
            {
                value = LocaleUtils.formatODBC(LocaleResources.parseDate(value, m_service));
            }
            else
            {
                try
                {
                    // With a binder, the date is parsed in the binder's format; when parsing
                    // fails, the error is thrown on.
                    return LocaleUtils.formatODBC(db.m_blDateFormat.parseDate(value, null, null));
                }
                catch (Exception e)
                {
                    throw (DataException)new DataException(e.getMessage()).initCause(e);
                }

            }
        }
        else if (type.equalsIgnoreCase("yes/no"))
        {
            boolean bIsJdbc = StringUtils.convertToBool(SharedObjects.getEnvironmentValue("IsJdbc"), false);
            // Yes/no values are converted to 1 or 0 only when IsJdbc is set; otherwise they pass
            // through as they are.
            if (!bIsJdbc)
            {
            }
            else if (getBool(value))
            {
                value = "1";
            }
            else
            {
                value = "0";
            }
        }

        return value;
    }

    /**
     *  Gets the database-style metadata value from the metadata value specified.  For yes/no values, this converts the
     *  IDC-style value to 1/0 when JDBC is used.
     */

    public String getDatabaseStyle(String key, String value, DataBinder db)
        throws ServiceException, DataException
    {
        String converted = getColType(key);

        // Keys with no known type give null, and the property-list overload then drops them.
        if (converted != null)
        {
            return getDatabaseStyleOfType(converted, value, db);
        }
        else
        {
            return null;
        }
    }

    /**
     *  Gets a metadata key that works with the type of database being used.  This most often
     *  has to do with cases sensitivity and upper() enclosing fields.
     */

    public String getDatabaseKeyStyle(String key)
        throws ServiceException, DataException
    {
        // Wrapping in upper() happens only when DatabasePreserveCase is on and the database is
        // neither Access nor Tamino.
        if (!SharedObjects.getEnvValueAsBoolean("DatabasePreserveCase", false))
            return key;

        if (CollectionHelper.isAccess() || CollectionHelper.isTamino())
            return key;

        // Any table prefix such as "Documents." is stripped before looking up the type and
        // checking the set of upper-case columns, but the returned key keeps it.
        String type = getColType(key.substring(key.lastIndexOf('.') + 1));
        int nIndex = key.lastIndexOf('.');
        String strSubKey;
        if(nIndex != -1)
            strSubKey = key.substring(nIndex+1);
        else
            strSubKey = key;

        // A field of no known type is not text, and keeps its key.
        if (type == null ||
            !type.equalsIgnoreCase("bigtext") &&
            !type.equalsIgnoreCase("text") &&
            !type.equalsIgnoreCase("memo"))
        {
            return key;
        }

        Set upperCaseColumns = HelperUtils.getUpperCaseColumns();
        if (upperCaseColumns != null && upperCaseColumns.contains(strSubKey))
        {
            return key;
        }
        else
        {
            return "upper(" + key + ")";
        }

    }

    /**
     *  Converts a property list into a SQL-compatible property list.  This converts IdcStyle values into database style values and
     *  places single quotes at the beginning and ending of strings.
     */

    public Properties getDatabaseStyle(Properties meta)
        throws ServiceException, DataException
    {
        return getDatabaseStyle(meta, null);
    }

    /**
     *  Converts a property list into a SQL-compatible property list.  This converts IdcStyle values into database style values and
     *  places single quotes at the beginning and ending of strings.  Empty values become NULL.
     */

    public Properties getDatabaseStyle(Properties meta, DataBinder db)
        throws ServiceException, DataException
    {
        Properties p = new Properties();
        Enumeration e = meta.propertyNames();
        while (e.hasMoreElements())
        {
            String key = (String)e.nextElement();
            String value = meta.getProperty(key);

            // An empty value becomes the SQL literal NULL without a type lookup, so keys with an
            // unknown type are still kept in this case.
            if (value.length() == 0)
            {
                p.put(key, "NULL");
                continue;
            }

            String converted = getDatabaseStyle(key, value, db);
            if (converted != null)
            {
                p.put(key, converted);
            }
        }

        return p;
    }

    /**
     *  Gets the METADATA_OVERRIDE table with the first column resolved against
     *  the environment, cached as METADATA_OVERRIDE_RESOLVED.
     **/
	public static ResultSet getMetadataOverrideAsResultSet()
	{
        // The resolved table is built once and cached; later changes to METADATA_OVERRIDE or the
        // environment are not picked up.
        DataResultSet drs = SharedObjects.getTable("METADATA_OVERRIDE_RESOLVED");
        if (drs != null) {
            return drs;
        }
        DataResultSet mdrs = SharedObjects.getTable("METADATA_OVERRIDE");

        if (mdrs != null) {
            drs = new DataResultSet();
            drs.copyFieldInfo(mdrs);

            if (mdrs.first()) {
                do  {
                    // Each row is cloned so that replacing its first column does not change the
                    // source table.
                    Vector vRow = (Vector)mdrs.getCurrentRowValues().clone();
                    String strMeta = (String)vRow.elementAt(0);
                    String strValue = SharedObjects.getEnvironmentValue(strMeta);
                    // When the environment has no entry for the name, the name itself is kept as
                    // the value.
                    if(strValue == null) {
                        strValue = strMeta;
                    }
                    vRow.setElementAt(strValue, 0);
                    drs.addRow(vRow);
                } while (mdrs.next());
            }
            SharedObjects.putTable("METADATA_OVERRIDE_RESOLVED", drs);
            return drs;
        }

        return null;
	}

	public void loadMetadataOverride() throws ServiceException, DataException
	{
        m_binder.addResultSet("METADATA_OVERRIDE", getMetadataOverrideAsResultSet());
    }

    public static Object idcVersionInfo(Object arg) {
        return "releaseInfo=dev,releaseRevision=$Rev: 64530 $";
    }
}
