import collections.CollectionAdminHandler;
import collections.CollectionHelper;
import collections.CollectionUserHandler;
import collections.GUID;
import collections.HelperHandler;

import helper.HelperUtils;

import intradoc.common.ExecutionContext;
import intradoc.common.FileUtils;
import intradoc.common.LocaleResources;
import intradoc.common.LocaleUtils;
import intradoc.common.ServiceException;
import intradoc.common.StringUtils;
import intradoc.common.SystemUtils;
import intradoc.common.VersionInfo;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.FieldInfo;
import intradoc.data.Parameters;
import intradoc.data.PropParameters;
import intradoc.data.QueryUtils;
import intradoc.data.ResultSet;
import intradoc.data.ResultSetUtils;
import intradoc.data.Workspace;
import intradoc.jdbc.JdbcWorkspace;
import intradoc.resource.ResourceUtils;
import intradoc.server.DirectoryLocator;
import intradoc.server.IdcExtendedLoader;
import intradoc.server.SerializeTable;
import intradoc.server.Service;
import intradoc.server.ServiceData;
import intradoc.server.ServiceManager;
import intradoc.server.utils.CompInstallUtils;
import intradoc.server.utils.ComponentInstaller;
import intradoc.server.utils.ComponentListEditor;
import intradoc.shared.ComponentClassFactory;
import intradoc.shared.FilterImplementor;
import intradoc.shared.MetaFieldUtils;
import intradoc.shared.SharedObjects;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;

public class FoldersgInstallFilter implements FilterImplementor
{
    //component build/upgrade version history
    Version linkidstodrevclassid = new Version(7,0.0F,90,0,new Date(2004,3,4)); //updating links dLinkItemIDs to dRevClassID instead of dID
    Version tableswithoutforeign = new Version(7,0.0F,90,0,new Date(2004,4,8)); //foreign keys are dropped and dCollectionGUID is added
    Version fieldlengths = new Version(7,5.0F,156,0,new Date(2006,3,21)); //file field lengths are expanded
    Version lastmodifieddate = new Version(7,5.0F,128,0,new Date(2005,5,11)); //lastmodifieddate is added to collections
    Version linkname = new Version(7,5.0F,167,0,new Date(2006,6,8)); //linkname field lengths are expanded
    Version mounts = new Version(7,5.0F,167,0,new Date(2007,5,21)); //Defaults conversion is made to move default folder structure to Mounts
    /**
     * Changing any field of current changes getIdentity(), so the next start sees no matching
     * ComponentUpdate row and runs doInstall's full path again.
     */
    Version current = new Version(8,0.1F,0,1,new Date(2008,5,15)); //current version of component on install or upgrade
    private String compName = "Folders_g";
    
    //returns the current component version
    public Version getCurrentVersion()
    {
        return current;
    }
    
    public void setVersion()
    {
        SharedObjects.putObject("Folders","VersionMax", new Integer(current.getVersionMax()));
        SharedObjects.putObject("Folders","VersionMin", new Float(current.getVersionMin()));
        SharedObjects.putObject("Folders","Revision", new Integer(current.getRevision()));
        SharedObjects.putObject("Folders","PointRevision", new Integer(current.getPointRevision()));
        SharedObjects.putObject("Folders","BuildDate", current.getBuildDate());
    }
    /**
     * Static helper method that uses reflection to get component installation or configuration data from
     * intradoc.server.utils.CompInstallUtils class or from
     * intradoc.apputilities.componentwizard.PreferenceData class, depending on which is available.
     * 
     * @param compName The component's name (folder component name)
     * @param installID The component's install ID
     * @param isInstallData If true, then install data will be looked up.  Otherwise, configuration data will be looked up
     */
    protected static Properties getComponentInstallOrConfigData(String compName, String installID, boolean isInstallData) throws ServiceException
    {
        // The resolved Method is cached in a static field, so the reflective lookup runs only once
        // per class loading.
        if( getComponentInstallOrConfigMethod == null )
        {
            try
            {
            	//first try loadComponentInstallOrConfigData method defined in CompInstallUtils
            	try
            	{
            		getComponentInstallOrConfigMethod = CompInstallUtils.class
            			.getMethod("loadComponentInstallOrConfigData", 
            				String.class, 
            				String.class,
            				boolean.class);	
            	}
            	catch (NoSuchMethodException nsme)
            	{
            		//getMethod throws when the method is missing; the method stays null for the fall back
            	}
	            if( getComponentInstallOrConfigMethod == null ) 
	            {
	            	//fall back to PreferenceData
		            getComponentInstallOrConfigMethod = classForName("intradoc.apputilities.componentwizard.PreferenceData")
		            	.getMethod("getComponentInstallOrConfigData", 
		            		String.class, 
		            		String.class,
		            		boolean.class);
	            }
            }   
            catch (NoSuchMethodException nsme)
            {
                throw new ServiceException(nsme, "csFoldersInternalError", new Object[] {"getComponentInstallOrConfigData can not resolve CompInstallUtils.loadComponentInstallOrConfigData or PreferenceData.getComponentInstallOrConfigData"});
            }
        }
        Properties props = null;
        try
        {
            // The target is a static method, so the receiver passed to invoke is null. The boolean
            // is boxed because invoke takes Object arguments.
            props = (Properties)getComponentInstallOrConfigMethod.invoke(null,new Object[]{compName,installID,new Boolean(isInstallData)});
        }
        catch( InvocationTargetException ite )
        {
            throw new ServiceException(ite, "csFoldersInternalError", new Object[] {"getComponentInstallOrConfigData InvocationTargetException"});
        }
        catch( IllegalAccessException iae )
        {
            throw new ServiceException(iae, "csFoldersInternalError", new Object[] {"getComponentInstallOrConfigData IllegalAccessException"});
        }
        return props;
    }
    
