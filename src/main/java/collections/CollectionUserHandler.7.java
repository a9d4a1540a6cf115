package collections;

import intradoc.common.ExecutionContext;
import intradoc.common.IdcDateFormat;
import intradoc.common.LocaleUtils;
import intradoc.common.ServiceException;
import intradoc.common.StringUtils;
import intradoc.common.SystemUtils;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.ResultSet;
import intradoc.data.ResultSetUtils;
import intradoc.server.DocProfileManager;
import intradoc.server.DocProfileStorage;
import intradoc.server.FileService;
import intradoc.server.PageMerger;
import intradoc.server.UserProfileUtils;
import intradoc.server.script.ScriptExtensionUtils;
import intradoc.shared.SharedObjects;
import intradoc.shared.TopicInfo;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

/**
* <p>A binder handler class for user-centric operations.</p>
* 
* <p>Depending on how the logged in user and the folder's configuration, user-centric
* operations on the folder differ (eg what contents are available).</p>
*/
public class CollectionUserHandler extends CollectionAdminHandler
{
    /**
     * <p>Copy a file of a system collection to a temporary file and set it up
     * as the download of the file service.</p>
     * 
     * @throws ServiceException on content retrieval failure.
     * @throws DataException on content retrieval failure.
     */
    public void getSystemFile()
          throws ServiceException, DataException
    {
        CollectionStructure col = getSpecifiedCollection();
        // Only type 5 collections are served; for any other type the method does nothing and sets
        // no download.
        if (col.getType() == 5)
        {
            String filename = m_binder.getLocal("filename");
            CollectionContent con = col.getContent(this, filename);
            InputStream is = con.getInputStream(this);
            // The temporary file is named from the temp directory plus a counter and is registered
            // with the binder after copying so it can be removed along with the request.
            String tempFilename = DataBinder.getTemporaryDirectory() + DataBinder.getNextFileCounter();
            // The copy buffer is borrowed from a shared pool and must be given back in the finally
            // block on every path.
            CollectionBuffer wb = (CollectionBuffer)m_lr.getResource();
            byte[] buffer = wb.getBuffer();
            FileOutputStream fw = null;
            try
            {
                fw = new FileOutputStream(tempFilename);
                for (;;)
                {
                    int c = is.read(buffer);
                    if (c == -1)
                    {
                        break;
                    }
                    fw.write(buffer, 0, c);
                }
            }
            catch (Exception e)
            {
                // The copy error is turned into a service exception; the stream close and the
                // download setup below still run.
                m_service.createServiceException(null, e.getMessage());
            }
            finally
            {
                m_lr.release(wb);
                try
                {
                    is.close();
                    // If the FileOutputStream could not be opened, fw is null and this close
                    // fails, which is then also reported as a service exception.
                    fw.close();
                }
                catch (Exception errClose)
                {
                    m_service.createServiceException(null, errClose.getMessage());
                }
            }

            m_binder.addTempFile(tempFilename);
            ((FileService)m_service).setFile(tempFilename);
            ((FileService)m_service).setDownloadName(filename);
            // Only the two system service content types get an explicit download format; other
            // system collections keep the default.
            if (col.getContentType().equals("folder/system service"))
            {
                ((FileService)m_service).setDownloadFormat("text/xml");
            }
            else if (col.getContentType().equals("folder/system page service"))
            {
                ((FileService)m_service).setDownloadFormat("text/html");
            }
        }
    }

    /**
     * <p>Load the registered links for a given collection to the collection binder.</p>
     * 
     * @throws ServiceException on data lookup failure
     * @throws DataException on data lookup failure
     */
    public void loadContentLinksInCollection()
          throws ServiceException, DataException
    {
        CollectionStructure col = getSpecifiedCollection();
        String strRS = getRequestResultSetName("CONTENT_LINKS");
        m_binder.addResultSet(strRS, col.getContentLinksAsResultSet(this));
    }

    /**
     * <p>Load the registered links to collections within a collection to the collection binder.</p>
     * 
     * @throws ServiceException on data lookup failure
     * @throws DataException on data lookup failure
     */
    public void loadCollectionLinksInCollection()
          throws ServiceException, DataException
    {
        CollectionStructure col = getSpecifiedCollection();
        String strRS = getRequestResultSetName("CONTENT_LINKS");
        m_binder.addResultSet(strRS, col.getCollectionLinksAsResultSet(this));
    }

