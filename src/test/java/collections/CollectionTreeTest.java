/*
 * Checks folder tree changes. These are moves with their subtree and renaming, forced-security
 * parents passing group and account down, copies with content, and trash delete and restore. They
 * also cover outright delete with links and content, and the limits on marked folders and nested
 * delete. fromTo builds the source and destination pairs shared by move and copy. folderRow and
 * child read Collections and ColMeta directly to check state the services do not return. Folder 2
 * is the HIERARCHY ROOT, as the last test reads from the table, and folder 1 is the trash deleted
 * folders are moved under.
 */
package collections;

import intradoc.data.Workspace;
import intradoc.provider.Providers;
import intradoc.shared.SharedObjects;
import org.junit.Test;

import static collections.CollectionContentChangeTest.checkin;
import static collections.CollectionContentChangeTest.folder;
import static collections.CollectionContentChangeTest.meta;
import static collections.CollectionContentTest.column;
import static org.junit.Assert.assertEquals;

/** Folder tree: move, rename, copy, delete to the trash or outright, restore; marked folders. */
public class CollectionTreeTest extends StartedHostTest
{
	static String[] fromTo(String from, String to)
	{
		// Source by id, destination by path. A last path part that does not exist yet becomes the
		// folder's new name, as the Moved case shows.
		return new String[] { "fromhasCollectionID", "1", "fromdCollectionID", from, "tohasCollectionPath", "1", "todCollectionPath", to };
	}

	static String folderRow(String fields, String id) throws Exception
	{
		// fields can be an SQL expression joined with ||, so several values come back as one a|b
		// string.
		return column("SELECT " + fields + " FROM Collections c, ColMeta m WHERE c.dCollectionID=m.dCollectionID AND c.dCollectionID=" + id);
	}

	static String child(String parent) throws Exception
	{
		// Called where the parent has just one child folder.
		return column("SELECT dCollectionID FROM Collections WHERE dParentCollectionID=" + parent);
	}

	@Test
	public void aFolderMovesWithItsTreeIsRenamedAndStaysOutOfItsOwnSubtree() throws Exception
	{
		String src = folder("2", "Src");
		String sub = folder(src, "Sub");
		String item = checkin(sub, "b.txt");
		folder("2", "Dst");
		ok("COLLECTION_MOVE_COLLECTION", "user1", fromTo(src, "/Folders/Dst"));
		// The subfolder's path follows its moved parent.
		assertEquals("/Folders/Dst/Src/Sub/", ok("COLLECTION_GET_INFO", "user1", "hasCollectionID", "1", "dCollectionID", sub).getLocal("dCollectionPath"));
		assertEquals(item, rows(ok("COLLECTION_GET_CONTENTS", "user1", "hasCollectionPath", "1", "dCollectionPath", "/Folders/Dst/Src/Sub"),
			"CONTENTS").getStringValueByName("dDocName"));
		// Moving a folder into its own subtree is refused.
		refused("csCollectionDestIsChild", "COLLECTION_MOVE_COLLECTION", "user1", fromTo(src, "/Folders/Dst/Src/Sub"));
		// Src is already in Dst; a path ending in a new name only renames it, to Moved.
		ok("COLLECTION_MOVE_COLLECTION", "user1", fromTo(src, "/Folders/Dst/Moved"));
		assertEquals("Moved", folderRow("dCollectionName", src));
	}

	@Test
	public void aForcedSecurityParentPassesItsGroupAndAccountToMovedFoldersAndContent() throws Exception
	{
		String top = folder("2", "Team");
		String sub = folder(top, "Part");
		String item = checkin(sub, "p.txt");
		String secured = folder("2", "Secured", "dSecurityGroup", "Secure", "dDocAccount", "prj", "xForceFolderSecurity", "TRUE");
		ok("COLLECTION_MOVE_COLLECTION", "sysadmin", fromTo(top, "/Folders/Secured"));
		// The moved subfolder takes the new parent's group, account and forced flag, and its item
		// takes the group and account.
		assertEquals("Secure|prj|TRUE", folderRow("dSecurityGroup || '|' || dDocAccount || '|' || xForceFolderSecurity", sub));
		assertEquals("Secure|prj", meta("dSecurityGroup || '|' || dDocAccount", item));

		// a forced parent without a group: the content keeps its group
		String open = CollectionContentTest.folder("NoGroup", "xForceFolderSecurity", "TRUE");
		ok("COLLECTION_MOVE_COLLECTION", "sysadmin", fromTo(top, "/Folders/NoGroup"));
		assertEquals(open, folderRow("dParentCollectionID", top));
		// The group stays Secure from the earlier move, while the account becomes empty, shown by
		// the trailing bar.
		assertEquals("Secure", folderRow("dSecurityGroup", sub));
		assertEquals("Secure|", meta("dSecurityGroup || '|' || dDocAccount", item));
	}

