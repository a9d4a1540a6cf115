/*
 * Checks shortcuts, which are rows of Links that point either at an item through its dRevClassID
 * or at a folder through its dCollectionID. The link helper builds COLLECTION_ADD_LINK, while
 * revClass and linkID read ids back from the database so that later requests can name shortcuts by
 * id. The tests cover adding and listing, following a shortcut inside a request, moving and
 * renaming, and deleting. They also cover the removal of shortcuts when their target goes, and the
 * refusals for rights, names, ancestors and owners.
 */
package collections;

import intradoc.data.DataBinder;
import intradoc.data.DataResultSet;
import org.junit.Test;

import static collections.CollectionContentChangeTest.checkin;
import static collections.CollectionContentChangeTest.folder;
import static collections.CollectionContentTest.column;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** Shortcuts (links) to items and folders: add, list, follow, move, rename and delete. */
public class CollectionLinksTest extends StartedHostTest
{
	static DataBinder link(String user, String in, String docName, String folder, String name, String... more)
	{
		// Eight fixed entries. The type, the id field and the id value all switch on docName:
		// link(u, dst, item, null, n) sends CONTENT with item's dRevClassID, while link(u, dst,
		// null, src, n) sends COLLECTION with dCollectionID src.
		String[] all = new String[more.length + 8];
		System.arraycopy(new String[] { "todCollectionID", in, "dLinkName", name, "dLinkType", docName != null ? "CONTENT" : "COLLECTION",
			docName != null ? "dRevClassID" : "dCollectionID", docName != null ? revClass(docName) : folder }, 0, all, 0, 8);
		System.arraycopy(more, 0, all, 8, more.length);
		return request("COLLECTION_ADD_LINK", user, all);
	}

	static String revClass(String docName)
	{
		try
		{
			// DISTINCT collapses the rows of every revision of the item to one class id.
			return column("SELECT DISTINCT dRevClassID FROM Revisions WHERE dDocName='" + docName + "'");
		}
		catch (Exception e)
		{
			// link declares no checked exceptions, so column's exception is wrapped.
			throw new RuntimeException(e);
		}
	}

	static String linkID(String name) throws Exception
	{
		// If two rows shared a name, their ids would come back joined by a comma.
		return column("SELECT dLinkID FROM Links WHERE dLinkName='" + name + "'");
	}

	@Test
	public void shortcutsAreAddedWithNameAndOwnerAndListed() throws Exception
	{
		String src = folder("2", "ListSrc");
		String dst = folder("2", "ListDst");
		String item = checkin(src, "a.txt");
		assertEquals("0", link("user1", dst, item, null, "to a.txt").getLocal("StatusCode"));
		String longName = "0123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890.lnk";
		// user1 creates this shortcut while naming user2 as its owner, and the listing below
		// reports user2.
		assertEquals("0", link("user1", dst, null, src, longName, "dLinkOwner", "user2").getLocal("StatusCode"));
		// a name of 80 characters or more is cut to 80, keeping its extension
		String cut = longName.substring(0, 76) + ".lnk";

		DataResultSet drs = rows(ok("COLLECTION_GET_LINKS", "user1", "dLinkID", linkID("to a.txt")), "LINKS");
		assertEquals(item + "|user1|1", drs.getStringValueByName("dDocName") + "|" + drs.getStringValueByName("dLinkOwner")
			+ "|" + drs.getStringValueByName("dRead"));
		// resultSetName picks the name of the set that carries the folder shortcut's row.
		drs = rows(ok("COLLECTION_GET_LINKS", "user1", "dLinkID", linkID(cut), "resultSetName", "COLLECTION"), "COLLECTION");
		assertEquals("ListSrc|user2", drs.getStringValueByName("dCollectionName") + "|" + drs.getStringValueByName("dLinkOwner"));

		DataBinder links = ok("COLLECTION_GET_COLLECTION_LINKS", "user1", "hasCollectionID", "1", "dCollectionID", dst);
		assertEquals("to a.txt", rows(links, "CONTENT_LINKS").getStringValueByName("dLinkName"));
		assertEquals(cut, rows(links, "COLLECTION_LINKS").getStringValueByName("dLinkName"));

		// the folder's content listing shows the item shortcut beside its items, the folder shortcut beside its subfolders
		checkin(dst, "b.txt");
		DataBinder contents = ok("COLLECTION_GET_CONTENTS", "user1", "hasCollectionID", "1", "dCollectionID", dst,
			"orderby", "dOriginalName");
		drs = rows(contents, "CONTENTS");
		// Two rows: b.txt and the item shortcut. The folder shortcut appears under COLLECTIONS
		// instead.
		assertEquals(2, drs.getNumRows());
		assertNotNull(drs.findRow(drs.getFieldInfoIndex("dLinkName"), "to a.txt"));
		assertEquals("1", drs.getStringValueByName("isLink"));
		assertEquals(cut, rows(contents, "COLLECTIONS").getStringValueByName("dLinkName"));
	}