    /**
     * <p>Retrieve the contents of the specified collection into a result set</p>
     * 
     * @throws ServiceException as thrown from called methods.
     * @throws DataException as thrown from called methods.
     */
    public void loadContentInCollection()
        throws ServiceException, DataException
    {
        CollectionStructure col = getSpecifiedCollection();
        loadContentInCollection(col, true);
    }

    /**
     * Load the contents of a collection into the binder, optionally filtered by security.
     * 
     * @throws ServiceException as thrown from called methods.
     * @throws DataException as thrown from called methods.
     */
    public ResultSet loadContentInCollection(CollectionStructure col, boolean bSecure)
        throws ServiceException, DataException
    {
        String strRS = getRequestResultSetName("CONTENTS");
        ResultSet rsRet = null;
        if (col.getQueriesContent())
        {
            if (col.getType() == 0)
            {
                String strOrderBy = m_binder.getLocal("orderby");
                String strDirection = m_binder.getLocal("direction");
                ResultSet rs = col.getContentAsResultSet(this, strOrderBy, strDirection, bSecure);
                if (rs == null)
                {
                    // The criteria script is run with the ODBC date format so dates it produces
                    // can be used in a query; the caller's format is put back in the finally block
                    // even if the script or query fails.
                    IdcDateFormat idf = m_binder.m_localeDateFormat;
                    m_binder.m_localeDateFormat = LocaleUtils.m_odbcDateFormat;
                    try
                    {
                        Properties p = evaluateScript(col.getCriteria(this, true));
                        rs = getAllContentMatching(p, isWebView());
                        // The query result is cached on the collection and read back in the
                        // requested order. The security flag is false here because security is
                        // applied just below when bSecure is set.
                        col.setContent(this, rs);
                        rs = col.getContentAsResultSet(this, strOrderBy, strDirection, false);
                    }
                    finally
                    {
                        m_binder.m_localeDateFormat = idf;
                        //Release the temporary results set created during
                        //execution of the script above.
                        CollectionHelper.releaseAllTemporary(m_service.getPageMerger());
                    }
                }
                // Raw values are synchronized with the binder's locale before filtering and column
                // mapping.
                m_binder.attemptRawSynchronizeLocale(rs);
                if (bSecure)
                {
                    rs = addContentSecurity(rs);
                }
                ResultSetWrapper rsw = new ResultSetWrapper(rs);
                // For a trash can folder, show only content deleted by the current user.
                if  ("TRASH".equals(col.getMark()) && isShowOnlyUserDeleted())
                {
                    ResultSetRow rsr = new ResultSetRow()
                    {
                        public boolean contains(ResultSet theRs)
                        {
                            String strDeleter = ResultSetUtils.getValue(theRs,
                                CollectionUserHandler.this.getTrashDeleterMeta());
                            if (strDeleter != null)
                            {
                                return strDeleter.equalsIgnoreCase(CollectionUserHandler.this.getService().getUserData().m_name);
                            }
                            else
                            {
                                return false;
                            }
                        }
                    };
                    rsw.addFilterRow(rsr);
                }
                rsRet = mapResultSetColumns(rsw);
                m_binder.addResultSet(strRS, rsRet);
            }
            else if (col.getMark() == null || col.getMark().length() == 0)
            {
                //We are looking up a collection within database
                DataBinder db = new DataBinder();
                db.putLocal("dCollectionPath", col.getSlashSeparatedPathAt(this, 0));
                db.putLocal("hasCollectionPath", "true");
                String strIsWebView = m_binder.getLocal("webview");
                if (strIsWebView != null)
                {
                    db.putLocal("webview", strIsWebView);
                }
                String strField = getHierarchyMeta();
                db.putLocal("field", strField);
                db.putLocal("current", "true");
                String strOrderBy = m_binder.getLocal("orderby");
                String strDirection = m_binder.getLocal("direction");
                executeCommand("COLLECTION_SEARCH_CONTENT", db);
                ResultSet rs = db.getResultSet("content");
                if (strOrderBy != null)
                {
                    // Any direction other than "true" (case ignored), including a missing one,
                    // gives false.
                    boolean bDirection = Boolean.valueOf(strDirection).booleanValue();
                    rs = CollectionStructure.reSort(rs, strOrderBy, bDirection);
                }
                rsRet = mapResultSetColumns(rs);
                m_binder.addResultSet(strRS, rsRet);
                // The FILENAME result set from the same search is passed on next to the contents.
                m_binder.addResultSet("FILENAME", db.getResultSet("FILENAME"));
            }
        }
        else
        {
            rsRet = mapResultSetColumns(col.getContentAsResultSet(this));
            m_binder.addResultSet(strRS, rsRet);
        }
        return rsRet;
    }

