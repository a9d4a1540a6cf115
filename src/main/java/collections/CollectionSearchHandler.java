/*
 * Builds SQL queries that join Documents, DocMeta and Revisions, runs them through
 * getResultSetSQL, and wraps the rows in extra computed columns and row filters for collection
 * views. getContents is the main path. It reads request flags from m_binder and assembles SELECT,
 * FROM and WHERE from getPossibleFields, getFromClause, getWhereClause and getCriteria, plus a
 * security clause and a validated ORDER BY. It then runs the query, may narrow the rows to current
 * revisions, and stores the result as "content". On full-row queries that result is first layered
 * with addWebView, addWebUrl, addSecurity and addStateFilter wrappers. Several computed columns
 * read or swap state on the shared Service, so they depend on its binder and user at the time a
 * value is asked for.
 */
package collections;

import helper.HelperUtils;

import intradoc.common.LocaleResources;
import intradoc.common.LocaleUtils;
import intradoc.common.ServiceException;
import intradoc.common.StringUtils;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.FieldInfo;
import intradoc.data.ResultSet;
import intradoc.data.ResultSetUtils;
import intradoc.server.PageMerger;
import intradoc.server.Service;
import intradoc.shared.SharedObjects;
import intradoc.shared.UserData;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

/**
 * Search side of the collection handlers: turns metadata criteria and request flags into SQL and
 * decorates the results; it relies on m_binder, m_service and the metadata lookups inherited from
 * CollectionMetaHandler.
 */
public class CollectionSearchHandler extends CollectionMetaHandler
{


  /**
   * Reads the CollectionReleasedOnly setting, default false; getAllContentMatching, getContents
   * and addStateFilter use it to drop rows whose dReleaseState is 'O'.
   */
  protected static boolean isReleasedOnly()
  {
    boolean bReleasedOnly =
      SharedObjects.getEnvValueAsBoolean("CollectionReleasedOnly",false);
    return bReleasedOnly;
  }

  /**
   * Puts p into a binder as the match data and hands it to ResultSetFilter keyed on dDocName and
   * dID; getAllContentMatching always passes false for bAnyState, while getContents passes the
   * request's anyState flag.
   */
  protected static ResultSet filterCurrent(ResultSet rs,
    Properties p, boolean bAnyState) throws DataException,ServiceException
  {
    DataBinder db = new DataBinder();
    db.setLocalData(p);
    DataBinder[] nomatches = null;
    // When bAnyState is true, nomatches stays null, so no dStatus exclusions are passed to the
    // filter.
    if (!bAnyState)
    {
      nomatches = new DataBinder[2];
      DataBinder nomatch = new DataBinder();
      nomatch.putLocal("dStatus","EXPIRED");
      nomatches[0] = nomatch;

       nomatch = new DataBinder();
      nomatch.putLocal("dStatus","DELETE");
      nomatches[1] = nomatch;
    }
    ResultSetFilter rsf =
      new ResultSetFilter(rs,"dDocName","dID");
    ResultSet retrs = rsf.filter(db,nomatches);
    return retrs;
  }

  /**
   * As written here this returns false, so getContents with hard=true always stores an empty
   * "content" result set.
   */
  protected boolean allMetaSpecified() throws ServiceException, DataException
  {
    return false;
  }

  /**
   * getContents passes this value to setMaxRows unless it equals -1.
   */
  protected int getMaxContentPerCollectionAllowed() throws ServiceException, DataException
  {
    return 0;
  }

  /**
   * Table order fixes the FROM list; getWhereClause joins all three on dID, so a table added here
   * also needs a join condition there.
   */
  static String[] m_Tables =
  {
    "Documents","DocMeta", "Revisions"
  };
  /**
   * Joins the tables with commas, giving "FROM Documents,DocMeta,Revisions"; getContents may
   * append ", links" right after it.
   */
  private String getFromClause()
  {
    StringBuffer sb = new StringBuffer();
    sb.append("FROM ");
    // go through each table
    for (int i = 0; i < m_Tables.length; ++i)
    {
      if (i != 0)
      {
        sb.append(",");
      }
      sb.append(m_Tables[i]);
    }
    return sb.toString();
  }

  /**
   * Chooses web renditions (dIsWebFormat set, dIsPrimary zero) when isWebView is true, otherwise
   * primary, non-web files.
   */
  private String getWhereClause(boolean isWebView)
  {
    String where =
      "Documents.dID=Revisions.dID AND Documents.dID=DocMeta.dID";
    if (isWebView)
    {
      where = where + " AND dIsWebFormat<>0 AND dIsPrimary=0";
    }
    else
    {
      where = where + " AND dIsWebFormat=0 AND dIsPrimary<>0";
    }
    return where;
  }


  /**
   * The fixed columns come first, with dID qualified because all three joined tables carry it.
   * Then each metadata name from getAllMeta follows after ", ", unqualified; with metas xA and xB
   * the result is "Documents.dID,dRevisionID,dWebExtension,dRendition1, xA, xB".
   */
  private String getPossibleFields()
    throws ServiceException, DataException
  {
    String possible = "Documents.dID";
    possible = possible + ",dRevisionID";
    possible = possible + ",dWebExtension";
    possible = possible + ",dRendition1";

    Vector meta = getAllMeta();
    for (int i = 0; i < meta.size(); ++i)
    {
      possible += ", ";
      String key = ((CollectionMetaHandler.Meta)meta.elementAt(i)).getName();
      possible = possible + key;
    }

    return possible;
  }

  /**
   * The groupby field goes into SELECT, GROUP BY and ORDER BY as raw text, so this checks that it
   * holds no comma and names a defined metadata field, compared case-insensitively.
   */
  private void verifyFields(String fields)
    throws ServiceException, DataException
  {
    if (fields.indexOf(',') != -1)
    {
      m_service.createServiceException(null,"!csCollectionTooManyFields");
    }

    // Only the comparison uses the trimmed value; getContents still splices the untrimmed
    // strFields into the SQL.
    String field = fields.trim();
    Vector meta = getAllMeta();
    boolean found = false;
    for (int i = 0; i < meta.size(); ++i)
    {
      if (((CollectionMetaHandler.Meta)meta.elementAt(i)).getName().equalsIgnoreCase(field))
      {
        found = true;
          break;
      }
    }

    if (!found)
    {
      m_service.createServiceException(null,
        LocaleUtils.encodeMessage("csCollectionFieldNotDefined", null, field));
    }


  }


  /**
   * Passes null for both the column list and the type list, so table lookup goes through the
   * one-argument getTableOfColumn.
   */
  protected String getCriteria(Properties criteria)
    throws ServiceException, DataException
  {
    return getCriteria(criteria, null, null);
  }

