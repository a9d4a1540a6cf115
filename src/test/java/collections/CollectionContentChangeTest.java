/*
 * Checks changes to items that are already in folders: moving and renaming, copying, bulk metadata
 * updates, deleting to the trash and restoring, outright deletion, and pushing folder metadata
 * down. The static helpers build the request pairs. folder creates a Public subfolder under a
 * given parent, checkin adds a text item with an auto-numbered dDocName as user1, and move sends
 * COLLECTION_MOVE_ALL from a folder id to a folder path. meta reads a column of the item's live
 * revisions straight from the database, so the tests check stored values rather than service
 * replies.
 */
package collections;

import intradoc.data.DataBinder;
import org.junit.Test;

import static collections.CollectionContentTest.column;
import static collections.CollectionContentTest.file;
import static org.junit.Assert.assertEquals;

/** Content in folders: move, rename, copy, bulk update, delete to the trash, restore, push-down of metadata. */
public class CollectionContentChangeTest extends StartedHostTest
{
	/**
	 * The parent and security group given here go ahead of the caller's pairs. The result is
	 * passed to CollectionContentTest.folder, which puts its own default parent 2 and the name
	 * before all of them.
	 */
	static String folder(String parent, String name, String... pairs)
	{
		// Four fixed entries (two pairs), then the caller's pairs, so `all` is exactly
		// pairs.length + 4 long.
		String[] all = new String[pairs.length + 4];
		System.arraycopy(new String[] { "dParentCollectionID", parent, "dSecurityGroup", "Public" }, 0, all, 0, 4);
		System.arraycopy(pairs, 0, all, 4, pairs.length);
		return CollectionContentTest.folder(name, all);
	}

	static String checkin(String folder, String name) throws Exception
	{
		// The file text is "text of " plus the name. IsAutoNumber lets the host assign the
		// dDocName, which is returned for later lookups.
		return ok("COLLECTION_CHECKIN_NEW", "user1", "hasCollectionID", "1", "dCollectionID", folder, "primaryFile", name,
			"primaryFile:path", file(name, "text of " + name), "IsAutoNumber", "1").getLocal("dDocName");
	}

	static String meta(String field, String docName) throws Exception
	{
		// The join on dID skips DELETED revisions. When several live revisions exist, column joins
		// their values with commas.
		return column("SELECT " + field + " FROM Revisions, DocMeta, Documents WHERE Revisions.dID=DocMeta.dID "
			+ "AND Revisions.dID=Documents.dID AND dStatus<>'DELETED' AND dDocName='" + docName + "'");
	}

	static DataBinder move(String user, String docName, String from, String to, String... more)
	{
		// Ten fixed entries form five pairs: the source item, the source folder by id, and the
		// destination by path. Extra pairs such as toContentName follow at index 10.
		String[] all = new String[more.length + 10];
		System.arraycopy(new String[] { "fromdDocName", docName, "fromhasCollectionID", "1", "fromdCollectionID", from,
			"tohasCollectionPath", "1", "todCollectionPath", to }, 0, all, 0, 10);
		System.arraycopy(more, 0, all, 10, more.length);
		return request("COLLECTION_MOVE_ALL", user, all);
	}

	@Test
	public void itemsMoveAndAreRenamedButNotOntoAnotherItemsName() throws Exception
	{
		String src = folder("2", "Src");
		String dst = folder("2", "Dst");
		String a = checkin(src, "a.txt");
		checkin(dst, "b.txt");
		assertEquals("0", move("user1", a, src, "/Folders/Dst").getLocal("StatusCode"));
		assertEquals(dst, meta("xCollectionID", a));
		assertEquals("0", move("user1", a, dst, "/Folders/Dst", "toContentName", "c.txt").getLocal("StatusCode"));
		assertEquals("c.txt", meta("dOriginalName", a));
		// The name check ignores case: B.TXT clashes with b.txt already in Dst. The message
		// carries the requested name and the destination path with a trailing slash.
		assertEquals("!csCollectionContentAlreadyExists,B.TXT,/Folders/Dst/",
			move("user1", a, dst, "/Folders/Dst", "toContentName", "B.TXT").getLocal("StatusMessage"));

		// a move into the trash writes the delete metadata
		assertEquals("0", move("user1", a, dst, "/Trash").getLocal("StatusCode"));
		// The trash fields hold the user, the id of the folder the item left, and its name before
		// the move, which is c.txt from the earlier rename.
		assertEquals("user1|" + dst + "|c.txt", meta("xTrashDeleter || '|' || xTrashDeleteLocation || '|' || xTrashDeleteOldName", a));

		// with a new title but no destination found, the item leaves its folder under that title
		String e = checkin(src, "e.txt");
		assertEquals("0", move("user1", e, src, "/Folders/Nowhere", "toContentName", "e2.txt").getLocal("StatusCode"));
		// The item ends with folder id 0 and with the requested name as its dDocTitle.
		assertEquals("0|e2.txt", meta("xCollectionID || '|' || dDocTitle", e));
	}