	@Test
	public void aCopiedTreeWithItsContentBelongsToTheUserButNotToTheTrash() throws Exception
	{
		String orig = folder("2", "Orig", "xComments", "kept");
		String inner = folder(orig, "Inner");
		checkin(inner, "i.txt");
		String target = folder("2", "Target");
		ok("COLLECTION_COPY_COLLECTION", "user1", fromTo(orig, "/Folders/Target/Copy"));
		String copy = child(target);
		String innerCopy = child(copy);
		// The copy is owned by the copying user and keeps the original's field values, here
		// xComments kept.
		assertEquals(target + "|user1|kept", folderRow("dParentCollectionID || '|' || dCollectionOwner || '|' || xComments", copy));
		assertEquals("Inner|user1", folderRow("dCollectionName || '|' || dCollectionOwner", innerCopy));
		assertEquals("i.txt", column("SELECT dOriginalName FROM Documents d, DocMeta m WHERE d.dID=m.dID AND xCollectionID=" + innerCopy));
		// Copying into the trash is refused even for sysadmin.
		refused("csCollectionCopyToTrash", "COLLECTION_COPY_COLLECTION", "sysadmin", fromTo(orig, "/Trash"));

		// content the user may not check in fails the copy
		ok("COLLECTION_CHECKIN_NEW", "sysadmin", "hasCollectionID", "1", "dCollectionID", inner, "dSecurityGroup", "Secure",
			"primaryFile", "s.txt", "primaryFile:path", CollectionContentTest.file("s.txt", "secure"), "IsAutoNumber", "1");
		// user1 may not check in Secure content, so the whole copy fails.
		refused("csUserInsufficientAccess", "COLLECTION_COPY_COLLECTION", "user1", fromTo(orig, "/Folders/Target/Copy2"));

		// under a forced-security folder the subfolders of the copy take its group too
		String vault = folder("2", "Vault", "dSecurityGroup", "Secure", "xForceFolderSecurity", "TRUE");
		ok("COLLECTION_COPY_COLLECTION", "sysadmin", fromTo(orig, "/Folders/Vault"));
		// The copy under Vault is child(vault), and its own child is the copied Inner, which takes
		// Vault's group.
		assertEquals("Secure", folderRow("dSecurityGroup", child(child(vault))));
	}