  /**
   * Validates by parsing as BigDecimal and returns the trimmed text unchanged, so " 12.50 " gives
   * "12.50" and "1e3" is accepted as written; anything unparsable becomes a DataException before
   * it reaches the unquoted SQL literal.
   */
  private static String toNumber(String value) throws DataException
  {
    String number = value.trim();
    try
    {
      new BigDecimal(number);
    }
    catch (NumberFormatException e)
    {
      throw new DataException("Invalid numeric value");
    }
    return number;
  }

  /**
   * Accepts a letter or underscore first, then letters, digits, underscores or dots, so
   * "Revisions.dID" passes while "", "1x" and "dID;" fail.
   */
  private static boolean isColumnName(String name)
  {
    if (name.length() == 0 ||
        !(Character.isLetter(name.charAt(0)) || name.charAt(0) == '_'))
    {
      return false;
    }
    for (int i = 1; i < name.length(); ++i)
    {
      char ch = name.charAt(i);
      if (!(Character.isLetterOrDigit(ch) || ch == '_' || ch == '.'))
      {
        return false;
      }
    }
    return true;
  }

  /**
   * Trims, then accepts only ASC or DESC in any letter case.
   */
  private static boolean isDirection(String direction)
  {
    String d = direction.trim();
    return d.equalsIgnoreCase("ASC") || d.equalsIgnoreCase("DESC");
  }

  /**
   * Splitting with limit -1 keeps trailing empty items, so "dDocName," fails on its empty last
   * entry. Each item must be a column name with at most one direction word: "dDocName ASC,
   * dRevisionID" passes, while "dDocName ASC DESC" fails on having three words.
   */
  private static boolean isOrderByList(String orderBy)
  {
    String[] items = orderBy.split(",", -1);
    for (int i = 0; i < items.length; ++i)
    {
      String item = items[i].trim();
      // The item is trimmed first so that leading spaces do not yield an empty first word.
      String[] words = item.split("\\s+");
      if (item.length() == 0 || words.length > 2 || !isColumnName(words[0]))
      {
        return false;
      }
      if (words.length == 2 && !isDirection(words[1]))
      {
        return false;
      }
    }
    return true;
  }

  /**
   * Wraps the column in upper() only when DatabasePreserveCase is on and the database is neither
   * Access nor Tamino. The part after the last dot is checked against HelperUtils' upper-case
   * column set, and a listed name is left bare. For example, "DocMeta.xTitle" becomes
   * "upper(DocMeta.xTitle)" unless "xTitle" is in that set; the set lookup is case-sensitive.
   */
  protected String getUpper(String key)
    throws ServiceException, DataException
  {
      int nIndex = key.lastIndexOf('.');
      String strSubKey;
      if (nIndex != -1)
      {
          strSubKey = key.substring(nIndex + 1);
      }
      else
      {
          strSubKey = key;
      }
      if (SharedObjects.getEnvValueAsBoolean("DatabasePreserveCase", false) && !CollectionHelper.isAccess() && !CollectionHelper.isTamino())
      {
          Set upperCaseColumns = HelperUtils.getUpperCaseColumns();
          if (upperCaseColumns != null && upperCaseColumns.contains(strSubKey))
          {
              return key;
          }
          return "upper(" + key + ")";
      }
      return key;
  }