	@Test
	public void aRequestThroughAShortcutReachesItsTarget() throws Exception
	{
		String target = folder("2", "Target");
		String item = checkin(target, "t.txt");
		String via = folder("2", "Via");
		link("user1", via, null, target, "to target");
		link("user1", via, item, null, "to t.txt");

		// With isLink and dLinkName, the request follows the shortcut in Via. The listing is
		// Target's, where t.txt is a real item with isLink 0.
		DataBinder contents = ok("COLLECTION_GET_CONTENTS", "user1", "hasCollectionPath", "1", "dCollectionPath", "/Folders/Via",
			"isLink", "1", "dLinkName", "to target");
		DataResultSet drs = rows(contents, "CONTENTS");
		assertEquals("t.txt|0", drs.getStringValueByName("dOriginalName") + "|" + drs.getStringValueByName("isLink"));
		// The same redirect works with dLinkID, reporting the target's path rather than Via's.
		assertEquals("/Folders/Target/", ok("COLLECTION_GET_INFO", "user1", "hasCollectionID", "1", "dCollectionID", via,
			"isLink", "1", "dLinkID", linkID("to target")).getLocal("dCollectionPath"));
		refused("csCollectionLinkDoesNotExist", "COLLECTION_GET_CONTENTS", "user1", "hasCollectionPath", "1",
			"dCollectionPath", "/Folders/Via", "isLink", "1", "dLinkName", "to nothing");

		// A level path ending on a shortcut reports the shortcut's id together with the target
		// item's dDocName.
		DataBinder ref = ok("COLLECTION_GET_REFERENCE", "user1", "level0", "Folders", "level1", "Via", "level2", "to t.txt");
		assertEquals("true|" + linkID("to t.txt") + "|" + item, ref.getLocal("isLink") + "|" + ref.getLocal("dLinkID") + "|"
			+ ref.getLocal("dDocName"));
	}

