/*
 * Checks folder browsing and lookup: listing the root's children, describing a folder by id and
 * finding a folder by path. Each test sends service requests as a named user and reads StatusCode,
 * StatusMessage and result sets from the returned DataBinder. In these checks "0" marks success
 * and "-1" a refusal. The second test also shows that a failed lookup does not stop the next
 * request from succeeding.
 */
package collections;

import intradoc.data.DataBinder;
import intradoc.data.DataResultSet;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** Browsing folders through the start's own runner and the component's service definitions. */
public class CollectionBrowseTest extends StartedHostTest
{
	/** Runs the service on the folder given by its id (dCollectionID) or path (dCollectionPath). */
	DataBinder request(String service, String user, String key, String value)
	{
		// Puts a flag pair before the key and value: the key "dCollectionID" adds
		// hasCollectionID=true, and any other key adds hasCollectionPath=true. This way each
		// request names how its folder is addressed.
		return request(service, user, key.equals("dCollectionID") ? "hasCollectionID" : "hasCollectionPath", "true",
			key, value);
	}

	@Test
	public void rootListsTheFoldersThatExist() throws Exception
	{
		DataBinder binder = request("COLLECTION_GET_COLLECTIONS", "user1", "dCollectionID", "-1");
		assertEquals("0", binder.getLocal("StatusCode"));
		DataResultSet drs = new DataResultSet();
		// The rows are copied into a DataResultSet so that findRow can be used. Each findRow
		// leaves the current row on its match, and the next getStringValueByName reads from that
		// row.
		drs.copy(binder.getResultSet("COLLECTIONS"));
		assertEquals(2, drs.getNumRows());
		assertNotNull(drs.findRow(drs.getFieldInfoIndex("dCollectionName"), "Trash"));
		assertEquals("1", drs.getStringValueByName("dCollectionID"));
		assertNotNull(drs.findRow(drs.getFieldInfoIndex("dCollectionName"), "Folders"));
		assertEquals("2", drs.getStringValueByName("dCollectionID"));
	}

	@Test
	public void unknownFolderEndsWithTheComponentsErrorAndTheNextRequestRuns() throws Exception
	{
		DataBinder binder = request("COLLECTION_GET_INFO", "sysadmin", "dCollectionID", "999999");
		assertEquals("-1", binder.getLocal("StatusCode"));
		// A refusal's message is the component's key prefixed with "!", not a translated text.
		assertEquals("!csCollectionUnableToLoad", binder.getLocal("StatusMessage"));

		binder = request("COLLECTION_GET_INFO", "sysadmin", "dCollectionID", "2");
		assertEquals("0", binder.getLocal("StatusCode"));
		assertEquals("/Folders/", binder.getLocal("dCollectionPath"));
	}

	@Test
	public void folderByPathIsFoundAndAMissingPathIsRefused() throws Exception
	{
		DataBinder binder = request("COLLECTION_GET_INFO", "user1", "dCollectionPath", "/Folders");
		assertEquals("0", binder.getLocal("StatusCode"));
		assertEquals("2", binder.getLocal("dCollectionID"));

		binder = request("COLLECTION_GET_INFO", "user1", "dCollectionPath", "/Folders/Missing");
		assertEquals("-1", binder.getLocal("StatusCode"));
		assertEquals("!csCollectionUnableToOpenCollection", binder.getLocal("StatusMessage"));
	}
}