  /**
   * Emits one parenthesized condition per criteria property, joined by " AND", and returns "" when
   * criteria is empty. Beyond the property value, the operator, compare text and range bounds come
   * from binder locals named after the key. v is passed to getTableOfColumn and type to isOfType.
   */
  protected String getCriteria(Properties criteria, Vector v, Vector type)
    throws ServiceException, DataException
  {
    // Operator and range suffixes differ by server version.
    String dateGE, dateLE, numberGE, numberLE;
    String hasAsWord, beginsWith, endsWith, hasAsSubstring;

    // Case-insensitive comparisons wrap values in upper()
    String strUpper  = "upper";

    // Version 6 and below use the older suffix names; for a date key xDate the upper bound is read
    // from "xDateBefore" there and from "xDatedateLE" on later versions.
    if(CollectionHelper.getSignificantVersion() <= 6 ) {
        dateGE = "After";
        dateLE = "Before";

        numberGE = "GreaterEqual";
        numberLE = "LessEqual";

        hasAsWord = "Contains";
        beginsWith = "Starts";
        endsWith = "Ends";
        hasAsSubstring = "Substring";
    } else {
        dateGE = "dateGE";
        dateLE = "dateLE";

        numberGE = "numberGE";
        numberLE = "numberLE";

        hasAsWord = "hasAsWord";
        beginsWith = "beginsWith";
        endsWith = "endsWith";
        hasAsSubstring = "hasAsSubstring";
    }

    String whereClause = "";      // WHERE clause component

    // Properties enumerates in hash order, so the order of the AND-ed conditions is not fixed.
    Enumeration e = criteria.propertyNames();
    while (e.hasMoreElements())
    {
        // This must follow the same condition as getUpper so that either both sides of a
        // comparison are upper-cased or neither is.
        if(SharedObjects.getEnvValueAsBoolean("DatabasePreserveCase", false) && !CollectionHelper.isAccess() && !CollectionHelper.isTamino()) {
            strUpper  = "upper";
        } else {
            strUpper = "";
        }

      String key = (String)e.nextElement();

      // tKey, the column reference from getTableOfColumn, is what appears in the SQL; the raw key
      // is still used for type checks and binder lookups.
      String tKey = null;
      if (v == null)
      {
        tKey = getTableOfColumn(key);
      }
      else
      {
        tKey = getTableOfColumn(key, v);
      }

      String option = criteria.getProperty(key);

      if (option != null)
      {
        // The first character of DatabaseWildcards serves as the any-run wildcard and the second
        // as the single-character wildcard in the LIKE patterns below.
        String wildcards = SharedObjects.getEnvironmentValue("DatabaseWildcards");
        char multi = wildcards.charAt(0);
        char single = wildcards.charAt(1);

        // Single quotes in text values are doubled since they are
        // placed inside quoted literals.
        if (isOfType(key, type, FieldInfo.STRING) ||
            isOfType(key, "bigtext") ||
            isOfType(key, "text") ||
            isOfType(key, "memo") )
        {
          // This doubling only affects option as used in the plain equality branch; when an op is
          // given, the compare text is re-read from the binder and escaped separately.
          option = CollectionHelper.replace(option,"'","''");
        }

        // put and around everything
        if(whereClause.length() != 0) {
            whereClause += " AND";
        }
        whereClause += " (";

        if (isOfType(key, type, FieldInfo.STRING) ||
            isOfType(key, "bigtext") ||
            isOfType(key, "text") ||
            isOfType(key, "memo") )
        {
          // With an op+key local present, the compare text comes from compare+key, or else from
          // the binder's value under the key itself, not from the criteria property.
          String op =
            m_binder.getLocal("op" + key);
          if (op != null)
          {
            String compare =
              m_binder.getLocal("compare" + key);
              if (compare == null)
              {
                compare = m_binder.getLocal(key);
              }

              // escape the wildcard characters and single quotes; Oracle's LIKE needs the
              // backslash named as its escape character
              String escape = "";
              // On Oracle, backslashes are doubled first so that the escape backslashes added next
              // are not doubled too, and the ESCAPE clause names the backslash. Elsewhere "["
              // becomes "[[]" first, so the brackets added around wildcards are not escaped again:
              // "50" + multi becomes "50[" + multi + "]".
              if (CollectionHelper.isOracle()) {
                  escape = " ESCAPE '\\'";
                  compare = CollectionHelper.replace(compare, "\\","\\\\");
                  compare = CollectionHelper.replace(compare, String.valueOf(multi), "\\" + multi);
                  compare = CollectionHelper.replace(compare, String.valueOf(single), "\\" + single);
              } else {
                  compare = CollectionHelper.replace(compare, "[", "[[]");
                  compare = CollectionHelper.replace(compare, String.valueOf(multi), "[" + multi + "]");
                  compare = CollectionHelper.replace(compare, String.valueOf(single), "[" + single + "]");
              }

              // Quotes are doubled because compare sits inside a quoted literal; neither escaping
              // scheme above touches quote characters.
              compare = CollectionHelper.replace(compare, "'", "''");

              // Substring matching wraps the text in multi on both sides: "abc" gives LIKE
              // upper('<multi>abc<multi>').
              if (op.equalsIgnoreCase(hasAsSubstring))
              {
                  whereClause += getUpper(tKey) + " LIKE " + strUpper + "('" + multi + compare + multi + "')" + escape;
              }
              else if (op.equalsIgnoreCase(beginsWith))
              {
                  whereClause += getUpper(tKey) + " LIKE " + strUpper + "('" + compare + multi + "')" + escape;
              }
              else if (op.equalsIgnoreCase(endsWith))
              {
                  whereClause += getUpper(tKey) + " LIKE " + strUpper + "('" + multi + compare + "')" + escape;
              }
              else if (op.equalsIgnoreCase(hasAsWord))
              {
                  String[] chars = { " " };
                  for(int i=0;i<chars.length;++i) {
                      if(i!=0) {
                          whereClause += " OR ";
                      }
                      whereClause += getUpper(tKey) + " LIKE " + strUpper + "('" + multi + chars[i] + compare + chars[i] + multi + "')" + escape;
                      whereClause += " OR " + getUpper(tKey) + " LIKE " + strUpper + "('" + compare + chars[i] + multi + "')" + escape;
                      whereClause += " OR " + getUpper(tKey) + " LIKE " + strUpper + "('" + multi + chars[i] + compare + "')" + escape;
                  }
                  whereClause += " OR " + getUpper(tKey) + " LIKE " + strUpper + "('" + compare + "')" + escape;
              }
              else
              {
                  // Any other op value falls back to a case-adjusted equality with no LIKE and no
                  // ESCAPE clause.
                  whereClause += getUpper(tKey) + "=" + strUpper + "('" + compare + "')";
              }
          }
          else
          {
            // Without an op, an empty value matches either an empty string or NULL, on the bare
            // column without upper().
            if (option.length() == 0)
            {
              whereClause += "(" + tKey + "='' OR " + tKey + " IS NULL)";
            }
            else
            {
              String value = option;
              whereClause += getUpper(tKey) + "=" + strUpper + "('" + value + "')";
            }
          }

        }
        else if (isOfType(key, type, FieldInfo.DATE) ||
                 isOfType(key, "date"))
        {
          // Bounds come from compareBefore/compareAfter, falling back to the version-specific
          // dateLE/dateGE suffixes. Each set value is parsed in the service's locale and written
          // in ODBC form.
          String before, after;

          before = m_binder.getLocal("compareBefore" + key);
          if ((before == null) || (before.length() == 0))
          {
            before = m_binder.getLocal(key + dateLE);
          }

          after = m_binder.getLocal("compareAfter" + key);
          if ((after == null) || (after.length() == 0))
          {
            after = m_binder.getLocal(key + dateGE);
          }
          if (((before != null) && (before.length() != 0)) ||
              ((after != null) && (after.length() != 0)) ||
              (option.length() != 0))
          {
              // Only a plain value gives an equality test; once any bound is set, the plain value
              // is ignored. With only an after bound the result is "tKey IS NOT NULL AND
              // tKey>=<date>".
              if (((before == null) || (before.length() == 0)) &&
                  ((after == null) || (after.length() == 0)))
              {
                  option = LocaleUtils.formatODBC(
                                LocaleResources.parseDate(option, m_service));
                  whereClause += "(" + tKey + "=" + option + ")";
              }
              else
              {
                  whereClause += tKey + " IS NOT NULL AND ";
                  if ((before != null) && (before.length() != 0))
                  {
                      before = LocaleUtils.formatODBC(
                                    LocaleResources.parseDate(before, m_service));
                      whereClause += tKey + "<=" + before;
                  }

                  if (((before != null) && (before.length() != 0)) &&
                      ((after != null) && (after.length() != 0)))
                  {
                      whereClause += " AND ";
                  }
                  if ((after != null) && (after.length() != 0))
                  {
                      after = LocaleUtils.formatODBC(
                                  LocaleResources.parseDate(after, m_service));
                      whereClause += tKey + ">=" + after;
                  }
              }
          }
          else
          {
            // With no value and no bounds, the condition matches rows where the date is NULL.
            whereClause += "(" + key + " IS NULL)";
          }
        }
        else if (isOfType(key, type, FieldInfo.INT) ||
                  isOfType(key, "int"))
        {
          // Same shape as the date case, with compareLess/compareGreater and the numberLE/numberGE
          // suffixes. Every value goes through toNumber first, so non-numeric input throws.
          // Less=10 and Greater=2 give "tKey IS NOT NULL AND tKey<=10 AND tKey>=2".
          String before, after;
          before = m_binder.getLocal("compareLess" + key);
          if ((before == null) || (before.length() == 0))
          {
            before = m_binder.getLocal(key + numberLE);
          }

          after = m_binder.getLocal("compareGreater" + key);
          if ((after == null) || (after.length() == 0))
          {
              after = m_binder.getLocal(key + numberGE);
          }
          if ((before != null) && (before.length() != 0))
          {
            before = toNumber(before);
          }
          if ((after != null) && (after.length() != 0))
          {
            after = toNumber(after);
          }
          if (option.length() != 0)
          {
            option = toNumber(option);
          }
          if (((before != null) && (before.length() != 0)) ||
              ((after != null) && (after.length() != 0)) ||
              (option.length() != 0))
          {
            if (((before == null) || (before.length() == 0)) &&
                  ((after == null) || (after.length() == 0)))
            {
              whereClause += "(" + tKey + "=" + option + ")";
            }
            else
            {
              whereClause += tKey + " IS NOT NULL AND ";
              if ((before != null) && (before.length() != 0))
              {
                whereClause += tKey + "<=" + before;
              }

              if (((before != null) && (before.length() != 0)) &&
                  ((after != null) && (after.length() != 0)))
              {
                whereClause += " AND ";
              }
              if ((after != null) && (after.length() != 0))
              {
                whereClause += tKey + ">=" + after;
              }
            }
          }
          else
          {
            whereClause += "(" + tKey + " IS NULL)";
          }
        }
        else if (isOfType(key, type, FieldInfo.BOOLEAN) ||
                 isOfType(key, "yes/no"))
        {
          if ((option.length() != 0) &&
                  !option.equalsIgnoreCase("false") &&
                  !option.equalsIgnoreCase("no") && !option.equals("0"))
          {
            whereClause += tKey + "<>0";
          }
          else
          {
              whereClause += tKey + "=0";
          }
        }
        else
        {
          // Every other type is handled as a number; dID is qualified because every joined table
          // has it, and an empty value tests IS NULL.
          if (key.equals("dID"))
          {
            tKey = "Documents.dID";
          }
          if (option.length() == 0)
          {
            whereClause += tKey + " IS NULL";
          }
          else
          {
            whereClause += tKey + "=" + toNumber(option);
          }
        }

        // now end the clause
        whereClause += ")";

      }
    }

    return whereClause;
  }