    public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt) throws DataException,ServiceException
    {      
        //The last Content Server Version that won't work without a Core Update 1.0.0.96
        String lastVersionWithoutSupport = "7.2.2.184";
        boolean isSupportedWithoutCoreUpdate = 
            SystemUtils.isOlderVersion( lastVersionWithoutSupport, VersionInfo.getProductVersionInfo() );

        boolean skipCompatibilityCheck = SharedObjects.getEnvValueAsBoolean( "skipFoldersGCompatibilityCheck", false );
        // Newer server versions pass without the core update check. The environment flag
        // skipFoldersGCompatibilityCheck turns the check off entirely.
        if ( !skipCompatibilityCheck && !isSupportedWithoutCoreUpdate )
        {
            //Check that CS 10gR3 Core Update 1.0.0.96 is installed
            
            String minimumSupportedVersion = "7.2.2.185";
            String featureCoreUpdate = "CS10gR3CoreUpdate";
            String featureLevelCoreUpdate = "1.0.0.96";
            String msg = null;
            
            //make sure the framework provides getAppFeatureLevels
            try
            {
                // The lookup only checks that getAppFeatureLevels exists. Without it, the direct
                // call below could not run, so a missing method stops startup with the
                // compatibility message.
                ComponentInstaller.class.getMethod("getAppFeatureLevels", 
                    new Class[]{ boolean.class, boolean.class, String[].class });
            }
            catch( NoSuchMethodException nsme )
            {
                System.err.println(" **** FAILED TO FIND getAppFeatureLevels method! ****");
                msg = LocaleUtils.encodeMessage("csFoldersInstallFailSystemVersionCompatibility", null,
                    minimumSupportedVersion, featureCoreUpdate, featureLevelCoreUpdate);
                
                SystemUtils.fatal(null, msg);
                throw new ServiceException( msg );
            }
            ComponentInstaller ci = new ComponentInstaller();
            
            Map enabledFeatures = ci.getAppFeatureLevels(true, false, null);
            
            String csCoreUpdateFeatureLevel = (String)enabledFeatures.get(featureCoreUpdate);
            
            boolean hasSufficientCoreUpdateLevel = csCoreUpdateFeatureLevel != null && !SystemUtils.isOlderVersion( 
                    csCoreUpdateFeatureLevel, featureLevelCoreUpdate);
            
            if( !hasSufficientCoreUpdateLevel )
            {
                // When the feature is installed at a high enough level but disabled, a more
                // specific "not enabled" message is used instead of the version message.
                if( csCoreUpdateFeatureLevel == null )  //see if the minimum core update is disabled (optional)
                {
                    Map disabledFeatures = ci.getAppFeatureLevels(false, true, null);
                    csCoreUpdateFeatureLevel = (String)disabledFeatures.get(featureCoreUpdate);
                    if( csCoreUpdateFeatureLevel != null && !SystemUtils.isOlderVersion( 
                            csCoreUpdateFeatureLevel, featureLevelCoreUpdate) )
                    {
                        msg = LocaleUtils.encodeMessage("csFoldersInstallFailCoreUpdateNotEnabled", null,
                            featureCoreUpdate);
                    }
                }
                if( msg == null )
                {
                    msg = LocaleUtils.encodeMessage("csFoldersInstallFailSystemVersionCompatibility", null,
                        minimumSupportedVersion, featureCoreUpdate, featureLevelCoreUpdate);
                }
                // fatal is called before the exception is thrown, so a server that lacks the
                // required update does not start.
                SystemUtils.fatal(null, msg);
                throw new ServiceException( msg );
            }
        }
        
        //get the filter parameter
        Object paramObj = cxt.getCachedObject("filterParameter");
        // Only a String filter parameter is handled. Anything else returns 0 without doing work.
        if(paramObj == null || !(paramObj instanceof String))
            return 0;
        
        String param = (String)paramObj;
        IdcExtendedLoader loader = null;
        
        //Try to set the loader 
        if (cxt instanceof IdcExtendedLoader) 
        {
            loader = (IdcExtendedLoader)cxt;
            // A null workspace passed in by the caller is replaced with the loader's workspace.
            if (ws == null) 
                ws = loader.getLoaderWorkspace();
        } 
        else if (cxt instanceof Service) 
        {
            loader = (IdcExtendedLoader)ComponentClassFactory.createClassInstance(
                "IdcExtendedLoader", "intradoc.server.IdcExtendedLoader",
                "!csCustomInitializerConstructionError");
        }

        //"extraAfterServicesLoadInit" filter parameter is for install (or upgrades)
        if (param.equals("extraAfterConfigInit"))
        {
             //report enabled legacy components that conflict with this one
             hasConflictingLegacyComponent();
             //set the version in SharedObjects for the Fw
             setVersion();
        }
        else if (param.equals("extraAfterServicesLoadInit"))
        {
             //check and install ini values and/or folder files in the idccomponents folder and create DB
            doInstall(loader, ws, binder, cxt); 
            //this call will ensure that the required tables and values exist in the database.
            initialize(ws);
        }
        else if(param.equals("initSubjects"))
        {
            // Table checks run before the column map is loaded. Both run on every initSubjects
            // call.
            initialize(ws);
            setWorkspace(ws);
        }
        else if (param.equals("FoldersComponentUninstallFilter"))
        {
            doUninstall(loader, ws, binder, cxt);
        }
        return 0;
    }
    
    /**
     * initialize 
     * 
     * @throws ServiceException 
     * @throws DataException 
     */
    public void initialize(Workspace ws) throws ServiceException, DataException
    {
         //used to load and read metadata from CollectionsMeta table
        CollectionAdminHandler.primeMeta(ws);
        CollectionAdminHandler.syncCollectionMetaTable(ws);
    }
    
    
    /**
     * Loads the column map of the folder columns into a JDBC workspace
     * @param ws
     */
    public void setWorkspace(Workspace ws)
    {
        if(ws instanceof JdbcWorkspace)
        {
            DataResultSet drs = new DataResultSet(new String[] {"column","alias"});
            QueryUtils.addColumnMapRow(drs,"dCollectionID");
            QueryUtils.addColumnMapRow(drs,"dCollectionGUID");
            QueryUtils.addColumnMapRow(drs,"dParentCollectionID");
            QueryUtils.addColumnMapRow(drs,"dCollectionName");
            QueryUtils.addColumnMapRow(drs,"dCollectionType");
            QueryUtils.addColumnMapRow(drs,"dCollectionMark");
            QueryUtils.addColumnMapRow(drs,"dDependent");
            QueryUtils.addColumnMapRow(drs,"dCollectionQueries");
            QueryUtils.addColumnMapRow(drs,"dCollectionEnabled");
            QueryUtils.addColumnMapRow(drs,"dCollectionInherit");
            QueryUtils.addColumnMapRow(drs,"dChildManipulation");
            QueryUtils.addColumnMapRow(drs,"dCreateDate");
            QueryUtils.addColumnMapRow(drs,"dInDate");
            QueryUtils.addColumnMapRow(drs,"dOutDate");
            QueryUtils.addColumnMapRow(drs,"dReleaseDate");
            QueryUtils.addColumnMapRow(drs,"dDocName");
            QueryUtils.addColumnMapRow(drs,"dDocType");
            QueryUtils.addColumnMapRow(drs,"dDocTitle");
            QueryUtils.addColumnMapRow(drs,"dDocAuthor");
            QueryUtils.addColumnMapRow(drs,"dRevLabel");
            QueryUtils.addColumnMapRow(drs,"dSecurityGroup");
            QueryUtils.addColumnMapRow(drs,"dDocAccount");
            QueryUtils.addColumnMapRow(drs,"dCollectionOwner");
            QueryUtils.addColumnMapRow(drs,"dLastModifiedDate");
            QueryUtils.addColumnMapRow(drs,"dLinkID");
            QueryUtils.addColumnMapRow(drs,"dLinkName");
            QueryUtils.addColumnMapRow(drs,"dLinkType");
            QueryUtils.addColumnMapRow(drs,"dLinkCollectionID");
            QueryUtils.addColumnMapRow(drs,"dLinkItemID");
            QueryUtils.addColumnMapRow(drs,"dLinkCreateDate");
            QueryUtils.addColumnMapRow(drs,"dLinkOwner");
            
            ((JdbcWorkspace)ws).loadColumnMap(drs);
        }
    }
    
    /**
     * changes the length of a series of fields in a table, preserving the contents of the table.
     * Uses ALTER TABLE where the workspace supports column changes and no key field is changed.
     * @param ws the workspace being used
     * @param tablename the name of the table whose columns are being modified
     * @param pk the primary key(s) of the table
     * @param fields the list of fields having their lengths changed
     * @param newLen the new lengths of the corresponding fields in <code>fields</code>
     * @throws DataException 
     * @throws ServiceException 
     */
    public void changeFieldLength(Workspace ws, String tablename, String[] pk, String[] fields, int[] newLen)
        throws DataException, ServiceException
    {
        // Dont do alter table when one of the key fields need to have their length changed
        boolean pkChanged = false;
        int i;
        for (i=0; i<fields.length; i++)
        {
            // Some databases cannot ALTER a key column, so a length change on any primary key
            // field forces the rebuild path instead.
            if (StringUtils.findStringIndex(pk, fields[i]) >= 0)
            {
                pkChanged = true;
                break;
            }
        }
        
        if ( !pkChanged && ws.supportsSqlColumnChange() )
        {
            // The default length of 30 is overwritten right away. newLen must be at least as long
            // as fields, or the loop indexes past its end.
            FieldInfo[] fiNew = createFieldInfo(fields, 30);
            for ( i = 0; i < newLen.length; i++ )
            {
                fiNew[i].m_maxLen = newLen[i];
            }

            ws.alterTable(tablename, fiNew, null, pk);
        }
        else
        {
            // Read the resultset
            String query =  "select * from " + tablename;
            ResultSet rset = ws.createResultSetSQL(query);
            DataResultSet drset = new DataResultSet();
            drset.copyFieldInfo(rset);
            rset.closeInternals();
            
            int nTableFields = drset.getNumFields();
            FieldInfo[] newTableFields = new FieldInfo[nTableFields];
            
            for(i=0; i<fields.length; i++)
            {
                for( int j=0; j<nTableFields; j++)
                {
                    FieldInfo fi = null;
                    // On the first pass over fields, every column's FieldInfo is copied into
                    // newTableFields. Later passes reuse those objects, so each requested column's
                    // length is applied to the same array.
                    if( i == 0 )
                    {
                        fi = new FieldInfo();
                        newTableFields[j] = fi;
                        drset.getIndexFieldInfo( j, fi );
                    }
                    else
                    {
                        fi = newTableFields[j];
                    }
                    if (fi.m_name.equals(fields[i]))
                    {
                        fi.m_maxLen = newLen[i];
                    }
                }
            }
            
            SerializeTable st = new SerializeTable(ws, null);
            String dir = DirectoryLocator.getAppDataDirectory();
            String name =  tablename + "_upgrade.hda";
            String tmpName = tablename + "_upgrade_temp.hda";
            
            name = name.toLowerCase();
            tmpName = tmpName.toLowerCase();
            
            //Back up the table contents unless an earlier upgrade attempt already left a backup
            String filePath = dir + name;
            // checkFile returns nonzero when the backup file is absent. An existing backup means
            // an earlier attempt may already have dropped the table, so that file is kept as the
            // only copy of the data rather than overwritten from a possibly empty table.
            if(FileUtils.checkFile(filePath, false, false) != 0)
            {
                // The table is written to a temporary name and renamed only when complete. A
                // half-written file is then never taken for a finished backup on the next attempt.
                st.serialize(dir, tmpName, tablename, null, true);
                FileUtils.renameFile( dir + tmpName, 
                    dir + name);
            }
            
            //Recreate the table with new sizes
            ws.deleteTable(tablename);
            ws.createTable(tablename, newTableFields, pk);
            
            //Insert hda into table
            st.serialize(dir, name, tablename, null, false);
            
            //Remove the backup file
            FileUtils.deleteFile( dir + name);
        }
    }

    /**
     * create new field info object with all fixed lengths of <code>defLen</code>
     * @param fields
     * @param defLen
     * @return the created FieldInfo[]
     */
    public FieldInfo[] createFieldInfo(String[] fields, int defLen)
    {
        FieldInfo[] fi = new FieldInfo[fields.length];
        for(int i=0; i<fi.length; i++)
        {
            fi[i] = new FieldInfo();
            fi[i].m_name = fields[i];
            fi[i].m_isFixedLen = defLen > 0;
            fi[i].m_maxLen = defLen;
        }
        return fi;
    }
    /*
     * expand field lengths for the LINKS table
     */
    public void expandLinksFieldLengths(Workspace ws) throws ServiceException,DataException
    {
        try
        {
            if ( !HelperUtils.doesTableExist( ws, "Links" ) )
                return;
            changeFieldLength(ws, "Links", new String[] {"dLinkID"}, 
                new String[] {"dLinkName"}, new int[] {255});
        }
        
        catch ( Exception e )
        {
            SystemUtils.err( e, "csInstallError" );
            e.printStackTrace();
        }
    }
    
    public void updateMounts( Workspace ws ) throws ServiceException, DataException
    {
        CollectionUserHandler cuh = (CollectionUserHandler)ComponentClassFactory.createClassInstance(
            "", "collections.CollectionUserHandler", "!csServiceHandlerError");
        DataResultSet drs = cuh.getMountResultSet( cuh.loadAdminConfig() );
        if(drs != null && drs.first())
        {
            int ndCollectionID = ResultSetUtils.getIndexMustExist(drs, "dCollectionID");
            int nPath = ResultSetUtils.getIndexMustExist(drs, "mountpoint");
            do
            {
                DataBinder db = new DataBinder();
                db.putLocal("mdPath",drs.getStringValue(nPath));
                db.putLocal("mdName","xCollectionID");
                db.putLocal("mdValue",drs.getStringValue(ndCollectionID));
                HelperUtils.executeService("FOLDERSLOCAL.CREATE_MOUNT_SUB",null,ws,db,false,null);
            } while(drs.next());                
        }
    }

    /**
     * Expands fields in Documents, Revisions, ArchiveHistory, and WorkflowHistory tables
     */
    public void expandFileFieldLengths(Workspace ws) throws ServiceException,DataException
    {
        try
        {
            changeFieldLength(ws, "Documents", new String[] {"dDocID"}, 
                new String[] {"dOriginalName"}, new int[] {255});
            changeFieldLength(ws, "Documents", new String[] {"dDocID"}, 
                new String[] {"dExtension"}, new int[] {255});
            
            changeFieldLength(ws, "Revisions", new String[] {"dID"}, 
                new String[] {"dWebExtension"}, new int[] {255});
            changeFieldLength(ws, "Revisions", new String[] {"dID"}, 
                new String[] {"dDocTitle"}, new int[] {255});

            changeFieldLength(ws, "ArchiveHistory", new String[] {"dActionDate", "dActionMillis", "dID"}, 
                new String[] {"dDocTitle"}, new int[] {255});

            changeFieldLength(ws, "WorkflowHistory", new String[] {"dActionDate", "dActionMillis"}, 
                new String[] {"dDocTitle"}, new int[] {255});
            
        }
        catch ( Exception e )
        {
            SystemUtils.err( e, "csInstallError" );
            e.printStackTrace();
        }
    }

    /**
     * Points the dLinkItemID of each link to the dRevClassID of its document instead of the dDocID
     */
    public static void updateLinkIDs(Workspace ws)
        throws DataException
    {
        if ( !HelperHandler.doesTableExist(ws, "Links") )
        {
            return;
        }    
        
        try
        {
            final String strQuery = 
                "update Links SET dLinkItemID=(select MAX(dRevClassID)" +
                " from Revisions,Documents WHERE Documents.dDocID=Links.dLinkItemID" +
                " AND Documents.dID=Revisions.dID)";
            ws.executeSQL(strQuery);
        }
        catch ( Exception e )
        {
            SystemUtils.err( e, "csInstallError" );
            e.printStackTrace();
        }
    }

    /**
     * Add dLastModifiedDate field to Collections table
     */
    public static void addLastModifiedDate(Workspace ws)
        throws DataException
    {
        if ( !HelperHandler.doesTableExist(ws, "Collections") )
        {
            return;
        }
        
        String tableName = "collections";
        String[] keys = new String[] {"dCollectionID"};

        FieldInfo fi = new FieldInfo();
        fi.m_name = "dLastModifiedDate";
        fi.m_type = FieldInfo.DATE;

        FieldInfo[] addInfo = new FieldInfo[] {fi};

        ws.alterTable(tableName, addInfo, null, keys);

        //Initialize Collections with LastModifiedDate, so it isn't null
        Properties p = new Properties();        
        p.put("dLastModifiedDate",LocaleUtils.formatODBC(new Date()));
        ws.execute("UcollectionsLastModifiedDate", new PropParameters(p));
    }
    
    /**
     * drop all the FK, and add a GUID column on the collections table
     * @param ws
     * @throws DataException
     */
    public static void dropForeignKeysAndAddGuid(Workspace ws)
        throws DataException
    {
        // Each foreign key is dropped in its own try, so one missing key or table does not block
        // the other drops or the GUID column.
        if ( HelperHandler.doesTableExist(ws, "Collections") )
        {
            try {
                execute(ws,"AdropCollectionsFK", new PropParameters(new Properties()) );
            }
            catch ( Exception e )
            {
                SystemUtils.err( e, "csInstallError" );
            }
        }
        
        if ( HelperHandler.doesTableExist(ws, "ColMeta") )
        {
            try {
                execute(ws,"AdropCollectionsMetaFK", new PropParameters(new Properties()) );
            }
            catch ( Exception e )
            {
                SystemUtils.err( e, "csInstallError" );
            }
        }
        
        if ( HelperHandler.doesTableExist(ws, "Links") )
        {
            try {
                execute(ws,"AdropLinksFK", new PropParameters(new Properties()) );
            }
            catch ( Exception e )
            {
                SystemUtils.err( e, "csInstallError" );
            }
        }

        // The GUID column is added only to an existing Collections table. Tables created later by
        // verifyTables already include it.
        if ( !HelperHandler.doesTableExist(ws, "Collections") )
            return;
        
        String tableName = "collections";
        String[] keys = new String[] {"dCollectionID"};

        FieldInfo fi = new FieldInfo();
        fi.m_name = "dCollectionGUID";
        fi.m_type = FieldInfo.STRING;
        fi.m_maxLen = 36; 
        
        FieldInfo[] addInfo = new FieldInfo[] {fi};

        ws.alterTable(tableName, addInfo, null, keys);
        
        ResultSet idsrs = ws.createResultSet("QcollectionIDs", new PropParameters(new Properties()) );
        DataResultSet drs = new DataResultSet();
        drs.copy( idsrs );
        // copy leaves the cursor on the first row, so do/while visits every row. The emptiness
        // check keeps it from reading a row that does not exist.
        if ( drs != null && !drs.isEmpty() )
        {
            do
            {
                Properties p = new Properties();
                String strID = drs.getStringValue(0);
                // The -1 row is the root placeholder that verifyTables inserts with a blank GUID,
                // so it does not get a generated GUID.
                if ( strID.equals("-1") )
                    continue;
                p.put("dCollectionID",strID);
                p.put("dCollectionGUID",(new GUID()).toString());
                ws.execute("UcollectionGUID", new PropParameters(p));
            }
            while ( drs.next() );
        }
    }

    /**
     * this method checks whether the legacy Folder class packages (backgroundthread and collections)
     * exist in the classes directory. If they are found, then this method will attempt to move them
     * to the LegacyFolderPackages directory so the old Folder classes are out of the environment.
     */
    public static void verifyLegacyFolderClassesAreNotObstructing()
    {
        String[] legacyClassesList = new String[]{ "backgroundthread", "collections" };
        
        String intradocDir = SharedObjects.getEnvironmentValue("IntradocDir");
        String classesLocation = FileUtils.getAbsolutePath( intradocDir, "classes" );
        for( int i = 0; i < legacyClassesList.length; i++ )
        {
            String packageLoc = FileUtils.getAbsolutePath( classesLocation, legacyClassesList[i] );
            File df = new File(packageLoc);

            // Old package folders in the classes directory are moved under LegacyFolderPackages,
            // so they no longer sit at classes/backgroundthread or classes/collections. If the
            // move fails, it is only logged and startup continues.
            if( df.exists() && df.isDirectory() )
            {
                SystemUtils.trace("system", "Legacy Folder class package '" + legacyClassesList[i]
                    + "' exists. The Folders_g install filter will attempt to hide it." );
                
                String legacyPackageLoc = FileUtils.getAbsolutePath( classesLocation, "LegacyFolderPackages" );
                File legacyDir = new File( legacyPackageLoc);
                if( !legacyDir.exists() )
                {
                    //create directory
                    legacyDir.mkdir();
                }
                // Checked again after mkdir, because mkdir can fail without throwing.
                if( !legacyDir.exists() )
                {
                    SystemUtils.err(null, LocaleUtils.encodeMessage("csFailedToCreateLegacyFolderDir",legacyPackageLoc));
                    SystemUtils.trace("system", "Legacy Folder class package '" + legacyClassesList[i]
                        + "' could not be hidden because directory " + legacyPackageLoc
                        + " could not be created." );
                }
                else
                {
                    String hiddenPackageLoc = FileUtils.getAbsolutePath( legacyPackageLoc, legacyClassesList[i] );
                    if( df.renameTo( new File( hiddenPackageLoc ) ) )
                    { 
                        SystemUtils.info(LocaleUtils.encodeMessage("csMovedLegacyFolderPackage",hiddenPackageLoc));
                        SystemUtils.trace("system", "Legacy Folder class package '" + legacyClassesList[i]
                            + "' was successfully  moved/renamed to " + hiddenPackageLoc );
                    }
                    else
                    {
                        String msg = LocaleUtils.encodeMessage("csFailedToMovedLegacyFolderPackage",null,hiddenPackageLoc);
                        SystemUtils.err(new ServiceException(msg), null);
                        SystemUtils.trace("system", "Legacy Folder class package " + legacyClassesList[i]
                            + " could not be hidden because it could not be moved/renamed to " + hiddenPackageLoc );
                    }
                }
            }
        }
    }
    
    public static void verifyPromptForMetaDataExists(Workspace ws) throws DataException
    {
        if ( !HelperHandler.doesTableExist(ws, "Collections") )
        {
            return;
        }
        boolean promptForMetaDataExists = true;
        try
        {
            // A failing select is taken to mean the column is absent. The -1 row condition keeps
            // the probe query small.
            ws.createResultSetSQL( "SELECT dPromptForMetaData FROM Collections where dCollectionID=-1").closeInternals();
        }
        catch (DataException data)
        {
            promptForMetaDataExists = false;
        }
        
        if (!promptForMetaDataExists)
        {
            FieldInfo fi = new FieldInfo();
            fi.m_name = "dPromptForMetaData";
            fi.m_type = FieldInfo.BOOLEAN;
            ws.alterTable( "Collections", new FieldInfo[] { fi }, null, new String[] { "dCollectionID" } );
        }   
    }
    
    /**
     * if the WebDAVSecretKey property is not defined or it is a bad value,
     * then a random, arbitrary character string will be set.  This method
     * will write the key value to the config.cfg file, too.
     *
     */
    protected void verifyWebDavKey() throws Exception
    {
        String[] badDefaults = new String[]{"stellent"}; //keys that this install filter will overwrite (upgrade)
        String strWebDAV = SharedObjects.getEnvironmentValue( "WebDAVSecretKey" );
        // An unset key counts the same as a listed default and gets a new random key.
        boolean hasBadDefault = strWebDAV == null;
        if( !hasBadDefault )
        {
            for( int i = 0; i < badDefaults.length; i++ )
            {
                if( badDefaults[i].equals( strWebDAV ) )
                {
                    hasBadDefault = true;
                    break;
                }
            }
        }
        if( hasBadDefault )
        {
            String installID = CompInstallUtils.getInstallID( compName );
            Properties configData = getComponentInstallOrConfigData(compName, installID, false);
            
            // The new key goes into the component's config.cfg and into the running environment.
            String strKey = getRandomWebDAVKey();
            configData.put("WebDAVSecretKey", strKey );
            SharedObjects.putEnvironmentValue("WebDAVSecretKey", strKey );
            
            //write the new key to the component's config.cfg
            String componentConfigFilePath = CompInstallUtils.getInstallConfPath( installID, compName ) + "config.cfg";
            CompInstallUtils.setFileProperty( configData, componentConfigFilePath );
        }
    }
    
    protected String getRandomWebDAVKey()
    {
        Random keySizeRandomizer = new SecureRandom();
        // nextInt(26) returns 0 through 25, so the key length is 5 through 30 characters.
        int keySize = keySizeRandomizer.nextInt(26) + 5;
        Random keyCharRandomizer = new SecureRandom();
        StringBuffer key = new StringBuffer(keySize);
        for( int i = 0; i < keySize; i++ )
        {
            // nextInt(95) plus 33 gives character codes 33 through 127.
            key.append( (char)(33 + keyCharRandomizer.nextInt(95)) );
        }
        return key.toString();
    }
    
    /**
     * If any of the tables in the filter doesn't exist then this method
     * will create them and insert default rows.
     *
     */
    protected void verifyTables(Workspace ws, IdcExtendedLoader loader, String compName) throws ServiceException, DataException
    {
        String strEncoding = "";
        if ( CollectionHelper.useUnicode() )
        {
            strEncoding = "UNICODE";
        }
        String strQuery;
        String strDatabase = getDatabase();

        boolean bCreated = false;
        if ( !HelperHandler.doesTableExist(ws, "Collections") )
        {
            strQuery = getTag(ws, strDatabase, strEncoding, "Ccollections");
            ws.execute( strQuery, new PropParameters(new Properties()) );
            Properties p = new Properties();
            p.put("dCollectionID","-1");
            p.put("dCollectionGUID"," ");
            p.put("dParentCollectionID","-1");
            p.put("dCollectionName"," ");
            p.put("dCollectionType","0");
            p.put("dCollectionQueries","0");
            p.put("dCollectionEnabled","0");
            p.put("dCollectionInherit","0");
            p.put("dChildManipulation","0");
            p.put("dPromptForMetadata","0");
            ws.execute("Icollection", new PropParameters(p));        

            CompInstallUtils.addIndex(ws,"Collections","dParentCollectionID");
            bCreated = true;
        }
    
        verifyPromptForMetaDataExists(ws);

        if ( !HelperHandler.doesTableExist(ws, "ColMeta") )
        {
            strQuery = getTag(ws, strDatabase, strEncoding, "CcollectionsMeta");
            ws.execute( strQuery, new PropParameters(new Properties()) );
            bCreated = true;
        }

        if ( !HelperHandler.doesTableExist(ws, "Links") )
        {
            strQuery = getTag(ws, strDatabase, strEncoding, "Clinks");
            ws.execute( strQuery, new PropParameters(new Properties()) );
            CompInstallUtils.addIndex(ws,"Links","dLinkCollectionID");
            bCreated = true;
        }

        if ( !HelperHandler.doesTableExist(ws, "Mounts" ) )
        {
            //Mounts table
            String[] primaryKeys = { "mdMountGUID" };
            String[][] columns = {{ "mdMountGUID", "varchar", "36" },
                { "mdPath", "varchar", "1024" },
                { "mdName", "varchar", "36" },
                { "mdValue", "varchar", "36" },
                { "mdCreateDate", "date", "" },
                { "mdLastModifiedDate", "date", "" }};
            loader.createTable("Mounts", columns, primaryKeys);
        }

        
        if ( !HelperHandler.doesTableExist(ws, "IndexerState" ) )
        {
            //IndexerState table
            String[] primaryKeys = { "iIndexGUID" };
            String[][] columns = {{ "iIndexGUID", "varchar", "36" }};
            loader.createTable("IndexerState", columns, primaryKeys);
        }

        //newly created tables already have the older upgrades applied,
        //so record those upgrades as done

        if ( bCreated )
        {
            loader.setDBConfigValue("ComponentUpdate", compName, getIdentity(linkidstodrevclassid),"1");
            loader.setDBConfigValue("ComponentUpdate", compName, getIdentity(tableswithoutforeign),"1");
            loader.setDBConfigValue("ComponentUpdate", compName, getIdentity(lastmodifieddate),"1");
            verifyDefaultFolders(ws);
        }
    }
    /*
     * applies the upgrades from older Folders versions that are not yet recorded in the Config table
     */
    protected void doPrior(IdcExtendedLoader loader, Workspace ws, DataBinder binder, ExecutionContext cxt, String compName)
    {   
        try
        { 
            //LastModifiedDate Update
            String foldersUpdate = getComponentUpdateDBConfigValue(loader, getIdentity(lastmodifieddate));
            // A null value means no row exists under either "Folders_g" or "Folders", so this
            // upgrade was never applied.
            if ( foldersUpdate == null )
            {        
                addLastModifiedDate(ws);
                
                // When the current version is the same as this upgrade's version, the row is left
                // to doInstall, which records getIdentity() for the current version.
                if ( !getCurrentVersion().equals(lastmodifieddate) )
                {
                    loader.setDBConfigValue("ComponentUpdate",compName,getIdentity(lastmodifieddate),"1");
                }
            }
            
            //dCollectionGUID update
            foldersUpdate = getComponentUpdateDBConfigValue(loader, getIdentity(tableswithoutforeign));
            if ( foldersUpdate == null )
            {
                dropForeignKeysAndAddGuid(ws);
                
                if ( !getCurrentVersion().equals(tableswithoutforeign) )
                {
                    loader.setDBConfigValue("ComponentUpdate",compName,getIdentity(tableswithoutforeign),"1");
                }
            }
            
            //Previous Link IDs
            foldersUpdate = getComponentUpdateDBConfigValue(loader, getIdentity(linkidstodrevclassid));
            if ( foldersUpdate == null )
            {
                updateLinkIDs(ws);
                
                if ( !getCurrentVersion().equals(linkidstodrevclassid) )
                {
                    loader.setDBConfigValue("ComponentUpdate",compName,getIdentity(linkidstodrevclassid),"1");
                }
            }
            
            //File field lengths
            String devUpdate = loader.getDBConfigValue("DevUpdate", "FileFieldLengths", "6.5");
            // FileFieldLengths values 1 through 4, or no value, mean the lengths still need
            // expanding. After expansion the value is set to "5", so the step runs once.
            if ( devUpdate == null || devUpdate.equals("1") || devUpdate.equals("2") 
                || devUpdate.equals("3") || devUpdate.equals("4") )
            {
                expandFileFieldLengths(ws);
                
                if ( !getCurrentVersion().equals(fieldlengths) )
                {
                    loader.setDBConfigValue("DevUpdate", "FileFieldLengths", "6.5", "5");
                }
            }
            
            //Link name field lengths
            foldersUpdate = getComponentUpdateDBConfigValue(loader, getIdentity(linkname));
            if ( foldersUpdate == null )
            {
                expandLinksFieldLengths(ws);
                
                if ( !getCurrentVersion().equals(linkname) )
                {
                    loader.setDBConfigValue("ComponentUpdate",compName,getIdentity(linkname),"1");
                }
            }
            
            //Default Structure and Mounts Interface
            foldersUpdate = getComponentUpdateDBConfigValue(loader, getIdentity(mounts));
            if ( foldersUpdate == null )
            {
                updateMounts(ws);
                
                if ( !getCurrentVersion().equals(mounts) )
                {
                    loader.setDBConfigValue("ComponentUpdate",compName,getIdentity(mounts),"1");
                }
            }
        }
        catch (Exception e)
        {
            SystemUtils.err(e, LocaleUtils.encodeMessage("csUnableToExecuteInstallFilter", compName) );
            e.printStackTrace();
        }
    }
    
    /**
     * looks for a ComponentUpdate value for a specific build version.
     * first it looks with the Folders_g name, then looks with Folders.
     * If the value is not found for either name, then a null value is returned
     * 
     * @param loader
     * @param appVersionCreated
     * @return the ComponentUpdate value, or null
     */
    protected String getComponentUpdateDBConfigValue(IdcExtendedLoader loader, String appVersionCreated) throws DataException
    {
        // Rows written under the older component name "Folders" also count, so an upgraded install
        // does not repeat migrations already done.
        String configValue = loader.getDBConfigValue("ComponentUpdate", "Folders_g", appVersionCreated);
        if( configValue != null )
        {
            return configValue;
        }
        //else don't return null yet.  Now check for the old component name
        return loader.getDBConfigValue("ComponentUpdate", "Folders", appVersionCreated);
    }
    
    /**
     * if installing via environment settings, then perform some processing if there is an InitialFolderID setting
     * 
     * @param installData the install data that will be modified
     */
    protected void setInitialFolderID( Properties installData )
    {
        //installer was started w/InitialFolderID environment variable defined
        String strInitialColID = SharedObjects.getEnvironmentValue( "InitialFolderID" );
        try
        {
            // Long.valueOf throws on non-numeric input; the catch logs it and leaves installData
            // unchanged. Zero or negative values are ignored.
            if( strInitialColID != null && strInitialColID.length() != 0 && 
                Long.valueOf(strInitialColID).longValue() > 0 )
            {
                //max collectionID now 999000000
                if (Long.valueOf(strInitialColID).intValue()>999)
                {
                    SystemUtils.info("Value for InitialFolderID is greater than 999 setting to 999");
                    strInitialColID = "999";
                }
                // Each folder-ID unit covers a block of a million IDs. For example "5" becomes
                // "5000000", and anything above 999 is clamped to "999000000".
                strInitialColID = strInitialColID + "000000";
                installData.put("InitialColID", strInitialColID);
                SharedObjects.putEnvironmentValue("InitialColID",strInitialColID);
            }
        }
        catch ( Exception e )
        {
            SystemUtils.err( e, "csInstallError" );
            e.printStackTrace();
        }
    }
    
    /**
     * make sure that the CollectionMeta field and its index exist
     * 
     * @throws ServiceException
     * @throws DataException
     */
    private void makeSureCollectionMetaFieldExists(Workspace ws, ExecutionContext cxt) throws ServiceException, DataException
    {
        String metaName = SharedObjects.getEnvironmentValue("CollectionMeta");
        if( metaName == null || metaName.length() == 0 )
        {
            metaName = "xCollectionID";
        }
        boolean needToAddField = !MetaFieldUtils.hasDocMetaDef(metaName);
        boolean needIndex = needToAddField;
        try
        {
            MetaFieldUtils.updateMetaData(ws, null, metaName, getCaption("apxFolder", cxt),
                    "Int", "0", "1", "1", "0", "", "", "", "1", needToAddField);
        }
        catch (Exception e)
        {
            // If the metadata update fails, no index is attempted, because the index needs the
            // column to exist on DocMeta.
            needIndex = false;//index defs must be present on DocMeta table
        }
        try
        {
            if( needIndex )
            {
                CompInstallUtils.addIndex(ws,"DocMeta",metaName);
            }
        }
        catch (ServiceException e)
        {
            SystemUtils.err(e,"Could not add index for column " + metaName + " in table DocMeta.");
            throw e;
        }
    }
    
	/**
	 * Configure a custom metafield.  For system meta defaults, look up metadata value and set environment to correct value.
	 * 
	 * @param cxt
	 * @throws ServiceException 
	 * @throws DataException 
	 */
	private void configureMetaField(Workspace ws, ExecutionContext cxt, String configuredMetaName, String caption, String type, String indexed) throws ServiceException, DataException 
	{
        String metaName = SharedObjects.getEnvironmentValue( configuredMetaName );
        // An unset or empty configuration name means this optional field is not wanted, so nothing
        // is created.
        if ( metaName == null || metaName.length() < 1)
            return;
        String optionListKey = "view://Folders.TrueFalseView";
        boolean needToAddField = !MetaFieldUtils.hasDocMetaDef(metaName);
        MetaFieldUtils.updateMetaData(ws, null, metaName, 
         getCaption( caption, cxt),
         "Text", "0", "1", indexed, "1", getFalse(cxt), optionListKey, type, "1", needToAddField);
        
        // The True/False option list is written when the field is new or when the list is missing
        // or empty. An existing non-empty list is left as is.
        if( needToAddField || !hasOptionList(optionListKey) )
        {
            MetaFieldUtils.setOptionList(ws, null, optionListKey, 
                    getFalse(cxt) + "\n" + getTrue(cxt) );
        }
	}
    
    /**
     * installs or upgrades the component: database tables, metadata fields and configuration settings
     *
     */
    protected int doInstall(IdcExtendedLoader loader, Workspace ws, DataBinder binder, ExecutionContext cxt)
    { 
        try
        { 
            String foldersInstalled = loader.getDBConfigValue("ComponentInstall", compName, String.valueOf(getCurrentVersion().getVersionMax()) );
            String foldersUpdate = loader.getDBConfigValue("ComponentUpdate", compName, getIdentity() );
            
            // The full install runs when either the install row for this major version or the
            // update row for this exact build identity is missing or not "1", or when isReinstall
            // asks for it. Otherwise only the checks after this block run.
            if ( foldersInstalled == null || !foldersInstalled.equals("1") || foldersUpdate == null || !foldersUpdate.equals("1") || isReinstall() )
            { 
                // doPrior runs before the config files are read, so the schema upgrades are in
                // place before metadata fields and admin config are written.
                doPrior(loader, ws, binder, cxt, compName);                
                String installID = CompInstallUtils.getInstallID(compName);
                Properties configData = getComponentInstallOrConfigData(compName, installID, false);
                // An empty result falls back to the older "Folders" name, so settings from an
                // install under that name carry over.
                if( configData == null || configData.isEmpty() )
                {
                    //check the old component name
                    configData = getComponentInstallOrConfigData("Folders", installID, false);
                }
                Properties installData = getComponentInstallOrConfigData(compName, installID, true);
                if( installData == null || installData.isEmpty() )
                {
                    //check the old component name
                    installData = getComponentInstallOrConfigData( "Folders", installID, true );
                }
                  
                setInitialFolderID(installData); //set the first collectionID
                
				//make sure the CollectionMeta field and its index exist, and configure
				//the custom metadata fields
				makeSureCollectionMetaFieldExists(ws, cxt);
				configureMetaField(ws, cxt, "CollectionHiddenMeta", "apxHidden", "choice", "1" );
				configureMetaField(ws, cxt, "CollectionReadOnlyMeta", "apxReadOnly", "choice", "1");
				configureMetaField(ws, cxt, "CollectionInhibitUpdateMeta", "apxInibitMetadataUpdate", "chunval", "1");
				configureMetaField(ws, cxt, "CollectionForceFolderSecurityMeta", "apxForceFolderSecurity", "chunval", "0");
    
                if (SharedObjects.getEnvValueAsBoolean("CollectionMoveEnabled", false))
                {
                    configData.put("CollectionSystemDefaultsEnabled", "true");
                }
                
                if (SharedObjects.getEnvValueAsBoolean("SetupTrashBinSettings", false))
                {
                    addMetaAndSetEnv(ws, configData, "TrashDeleter",          "Text", cxt);
                    addMetaAndSetEnv(ws, configData, "TrashDeleteDate",       "Date", cxt);
                    addMetaAndSetEnv(ws, configData, "TrashDeleteLocation",   "Int", cxt);
                    addMetaAndSetEnv(ws, configData, "TrashDeleteOldName",    "Memo", cxt);
                }
     
                //WebDAV settings
                String davURL = DirectoryLocator.getCgiWebUrl(true) + "/webdav";
                configData.put("CollectionWebDAVServer", davURL);
                SharedObjects.putEnvironmentValue("CollectionWebDAVServer", davURL);
                
                //WebDAV: virtual folder support
                String queryFolders = LocaleResources.localizeMessage( 
                        LocaleUtils.encodeMessage( "csCollectionMyQueryFolders", null), cxt);
                configData.put("webdavbaseurl", davURL + "/" + queryFolders + "/all");
                SharedObjects.putEnvironmentValue("webdavbaseurl", davURL + "/" + queryFolders + "/all");
                
                //WebDAV: enable allow authors to delete their own files by default
                configData.put( "AuthorDelete", "true");
                SharedObjects.putEnvironmentValue( "AuthorDelete", "true" );
                
                String strWebDAV = SharedObjects.getEnvironmentValue( "WebDAVSecretKey" );
                if( strWebDAV != null )
                {
                    configData.put("WebDAVSecretKey", strWebDAV);
                }
                
                String maxFolders = SharedObjects.getEnvironmentValue("MaxFolders");
                String maxContent = SharedObjects.getEnvironmentValue("MaxContent");
                
                //Set the limitations on the number of Folders and Content
                DataBinder db = new DataBinder();
                
                db.putLocal("maxCollections", (maxFolders != null) ? maxFolders : "");
                db.putLocal("maxContentPerCollection", (maxContent != null) ? maxContent : "");
                db.putLocal("setsetting", "true");
                
                CompInstallUtils.executeService(ws, "COLLECTION_UPDATE_ADMIN_CONFIG", db);
                //save off settings
                
                String locDir = CompInstallUtils.getInstallConfPath(installID, compName);
                
                CompInstallUtils.setFileProperty(configData, locDir + "config.cfg");
                CompInstallUtils.setFileProperty(installData,locDir + "install.cfg");   
    
                //update config
                if ( foldersUpdate == null || !foldersUpdate.equals("1") )
                {
                    loader.setDBConfigValue("ComponentUpdate",compName, getIdentity(),"1");
                } 
                if ( foldersInstalled == null || !foldersInstalled.equals("1") )
                {
                    loader.setDBConfigValue("ComponentInstall", compName, String.valueOf(getCurrentVersion().getVersionMax()), "1");
                }
            }
            // It's ok to do these checks every time as they handle upgrade and install. 
            verifyLegacyFolderClassesAreNotObstructing();  //see if legacy Folder classes are hiding in the classes directory
            verifyTables( ws, loader, compName ); //see if any tables are missing
            verifyWebDavKey(); //make sure the WebDAVSecretKey is set
        }
        catch (Exception e)
        {
            SystemUtils.err(e, LocaleUtils.encodeMessage("csUnableToExecuteInstallFilter", compName) );
            e.printStackTrace();
        }
        //Remove cached table so it is read from DB again
        SharedObjects.removeTable("MetaFieldInfo");

        // Clears the handler's once-per-instance flag so its one-time setup runs again with the
        // new configuration.
        CollectionAdminHandler.m_bRunOncePerInstance = false;
        return 0;
    }
    
    /**
     * isReinstall 
     * This method returns true when the install filter should continue executing when component and install
     * versions are already set. 
     *
     * @return boolean
     */
    protected boolean isReinstall()
    {
        return isReinstallOfForceFolderSecurityDifferent();
    }

    /**
     * isReinstallOfForceFolderSecurityDifferent 
     * Indicate if Force Folder Security is enabled while its configured metadata field
     * is not defined yet.
     *
     * @return boolean
     */
    protected boolean isReinstallOfForceFolderSecurityDifferent()
    {
        if(SharedObjects.getEnvValueAsBoolean("CollectionForceFolderSecurityEnabled", false))
        {
            String metaName = SharedObjects.getEnvironmentValue("CollectionForceFolderSecurityMeta");
            if(metaName != null && metaName.length() > 0)
                return !MetaFieldUtils.hasDocMetaDef(metaName);
        }
        return false;
    }
    
    /**
    * This method attempts to return the full query name that will work in
    * a database. If the query exists for a specific database, (ex. sybase),
    * followed by unicode or not (_UNICODE_)queryName then that is the one
    * we will return. Otherwise it just returns the query name.
    * 
    * @param strDatabase - The database type. (sybase,access etc.)
    * @param strEncoding - The encoding. This prepends with "_" to the database.
    * @param strQuery - The query name.
    * @exception DataException
    */
    public String getTag( Workspace ws, String strDatabase, String strEncoding,
        String strQuery ) throws DataException
    {
        try
        {
            // Query names are tried from most to least specific, for example
            // "ORACLE_UNICODE_Ccollections", then "ORACLE_Ccollections", then "Ccollections". When
            // strEncoding is empty the first name has a double underscore
            // ("ORACLE__Ccollections").
            String strQueryCheck = strDatabase + "_" + strEncoding + "_" +
                strQuery;
            ws.checkQuery(strQueryCheck, new PropParameters(new Properties()) );
            return strQueryCheck;
        }
        catch( Throwable t )
        {
            try
            {
                String strQueryCheck = strDatabase + "_" + strQuery;
                ws.checkQuery(strQueryCheck, new PropParameters(new Properties()) );
                return strQueryCheck;
            }
            catch( Throwable t1 )
            {
                // fall back to the plain query name
            }
        }
        return strQuery;
    }
    
    /**
      * Get a value from configData, then installData, then the environment.
      *
      */
    protected String getEnvironmentValue(Properties configData, Properties installData, String key)
    {
        String value = configData.getProperty(key);
        if( value == null )
        {
            value = installData.getProperty(key);
            if( value == null )
            {
                value = SharedObjects.getEnvironmentValue(key);
            }
        }
        return value;
    }
    /**
    * Uninstalls a component.
    *   
    * @param installID The install directory for the backupPath
    * @param compName the component whose backup path is used
    * @param aCompName the name of the component being uninstalled
    */
    protected void uninstallComponent( String installID, String compName, String aCompName )
    {
        try
        {
            ComponentListEditor cle = new ComponentListEditor();
            cle.init();
            DataResultSet drs = cle.getDisabledComponentList();
    	
    	    // Only a component on the disabled list is uninstalled. Enabled or unknown names are
    	    // left alone.
    	    if( drs.findRow( ResultSetUtils.getIndexMustExist( drs, "name" ), aCompName ) != null )
            {
    	        String absLoc = CompInstallUtils.computeAbsoluteComponentLocation( aCompName );  
    
    	        ComponentInstaller installer = new ComponentInstaller();
                
                DataBinder uBinder = new DataBinder();
                String tempDir = FileUtils.getDirectory( absLoc );
                ResourceUtils.serializeDataBinder(tempDir, "manifest.hda", uBinder, false, true);
                uBinder.putLocal("Uninstall", "true");
                uBinder.putLocal("BackupZipName", installer.getComponentBackupPath(installID, compName));
                uBinder.putLocal("Backup", "true");
                installer.executeInstaller(uBinder, installID, aCompName);
                
                //delete the component from the component list
                Properties p = new Properties();
                p.put("name", aCompName);
                p.put("status", "disabled");
                cle.deleteComponent(p);
            }
        }
        catch( Exception e )
        {
            SystemUtils.err( e, "Unable to uninstall " + aCompName + " component." );
        }
    }
    
    protected int doUninstall(IdcExtendedLoader loader, Workspace ws, DataBinder binder, ExecutionContext cxt)
    {
        String compName = "Folders_g";
        try
        {
        	String installID = CompInstallUtils.getInstallID(compName);
	        Properties configData = getComponentInstallOrConfigData(compName, installID, false);
	        Properties installData = getComponentInstallOrConfigData(compName, installID, true);
	    
	        String[] collectionFields = new String[]{
	        	"CollectionMeta",
				"CollectionReadOnlyMeta",
				"CollectionHiddenMeta",
				"CollectionInhibitUpdateMeta",
				"CollectionTrashDeleter",
				"CollectionTrashDeleteDate",
				"CollectionTrashDeleteOldName",
				"CollectionTrashDeleteLocation",
                "CollectionForceFolderSecurityMeta"};
	    
	        for( int i = 0; i < collectionFields.length; i++ )
	        {
                disableMetaField(ws, configData,installData,collectionFields[i]);
                    
            }
            //delete the row in the config table pertaining to the current version
            ws.executeSQL( "DELETE FROM Config WHERE (dSection = 'ComponentInstall') AND (dName = 'Folders_g') AND (dVersion='" + getCurrentVersion().getVersionMax() + "')" ); 
                
	    }
        catch (Exception e)
        {
            SystemUtils.err(e,LocaleUtils.encodeMessage("csUnableToUninstallComponent",compName));
        }
	    
	    return 0;
    }
    
    private void disableMetaField(Workspace ws, Properties configData,Properties installData,String collectionField )throws ServiceException, DataException
    {
        String field = getEnvironmentValue( configData, installData, collectionField);
        // Fields are only hidden, never dropped, so their stored values survive uninstall.
        if( field != null && field.length() > 0 && !field.trim().equals("") && MetaFieldUtils.hasDocMetaDef( field ) )
        {
            MetaFieldUtils.hideMetaData(ws, null, field);
        }
    }
    
	protected String getFalse(ExecutionContext cxt)
	{
		return LocaleResources.localizeMessage("!wwFalse", cxt);
	}
	protected String getTrue(ExecutionContext cxt)
	{
		return LocaleResources.localizeMessage("!wwTrue", cxt);
	}

    /**
    * Returns a caption for a field.
    *   
    * @param strCaption - the caption key
    * @param cxt the execution context
    */
    protected String getCaption(String strCaption, ExecutionContext cxt)
    {
        return strCaption;
    }

    /**
     * addMetaAndSetEnv
     * 
     * @param newProps
     * @param envName
     * @param type
     * @param cxt
     */
    protected void addMetaAndSetEnv(Workspace ws, Properties newProps, final String envName, String type, ExecutionContext cxt)
    {
        // The name comes from the configuration entry "Collection"+envName if present, otherwise
        // from the environment value "Field"+envName. The chosen name is then written back under
        // the "Collection" key.
        String metaName = (String)newProps.get("Collection" + envName);
        if(metaName == null )
        {
            metaName = SharedObjects.getEnvironmentValue("Field" + envName);
        }
        try
        {
            String caption = getCaption("apx" + envName, cxt);
            // Both branches update the field definition; the final flag tells updateMetaData
            // whether it must also create the field.
            if(MetaFieldUtils.hasDocMetaDef(metaName))
            {
                MetaFieldUtils.updateMetaData(ws, null, metaName, caption,
                        type, "0", "1", "0", "0", "", "", "", "1", false);
            }else
            {
                MetaFieldUtils.updateMetaData(ws, null, metaName, caption,
                        type, "0", "1", "0", "0", "", "", "", "1", true);
            }
            newProps.put("Collection" + envName, metaName);
            SharedObjects.putEnvironmentValue("Collection" + envName, metaName);
        }catch(Exception e)
        {
            e.printStackTrace();
            SystemUtils.err(e,LocaleUtils.encodeMessage("csUnableToAddCustomMetadata",metaName) );
        }
    }
    
    public boolean hasOptionList(String optionListKey)
    {
        Vector opts = SharedObjects.getOptList(optionListKey);
        return opts != null && opts.size() != 0;
    }
    
    protected int getSignificantVersion()
    {
        String strVersion = HelperUtils.getProductVersionInfo();
        
        //keep only the major version number
        int nIndex = strVersion.indexOf(".");
        // Keeps the part before the first dot, for example "7" from "7.5.1". Integer.valueOf
        // throws if that part is not a number.
        if (nIndex != -1)
            strVersion = strVersion.substring(0,nIndex);
        
        return Integer.valueOf(strVersion).intValue();
    }
    
    /**
     * verifyDefaultFolders 
     *
     */
    public void verifyDefaultFolders(Workspace ws) throws ServiceException, DataException
    {
        ServiceData serviceData = ServiceManager.getService( "COLLECTION_UPDATE_STRUCTURE" );
        Service service = ServiceManager.createService(serviceData.m_classID, ws, null, new DataBinder(), serviceData);
        service.initDelegatedObjects();
        service.doActions();
        CollectionUserHandler cuh = CollectionHelper.getCollectionHandler( service );
        cuh.verifyDefaultFolders();
    }

    /**
     * getFoldersVersionMax method returns component version 
     */
    public int getFoldersVersionMax()
    {
        // These getters assume setVersion has run: before that, getObject gives null and unboxing
        // it throws.
        return ((Integer)SharedObjects.getObject("Folders","VersionMax")).intValue();
    }
    
    /**
     * getFoldersVersionMin method returns component version 
     */
    public float getFoldersVersionMin()
    {
        return ((Float)SharedObjects.getObject("Folders","VersionMin")).floatValue();
    }
    
    /**
     * getFoldersRevision method returns component version 
     */
    public int getFoldersRevision()
    {
        return ((Integer)SharedObjects.getObject("Folders","Revision")).intValue();
    }
    
    /**
     * getFoldersPointRevision method returns component version 
     */
    public int getFoldersPointRevision()
    {
        return ((Integer)SharedObjects.getObject("Folders","PointRevision")).intValue();
    }
    
    /**
     * getFoldersBuildDate method returns component version 
     */
    public Date getFoldersBuildDate()
    {
        return (Date)SharedObjects.getObject("Folders","BuildDate");
    }
    
    /**
     * returns a string identifying the current component version
     */
    public String getIdentity()
    {
        return getIdentity(getCurrentVersion());
    }
    
    /**
     * returns a string identifying the specified component version
     */
    public String getIdentity(Version v)
    {
        // Builds the key under which an upgrade is recorded in the Config table. Max and min are
        // added as int plus float, so 8 and 0.1F print as "8.1". Date.getYear undoes the 1900
        // offset of the deprecated Date constructor, so new Date(2008,5,15) gives "8.1 2008_5_15
        // rev 0.1". The month stays zero-based. Changing this format makes every recorded upgrade
        // look undone.
        return v.getVersionMax() + v.getVersionMin() + " " +
               v.getBuildDate().getYear() + "_" + 
               v.getBuildDate().getMonth() + "_" + 
               v.getBuildDate().getDate() + " rev " + 
               v.getRevision() + "." + 
               v.getPointRevision();
    }
  
    
    /**
     * execute 
     * Runs the database specific variant of the query if it exists, otherwise the plain query.
     *
     * @param ws
     * @param strQuery
     * @param p
     * @throws ServiceException
     * @throws DataException 
     */
    public static void execute( Workspace ws, String strQuery, Parameters p ) throws ServiceException, DataException
    {
        try 
        {
            // The database-specific variant, for example "ORACLE_AdropLinksFK", is used when
            // checkQuery accepts it. Any DataException, including one from running that variant,
            // falls back to the plain query name.
            String strDQuery = getDatabase() + "_" + strQuery;
            ws.checkQuery(strDQuery, p);
            ws.execute( strDQuery, p );
        } 
        catch ( DataException e ) 
        {
            ws.execute( strQuery, p );
        }
    }
    
    /**
     * getDatabase 
     *
     * @return the database type prefix used for query names
     * @throws ServiceException
     * @throws DataException 
     */
    public static String getDatabase() throws ServiceException, DataException
    {
        String strDatabase = "";
        if ( !CollectionHelper.isJDBC() )
        {
            strDatabase = "ODBC";
        }
        else if ( CollectionHelper.isOracle() )
        {
            strDatabase = "ORACLE";
        }
        else if ( CollectionHelper.isSybase() )
        {
            strDatabase = "SYBASE";
        }
        else if ( CollectionHelper.isInformix() )
        {
            strDatabase = "INFORMIX";
        }
        else if ( CollectionHelper.isDB2() )
        {
            strDatabase = "DB2";
        }
        else if ( CollectionHelper.isTamino() )
        {
            strDatabase = "TAMINO";
        }
        else if( CollectionHelper.isPostgreSQL() )
        {
            strDatabase = "POSTGRESQL";
        }
        else
        {
            strDatabase = "JDBC";
        }
 
        return strDatabase;
    }
    
    /**
     * this method returns true if any of the following five components are enabled:
     * Folders, GalvoRio, BackgroundThread, Lists, FoldersLocal
     * 
     * @return boolean a flag that is true if a conflicting component was found
     * @throws ServiceException
     * @throws DataException
     */
    protected boolean hasConflictingLegacyComponent() throws DataException, ServiceException
    {
        ComponentListEditor cle = new ComponentListEditor();
        cle.init();
        DataResultSet drs = cle.getEnabledComponentList();
        
        String[] legacyComponent = new String[]{ "Folders", "GalvoRio", "BackgroundThread", "Lists", "FoldersLocal" };
        String conflictingComponents = null;
        for( int i =0; i < legacyComponent.length; i++)
        {
            if( drs.findRow( ResultSetUtils.getIndexMustExist( drs,"name" ), legacyComponent[i] ) != null )
            {
                if( conflictingComponents == null )
                {
                    conflictingComponents = "[";
                }
                // With Folders and Lists enabled this builds "[ Folders Lists ]".
                conflictingComponents = conflictingComponents + " " + legacyComponent[i];
            }
        }
        if( conflictingComponents != null )
        {
            conflictingComponents = conflictingComponents + " ]";
            SystemUtils.err( new ServiceException( 
                    LocaleUtils.encodeMessage("csFoldersgLegacyComponentConflict",null,conflictingComponents)), null );
            
        }
        
        return conflictingComponents != null;
    }
    
    public static Object idcVersionInfo(Object arg)
    {
        // The returned string is fixed text for the framework to read as version info.
        return "releaseInfo=dev,releaseRevision=$Rev: 64597 $";
    }

    public class Version
    {
       int m_nVersionMax;
       float m_fVersionMin;
       int m_nRevision;
       int m_nPointRevision;
       Date m_dBuildDate;
       
       public Version(int versionmax, float versionmin, int revision, int pointrevision, Date builddate )
       {
           m_nVersionMax = versionmax;
           m_fVersionMin = versionmin;
           m_nRevision = revision;
           m_nPointRevision = pointrevision;
           m_dBuildDate = builddate;
       }
       
       /**
        * This overloads equals rather than overriding equals(Object), so it is used only where the
        * argument's static type is Version. The build dates must match too, not only the numbers.
        */
       public boolean equals(Version v)
       {
           return ( v.getVersionMax() == getVersionMax() && v.getVersionMin() == getVersionMin() &&
                    v.getRevision() == getRevision() && v.getPointRevision() == getPointRevision() &&
                    v.getBuildDate().equals(getBuildDate()) );
       }
       
       public int getVersionMax()
       {
           return m_nVersionMax;
       }
       
       public float getVersionMin()
       {
           return m_fVersionMin;
       }
       
       public int getRevision()
       {
           return m_nRevision;
       }
       public int getPointRevision()
       {
           return m_nPointRevision;
       }
       
       public Date getBuildDate()
       {
           return m_dBuildDate;
       }
    }
    
    private static Method getComponentInstallOrConfigMethod = null;
        
    static Class classForName(String s)
    {
        try
        {
            return Class.forName(s);
        }
        catch (ClassNotFoundException cnfe)
        {
            // Turns a missing class into an unchecked error that keeps the original exception as
            // its cause.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(cnfe);
        }
    }
}