    /**
     * Load the path of the specified collection into the binder.
     * 
     * @throws ServiceException when CollectionHandler.getRequestResultSetName or
     *     CollectionStructure.getPathAsResultSet does.
     * @throws DataException when CollectionHandler.getRequestResultSetName or
     *     CollectionStructure.getPathAsResultSet does.
     */
    public void loadPathForCollection()
        throws ServiceException, DataException
    {
        // Whether the collection must exist is decided by mustExist; when it is allowed to be
        // missing, an empty path is set and no PATH result set is added.
        CollectionStructure col = getSpecifiedCollection(mustExist());
        if (col == null)
        {
            m_binder.putLocal("dCollectionPath", "");
            return;
        }
        String strRS = getRequestResultSetName("PATH");
        m_binder.addResultSet(strRS, col.getPathAsResultSet(this));
        m_binder.putLocal("dCollectionPath", col.getSlashSeparatedPath(this));
        m_binder.putLocal("hasCollectionPath", "true");
    }

    /**
     * Returns a vector which contains what definitions of columns to use for columns in a hierachy
     * control.
     */
    protected Vector getColumns(Properties p)
    {
        Vector v = new Vector();
        // Keys are tried as "columnN" first and then "column,N", with N from 0 up to the number of
        // properties minus one; indexes with neither key are skipped, so the order of the found
        // columns is kept.
        for (int i = 0; i < p.size(); i++)
        {
            String column = p.getProperty("column" + i);
            if (column == null)
            {
                column = p.getProperty("column," + i);
            }

            if (column != null)
            {
                v.addElement(column);
            }
        }
        return v;
    }

    /**
     * Returns the definition of the columns to display in a hierarchy control.
     */
    public void getUserHierarchyColumns()
        throws ServiceException, DataException
    {
        Properties p = null;
        if (!doesTopicResultSetExist("collectionuserconfig", "COLUMNS"))
        {
            p = getDefaultColumns();
        }
        else
        {
            p = topicToProperties("collectionuserconfig", "COLUMNS", true);
        }

        //Now, load up a resultset with the columns so that the dynamic
        //list command can format
        m_binder.putLocal("numcolumns", String.valueOf(p.size()));
        m_binder.addResultSet("COLUMNS", getCollectionMetaOf(getColumns(p)));
    }

    /**
     * Stores what columns are to be shown to the user for their hierarchy control.
     */
    public void putUserHierarchyColumns()
        throws ServiceException, DataException
    {
        // The defined metadata list is reversed before it is stored as the user's column topic.
        propertiesToTopic("collectionuserconfig", "COLUMNS", CollectionHelper.reverse(getAllDefinedMeta()), false);
    }

    /**
     * Fail with an error if the document is checked out by the current user
     *
     * @throws ServiceException as thrown from called methods, or when the
     *     document is checked out by the current user.
     * @throws DataException as thrown from called methods.
     */
    public void skipIfCheckedOutByUser()
        throws ServiceException, DataException
    {
        Properties specified = new Properties();
        specified.put("dDocName", m_binder.getLocal("dDocName"));
        Properties p = getContentMeta(specified);
        // The check fails only when the document is checked out and the checkout user matches the
        // current user exactly; a checkout by anyone else passes.
        if (getBool(p.getProperty("dIsCheckedOut")))
        {
            if (p.getProperty("dCheckoutUser").equals(m_service.getUserData().m_name))
            {
                m_service.createServiceExceptionEx(null, "csCollectionAlreadyCheckedOut",
                                                   -65);
            }
        }
    }