  // access level required for web renditions
  protected static int getWebViewAccessLevel()
  {
    return 1;
  }

  // access level required for primary files
  protected static int getPrimaryAccessLevel()
  {
    // GetCopyAccess lowers the primary-file level from 2 to the same 1 used for web renditions.
    if (SharedObjects.getEnvValueAsBoolean("GetCopyAccess", false))
    {
      return 1;
    }
    return 2;
  }

  /**
   * Runs without a security clause and with the state restrictions applied.
   */
  protected ResultSet getAllContentMatching(Properties match, boolean isWebView)
    throws ServiceException, DataException
  {
    return getAllContentMatching(match, isWebView, false, false);
  }

  /**
   * Builds a full-column query for the given match. It adds the caller's security clause only when
   * bSecure is set, and always excludes EXPIRED and DELETED rows in SQL. It then runs the
   * filterCurrent step with state exclusions, adds the dWebFilename and dWebURL columns, and for
   * web views adds dOriginalName.
   */
  protected ResultSet getAllContentMatching(Properties match, boolean isWebView,
                  boolean bSecure, boolean bAnyState)
    throws ServiceException, DataException
  {


      // A dOriginalName in the service binder is split at its last dot and put into match:
      // "report.final.pdf" gives dDocName "report.final" and dExtension "pdf". A name with no dot
      // makes substring(0, -1) throw StringIndexOutOfBoundsException. The local is removed once
      // consumed.
      if(isWebView) {
          String strdOriginalName = m_service.getBinder().getLocal("dOriginalName");
          if (strdOriginalName != null) {
              m_service.getBinder().removeLocal("dOriginalName");
              int nIndex = strdOriginalName.lastIndexOf(".");
              match.put("dDocName", strdOriginalName.substring(0, nIndex));
              match.put("dExtension", strdOriginalName.substring(nIndex + 1));
          }
      }
      String select = "SELECT " + getPossibleFields()
      + " " + getFromClause() + " WHERE";

      select = select + " " + getWhereClause(isWebView);

        // get security stuff
    if (bSecure)
    {
      String securityClause;
      securityClause = m_service.determineDocumentWhereClause(m_service.getUserData(),
        getPrimaryAccessLevel(), false);
      if (securityClause.length() != 0)
      {
        select = select + " AND (" + securityClause + ")";
      }
    }


    // get other stuff
    String criteria = getCriteria(match);
    // put and around everything
    if (criteria.length() != 0)
    {
      select += " AND (" + criteria + ")";
    }
    // bAnyState only skips the released-only test here; the status exclusion on the next line and
    // filterCurrent's exclusions still apply.
    if (!bAnyState && isReleasedOnly())
    {
  	  select = select + " AND NOT (dReleaseState='O')";
    }
    select = select + " AND NOT (dStatus='EXPIRED' OR dStatus='DELETED')";
    ResultSet rs = getResultSetSQL(select);
    ResultSet rs2 = filterCurrent(rs, match, false);
    ResultSet rs3 = addWebUrl(rs2);
    if (isWebView)
    {
      rs3 = addWebView(rs3);
    }
    return rs3;
  }

  /**
   * Returns true when no dDocAuthor local is set, or when the Users table has that dName. The
   * author is escaped with createQuotableString before being quoted, and a null or empty result
   * gives false.
   */
  protected boolean searchUser()
    throws ServiceException, DataException
  {
    boolean bUser= true;
    String strAuthor = m_binder.getLocal("dDocAuthor");
    if (strAuthor != null)
    {
      String select = "SELECT dName FROM Users WHERE dName='" +
                      StringUtils.createQuotableString(strAuthor) + "'";
      ResultSet rs = getResultSetSQL(select);
      if ((rs == null) || (rs.isEmpty()))
      {
        bUser = false;
      }
    }
    return bUser;
  }


