/*
 * Checks folder management through services: creating folders addressed by parent id, parent path,
 * levels or GUID, reading a folder's description, listing and searching, and the refusals. Those
 * refusals cover blank or bad names, duplicates, the folder limit, missing rights, the wrong mode
 * and a locked system. The add helper creates a folder as sysadmin and returns its new id. Tests
 * that change the admin limits or CollectionSystemLocked set them back before they end.
 */
package collections;

import intradoc.data.DataBinder;
import intradoc.data.DataResultSet;
import intradoc.shared.SharedObjects;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Folders: create, describe, update and rename, the guards, and the folder search. */
public class CollectionFoldersTest extends StartedHostTest
{
	static String add(String... pairs)
	{
		return ok("COLLECTION_ADD", "sysadmin", pairs).getLocal("dCollectionID");
	}

	@Test
	public void foldersAreCreatedDescribedAndFound() throws Exception
	{
		String projects = add("hasParentCollectionID", "1", "dParentCollectionID", "2", "dCollectionName", "Projects",
			"xComments", "project notes", "dSecurityGroup", "Public");
		// The parent is found from its path here, not from its id.
		add("hasParentCollectionPath", "1", "dParentCollectionPath", "/Folders/Projects", "dCollectionName", "Alpha");
		// With numlevels 3, level0 and level1 locate the parent and level2 is the new folder's
		// name.
		String beta = add("numlevels", "3", "level0", "Folders", "level1", "Projects", "level2", "Beta");

		DataBinder info = ok("COLLECTION_GET_INFO", "sysadmin", "hasCollectionID", "1", "dCollectionID", beta);
		assertEquals("/Folders/Projects/Beta/", info.getLocal("dCollectionPath"));
		assertEquals(projects, info.getLocal("dParentCollectionID"));
		assertEquals("sysadmin", info.getLocal("dCollectionOwner"));
		// Beta was created without xComments and took the value from its parent, Projects.
		assertEquals("the parent's metadata", "project notes", info.getLocal("xComments"));
		// PATH has one row per level of /Folders/Projects/Beta.
		assertEquals(3, rows(info, "PATH").getNumRows());
		assertEquals("1", info.getLocal("canWriteCollection"));
		String guid = info.getLocal("dCollectionGUID");
		// The GUID read by sysadmin also finds the folder for user1.
		info = ok("COLLECTION_GET_INFO", "user1", "hasCollectionGUID", "1", "dCollectionGUID", guid);
		assertEquals(beta, info.getLocal("dCollectionID"));
		add("hasParentCollectionGUID", "1", "dParentCollectionGUID", guid, "dCollectionName", "Inner");

		// Projects holds Alpha and Beta, while Inner lives inside Beta, so there are two rows.
		// Descending names put Beta first.
		DataResultSet drs = rows(ok("COLLECTION_GET_COLLECTIONS", "user1", "hasCollectionPath", "1",
			"dCollectionPath", "/Folders/Projects", "orderby", "dCollectionName", "direction", "DESC"), "COLLECTIONS");
		assertEquals(2, drs.getNumRows());
		assertEquals("Beta", drs.getStringValueByName("dCollectionName"));

		// Sorting descending on dCollectionName puts Projects before Beta. TotalRows counts every
		// match.
		DataBinder found = ok("COLLECTION_SEARCH_COLLECTIONS", "sysadmin", "xComments", "project notes",
			"SortField", "dCollectionName", "SortOrder", "DESC");
		drs = rows(found, "SearchResults");
		assertEquals("Projects and Beta", 2, drs.getNumRows());
		assertEquals("Projects", drs.getStringValueByName("dCollectionName"));
		assertEquals("2", found.getLocal("TotalRows"));
		// beginsWith matches the start of the name. Lower-case "alp" still finds Alpha, so the
		// comparison ignores case.
		assertEquals(1, rows(ok("COLLECTION_SEARCH_COLLECTIONS", "sysadmin", "dCollectionName", "alp",
			"opdCollectionName", "beginsWith"), "SearchResults").getNumRows());
		found = ok("COLLECTION_SEARCH_COLLECTIONS", "sysadmin", "dCollectionName", "Nothing");
		assertEquals(0, rows(found, "SearchResults").getNumRows());
		// No match yields zero rows and NumPages "0".
		assertEquals("0", found.getLocal("NumPages"));
	}

