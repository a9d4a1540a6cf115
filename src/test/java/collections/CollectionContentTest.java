/*
 * Checks putting items into folders and getting them back: check-in, listing a folder's contents,
 * resolving a level path to an item or folder, downloading, revisions and the folder they live in,
 * universal check-in by path, the check-in refusals and the folder metadata definitions. Its
 * static helpers are shared with the other test classes. file writes a UTF-8 text file under the
 * base class's m_folder root. folder adds a subfolder of folder 2 as sysadmin. checkin sends a
 * check-in and returns the binder whatever its status. column runs SQL on the SystemDatabase
 * workspace.
 */
package collections;

import intradoc.data.DataBinder;
import intradoc.data.DataResultSet;
import intradoc.data.ResultSet;
import intradoc.data.Workspace;
import intradoc.provider.Providers;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** Content in folders: check-in, listing, path resolution, download, revisions and metadata. */
public class CollectionContentTest extends StartedHostTest
{
	static String file(String name, String text) throws Exception
	{
		// Files.write replaces a file of the same name, so each test writes its files under
		// different names to keep earlier content.
		File f = new File(m_folder.getRoot(), name);
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f.getPath();
	}

	static String folder(String name, String... pairs)
	{
		// Six fixed entries: the flag, parent 2 and the name. The caller's pairs follow and add
		// fields such as xComments or dSecurityGroup.
		String[] all = new String[pairs.length + 6];
		System.arraycopy(new String[] { "hasParentCollectionID", "1", "dParentCollectionID", "2", "dCollectionName", name },
			0, all, 0, 6);
		System.arraycopy(pairs, 0, all, 6, pairs.length);
		return ok("COLLECTION_ADD", "sysadmin", all).getLocal("dCollectionID");
	}

	static DataBinder checkin(String folder, String name, String path)
	{
		return request("COLLECTION_CHECKIN_NEW", "sysadmin", "hasCollectionID", "1", "dCollectionID", folder,
			"primaryFile", name, "primaryFile:path", path, "IsAutoNumber", "1");
	}

	static String column(String sql) throws Exception
	{
		// The SystemDatabase provider yields the Workspace the services use, so these queries see
		// what the services stored.
		Workspace ws = (Workspace)Providers.getProvider("SystemDatabase").getProvider();
		ResultSet rs = ws.createResultSetSQL(sql);
		StringBuffer values = new StringBuffer();
		// Walks every row and joins column 0 with commas. No rows give "", which tests use to
		// assert that nothing is left.
		for (rs.first(); rs.isRowPresent(); rs.next())
		{
			values.append(values.length() > 0 ? "," : "").append(rs.getStringValue(0));
		}
		return values.toString();
	}

	@Test
	public void itemsAreCheckedInListedResolvedAndDownloaded() throws Exception
	{
		String docs = folder("Docs", "xComments", "folder default");
		DataBinder item = checkin(docs, "readme.txt", file("a.txt", "hello folders"));
		assertEquals(item.getLocal("StatusMessage"), "0", item.getLocal("StatusCode"));
		assertEquals(docs, item.getLocal("xCollectionID"));
		// The check-in sends no xComments, so the item takes the default given to its folder.
		assertEquals("folder default", column("SELECT xComments FROM DocMeta WHERE dID=" + item.getLocal("dID")));
		assertEquals("0", checkin(docs, "b.txt", file("b.txt", "bee")).getLocal("StatusCode"));

		// Descending by dOriginalName puts readme.txt before b.txt, so readme.txt is the row that
		// is read.
		DataResultSet drs = rows(ok("COLLECTION_GET_CONTENTS", "user1", "hasCollectionPath", "1",
			"dCollectionPath", "/Folders/Docs", "orderby", "dOriginalName", "direction", "DESC"), "CONTENTS");
		assertEquals(2, drs.getNumRows());
		assertEquals("readme.txt", drs.getStringValueByName("dOriginalName"));
		assertEquals("1", drs.getStringValueByName("dRead"));

		// The levels spell the path one part at a time: three levels here end on an item, two on a
		// folder.
		DataBinder ref = ok("COLLECTION_GET_REFERENCE", "user1", "level0", "Folders", "level1", "Docs", "level2", "readme.txt");
		assertEquals("true", ref.getLocal("isContent"));
		assertEquals(item.getLocal("dDocName"), ref.getLocal("dDocName"));
		ref = ok("COLLECTION_GET_REFERENCE", "user1", "level0", "Folders", "level1", "Docs");
		assertEquals("true", ref.getLocal("isCollection"));

		DataBinder got = ok("COLLECTION_GET_FILE", "user1", "level0", "Folders", "level1", "Docs", "dOriginalName", "readme.txt");
		assertEquals("hello folders", got.getLocal("downloadContent"));
	}

	@Test
	public void revisionsStayInTheirFolderAndFollowAMove() throws Exception
	{
		String first = folder("First");
		String second = folder("Second");
		DataBinder item = checkin(first, "r.txt", file("r1.txt", "one"));
		// A revision addressed only by dID stays in the first folder, and the current file now
		// downloads as "two".
		DataBinder rev = ok("COLLECTION_CHECKIN_REVISION", "sysadmin", "dID", item.getLocal("dID"),
			"primaryFile", "r.txt", "primaryFile:path", file("r2.txt", "two"));
		assertEquals("2", rev.getLocal("dRevisionID"));
		assertEquals(first, column("SELECT xCollectionID FROM DocMeta WHERE dID=" + rev.getLocal("dID")));
		assertEquals("two", ok("COLLECTION_GET_FILE", "sysadmin", "hasCollectionID", "1", "dCollectionID", first,
			"dOriginalName", "r.txt", "current", "true").getLocal("downloadContent"));

		// Naming another xCollectionID in a revision moves the whole item: all three revisions,
		// including the two older ones, report the second folder.
		ok("COLLECTION_CHECKIN_REVISION", "sysadmin", "dID", rev.getLocal("dID"), "xCollectionID", second,
			"primaryFile", "r.txt", "primaryFile:path", file("r3.txt", "three"));
		assertEquals(second + "," + second + "," + second, column("SELECT xCollectionID FROM DocMeta, Revisions "
			+ "WHERE DocMeta.dID=Revisions.dID AND dDocName='" + item.getLocal("dDocName") + "'"));
	}