  /**
   * Reads the request flags, then either returns early, or builds, runs and decorates a query
   * whose output is stored as the "content" result set. The flags handled are nocontent, hard,
   * groupby, current, collection, showOnlyExisting, anyState, webview, field, orderby and
   * direction.
   */
  public void getContents()
    throws ServiceException, DataException
  {
    // Clearing first means the early returns below leave no stale "content" from an earlier call.
    if (m_binder.getResultSet("content") != null)
    {
        m_binder.removeResultSet("content");
    }
    String strFields = m_binder.getLocal("field");
    String strOrderBy= m_binder.getLocal("orderby");
    String strDirection = m_binder.getLocal("direction");
    boolean bGroupBy = getBool(m_binder.getLocal("groupby"));
    boolean bCurrent = getBool(m_binder.getLocal("current"));
    boolean bCollection = getBool(m_binder.getLocal("collection"));
    boolean bShowOnlyExisting = getBool(m_binder.getLocal("showOnlyExisting"));
    boolean bHard = getBool(m_binder.getLocal("hard"));
    boolean bAnyState = getBool(m_binder.getLocal("anyState"));
    boolean bIsWebView = getBool(m_binder.getLocal("webview"));
    boolean bNoContent = getBool(m_binder.getLocal("nocontent"));

    // Splits dOriginalName into the dDocName and dExtension locals, like getAllContentMatching
    // does, before the metadata criteria are gathered; a name with no dot throws here too.
    if(bIsWebView) {
        String strdOriginalName = m_binder.getLocal("dOriginalName");
        if (strdOriginalName != null) {
            m_binder.removeLocal("dOriginalName");
            int nIndex = strdOriginalName.lastIndexOf(".");
            m_binder.putLocal("dDocName", strdOriginalName.substring(0, nIndex));
            m_binder.putLocal("dExtension", strdOriginalName.substring(nIndex + 1));
        }
    }

    // nocontent returns after that split, so the split locals stay in the binder with no "content"
    // added.
    if(bNoContent) {
        return;
    }

    if (bHard && !allMetaSpecified())
    {
      // return an empty resultset if only part of the query is specified
      m_binder.addResultSet("content", new DataResultSet());
      return;
    }

    // Grouping needs a field name; without one nothing is stored.
    if (bGroupBy && (strFields == null || strFields.length() == 0))
    {
      return;
    }

    Vector opts = null;
    // A non-null opts later switches the output to a single-column list of distinct values.
    if ((bCollection) && (!bShowOnlyExisting))
    {
      opts = getOptionList(strFields);
    }
    String select = "SELECT ";

    boolean bAllPossible = false;
    // Grouped queries select only the verified field, plus MAX(dRevisionID) when current is set.
    // Otherwise bAllPossible marks a full-row query, which later gets the URL, security and state
    // columns.
    if (bGroupBy)
    {
      verifyFields(strFields);
      select += strFields;
      if (bCurrent)
      {
        select += ", MAX(dRevisionID)";
      }
    }
    else
    {
      bAllPossible = true;
      select += getPossibleFields();
    }

    // see if we need to handle links

    String dLinkID = m_binder.getLocal("dLinkID");
    // Link queries add the links columns and table, and use dLinkID as their only match criterion
    // instead of the defined metadata.
    if (dLinkID != null)
    {

        select += ",links.*";
    }
    select += " " + getFromClause();
    // get the search parameters
    Properties match = null;

    // see if we are doing links
    if (dLinkID != null)
    {
      select += ", links";
      match = new Properties();
      match.put("dLinkID", dLinkID);
    }
    else
    {
      match = getAllDefinedMeta();
    }

    select += " WHERE ";
    select += getWhereClause(bIsWebView);
    // get other stuff
    String criteria = getCriteria(match);
    // The getCriteria result already holds the dLinkID condition, so the link restrictions can be
    // joined with a leading " AND".
    if (dLinkID != null)
    {
        // restrict links to the unique content meta table
        criteria += " AND links.dLinkType=0 AND links.dLinkItemID=" +
            CollectionHelper.getUniqueContentMetaTable();
    }
    // get some security stuff
    String securityClause = "";

    // Local data is cloned and cleared so that the security clause is built without the request
    // parameters, then restored. The restore happens on both success and failure; any failure
    // yields an empty "content". A skipSecurityClause local or missing user data skips the clause
    // altogether.
    Properties local = (Properties)m_binder.getLocalData().clone();
    try
    {
        UserData ud = m_service.getUserData() ;
        if (ud != null && m_binder.getLocal("skipSecurityClause") == null )
        {
            m_binder.getLocalData().clear();
            if (!bIsWebView)
            {
                securityClause = m_service.
                    determineDocumentWhereClause(ud, getPrimaryAccessLevel(), false);
            }
            else
            {
                securityClause = m_service.
                    determineDocumentWhereClause(ud, getWebViewAccessLevel(), false);
            }
            m_binder.setLocalData(local);
        }
    }  catch (Exception e) {
        System.out.println("Message " + e.getMessage());
        m_binder.setLocalData(local);
        m_binder.addResultSet("content", new DataResultSet());
        return;
    }

    if (securityClause.length() != 0)
    {
       securityClause = " AND (" + securityClause + ")";
    }

    if (criteria.length() != 0)
    {
      criteria = " AND (" + criteria + ")";
    }
    select += criteria + securityClause;

    // Unless anyState is set, EXPIRED and DELETED rows are excluded. In released-only mode,
    // non-'O' rows must also be RELEASED or authored by the current user.
    if (!bAnyState)
    {
      select = select + " AND NOT (dStatus='EXPIRED' OR dStatus='DELETED')";
      // make sure only released documents show up, except for the author's own
      if( isReleasedOnly() )
      { 
        select = select + " AND NOT (dReleaseState='O')";
        select = select + " AND ((dStatus='RELEASED') OR (dDocAuthor='" +
          StringUtils.createQuotableString(getUserName()) + "' AND NOT(dStatus='EXPIRED' OR dStatus='DELETED')))";
      } 
    }
    // only if we want the current
    if (bCurrent)
    {
      select = select + " AND NOT dReleaseState='O'";
    }

    // check for a dID param
    String dID = m_binder.getLocal("dID");
    // dID passes through toNumber since it is spliced unquoted.
    if (dID != null)
    {
      select = select + " AND Documents.dID=" +  toNumber(dID);
    }
    if (bGroupBy)
    {
      select +=  " GROUP BY " + strFields + " ORDER BY " + strFields;
    }
    else
    {
      // orderby and direction are checked before use because they are spliced into the SQL.
      // direction is appended after the last item. Without one, ASC is added only if the last item
      // has no direction of its own: "dDocName, dRevisionID" gets ASC, "dDocName DESC" is left as
      // is.
      if (strOrderBy != null)
      {
          if (!isOrderByList(strOrderBy))
          {
              throw new DataException("Invalid sort order");
          }
	      select +=  " ORDER BY " + strOrderBy;
          if (strDirection != null)
          {
              if (!isDirection(strDirection))
              {
                  throw new DataException("Invalid sort direction");
              }
	          select +=  " " + strDirection.trim();
          }
          else if (strOrderBy.substring(strOrderBy.lastIndexOf(',') + 1).trim().split("\\s+").length == 1)
          {
               select +=  " ASC";
          }
      }
      else if (bAllPossible)
      {
	    select +=  " ORDER BY dReleaseDate DESC";
      }
      else
      {
	    select +=  " ORDER BY dDocName, dRevisionID";
      }
    }
    ResultSet rs = getResultSetSQL(select);


    // Grouped rows are not revision rows, so the current-revision filter runs only on ungrouped
    // queries, with empty match data.
    if (bCurrent && !bGroupBy)
    {
      rs = filterCurrent(rs, new Properties(), bAnyState);
    }

    DataResultSet drs = null;
    // Without opts, the rows are copied through a ResultSetWrapper after setMaxRows is applied
    // with the per-collection limit, unless that limit is -1.
    if (opts == null)
    {
      ResultSetWrapper rsw = new ResultSetWrapper(rs);
      int numRows = getMaxContentPerCollectionAllowed();
      if (numRows != -1)
      {
          rsw.setMaxRows(numRows);
      }
      drs = new DataResultSet();
      drs.copy(rsw);
    }
    else
    {
      // In the option-list mode, the first column of each row is added to opts unless already
      // present. The output has one column named after strFields, with the prior options first and
      // then new values in query order.
      String[] fields =
      {
        strFields
      };
      drs = new DataResultSet(fields);
      if ((rs != null) && (!rs.isEmpty()))
      {
        do
        {
          String value = rs.getStringValue(0);
          boolean found = false;

          for (int j = 0; j < opts.size(); ++j)
          {
              if (opts.elementAt(j).equals(value))
              {
                   found = true;
                   break;
              }
          }
          if (!found)
          {
              opts.addElement(value);
          }
        }
        while (rs.next() == true);
      }
      for (int j = 0; j < opts.size(); ++j)
      {
          Vector row = new Vector();
          row.addElement(opts.elementAt(j));
          drs.addRow(row);
      }

    }

    // Later wrappers sit on this copied DataResultSet rather than on the query result.
    rs = drs;

    if (bIsWebView)
    {
        rs = addWebView(rs);
    }

    if (bAllPossible)
    {
        // add the webURL
        rs = addWebUrl(rs);

        if( !m_service.isConditionVarTrue( "noSecurity" ) )
        {
          rs = addSecurity(rs, doContentSecurity(), bIsWebView);
        }

        if (!bAnyState)
        {
          rs = addStateFilter(rs);
        }

        m_binder.addResultSet("content", rs);
    }
    else
    {
      m_binder.addResultSet("content", rs);
    }
  }