	@Test
	public void badNamesDuplicatesAndFullParentsAreRefused() throws Exception
	{
		String parent = add("hasParentCollectionID", "1", "dParentCollectionID", "2", "dCollectionName", "Names");
		add("hasParentCollectionID", "1", "dParentCollectionID", parent, "dCollectionName", "One");
		// A name made only of a space counts as no name.
		refused("csCollectionFolderHasNoName", "COLLECTION_ADD", "sysadmin", "hasParentCollectionID", "1",
			"dParentCollectionID", parent, "dCollectionName", " ");
		// The Java literal "a\\b" is a\b, and the backslash is refused.
		refused("csCollectionInvalidCharacter", "COLLECTION_ADD", "sysadmin", "hasParentCollectionID", "1",
			"dParentCollectionID", parent, "dCollectionName", "a\\b");
		// ONE clashes with the existing One because case is ignored.
		refused("csCollectionContentAlreadyExists", "COLLECTION_ADD", "sysadmin", "hasParentCollectionID", "1",
			"dParentCollectionID", parent, "dCollectionName", "ONE");

		// With maxCollections 1, Names already holds One, so adding Two is refused. The limit is
		// set back to 20 right after.
		ok("COLLECTION_UPDATE_ADMIN_CONFIG", "sysadmin", "setsetting", "1", "maxCollections", "1",
			"maxContentPerCollection", "100");
		refused("csCollectionCollectionMaxed", "COLLECTION_ADD", "sysadmin", "hasParentCollectionID", "1",
			"dParentCollectionID", parent, "dCollectionName", "Two");
		ok("COLLECTION_UPDATE_ADMIN_CONFIG", "sysadmin", "setsetting", "1", "maxCollections", "20",
			"maxContentPerCollection", "100");
	}

	@Test
	public void updateRenamesAndRefusesASiblingsName() throws Exception
	{
		String parent = add("hasParentCollectionID", "1", "dParentCollectionID", "2", "dCollectionName", "Edits");
		String one = add("hasParentCollectionID", "1", "dParentCollectionID", parent, "dCollectionName", "First");
		add("hasParentCollectionID", "1", "dParentCollectionID", parent, "dCollectionName", "Second");

		// dChildManipulation 0 is stored and read back below along with the new name.
		ok("COLLECTION_UPDATE", "sysadmin", "hasCollectionID", "1", "dCollectionID", one, "dCollectionName", "Renamed",
			"xComments", "changed", "dChildManipulation", "0");
		DataBinder info = ok("COLLECTION_GET_INFO", "sysadmin", "hasCollectionPath", "1",
			"dCollectionPath", "/Folders/Edits/Renamed");
		assertEquals(one, info.getLocal("dCollectionID"));
		assertEquals("changed", info.getLocal("xComments"));
		assertEquals("0", info.getLocal("dChildManipulation"));
		// "second" clashes with the sibling Second, again ignoring case.
		refused("csCollectionUnableToRenameCollection", "COLLECTION_UPDATE", "sysadmin", "hasCollectionID", "1",
			"dCollectionID", one, "dCollectionName", "second");
	}

	@Test
	public void rightsLockAndBrowseModeGuardChanges() throws Exception
	{
		String secret = add("hasParentCollectionID", "1", "dParentCollectionID", "2", "dCollectionName", "Secret",
			"dSecurityGroup", "Secure");
		// user1 can read the Secure folder but not write to it, and the update below is refused
		// for the same reason.
		DataBinder info = ok("COLLECTION_GET_INFO", "user1", "hasCollectionID", "1", "dCollectionID", secret);
		assertEquals("1", info.getLocal("canReadCollection"));
		assertEquals("0", info.getLocal("canWriteCollection"));
		refused("csCollectionUserLacksFolderUpdateRights", "COLLECTION_UPDATE", "user1", "hasCollectionID", "1",
			"dCollectionID", secret, "dCollectionName", "Mine");
		// webview=1 is refused even for sysadmin, who has the rights.
		refused("csCollectionWrongMode", "COLLECTION_UPDATE", "sysadmin", "hasCollectionID", "1",
			"dCollectionID", secret, "dCollectionName", "Mine", "webview", "1");

		// The lock is an environment value. The finally block resets it, so a failed assertion
		// cannot leave later tests locked.
		SharedObjects.putEnvironmentValue("CollectionSystemLocked", "1");
		try
		{
			refused("csCollectionSystemLocked", "COLLECTION_ADD", "sysadmin", "hasParentCollectionID", "1",
				"dParentCollectionID", secret, "dCollectionName", "Locked");
			refused("csCollectionSystemLocked", "COLLECTION_UPDATE", "sysadmin", "hasCollectionID", "1",
				"dCollectionID", secret, "dCollectionName", "Locked");
		}
		finally
		{
			SharedObjects.putEnvironmentValue("CollectionSystemLocked", "0");
		}
		// Once unlocked, reads go through again.
		ok("COLLECTION_GET_COLLECTION", "user1", "hasCollectionPath", "1", "dCollectionPath", "/Folders/Secret");
	}

	@Test
	public void theFolderSearchShowsAFolderOnlyToThoseWhoMayReadItsGroup() throws Exception
	{
		add("hasParentCollectionID", "1", "dParentCollectionID", "2", "dCollectionName", "Ledgers",
			"dSecurityGroup", "Secure");
		// guest cannot read the Secure group, so the search hides the folder from guest but shows
		// it to user1.
		assertEquals("a Secure folder without an account", 0, rows(ok("COLLECTION_SEARCH_COLLECTIONS", "guest",
			"dCollectionName", "Ledgers"), "SearchResults").getNumRows());
		assertEquals(1, rows(ok("COLLECTION_SEARCH_COLLECTIONS", "user1", "dCollectionName", "Ledgers"),
			"SearchResults").getNumRows());
	}
}
