/*
 * Handles collection requests: reads parameters from the request binder m_binder, edits metadata
 * option lists, and copies a document's vault file to a temporary file. Option edits go from
 * alterOptionList or the public removeOption to the private removeOption and addOption. These call
 * isOptionList to put a DocMetaDefinition clone's cursor on the field's row, read that row's list
 * key, load the current values with getOptions, write dKey and OptionListString into m_binder, and
 * save the rebuilt list through UPDATE_OPTION_LIST. The static buffer pool m_lr is shared by all
 * instances.
 */
package collections;

import helper.HelperUtils;

import intradoc.common.FileUtils;
import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.ResultSet;
import intradoc.server.DirectoryLocator;
import intradoc.shared.MetaFieldData;
import intradoc.shared.SharedObjects;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;
import java.util.Vector;

public class CollectionServiceHandler extends CollectionSearchHandler
{
  static int m_count = 0;
  /**
   * Shared by every handler instance; mapPrimaryFile borrows one buffer per copy and returns it
   * with release.
   */
  static LimitedResource m_lr = null;

  static
  {
    // The class creates the shared static pool once, which holds 5 CollectionBuffer
    // instances used to copy vault files.
    m_lr = new LimitedResource(5, CollectionBuffer.class);
  }

  protected int getCollectionSize()
    throws ServiceException, DataException
  {
    return 0;
  }

  protected int getSpecifiedLevel()
  {
    return getSpecifiedLevel("");
  }

  /**
   * An absent prefix + numlevels gives -1, which means no limit here; a non-numeric value makes
   * Integer.valueOf throw NumberFormatException.
   */
  protected int getSpecifiedLevel(String prefix)
  {
    String strLevel = m_binder.getLocal(prefix + "numlevels");
    if (strLevel == null)
    {
      return -1;
    }

    return Integer.valueOf(strLevel).intValue();
  }

  /**
   * Rejects empty names and any name containing '/', '\' or '?': "a/b" fails and "a-b" passes.
   */
  public void validateCollectionName() throws ServiceException, DataException
  {
    String collection = m_binder.getLocal("collection");
    if ((collection.length() == 0) || (collection.indexOf('/') != -1) || (collection.indexOf('\\') != -1) || (collection.indexOf('?') != -1))
    {
      m_service.createServiceException(null, "!csCollectionInvalidCharactersInCollection");
    }
  }

  protected Vector getSpecifiedCollections()
    throws ServiceException, DataException
  {
    return getSpecifiedCollections("");
  }

  /**
   * Any hasCollectionPath value, even an empty one, selects the slash-separated dCollectionPath.
   * Otherwise levelN values are read from 0: numlevels=2 with level0=A, level1=B, level2=C gives
   * [A, B]. Without numlevels, or on a gap, reading stops at the first missing levelN.
   */
  protected Vector getSpecifiedCollections(String prefix)
    throws ServiceException, DataException
  {
    String hasCollectionPath = m_binder.getLocal(prefix + "hasCollectionPath");
    if (hasCollectionPath != null)
    {
      return CollectionHelper.getSlashSeparatedList(m_binder.getLocal(prefix + "dCollectionPath"));
    }

    int level = getSpecifiedLevel(prefix);
    Vector collections = new Vector();
    for (int i = 0; (level == -1) || (i < level); ++i)
    {
      String value = m_binder.getLocal(prefix + "level" + i);
      if (value == null)
        break;
      collections.addElement(value);
    }

    return collections;
  }

  /**
   * False when numlevels is absent or below getCollectionSize(); since that returns 0 in this
   * class, numlevels=0 already gives true.
   */
  protected boolean allMetaSpecified()
    throws ServiceException, DataException
  {
    int level = getSpecifiedLevel();
    if ((level == -1) || (level < getCollectionSize())) {
      return false;
    }
    return true;
  }

  /**
   * Creates collectionconfig/ under the app data directory when it is missing; the returned path
   * ends with a slash.
   */
  protected static String getCollectionDir() throws ServiceException, DataException
  {
    FileUtils.checkOrCreateSubDirectory(DirectoryLocator.getAppDataDirectory(), "collectionconfig/");
    return DirectoryLocator.getAppDataDirectory() + 
      "collectionconfig/";
  }