  /**
   * Uses the user data's name, falling back to determineUser when it is null; this feeds the
   * released-only author test in getContents.
   */
  protected String getUserName()
    throws ServiceException
  {
    String userName = m_service.getUserData().m_name;
    return (userName == null) ? m_service.determineUser() : userName;
  }
  // add a dOriginalName column built from dDocName and dExtension
  public ResultSet addWebView(ResultSet rs)
  {
    return addWebView(rs, m_service);
  }


  /**
   * Adds dOriginalName built as dDocName + "." + dExtension, reversing the earlier split: "Report"
   * and "pdf" give "Report.pdf"; a null extension gives "Report.null" through string
   * concatenation.
   */
  public ResultSet addWebView(ResultSet theRs, Service service)
  {
    ResultSetWrapper rsw = new ResultSetWrapper(theRs);
    Column c = new Column("dOriginalName", service)
    {
        public String getStringValueBuffered(ResultSet rs, int row)
        {
            String strExtension =  ResultSetUtils.getValue(rs,"dExtension");
            String strName =  ResultSetUtils.getValue(rs,"dDocName");
            return strName + "." + strExtension ;
        }
    };
    rsw.addColumn(c);
    return rsw;
  }

  public ResultSet addWebUrl(ResultSet rs)
  {
    return addWebUrl(rs, m_service);
  }

  /**
   * Adds dWebFilename and dWebURL, each computed from a Properties copy of the row's other fields.
   */
  protected static ResultSet addWebUrl(ResultSet theRs, Service service)
  {
    ResultSetWrapper rsw = new ResultSetWrapper(theRs);
    // dWebFilename
    // this gets this from the rs row
    Column c = new Column("dWebFilename", service)
    {
      public String getStringValueBuffered(ResultSet rs, int row)
      {
        // get us from the resultset
        Properties p = new Properties();
        for (int i = 0; i < rs.getNumFields(); ++i)
        {
          FieldInfo fi = new FieldInfo();
          rs.getIndexFieldInfo(i, fi);
          if (!fi.m_name.equalsIgnoreCase("dWebFilename"))
          {
            p.put(fi.m_name, rs.getStringValue(i));
          }
        }
       
        // compute the web file name
        String url = "";
        // Processing states C and F give an empty name. Otherwise the name is dDocName, plus "~"
        // and dRevLabel unless the release state is Y, U or I, plus "." and the extension, all
        // lower-cased. "ABC", label "2", state "O" and "pdf" give "abc~2.pdf"; with state "Y" they
        // give "abc.pdf".
        String procState =  p.getProperty("dProcessingState");
        boolean isUrl =
            (!procState.equals("C")) && (!procState.equals("F"));
        try
        {
        if (isUrl )
        {
       
        String docName =  p.getProperty("dDocName");
        String extension =  p.getProperty("dWebExtension");
        String revLabel =  p.getProperty("dRevLabel");
        String relState  = p.getProperty("dReleaseState");

        String fileName = docName;
        // non-current revisions carry their revision label
        if (!(relState.equals("Y") || relState.equals("U") || relState.equals("I")))
        {
          fileName += "~" + revLabel;
        }
        if (extension != null && extension.length() > 0)
        {
          fileName += "." + extension;
        }
        url =  fileName.toLowerCase();
        }
        } catch (Exception e)
         {
            e.printStackTrace(System.out);
         }
       
        return url;
      }
    };
    rsw.addColumn(c);

    // Computes the URL by evaluating computeDocUrl("1") against the row's values. It temporarily
    // replaces the service binder's local data and restores the saved data afterwards, so later
    // code sees the request parameters again.
    c = new Column("dWebURL", service)
    {
      public String
      getStringValueBuffered(ResultSet rs, int row)
      {
        Service s = (Service) getObject();
        // reuse the service
        // get us from the resultset
        Properties p = new Properties();
        for (int i = 0; i < rs.getNumFields(); ++i)
        {
          FieldInfo fi = new FieldInfo();
          rs.getIndexFieldInfo(i, fi);
          if (!fi.m_name.equalsIgnoreCase("dWebURL"))
          {
            p.put(fi.m_name, rs.getStringValue(i));
          }
        }
        String url = "";
        // compute the Web URL via computeDocUrl("1")
        // record the old properties
        Properties localData = s.getBinder().getLocalData();
        s.getBinder().setLocalData(p);
        // only when there is a revision ID
        if (p.keySet().contains("dRevisionID"))
        {
          PageMerger pm = s.getPageMerger();
          try
          {
            url = pm.evaluateScript("<$computeDocUrl(\"1\")$>");
          } catch (IOException e)
          {
          e.printStackTrace(System.out);
          } finally
          {
            CollectionHelper.releaseAllTemporary(pm);
          }
        }
        // set them back
        s.getBinder().setLocalData(localData);
        return url;
      }
    };
    rsw.addColumn(c);
    return rsw;
  }

