package collections;

import intradoc.server.StandInRunner;
import intradoc.shared.SharedObjects;
import java.io.File;
import java.io.FileWriter;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Two starts on one data directory: a folder change of the other start reaches this one's cached tree. */
public class CollectionRefreshEventsTest extends StartedHostTest
{
	@BeforeClass
	public static void cache()
	{
		SharedObjects.putEnvironmentValue("CollectionUseCache", "true");
	}

	@Test
	public void otherStartsFolderChangeRefreshesThisStartsCache() throws Exception
	{
		String parent = ok("COLLECTION_ADD", "sysadmin", "hasParentCollectionID", "1", "dParentCollectionID", "2",
			"dCollectionName", "Shared").getLocal("dCollectionID");
		String[] list = { "hasCollectionID", "1", "dCollectionID", parent };
		assertEquals(0, rows(ok("COLLECTION_GET_COLLECTIONS", "user1", list), "COLLECTIONS").getNumRows());

		File requests = m_folder.newFile("add.txt");
		FileWriter w = new FileWriter(requests);
		w.write("IdcService=COLLECTION_ADD\ndUser=sysadmin\nhasParentCollectionID=1\ndParentCollectionID=" + parent
			+ "\ndCollectionName=FromOther\n");
		w.close();
		Process other = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
			System.getProperty("java.class.path"), StandInRunner.class.getName(), "DataDir=" + m_folder.getRoot().getPath(),
			"CollectionUseCache=true", requests.getPath()).redirectErrorStream(true).start();
		String out = new String(other.getInputStream().readAllBytes(), "UTF-8");
		other.waitFor();
		assertTrue(out, out.contains("StatusCode=0"));

		assertEquals("FromOther", rows(ok("COLLECTION_GET_COLLECTIONS", "user1", list), "COLLECTIONS")
			.getStringValueByName("dCollectionName"));
	}

	@Test
	public void eachBrowseStyleKeepsItsOwnCachedRoot()
	{
		assertEquals(2, rows(ok("COLLECTION_GET_COLLECTIONS", "user1", "hasCollectionID", "1", "dCollectionID", "-1"),
			"COLLECTIONS").getNumRows());
		// no dynamic folder fields are set, so the dynamic root is empty
		assertEquals(0, rows(ok("COLLECTION_GET_COLLECTIONS", "user1", "exploreStyle", "advanced", "hasCollectionPath", "1",
			"dCollectionPath", "/"), "COLLECTIONS").getNumRows());
	}
}
