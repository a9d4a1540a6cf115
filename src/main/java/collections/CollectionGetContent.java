package collections;

import java.io.InputStream;

/**
 * Supplies the stream for a folder path, given the admin handler that resolves it.
 */
interface CollectionGetContent
{
    /**
    * Returns an input stream for the content at the given path.
    */
    public InputStream
        getInputStream(final CollectionAdminHandler folderUh, final String path);



    public static final String IDC_VERSION_INFO = "releaseInfo=dev,releaseRevision=$Rev: 62820 $";
}
