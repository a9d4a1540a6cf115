package collections;

import intradoc.data.ResultSet;

import java.io.File;

// This class is used to keep track of mounted collection and/or files.
public class CollectionMount
{
    /* Mount point path of collection*/
    protected String        strMountPoint;

    /* Collection id for this mount point*/
    protected int           nColID;

    /* Constructor initialized from resultset with collection mount information */
    public CollectionMount (ResultSet rs)
    {
        // Column 0 must hold the numeric collection id and column 1 the mount path. A non-numeric
        // id throws NumberFormatException.
        nColID = Integer.valueOf(rs.getStringValue (0)).intValue();
        
        File   file = new File (rs.getStringValue (1));
        // The path is made absolute so that mount points compare the same way however they were
        // given.
        strMountPoint = file.getAbsolutePath ();
    }

    /* return mount point path*/
    public String getMountPoint() { return strMountPoint; }

    /* return collection id of this mount point*/
    public int getCollectionID() { return nColID; }

    public static Object idcVersionInfo(Object revList)
    {
        return "releaseInfo=dev,releaseRevision=$Rev: 62820 $";
    }
};