  /**
   * Read-only behavior follows the CollectionSecurityReadOnly setting.
   */
  protected ResultSet addSecurity(ResultSet rs, boolean bSecurity, boolean bIsWebView)
  {
    return addSecurity(rs, bSecurity, m_service, bIsWebView, isCollectionSecurityReadOnly());
  }

  protected ResultSet addSecurity(ResultSet rs, boolean bSecurity, boolean bIsWebView, boolean bReadOnly)
  {
    return addSecurity(rs, bSecurity, m_service, bIsWebView, bReadOnly);
  }

  /**
   * CollectionContentSecurity, default false, decides whether getContents computes real access
   * flags or all "1".
   */
  public static boolean doContentSecurity()
  {
    return SharedObjects.getEnvValueAsBoolean("CollectionContentSecurity", false);
  }

  public static boolean doFolderSecurity()
  {
    return SharedObjects.getEnvValueAsBoolean("CollectionFolderSecurity", false);
  }

  /**
   * ReportSecurityCheck, default false, prints each row before its dExists and dRead checks.
   */
  public static boolean reportSecurityCheck()
  {
    return SharedObjects.getEnvValueAsBoolean("ReportSecurityCheck", false);
  }

  /**
   * CollectionSecurityReadOnly, default false, makes dWrite, dDelete and dAdmin always "1".
   */
  public static boolean isCollectionSecurityReadOnly()
  {
    return SharedObjects.getEnvValueAsBoolean("CollectionSecurityReadOnly", false);
  }


  /**
   * Only a non-empty group or account goes into the binder's local data; an empty or missing value
   * is left out.
   */
  public static DataBinder getSecurityBinder(ResultSet rs)
  {
    String group = ResultSetUtils.getValue(rs, "dSecurityGroup");
    String account = ResultSetUtils.getValue(rs, "dDocAccount");
    Properties p = new Properties();
    if (group != null && group.length() != 0)
    {
        p.put("dSecurityGroup", group);
    }
    if (account != null && account.length() != 0)
    {
        p.put("dDocAccount", account);
    }
    DataBinder db = new DataBinder();
    db.setLocalData(p);
    return db;
  }

  public static ResultSet addSecurity(ResultSet rs, boolean bSecurity,
        Service service, boolean bIsWebView)
  {
    // The read-only flag is forced to true, so dWrite, dDelete and dAdmin are always "1" through
    // this overload.
    return addSecurity(rs, bSecurity, service, bIsWebView, true);
  }

  public ResultSet addStateFilter(ResultSet rs)
  {
    return addStateFilter(rs, m_service);
  }

  /**
   * Row filter that repeats the SQL state rules at row level. It drops EXPIRED and DELETED rows,
   * and in released-only mode keeps non-'O' RELEASED rows or the determined user's own rows. Any
   * exception, such as a missing column giving null, excludes the row.
   */
  public static ResultSet addStateFilter(ResultSet theRs, Service service)
  {
    ResultSetWrapper rsw = new ResultSetWrapper(theRs);
    // filters the rows by status and release state
    ResultSetRow r = new ResultSetRow()
    {
        public boolean contains(ResultSet rs)
        {
            Service s = (Service) getObject();

            // get the columns we need from the rs
            String strAuthor = ResultSetUtils.getValue(rs, "dDocAuthor");
            String strReleaseState = ResultSetUtils.getValue(rs, "dReleaseState");
            String strStatus = ResultSetUtils.getValue(rs, "dStatus");

            try
            {
                boolean b = (!strStatus.equals("EXPIRED") && !strStatus.equals("DELETED"));
                if (isReleasedOnly())
                {
                    // released documents, or the current user's own documents
                    b = (!strReleaseState.equals("O") && strStatus.equals("RELEASED")) ||
                        (strAuthor.equals(s.determineUser()) && b) ;
                }
                return b;
            } catch (Exception e)
            {
                e.printStackTrace();
                return false;
           }
        }
    };
    r.setObject(service);
    rsw.addFilterRow(r);
    return rsw;
  }


  /**
   * Rows with no dCollectionInherit value, with "0", or with no dCollectionID are returned
   * unchanged. Otherwise the collection with that ID is looked up from CollectionUserHandler's
   * root, and its own result set replaces the row. A failed lookup is printed and the original row
   * is kept, while a non-numeric ID throws NumberFormatException.
   */
  public static ResultSet getCurrent(ResultSet rs, Service s)
  {
      String strInherit = ResultSetUtils.getValue(rs, "dCollectionInherit");
      if (strInherit == null)
      {
          return rs;
      }
      if (strInherit.equals("0"))
      {
          return rs;
      }
      else
      {
          String strID = ResultSetUtils.getValue(rs, "dCollectionID");
          if (strID == null)
          {
              return rs;
          }
          int nID = Integer.valueOf(strID).intValue();
          CollectionUserHandler cuh = (CollectionUserHandler) s.getHandler(
                      "CollectionUserHandler");
          try
          {
              rs = cuh.getRootCollection().getByID(cuh,nID).getSelfAsResultSet(cuh,true);
          }
          catch (Exception e)
          {
              e.printStackTrace();
          }
          return rs;
      }
  }

  /**
   * dExists sets this cached object to "1" around its access check and back to "0" in a finally
   * block.
   */
  public static void setFolderSearchCheck(Service service, String value)
  {
      service.setCachedObject("FolderSecuritySearchCheck",value);
  }

  /**
   * Copies the current row, fills in the configured default group and account when the group is
   * empty, then asks the service's checkAccess with nPerm. When the group is empty, a configured
   * default account replaces even a non-empty account. getIndexMustExist throws if either column
   * is missing.
   */
  public static boolean checkAccess(Service s, ResultSet rs, int nPerm)
      throws ServiceException, DataException
  {
      // massage the data
      DataResultSet drs = new DataResultSet();
      drs.copy(rs);
      int nIndex = ResultSetUtils.getIndexMustExist(drs, "dSecurityGroup");
      String strGroup = (String)drs.getCurrentRowValues().get(nIndex);
      int nIndexAccount = ResultSetUtils.getIndexMustExist(drs, "dDocAccount");
      String strAccount = (String)drs.getCurrentRowValues().get(nIndexAccount);
      // if it is an empty string, but there are defaults present, use these defaults
      if (strGroup == null || strGroup.length() == 0)
      {
        strGroup = SharedObjects.getEnvironmentValue("CollectionDefaultSecurityGroup");
        if (strGroup != null)
        {
          drs.getCurrentRowValues().set(nIndex, strGroup);
        }
        strAccount = SharedObjects.getEnvironmentValue("CollectionDefaultAccount");
        if (strAccount != null)
        {
          drs.getCurrentRowValues().set(nIndexAccount, strAccount);
        }
      }

      DataBinder sdb = getSecurityBinder(drs);
      boolean b = s.checkAccess(sdb, drs, nPerm);
      return b;
  }



