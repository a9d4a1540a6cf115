/*
 * Checks what follows an item's deletion through the host's hooks. Every revision of the item
 * moves to the Trash, folder id 1, and leaves its old folder's listing. After the host's own
 * DELETE_DOC, a shortcut row that points at the item is gone.
 */
package collections;

import intradoc.data.Workspace;
import intradoc.provider.Providers;
import org.junit.Test;

import static collections.CollectionContentChangeTest.checkin;
import static collections.CollectionContentChangeTest.folder;
import static collections.CollectionContentTest.column;
import static collections.CollectionContentTest.file;
import static org.junit.Assert.assertEquals;

/** The host's hooks after a check-in, update or delete: the revisions follow the item, links to a deleted item go. */
public class CollectionHooksTest extends StartedHostTest
{
	@Test
	public void allRevisionsFollowTheItemIntoTheTrashAndItsLinksGoWithIt() throws Exception
	{
		String old = folder("2", "Old");
		String item = checkin(old, "two.txt");
		ok("COLLECTION_CHECKIN_REVISION", "user1", "dDocName", item, "primaryFile", "two.txt",
			"primaryFile:path", file("two2.txt", "second"));
		ok("COLLECTION_DELETE_ALL", "user1", "dDocName", item, "current", "true");
		// The item has two revisions, and both now sit in folder 1, hence "1,1".
		assertEquals("1,1", column("SELECT xCollectionID FROM DocMeta, Revisions WHERE DocMeta.dID=Revisions.dID "
			+ "AND dDocName='" + item + "'"));
		assertEquals(0, rows(ok("COLLECTION_GET_CONTENTS", "user1", "hasCollectionID", "1", "dCollectionID", old),
			"CONTENTS").getNumRows());

		((Workspace)Providers.getProvider("SystemDatabase").getProvider()).executeSQL("INSERT INTO Links (dLinkID, "
			+ "dLinkName, dLinkType, dLinkCollectionID, dLinkItemID) SELECT 900, 'short', 0, 2, dRevClassID "
			+ "FROM Revisions WHERE dDocName='" + item + "' AND dRevisionID=1");
		// The Links row was inserted directly with the item's revision class, bypassing the link
		// services. The empty result shows that the host delete removed it.
		ok("DELETE_DOC", "user1", "dDocName", item);
		assertEquals("", column("SELECT dLinkID FROM Links"));
	}
}