	@Test
	public void aFolderGoesToTheTrashComesBackAndIsDeletedOutrightWithItsTree() throws Exception
	{
		String home = folder("2", "Home");
		String old = folder(home, "Old");
		String deep = folder(old, "Deep");
		String item = checkin(deep, "d.txt");
		String[] address = { "hasCollectionID", "1", "dCollectionID", old };
		// Without deleteImmediate the folder moves under the trash and records who deleted it, its
		// old parent and its old name.
		ok("COLLECTION_DELETE", "user1", address);
		assertEquals("1|user1|" + home + "|Old", folderRow("dParentCollectionID || '|' || xTrashDeleter || '|' || "
			+ "xTrashDeleteLocation || '|' || xTrashDeleteOldName", old));
		// The item stays in Deep; only the folder tree moved.
		assertEquals(deep, meta("xCollectionID", item));
		ok("COLLECTION_RESTORE_COLLECTION", "user1", address);
		assertEquals(home + "|Old", folderRow("dParentCollectionID || '|' || dCollectionName", old));
		// Home was never put in the trash, so it cannot be restored.
		refused("csCollectionUnableToRestoreCollection", "COLLECTION_RESTORE_COLLECTION", "user1", "hasCollectionID", "1", "dCollectionID", home);
		// moved into the trash, it is marked as deleted as well
		String moved = folder(home, "Moved");
		// Moving straight into the trash marks the folder too, which is why the restore that
		// follows succeeds.
		ok("COLLECTION_MOVE_COLLECTION", "sysadmin", fromTo(moved, "/Trash"));
		ok("COLLECTION_RESTORE_COLLECTION", "user1", "hasCollectionID", "1", "dCollectionID", moved);

		// outright, with the links in it and to it, and its content
		((Workspace)Providers.getProvider("SystemDatabase").getProvider()).executeSQL("INSERT INTO Links (dLinkID, dLinkName, dLinkType, dLinkCollectionID, dLinkItemID, dLinkOwner) VALUES "
			+ "(901, 'ToDeep', 1, " + home + ", " + deep + ", 'user1'), (902, 'InOld', 1, " + old + ", " + home + ", 'user1')");
		ok("COLLECTION_DELETE", "user1", "hasCollectionID", "1", "dCollectionID", old, "deleteImmediate", "1");
		assertEquals("0,0", column("SELECT COUNT(*) FROM Collections WHERE dCollectionID IN (" + old + "," + deep
			+ ") UNION ALL SELECT COUNT(*) FROM Links WHERE dLinkID IN (901, 902)"));
		// The item's revision is marked DELETED rather than being left in a removed folder.
		assertEquals("DELETED", column("SELECT dStatus FROM Revisions WHERE dDocName='" + item + "'"));

		// from the trash
		String gone = folder(home, "Gone");
		String last = checkin(gone, "g.txt");
		// The first delete sends Gone to the trash. The second, on a folder already in the trash,
		// removes it outright with its content.
		ok("COLLECTION_DELETE", "user1", "hasCollectionID", "1", "dCollectionID", gone);
		ok("COLLECTION_DELETE", "user1", "hasCollectionID", "1", "dCollectionID", gone);
		assertEquals("0|DELETED", column("SELECT COUNT(*) FROM Collections WHERE dCollectionID=" + gone)
			+ "|" + column("SELECT dStatus FROM Revisions WHERE dDocName='" + last + "'"));
	}

	@Test
	public void markedFoldersAreOnlyDisabledOrReadOnlyAndNestedDeleteCanBeOff() throws Exception
	{
		String full = folder("2", "Full");
		checkin(full, "f.txt");
		try
		{
			// Undone in the finally block, so a failed check cannot leave these settings on for
			// other tests.
			SharedObjects.putEnvironmentValue("CollectionNestedDelete", "false");
			// With nested delete off, a folder holding content cannot be deleted outright.
			refused("csCollectionUnableToDeleteNested", "COLLECTION_DELETE", "user1", "hasCollectionID", "1", "dCollectionID", full, "deleteImmediate", "1");
			SharedObjects.putEnvironmentValue("CollectionReadOnlyMarkedFolders", "true");
			// With read-only marked folders, the trash can be neither deleted nor moved.
			refused("csCollectionMarkedFolderIsReadOnly", "COLLECTION_DELETE", "sysadmin", "hasCollectionPath", "1", "dCollectionPath", "/Trash");
			refused("csCollectionMarkedFolderIsReadOnly", "COLLECTION_MOVE_COLLECTION", "sysadmin", fromTo("1", "/Folders/Full"));
		}
		finally
		{
			SharedObjects.putEnvironmentValue("CollectionNestedDelete", "true");
			SharedObjects.putEnvironmentValue("CollectionReadOnlyMarkedFolders", "false");
		}
		// With read-only off, deleting the marked root only disables it: it keeps id 2 and its
		// enabled flag becomes 0.
		ok("COLLECTION_DELETE", "sysadmin", "hasCollectionPath", "1", "dCollectionPath", "/Folders");
		assertEquals("2|0", column("SELECT dCollectionID || '|' || dCollectionEnabled FROM Collections WHERE dCollectionMark='HIERARCHY ROOT'"));
		// Re-enables folder 2 so other tests can keep using it.
		ok("COLLECTION_UPDATE", "sysadmin", "hasCollectionID", "1", "dCollectionID", "2", "dCollectionEnabled", "1");
	}
}