	@Test
	public void universalCheckinCreatesTheMissingFolders() throws Exception
	{
		// /Folders/New/Deep does not exist beforehand, and the check-in creates both New and Deep
		// on the way.
		DataBinder item = ok("CHECKIN_UNIVERSAL", "sysadmin", "folderPath", "/Folders/New/Deep", "primaryFile", "deep.txt",
			"primaryFile:path", file("deep.txt", "deep"));
		DataBinder info = ok("COLLECTION_GET_INFO", "sysadmin", "hasCollectionPath", "1", "dCollectionPath", "/Folders/New/Deep");
		assertEquals(info.getLocal("dCollectionID"), item.getLocal("xCollectionID"));
		// DEEP.TXT clashes with deep.txt because the name check ignores case.
		refused("csCollectionContentAlreadyExists", "CHECKIN_UNIVERSAL", "sysadmin", "folderPath", "/Folders/New/Deep",
			"primaryFile", "DEEP.TXT", "primaryFile:path", file("deep2.txt", "deep"));
		refused("csCollectionCopyToTrash", "CHECKIN_UNIVERSAL", "sysadmin", "folderPath", "/Trash", "primaryFile", "t.txt",
			"primaryFile:path", file("deep3.txt", "deep"));
	}

	@Test
	public void checkinRulesRefuseClashesFullFoldersAndTheTrashAndForceSecurity() throws Exception
	{
		String rules = folder("Rules");
		String same = ok("COLLECTION_CHECKIN_NEW", "sysadmin", "hasCollectionID", "1", "dCollectionID", rules,
			"primaryFile", "same.txt", "primaryFile:path", file("s1.txt", "1"), "IsAutoNumber", "1").getLocal("dDocName");
		assertEquals("!csCollectionContentAlreadyExists,SAME.txt,/Folders/Rules/",
			checkin(rules, "SAME.txt", file("s2.txt", "2")).getLocal("StatusMessage"));
		// a host check-in puts a second same.txt there: a revision of the first one clashes with it
		ok("CHECKIN_NEW", "sysadmin", "xCollectionID", rules, "primaryFile", "same.txt", "primaryFile:path", file("s3.txt", "3"),
			"IsAutoNumber", "1");
		refused("csCollectionContentAlreadyExists", "CHECKIN_UNIVERSAL", "sysadmin", "folderPath", "/Folders/Rules",
			"dDocName", same, "primaryFile", "same.txt", "primaryFile:path", file("s4.txt", "4"));
		// numlevels 1 with level0 Trash addresses the Trash by levels, and check-ins there are
		// refused.
		refused("csCollectionCopyToTrash", "COLLECTION_CHECKIN_NEW", "sysadmin", "numlevels", "1", "level0", "Trash",
			"primaryFile:path", file("t.txt", "t"), "IsAutoNumber", "1");
		// A limit of one item per folder makes the next check-in into Rules fail. The second call
		// puts the limit back to 100 for the rest of the test.
		ok("COLLECTION_UPDATE_ADMIN_CONFIG", "sysadmin", "setsetting", "1", "maxCollections", "20",
			"maxContentPerCollection", "1");
		assertEquals("!csCollectionContentMaxed", checkin(rules, "other.txt", file("o.txt", "o")).getLocal("StatusMessage"));
		ok("COLLECTION_UPDATE_ADMIN_CONFIG", "sysadmin", "setsetting", "1", "maxCollections", "20",
			"maxContentPerCollection", "100");

		// xForceFolderSecurity on the folder outranks the request's Public group, so the item is
		// stored in Secure.
		String secure = folder("Forced", "dSecurityGroup", "Secure", "xForceFolderSecurity", "TRUE");
		DataBinder item = request("COLLECTION_CHECKIN_NEW", "sysadmin", "hasCollectionID", "1", "dCollectionID", secure,
			"dSecurityGroup", "Public", "primaryFile:path", file("f.txt", "f"), "IsAutoNumber", "1");
		assertEquals("Secure", column("SELECT dSecurityGroup FROM Revisions WHERE dID=" + item.getLocal("dID")));
	}

	@Test
	public void folderMetadataDefinitionsAreListed() throws Exception
	{
		// The metadata set lists both custom fields such as xComments and standard ones such as
		// dDocTitle. USER_STANDARD_DEFINED_META holds dSecurityGroup.
		DataBinder meta = ok("COLLECTION_GET_META", "user1");
		DataResultSet drs = rows(meta, "metadata");
		assertNotNull(drs.findRow(drs.getFieldInfoIndex("dName"), "xComments"));
		assertNotNull(drs.findRow(drs.getFieldInfoIndex("dName"), "dDocTitle"));
		drs = rows(meta, "USER_STANDARD_DEFINED_META");
		assertNotNull(drs.findRow(drs.getFieldInfoIndex("dName"), "dSecurityGroup"));
	}
}