    /**
     * <p>Find out what documents require the metadata prompt to run.</p>
     * 
     */
    public void getRequiredMetadataPromptSet()
          throws ServiceException, DataException
    {
        String basePath = m_binder.getLocal("folderPath");
        if (basePath == null)
        {
            basePath = m_binder.getLocal("dCollectionPath");
        }
        // folderPath takes precedence over dCollectionPath; the path found is written back as
        // dCollectionPath before the base collection is looked up.
        if (basePath == null)
        {
            m_service.createServiceException(null, "!csCollectionCollectionPathMissing");
        }
        m_binder.putLocal("dCollectionPath", basePath);

        ResultSet contents = m_binder.getResultSet("CONTENTS");
        if (contents == null)
        {
            m_service.createServiceException(null, "!csCollectionCONTENTSMissing");
        }

        DataResultSet requiresMetadataPrompt = new DataResultSet(new String[]
        {
            "FLAG", "DP_TRIGGER_VALUE"
        });
        m_binder.putLocal("hasCollectionPath", "1");

        // If the base collection is missing or CONTENTS is empty, the loop is skipped and an empty
        // REQUIRES_METADATA_PROMPT is returned.
        CollectionStructure baseCol = getSpecifiedCollection("");
        // No point processing.
        if ((baseCol != null) && (!contents.isEmpty()))
        {
            //Find field, whose value is used to trigger document profiles.
            String triggerField = DocProfileManager.getTriggerField();
            // If the profile trigger field is defined.
            boolean hasTriggerField = (triggerField != null && triggerField.trim().length() > 0);

            // Find out if a more suitable way to do this. At very least going to have to
            // do this once for each item at the moment.
            contents.first();
            // Each row in CONTENTS adds exactly one row here in the same order, so callers can
            // match results to requests by position.
            do
            {
                // The base collection has to be created so its a safe assumption it exists.
                String exists = "1";
                // The base collection has to be ok with us prompting (who would not be.)
                String prompt = "1";
                String dptrigger = "";

                // Find out what the item is (all names left of last / or the whole thing.)
                String itemPath = contents.getStringValue(0);
                    Vector itemVector = CollectionHelper.getSlashSeparatedList(itemPath);

                String file = null;
                // Is the last / to the right of the final character
                // (tells us its a folder.)
                if (itemPath.charAt(itemPath.length() - 1) != '/')
                {
                    // No, so the last word is the full filename, lose it.
                    file = (String)itemVector.lastElement();
                    itemVector.removeElementAt(itemVector.size() - 1);
                }

                SystemUtils.trace(
                        "foldersdisprompt",
                        "item = " + itemPath + "  [ " + (file == null ? "folder" : "FILE") + " ]");

                // Walk down from the base collection through each path element.
                int size = itemVector.size();
                CollectionStructure collection = baseCol;

                // If we dont find anything inside (i.e. its a new folder),
                // then the properties from the parent need to be inherited if its a file.
                CollectionStructure lowestExistingCollection = baseCol;
                // The base collection's flag and trigger value are the defaults, and each deeper
                // existing folder overrides them, so the deepest existing folder wins.
                prompt =
                    collection.getSelf(this, false).getProperty("dPromptForMetadata", "0");
                if (hasTriggerField)
                {
                    dptrigger = collection.getSelf(this, false).getProperty(triggerField, "");
                }
                for (int i = 0; i < size; i++)
                {
                    collection =
                            collection.getChildIgnoreCase(this, (String)itemVector.elementAt(i));
                    if (collection != null)
                    {
                        // Set as user settable ('fake the result')
                        prompt =
                            collection.getSelf(this, false).getProperty("dPromptForMetadata",
                                                                        "0");
                        // If the profile trigger field is defined.
                        if (hasTriggerField)
                        {
                            dptrigger =
                                    collection.getSelf(this, false).getProperty(triggerField, "");
                        }
                        lowestExistingCollection = collection;
                    }
                    else
                    {
                        // The walk stops at the first missing path element, which leaves the
                        // prompt and trigger values of the last folder found and marks the item as
                        // not existing.
                        exists = "0";
                        break;
                    }
                }
                //Just in case it DIDNT get defined in the properties.
                prompt = (prompt.equals("")) ? "0" : prompt;
                SystemUtils.trace(
                        "foldersdisprompt",
                        "Prompting set manually on folder: " + prompt.equals("1"));

                // If a filename is being looked for (its a file) and the file exists
                // then get the prompt information from the collection.
                if (file != null && exists.equals("1"))
                {
                    //If the file exists in the collection, did the user put it there
                    //or was it placed there automatically (in which case we don't prompt)  
                    String query =
                        "SELECT Documents.dID FROM Documents,DocMeta,Revisions WHERE "
                            + "Documents.dID=Revisions.dID AND "
                            + "Documents.dID=DocMeta.dID AND dIsWebFormat=0 AND "
                            + "dIsPrimary<>0 AND dOriginalName = '"
                            + StringUtils.createQuotableString(file) + "' AND ("
                            + " ((DocMeta.xCollectionID="
                            + collection.getID() + ")))";
    
                    // Does it have to be a live document?
                    query += " AND NOT " + "(dStatus='EXPIRED' OR dStatus='DELETED')";
    
                    // Is it a simple user, or ok to show not not-complete docs
                    // (eg with admin)
                    if (isReleasedOnly())
                    {
                        query += " AND NOT (dReleaseState='O')"
                                + " AND ((dStatus='RELEASED')" + " OR " + "(dDocAuthor='"
                                + StringUtils.createQuotableString(getUserName())
                                + "' AND NOT(" + "dStatus='EXPIRED' OR dStatus='DELETED')" + "))";
                    }
        
                    // The query only matches primary, non-web-format revisions with the same
                    // original name in this folder that are not expired or deleted. Released-only
                    // users also see only released items or their own live items.
                    ResultSet rs = m_workspace.createResultSetSQL(query);
        
                    if (!collection.isContentLoaded())
                    {
                        collection.refreshContent(this);
                    }
        
                    // No rows means it doesnt exist in the collection.
                    exists = (rs != null && !rs.isEmpty()) ? "1" : "0";
                }

                // Work out if we need to automatically validate the contents of the folder or not.
                // A file needs to be created.
                // It doesnt exist in the folder.
                // The folder isnt set to be prompted for.
                boolean autoCalculatePrompt = (file != null && exists.equals("0") && prompt.equals("0"));
                SystemUtils.trace("foldersdisprompt", "autoCalculatePrompt = " + autoCalculatePrompt);
                if (autoCalculatePrompt)
                {
                    // The parent's settings decide the prompt only for a new file in a folder that
                    // is not set to prompt; the nearest existing ancestor and the last trigger
                    // value found on the way down are used.
                    prompt = (isPromptDialogNeeded(lowestExistingCollection, dptrigger)) ? "1" : "0";
                }

                // Row is in the form
                // "XY" where X is if the item exists in the collection (0 No, 1 Yes)
                // and Y is if a prompt is needed (0 No, 1 Yes).
                Vector row = new Vector();
                // The flag is two characters, first whether the item exists and second whether a
                // prompt is needed; for example "01" is a new item that needs the prompt and "10"
                // is an existing item with no prompt.
                row.add(new StringBuffer().append(exists).append(prompt).toString());

                // Second column holds the document profile trigger value.
                row.add(dptrigger);
                requiresMetadataPrompt.addRow(row);
                SystemUtils.trace("foldersdisprompt",
                        "___ " + (prompt.equals("1") ? "*PROMPT*" : "no prompt"));
            }
            while (contents.next());
        }

        // Replace the request data with the prompt results only.
        m_binder.removeResultSet("CONTENTS");
        m_binder.addResultSet("REQUIRES_METADATA_PROMPT", requiresMetadataPrompt);
        // Local data and field types are cleared after the work is done, so the response carries
        // only the prompt result set and nothing from the request's local fields.
        m_binder.setLocalData(new Properties());
        m_binder.setFieldTypes(new HashMap());
    }