	@Test
	public void shortcutsMoveRenameAndGoWithoutTheirTargetsButGoWithThem() throws Exception
	{
		String home = folder("2", "Home");
		String away = folder("2", "Away");
		String item = checkin(home, "h.txt");
		link("user1", home, item, null, "item link");
		link("user1", home, null, away, "folder link");
		String itemLink = linkID("item link");
		String folderLink = linkID("folder link");

		// fromisLink and fromdLinkID move the shortcut rather than the item. The second call
		// renames it in place in Away.
		ok("COLLECTION_MOVE_ALL", "user1", "fromisLink", "1", "fromdLinkID", itemLink, "fromdDocName", item,
			"tohasCollectionID", "1", "todCollectionID", away);
		ok("COLLECTION_MOVE_ALL", "user1", "fromisLink", "1", "fromdLinkID", itemLink, "fromdDocName", item,
			"tohasCollectionID", "1", "todCollectionID", away, "toContentName", "renamed");
		// /Folders/Home/new name is not a folder: the shortcut stays in Home, and the last part
		// becomes its name.
		ok("COLLECTION_MOVE_COLLECTION", "user1", "fromisLink", "1", "fromdLinkID", folderLink, "fromhasCollectionID", "1",
			"fromdCollectionID", home, "tohasCollectionPath", "1", "todCollectionPath", "/Folders/Home/new name");
		assertEquals(away + "|renamed," + home + "|new name", column("SELECT dLinkCollectionID || '|' || dLinkName FROM Links "
			+ "WHERE dLinkID IN (" + itemLink + "," + folderLink + ") ORDER BY dLinkID"));
		// a shortcut needs a destination that exists
		refused("csCollectionUnableToOpenCollection", "COLLECTION_MOVE_ALL", "user1", "fromisLink", "1", "fromdLinkID", itemLink,
			"fromdDocName", item, "tohasCollectionPath", "1", "todCollectionPath", "/Folders/Nowhere");

		// These calls remove only the shortcuts. The item stays RELEASED in Home and the Away
		// folder still exists.
		ok("COLLECTION_DELETE_ALL", "user1", "isLink", "1", "dLinkID", itemLink, "current", "true");
		ok("COLLECTION_DELETE", "user1", "isLink", "1", "dLinkID", folderLink, "hasCollectionID", "1", "dCollectionID", home);
		assertEquals("", column("SELECT dLinkID FROM Links WHERE dLinkID IN (" + itemLink + "," + folderLink + ")"));
		assertEquals(home + "|h.txt|RELEASED", CollectionContentChangeTest.meta("xCollectionID || '|' || dOriginalName || '|' || dStatus", item));
		assertEquals("Away", column("SELECT dCollectionName FROM Collections WHERE dCollectionID=" + away));

		// deleting a target removes the shortcuts to it
		link("user1", away, item, null, "again");
		String gone = folder("2", "Gone");
		link("user1", away, null, gone, "to gone");
		// The item only goes to the trash, yet its shortcut is removed as well. Gone is deleted
		// immediately, which takes the second shortcut.
		ok("COLLECTION_DELETE_ALL", "user1", "dDocName", item, "current", "true");
		ok("COLLECTION_DELETE", "user1", "hasCollectionID", "1", "dCollectionID", gone, "deleteImmediate", "1");
		assertEquals("", column("SELECT dLinkID FROM Links WHERE dLinkCollectionID=" + away));
	}

	@Test
	public void shortcutRulesOnRightsNamesAncestorsAndOwners() throws Exception
	{
		String rules = folder("2", "LinkRules");
		String sub = folder(rules, "Sub");
		String item = checkin(rules, "taken.txt");
		// guest lacks the rights to add a shortcut in Rules.
		refused("csCollectionUnableToCreateLink", "COLLECTION_ADD_LINK", "guest", "dLinkType", "COLLECTION",
			"todCollectionID", rules, "dCollectionID", "2", "dLinkName", "x");
		// A shortcut to Rules placed inside its own child Sub is refused.
		refused("csCollectionIsAncestorOfLink", "COLLECTION_ADD_LINK", "user1", "dLinkType", "COLLECTION",
			"todCollectionID", sub, "dCollectionID", rules, "dLinkName", "loop");
		// The expected text here is the clashing name itself. TAKEN.TXT matches taken.txt because
		// case is ignored.
		refused("TAKEN.TXT", "COLLECTION_ADD_LINK", "user1", "dLinkType", "CONTENT", "todCollectionID", rules,
			"dRevClassID", revClass(item), "dLinkName", "TAKEN.TXT");
		refused("csCollectionLinkDoesNotExist", "COLLECTION_GET_LINKS", "user1", "dLinkID", "999999");

		// moved into its own target: refused
		String elsewhere = folder("2", "Elsewhere");
		link("user1", sub, null, elsewhere, "elsewhere");
		// Moving the shortcut to Elsewhere into /Folders/Elsewhere would put it inside its own
		// target.
		refused("csCollectionIsAncestorOfLink", "COLLECTION_MOVE_COLLECTION", "user1", "fromisLink", "1", "fromdLinkID",
			linkID("elsewhere"), "fromhasCollectionID", "1", "fromdCollectionID", sub, "tohasCollectionPath", "1",
			"todCollectionPath", "/Folders/Elsewhere");

		// user2 may not delete: only the shortcut's owner passes
		refused("csCollectionUnableToDeleteLink", "COLLECTION_DELETE", "user2", "isLink", "1", "dLinkID", linkID("elsewhere"),
			"hasCollectionID", "1", "dCollectionID", sub);
		// The shortcut user2 creates in the same folder is his own, so his delete succeeds where
		// the earlier one was refused.
		link("user2", sub, null, elsewhere, "his");
		ok("COLLECTION_DELETE", "user2", "isLink", "1", "dLinkID", linkID("his"), "hasCollectionID", "1", "dCollectionID", sub);
	}
}