  /**
   * Runs COLLECTION_SEARCH_CONTENT on a fresh binder whose locals are a clone of p plus the field
   * and search flags, so the caller's p is untouched. Returns column 0 of each content row, or an
   * empty Vector.
   */
  protected Vector getAllOptions(Properties p, String meta, boolean isWebView) throws ServiceException, DataException {
    DataBinder db = new DataBinder();
    p = (Properties)p.clone();

    p.put("field", meta);
    p.put("current", "true");
    p.put("collection", "true");
    p.put("groupby", "true");
    p.put("collectionconverted", "true");
    if (isWebView)
    {
      p.put("webview", "true");
    }

    db.setLocalData(p);
    executeCommand("COLLECTION_SEARCH_CONTENT", db);

    ResultSet rs = db.getResultSet("content");
    Vector opts = new Vector();
    if ((rs != null) && (!(rs.isEmpty())))
    {
      rs.first();
      do
      {
        opts.addElement(rs.getStringValue(0));
      }while (rs.next());

    }

    return opts;
  }

  private Vector getOptions(String key) throws ServiceException, DataException
  {
    String select = "select dOption from OptionsList where dKey='" + quoteSqlLiteral(key) + "'";
    ResultSet rs = getResultSetSQL(select);
    Vector list = new Vector();
    if ((rs != null) && (!(rs.isEmpty())))
    {
      rs.first();
      do
      {
        list.addElement(rs.getStringValue(0));
      }while (rs.next());

    }

    return list;
  }

  /**
   * Doubles each single quote so the key stays one SQL literal: it's becomes it''s. Null gives an
   * empty string.
   */
  private static String quoteSqlLiteral(String value)
  {
    if (value == null)
    {
      return "";
    }
    StringBuffer sb = new StringBuffer(value.length() + 8);
    for (int i = 0; i < value.length(); ++i)
    {
      char ch = value.charAt(i);
      if (ch == '\'')
      {
        sb.append('\'');
      }
      sb.append(ch);
    }
    return sb.toString();
  }

  /**
   * Does nothing when DocMetaDefinition is missing or empty, or when list is not an option-list
   * field.
   */
  protected void addOption(String list, String option)
    throws ServiceException, DataException
  {
    MetaFieldData mData = (MetaFieldData)SharedObjects.getTable("DocMetaDefinition");
    if ((mData == null) || (mData.isEmpty())) {
      return;
    }

    // A clone with its own cursor, which other requests do not move
    mData = mData.shallowClone();
    if (!(isOptionList(list, mData))) {
      return;
    }

    // Reads the right row only because isOptionList left the cursor on list's row.
    String optionKey = mData.getStringValue(mData.m_optionsListKeyIndex);
    Vector opts = getOptions(optionKey);
    String strOptions = "";
    for (int i = 0; i < opts.size(); ++i)
    {
      // an empty trailing entry is dropped
      if ((i != opts.size() - 1) || (
        (!(((String)opts.elementAt(i)).length() == 0))))
      {
        strOptions = strOptions + (String)opts.elementAt(i) + "\n";
      }
    }

    // Each kept entry ends in a newline and the new option does not: [a, b, ""] plus c gives
    // "a\nb\nc".
    strOptions = strOptions + option;

    m_binder.putLocal("dKey", optionKey);
    m_binder.putLocal("OptionListString", strOptions);

    executeCommand("UPDATE_OPTION_LIST", m_binder);
  }

  /**
   * Null arguments, a missing table or a non-option-list field end without change.
   */
  private void removeOption(String list, String option)
    throws ServiceException, DataException
  {
    if ((list == null) || (option == null)) {
      return;
    }

    MetaFieldData mData = (MetaFieldData)SharedObjects.getTable("DocMetaDefinition");
    if ((mData == null) || (mData.isEmpty())) {
      return;
    }

    // A clone with its own cursor, which other requests do not move
    mData = mData.shallowClone();
    if (!(isOptionList(list, mData))) {
      return;
    }

    String optionKey = mData.getStringValue(mData.m_optionsListKeyIndex);
    Vector opts = getOptions(optionKey);
    int before = opts.size();
    for (int i = 0; i < opts.size(); ++i)
    {
      if (!(opts.elementAt(i).equals(option)))
        continue;
      opts.removeElementAt(i);

      break;
    }

    // The list is saved only when a match was removed, and only the first equal entry is dropped.
    // [a, b, c] minus b is joined as "a\nc", with no trailing newline.
    if (before != opts.size())
    {
      String strOptions = "";
      for (int i = 0; i < opts.size(); ++i)
      {
        strOptions = strOptions + (String)opts.elementAt(i);
        if (i >= opts.size() - 1)
          continue;
        strOptions = strOptions + '\n';
      }

      m_binder.putLocal("dKey", optionKey);
      m_binder.putLocal("OptionListString", strOptions);

      executeCommand("UPDATE_OPTION_LIST", m_binder);
    }
  }