	@Test
	public void aCopyIsANewItemWithTheUsersRevisionDefaults() throws Exception
	{
		String src = folder("2", "CopySrc");
		String dst = folder("2", "CopyDst");
		String name = ok("COLLECTION_CHECKIN_NEW", "sysadmin", "hasCollectionID", "1", "dCollectionID", src,
			"primaryFile", "orig.txt", "primaryFile:path", file("orig.txt", "original"), "IsAutoNumber", "1").getLocal("dDocName");
		ok("COLLECTION_COPY_ALL", "user1", "fromdDocName", name, "fromhasCollectionID", "1", "fromdCollectionID", src,
			"tohasCollectionID", "1", "todCollectionID", dst, "current", "true");
		// The copy is the only revision whose folder is the destination, so column returns a
		// single dDocName.
		String copy = column("SELECT dDocName FROM Revisions, DocMeta WHERE Revisions.dID=DocMeta.dID AND xCollectionID=" + dst);
		// The copy's author is user1, who ran the copy, even though sysadmin checked in the
		// original. It starts at revision 1 under the original file name, and the source stays in
		// its own folder.
		assertEquals("user1|orig.txt|1", meta("dDocAuthor || '|' || dOriginalName || '|' || dRevisionID", copy));
		assertEquals(src, meta("xCollectionID", name));
		assertEquals("original", ok("COLLECTION_GET_FILE", "user1", "hasCollectionID", "1", "dCollectionID", dst,
			"dOriginalName", "orig.txt").getLocal("downloadContent"));
	}

	@Test
	public void aBulkUpdateSkipsItemsWhoseInhibitFieldIsSet() throws Exception
	{
		String bulk = folder("2", "Bulk");
		String free = checkin(bulk, "free.txt");
		String kept = checkin(bulk, "kept.txt");
		// Sets xInhibitUpdate on kept alone. The "to" prefix names the field to write.
		ok("COLLECTION_UPDATE_ALL", "user1", "dDocName", kept, "toxInhibitUpdate", "TRUE");
		// With inhibit=true the bulk update skips kept. The later call without that pair reaches
		// both items.
		ok("COLLECTION_UPDATE_ALL", "user1", "xCollectionID", bulk, "inhibit", "true", "toxComments", "bulk");
		assertEquals("bulk", meta("xComments", free));
		// COALESCE turns a null field into "", so an untouched value compares equal to the empty
		// string.
		assertEquals("", meta("COALESCE(xComments, '')", kept));
		ok("COLLECTION_UPDATE_ALL", "user1", "xCollectionID", bulk, "toxComments", "all");
		assertEquals("all", meta("xComments", kept));
	}

	@Test
	public void itemsGoToTheTrashComeBackAndAreDeletedOutright() throws Exception
	{
		String home = folder("2", "Home");
		String item = checkin(home, "doc.txt");
		// A second doc.txt, from another folder, goes to the trash first. Because of it, the
		// item's own move to the trash finds doc.txt taken and is stored there as doc_1.txt.
		String first = checkin(folder("2", "Else"), "doc.txt");
		ok("COLLECTION_DELETE_ALL", "user1", "dDocName", first, "current", "true");
		String[] address = { "hasCollectionID", "1", "dCollectionID", home, "dDocName", item, "current", "true" };
		refused("csUserInsufficientAccess", "COLLECTION_DELETE_ALL", "user2", address);
		ok("COLLECTION_DELETE_ALL", "user1", address);
		assertEquals("1|doc_1.txt|user1|" + home + "|doc.txt", meta("xCollectionID || '|' || dOriginalName || '|' || "
			+ "xTrashDeleter || '|' || xTrashDeleteLocation || '|' || xTrashDeleteOldName", item));

		// A restore addresses the trashed item by its trash name, doc_1.txt. It puts the item back
		// in its recorded folder under its old name.
		refused("csUserInsufficientAccess", "COLLECTION_RESTORE_CONTENT", "guest", "hasCollectionPath", "1", "dCollectionPath", "/Trash",
			"contentName", "doc_1.txt");
		ok("COLLECTION_RESTORE_CONTENT", "user1", "hasCollectionPath", "1", "dCollectionPath", "/Trash", "contentName", "doc_1.txt");
		assertEquals(home + "|doc.txt", meta("xCollectionID || '|' || dOriginalName", item));

		// outright: asked for, or from the trash
		ok("COLLECTION_DELETE_ALL", "user1", "dDocName", item, "current", "true", "deleteImmediate", "1");
		// Folder id 1 is the Trash, so deleting first from there removes it outright, as the
		// deleteImmediate call does for item.
		ok("COLLECTION_DELETE_ALL", "user1", "hasCollectionID", "1", "dCollectionID", "1", "dDocName", first, "current", "true");
		assertEquals("DELETED,DELETED", column("SELECT dStatus FROM Revisions WHERE dDocName IN ('" + item + "','" + first + "')"));
	}

	@Test
	public void folderMetadataIsPushedDownPastInhibitedSubfolders() throws Exception
	{
		// Marks xComments as a folder field that is passed down. This happens before the folders
		// are created.
		ok("COLLECTION_SAVE_INHERIT_META", "sysadmin", "xComments", "1");
		String top = folder("2", "Top", "xComments", "old");
		String sub = folder(top, "Sub", "xComments", "sub");
		String kept = folder(top, "Kept", "xComments", "kept", "xInhibitUpdate", "TRUE");
		String inTop = checkin(top, "t.txt");
		String inSub = checkin(sub, "s.txt");
		String inKept = checkin(kept, "k.txt");
		ok("COLLECTION_UPDATE", "sysadmin", "hasCollectionID", "1", "dCollectionID", top, "xComments", "new");
		// Only Top was updated. Propagation carries "new" to Top's item, to Sub and to Sub's item.
		// Kept is inhibited and keeps "kept", and so does its item.
		ok("COLLECTION_PROPAGATE_META", "sysadmin", "hasCollectionID", "1", "dCollectionID", top);
		assertEquals("new|new|kept", meta("xComments", inTop) + "|" + meta("xComments", inSub) + "|" + meta("xComments", inKept));
		// Sub was created before Kept, so ordering by id puts its row first.
		assertEquals("new,kept", column("SELECT xComments FROM ColMeta WHERE dCollectionID IN (" + sub + "," + kept
			+ ") ORDER BY dCollectionID"));
	}
}