    /**
     * Determine if the document profile dialog is to be shown when
     * auto-determining if it is needed.
     *
     * <p>The current method is to test if the required fields of the profile
     * exist, which provides an indication of if the whole profile is populated.</p>
     *
     * @param col Collection to calculate from.
     * @param colDpTrigger Document profile trigger value to load the profile with.
     * @return If prompted is needed for the given document profile.
     * @throws ServiceException as thrown from called methods.
     * @throws DataException as thrown from called methods.
     */
    protected boolean isPromptDialogNeeded(CollectionStructure col, String colDpTrigger)
        throws ServiceException, DataException
    {
        // Calculate the values of the application specific fields.
        DataBinder saveBinder = m_binder;
        // The handler binder and the service binder are both swapped for a fresh one so the
        // profile load and required-field check see only the values set here; both are restored
        // before returning so the caller's request data is untouched.
        DataBinder saveServiceBinder = getService().getBinder();
        // A new binder starts empty, so any required field that the profile or
        // setUndefinedMetaData does not fill counts as missing in allFieldsContainData.
        m_binder = new DataBinder();
        getService().setBinder(m_binder);
        m_binder.putLocal("nearestAncestorFolder", Integer.toString(col.getID()));
        m_binder.putLocal("dpTriggerValue", colDpTrigger);
        SystemUtils.trace("foldersdisprompt", "DocumentProfile trigger value ='" + colDpTrigger + "'");
        SystemUtils.trace("foldersdisprompt",
            "nearestAncestorFolder ='" + Integer.toString(col.getID()) + "', " + col.getSlashSeparatedPath(this));
        // The profile is loaded into the fresh binder using the nearest existing folder and the
        // trigger value put just above, so those two locals must be set before this call.
        DocProfileManager.loadDocumentProfile(m_binder, getService(), false);
        // Use the nearest existing folder as the collection.
        m_binder.putLocal("dCollectionID", m_binder.getLocal("nearestAncestorFolder"));
        m_binder.putLocal("hasCollectionID", "1");

        // Set the stock fields they may need. Otherwise a load of spurious prompting may occur.
        setUndefinedMetaData();

        // A prompt is needed when at least one required field is still null or empty after
        // defaults are applied.
        boolean promptNeeded = !allFieldsContainData(getRequiredFields());

        // Recover the binders.
        m_binder = saveBinder;
        // The restore is not in a finally block, so if any call above throws, both binders stay
        // pointed at the temporary one.
        getService().setBinder(saveServiceBinder);

        return promptNeeded;
    }