  /**
   * Scans from the first row and stops on the row named list, leaving the cursor there for
   * callers; no match or an empty table gives false. The flag is parsed as an int, so "0" gives
   * false and "1" gives true.
   */
  private boolean isOptionList(String list, MetaFieldData mData) {
    boolean found = false;

    if ((mData != null) && (!(mData.isEmpty())))
    {
      mData.first();
      do {
        if (mData.getStringValue(mData.m_nameIndex).equals(list))
        {
          found = Integer.valueOf(mData.getStringValue(mData.m_isOptionListIndex)).intValue() != 0;

          break;
        }
      }while (mData.next());
    }

    return found;
  }

  /**
   * With toggle=xColor, xColor=red and toxColor=blue, red is removed and blue is added; a missing
   * old value skips only the removal.
   */
  public void alterOptionList()
    throws ServiceException, DataException
  {
    String list = m_binder.getLocal("toggle");
    String optionfrom = null;
    String optionto = null;
    if (list != null)
    {
      optionfrom = m_binder.getLocal(list);
      optionto = m_binder.getLocal("to" + list);
      removeOption(list, optionfrom);
      if (optionto != null)
        addOption(list, optionto);
    }
  }

  /**
   * Refuses while any content, searched with the webview flag, still has the toggle field set to
   * this option; a missing toggle or option ends quietly.
   */
  public void removeOption() throws ServiceException, DataException
  {
    boolean bIsWebView = getBool(m_binder.getLocal("webview"));
    String list = m_binder.getLocal("toggle");
    if (list == null) return;
    String option = m_binder.getLocal(list);
    if (option == null) return;

    Properties p = new Properties();
    p.put(list, option);
    ResultSet rs = getAllContentMatching(p, bIsWebView);

    if ((rs != null) && (!(rs.isEmpty())))
    {
      m_service.createServiceException(null, "!csCollectionUnableToRemoveOption");
    }
    else
    {
      removeOption(list, option);
    }
  }

  protected Properties getAllConfig(String[] options)
  {
    Properties p = new Properties();
    for (int i = 0; i < options.length; ++i)
    {
      String value = m_binder.getLocal(options[i]);
      if (value == null)
        continue;
      // A non-empty filenameMetaOrder must begin with dDocName: "xA/xB" becomes "dDocName/xA/xB".
      if ((options[i].equals("filenameMetaOrder")) && (value.length() != 0) && (!(value.startsWith("dDocName"))))
      {
        value = "dDocName/" + value;
      }

      p.put(options[i], value);
    }

    return p;
  }

  /**
   * The command runs on a shallow copy, not on m_binder itself, and the helper then works from
   * that copy's DOC_INFO result set.
   */
  public void checkInRev()
    throws ServiceException, DataException
  {
    DataBinder db = m_binder.createShallowCopy();
    executeCommand("CHECKIN_SEL_FORM", db);
    HelperUtils.fillInLocalIfNotDefinedFromResultSet(db, db.getResultSet("DOC_INFO"), null, null, true, true);
  }

  protected void mapPrimaryFile(DataBinder db)
    throws ServiceException, DataException
  {
    mapPrimaryFile(db, true);
  }

  /**
   * When computeVaultPath gives null, nothing is copied and primaryFile:path stays unset. The
   * temporary name joins the temporary directory with the binder's next file counter.
   */
  protected void mapPrimaryFile(DataBinder db, boolean bTemp) throws ServiceException, DataException
  {
    String docName = DirectoryLocator.computeVaultFileName(db);
    String file = DirectoryLocator.computeVaultPath(docName, db);

    if (file != null)
    {
      String tempfile = DataBinder.getTemporaryDirectory() + DataBinder.getNextFileCounter();

      // copy the vault file into a temporary file
      FileInputStream fr = null;
      FileOutputStream fw = null;
      // The borrowed buffer goes back through release in the finally block whether or not the copy
      // fails.
      CollectionBuffer wb = (CollectionBuffer)m_lr.getResource();
      byte[] buffer = wb.getBuffer();
      try
      {
        fr = new FileInputStream(file);
        fw = new FileOutputStream(tempfile);
        while (true)
        {
          // read returns -1 at end of file; only the c bytes actually read are written.
          int c = fr.read(buffer);
          if (c == -1)
            break;
          fw.write(buffer, 0, c);
        }
      }
      catch (Exception e)
      {
        m_service.createServiceException(null, e.getMessage());
      }
      finally
      {
        m_lr.release(wb);

        try
        {
          fr.close();
          fw.close();
        }
        catch (Exception e)
        {
          m_service.createServiceException(null, e.getMessage());
        }
      }
      if (bTemp) {
        db.addTempFile(tempfile);
      }
      db.putLocal("primaryFile:path", tempfile);
    }
  }

  /**
   * Ignores arg and returns a fixed release descriptor string.
   */
  public static Object idcVersionInfo(Object arg) {
    return "releaseInfo=dev,releaseRevision=$Rev: 64530 $";
  }
}