  /**
   * Adds dSecurityGroup and dDocAccount columns with configured defaults, then the "1"/"0" flag
   * columns dExists, dRead, dWrite, dDelete and dAdmin. With bSecurity false every flag is "1",
   * and bReadOnly makes the last three "1". Each check first resolves the row through getCurrent
   * and HelperHandler.getLock, and any exception leaves the flag "0".
   */
  public static ResultSet addSecurity(ResultSet theRs, boolean bSecurity, Service service, boolean bIsWebView, boolean bReadOnly)
  {
    ResultSetWrapper rsw = new ResultSetWrapper(theRs);
    Column c = new Column("dSecurityGroup", service)
    {
        public String getStringValueBuffered(ResultSet rs, int row)
        {
            String strGroup = ResultSetUtils.getValue(rs, "dSecurityGroup");
            if (strGroup == null || strGroup.length() == 0)
            {
                String strDefault = SharedObjects.getEnvironmentValue("CollectionDefaultSecurityGroup");
                if (strDefault != null)
                {
                    return strDefault ;
                }
            }
            return strGroup ;

        }
    };
    rsw.addColumn(c);
    c = new Column("dDocAccount", service)
    {
        public String getStringValueBuffered(ResultSet rs, int row)
        {
            String strGroup = ResultSetUtils.getValue(rs, "dDocAccount");
            if (strGroup == null || strGroup.length() == 0)
            {
                String strDefault = SharedObjects.getEnvironmentValue("CollectionDefaultAccount");
                if (strDefault != null)
                {
                    return strDefault ;
                }
            }
            return strGroup ;
        }
    };
    rsw.addColumn(c);
    c = new Column("dExists", service)
    {
      public String
      getStringValueBuffered(ResultSet rs, int row)
      {

        // Same check as dRead, except that the folder-search marker is set to "1" for its duration
        // and reset to "0" in the finally block.
        String ret = "0";
        Service s = (Service) getObject();
        // reuse the service
        try
        {
          if (!bSecurity)
          {
            return "1";
          }
          if (reportSecurityCheck())
          {
            System.out.println("Checking access " + hashCode());
            HelperHandler.displayResultSetRow(rs);
          }
          ResultSet rsrow = CollectionSearchHandler.getCurrent(rs, s);
          setFolderSearchCheck(s, "1");

          ResultSet lockedrow = HelperHandler.getLock(rsrow);
          if ((!bIsWebView && checkAccess(s, lockedrow, getPrimaryAccessLevel())) ||
              (bIsWebView && checkAccess(s, lockedrow, getWebViewAccessLevel()) ))
          {
            ret = "1";
          }

        } catch (Exception e)
        {
          // ignore, no access
        } finally
        {
          setFolderSearchCheck(s, "0");
        }

        return ret;
      }
    };
    rsw.addColumn(c);

    c = new Column("dRead", service)
    {
      public String
      getStringValueBuffered(ResultSet rs, int row)
      {

        String ret = "0";
        Service s = (Service) getObject();
        // reuse the service
        try
        {
          if (!bSecurity)
          {
            return "1";
          }
          if (reportSecurityCheck())
          {
            System.out.println("Checking access " + hashCode());
            HelperHandler.displayResultSetRow(rs);
          }
          ResultSet rsrow = CollectionSearchHandler.getCurrent(rs, s);

          ResultSet lockedrow = HelperHandler.getLock(rsrow);
          if ((!bIsWebView &&
            (checkAccess(s, lockedrow, getPrimaryAccessLevel()))) ||
            (bIsWebView &&
            (checkAccess(s, lockedrow, getWebViewAccessLevel()))))
          {
            ret = "1";
          }

        } catch (Exception e)
        {
          // ignore
        }

        return ret;
      }
    };
    rsw.addColumn(c);
    c = new Column("dWrite", service)
    {
      public String
      getStringValueBuffered(ResultSet rs, int row)
      {

        String ret = "0";
        Service s = (Service) getObject();
        // reuse the service
        try
        {
          if (bReadOnly)
          {
            return "1";
          }
          if (!bSecurity)
          {
            return "1";
          }
          ResultSet rsrow = CollectionSearchHandler.getCurrent(rs, s);

          // Write access asks checkAccess for permission value 2.
          if (checkAccess(s, HelperHandler.getLock(rsrow), 2))
          {
	    ret = "1";
          }

        } catch (Exception e)
        {
          // ignore
        }

        return ret;
      }
    };
    rsw.addColumn(c);

    c = new Column("dDelete", service)
    {
      public String
      getStringValueBuffered(ResultSet rs, int row)
      {

        String ret = "0";
        Service s = (Service) getObject();
        // reuse the service
        try
        {
          if (bReadOnly)
          {
            return "1";
          }
          if (!bSecurity)
          {
            return "1";
          }
          ResultSet rsrow = CollectionSearchHandler.getCurrent(rs, s);

          // Delete access asks checkAccess for permission value 4.
          if (checkAccess(s, HelperHandler.getLock(rsrow), 4))
          {
            ret = "1";
          }

        } catch (Exception e)
        {
          // ignore
        }

        return ret;
      }
    };

    rsw.addColumn(c);
    // Unlike the other flag columns, this one overrides getStringValue rather than
    // getStringValueBuffered; it asks checkAccess for permission value 8.
    c = new Column("dAdmin", service)
    {
      public String
      getStringValue(ResultSet rs, int row)
      {

        String ret = "0";
        Service s = (Service) getObject();
        // reuse the service
        try
        {
          if (bReadOnly)
          {
            return "1";
          }
          if (!bSecurity)
          {
            return "1";
          }

          ResultSet rsrow = CollectionSearchHandler.getCurrent(rs, s);

          if (checkAccess(s, HelperHandler.getLock(rsrow), 8))
          {
            ret = "1";
          }

        } catch (Exception e)
        {
          // ignore
        }

        return ret;
      }
    };
    rsw.addColumn(c);

    return rsw;
  }

  /**
   * Returns a constant release-info string and ignores its argument.
   */
  public static Object idcVersionInfo(Object arg) {
    return "releaseInfo=dev,releaseRevision=$Rev: 64530 $";
  }

}