    /**
     * Provide a list of available profiles to show to the current user
     * @throws ServiceException as per called methods
     * @throws DataException as per called methods
     */
    public void getDocumentProfilesForUser() throws ServiceException, DataException
    {
        try
        {
            getDocumentProfilesForUser(m_binder, m_service, ScriptExtensionUtils.getPageMerger(m_service));
        }
        catch (DataException de)
        {
            throw new ServiceException("!csDpUnableToGetProfiles", de);
        }
    }

    /**
     * Provide a list of document profiles available for use by the user, setting up a dataset
     * for use by the user interface
     * @param binder where to put the assembled result set
     * @param cxt execution context for calling services
     * @param pageMerger merger for resolving variables in template files
     * @throws DataException if unable to resolve user interface pieces
     */
    protected static void getDocumentProfilesForUser(DataBinder binder, ExecutionContext cxt, PageMerger pageMerger)
             throws DataException
    {
        // check if Profile usage table exists, if not all profiles are used
        TopicInfo topicInfo = UserProfileUtils.getTopicInfo(cxt, "pne_portal");
        // With no pne_portal topic or no PneDocumentProfiles table, every profile counts as
        // allowed for both check-in and search.
        DataResultSet pneDocumentProfiles =
                topicInfo == null || topicInfo.m_data == null ? null : (DataResultSet)topicInfo.m_data
                        .getResultSet("PneDocumentProfiles");

        String[] navColumns = { "dpOrder" };
        int navNum = navColumns.length;
        int num = DocProfileStorage.DOCPROFILE_COLUMNS.length;
        // concat the 2 lists into one array
        String[] columns = new String[num + navNum];
        // The columns are the standard profile columns followed by dpOrder, so each row records
        // the profile's position in DocumentProfiles.
        for (int i = 0; i < num + navNum; i++)
        {
            if (i < num)
            {
                columns[i] = DocProfileStorage.DOCPROFILE_COLUMNS[i];
            }
            else
            {
                columns[i] = navColumns[i - num];
            }
        }

        // separate result sets for check-in and search
        DataResultSet pneSetCheckin = new DataResultSet(columns);
        DataResultSet pneSetSearch = new DataResultSet(columns);
        try
        {
            int checkinCount = 0;
            int searchCount = 0;

            DataResultSet dpSet = SharedObjects.getTable("DocumentProfiles");

            if (dpSet != null && !dpSet.isEmpty())
            {
                int index = ResultSetUtils.getIndexMustExist(dpSet, "dpName");
                int count = 0;

                DataBinder params = new DataBinder();
                params.setLocalData(new Properties());
                params.addResultSet("DocumentProfiles", dpSet);

                for (dpSet.first(); dpSet.isRowPresent(); dpSet.next(), count++)
                {
                    String pName = dpSet.getStringValue(index);

                    boolean isCheckin = true;
                    boolean isSearch = true;
                    if (pneDocumentProfiles != null)
                    {
                        String checkinProfileLinkEnabled =
                                ResultSetUtils.findValue(pneDocumentProfiles, "dpName", pName, "dpIsCheckin");
                        // A profile is turned off only by the exact value "false"; a missing row
                        // or any other value leaves it on.
                        if (checkinProfileLinkEnabled != null && checkinProfileLinkEnabled.equals("false"))
                        {
                            isCheckin = false;
                        }
                        String searchProfileLinkEnabled =
                                ResultSetUtils.findValue(pneDocumentProfiles, "dpName", pName, "dpIsSearch");
                        if (searchProfileLinkEnabled != null && searchProfileLinkEnabled.equals("false"))
                        {
                            isSearch = false;
                        }

                    }

                    params.putLocal("dpOrder", count + "");
                    // defaults for the profile link flags
                    params.putLocal("dpIsCheckin", "1");
                    params.putLocal("dpCheckinEnabled", "1");
                    params.putLocal("dpIsSearch", "1");
                    params.putLocal("dpSearchEnabled", "1");
                    // Check only if we are going to use it. Checking is expensive.
                    if (isCheckin || isSearch)
                    {
                        // The link check may set dpCheckinEnabled and dpSearchEnabled to false,
                        // which removes the profile from that list even when it is allowed by the
                        // user's settings.
                        DocProfileManager.checkProfileLinks(pName, params, cxt, pageMerger, true);
                    }
                    // test if profile is enabled
                    boolean isCheckinEnabled =
                            StringUtils.convertToBool(params.get("dpCheckinEnabled"), false);
                    if (isCheckin && isCheckinEnabled)
                    {
                        // Rows are built from the shared params binder, so each row takes the
                        // values the current profile has just set in it.
                        Vector row = pneSetCheckin.createRow(params);
                        pneSetCheckin.addRow(row);
                        checkinCount++;
                    }
                    // test if profile is enabled
                    boolean isSearchEnabled = StringUtils.convertToBool(params.get("dpSearchEnabled"), false);
                    if (isSearch && isSearchEnabled)
                    {
                        Vector row = pneSetSearch.createRow(params);
                        pneSetSearch.addRow(row);
                        searchCount++;
                    }
                }
            }

            binder.putLocal("enabledCheckinCount", checkinCount + "");
            binder.putLocal("enabledSearchCount", searchCount + "");
            binder.addResultSet("DocumentProfilesForUserCheckin", pneSetCheckin);
            binder.addResultSet("DocumentProfilesForUserSearch", pneSetSearch);
        }
        catch (DataException e)
        {
            SystemUtils.trace(null,
                    "The DocumentProfiles table 'DocumentProfilesForUser' is badly defined. " + e.getMessage());
            // The error is logged and rethrown; the public wrapper turns it into a
            // ServiceException.
            throw e;
        }
    }

    /**
     * Iterate over the supplied required fields to determine if any are not populated.   
     *
     * <p>To be decided if this is a bit to easy. Potentially use the full generic
     * compiled value method.</p>
     *
     * @param requiredFields List of fields that have to be populated
     * @return Are all the required fields populated.
     */
    protected boolean allFieldsContainData(ArrayList requiredFields)
    {
        boolean allRequiredFieldsSet = true;
        for (Iterator i = requiredFields.iterator(); i.hasNext();)
        {
            String field = (String)i.next();
            String value = m_binder.getLocal(field);
            // A field counts as missing when it is absent or empty; whitespace counts as data.
            boolean isMissing = (value == null || value.length() < 1);

            SystemUtils.trace(
                    "foldersdisprompt",
                    "Required field '" + field + "' set to value '" + value + "' isMissing="
                    + isMissing);

            if (isMissing)
            {
                // The loop goes on after the first missing field so every required field is
                // traced.
                allRequiredFieldsSet = false;
            }
        }

        return allRequiredFieldsSet;
    }
}
