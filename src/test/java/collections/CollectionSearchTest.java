/*
 * Checks the collection search services against one fixed set of content. Setup creates Docs with
 * Sub beneath it and a separate Other folder, checks in five files with different xComments
 * values, and gives alpha.txt a second revision. item and search fill in the folder address and
 * other common request fields, then append each test's own pairs. values flattens one result-set
 * column into a comma list, and sorted makes lists from unordered results comparable. The tests
 * cover folder content search, grouped field values, saved user and default query folders, dynamic
 * folders on configured fields, and the host's GET_SEARCH_RESULTS within a folder tree.
 */
package collections;

import intradoc.data.DataBinder;
import intradoc.data.DataResultSet;
import intradoc.shared.SharedObjects;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Search: content in a folder, field values, query folders, dynamic folders and the host's search. */
public class CollectionSearchTest extends StartedHostTest
{
	/**
	 * Ids of Docs and its Sub folder, set during class setup; search and the host search test
	 * address folders through them.
	 */
	static String docs, sub;

	static String item(String folder, String name, String... pairs) throws Exception
	{
		// Ten fixed entries (five name/value pairs) come first, so the array is pairs.length + 10
		// and the caller's pairs are copied in from index 10.
		String[] all = new String[pairs.length + 10];
		System.arraycopy(new String[] { "hasCollectionID", "1", "dCollectionID", folder, "primaryFile", name,
			"primaryFile:path", CollectionContentTest.file(name, name), "IsAutoNumber", "1" }, 0, all, 0, 10);
		System.arraycopy(pairs, 0, all, 10, pairs.length);
		// Returns the new dID, which setup needs in order to check in alpha's second revision.
		return ok("COLLECTION_CHECKIN_NEW", "sysadmin", all).getLocal("dID");
	}

	@BeforeClass
	public static void content() throws Exception
	{
		docs = CollectionContentTest.folder("Docs");
		// Sub sits under Docs so that searches limited to one folder can be told apart from
		// searches over a folder tree.
		sub = ok("COLLECTION_ADD", "sysadmin", "hasParentCollectionID", "1", "dParentCollectionID", docs,
			"dCollectionName", "Sub").getLocal("dCollectionID");
		String other = CollectionContentTest.folder("Other");
		String alpha = item(docs, "alpha.txt", "xComments", "red apple", "dDocTitle", "Alpha report");
		// beta.txt is placed in the Secure group. This is what gives user1 no write right on it
		// and hides it from guest.
		item(docs, "beta.txt", "xComments", "green pear", "dSecurityGroup", "Secure");
		item(docs, "gamma.txt", "xComments", "red cherry");
		item(sub, "delta.txt", "xComments", "red plum");
		item(other, "eps.txt", "xComments", "red wine");
		// The second revision changes alpha's xComments to yellow apple while the first revision
		// keeps red apple. That is why searches without current list alpha.txt twice, and
		// current=1 searches see only yellow apple.
		ok("COLLECTION_CHECKIN_REVISION", "sysadmin", "dID", alpha, "xComments", "yellow apple", "primaryFile", "alpha.txt",
			"primaryFile:path", CollectionContentTest.file("a2.txt", "two"));
	}

	/** The values of the column, comma separated, in row order. */
	static String values(DataBinder binder, String rs, String column)
	{
		// Walks every row from the first; no rows gives the empty string. A comma is added only
		// once the buffer holds text.
		DataResultSet drs = rows(binder, rs);
		StringBuffer sb = new StringBuffer();
		for (drs.first(); drs.isRowPresent(); drs.next())
		{
			sb.append(sb.length() > 0 ? "," : "").append(drs.getStringValueByName(column));
		}
		return sb.toString();
	}

	static DataBinder search(String user, String... pairs)
	{
		String[] all = new String[pairs.length + 6];
		// Six fixed entries address Docs and sort by name. A test's own orderby comes after them,
		// and the DESC case below shows it takes effect.
		System.arraycopy(new String[] { "hasCollectionID", "1", "dCollectionID", docs, "orderby", "dOriginalName" },
			0, all, 0, 6);
		System.arraycopy(pairs, 0, all, 6, pairs.length);
		return ok("COLLECTION_SEARCH_CONTENT", user, all);
	}

	@Test
	public void contentIsSearchedInAFolderByNameValuesAndRangesWithTheUsersRights()
	{
		// Both alpha revisions are listed, while delta in Sub and eps in Other are absent, so a
		// folder search keeps to the folder itself.
		assertEquals("alpha.txt,alpha.txt,beta.txt,gamma.txt", values(search("user1"), "content", "dOriginalName"));
		// guest sees Public content only, and current=1 keeps latest revisions only: beta is
		// Secure, so alpha and gamma remain.
		assertEquals("alpha.txt,gamma.txt", sorted(values(search("guest", "current", "1"), "content", "dOriginalName")));
		// An empty field value plus op and compare entries asks for a comparison. beginsWith RED
		// matches gamma's red cherry and alpha's old red apple, so case is ignored. DESC reverses
		// the name order.
		assertEquals("gamma.txt,alpha.txt", values(search("user1", "xComments", "", "opxComments", "beginsWith",
			"comparexComments", "RED", "direction", "DESC"), "content", "dOriginalName"));
		// With current=1 the old red apple revision drops out, leaving gamma's value alone.
		assertEquals("the newest revision only", "red cherry", values(search("user1", "xComments", "",
			"opxComments", "beginsWith", "comparexComments", "red", "current", "1"), "content", "xComments"));
		// The second revision set no title, yet it still matches port inside Alpha report and is
		// returned with its own xComments.
		assertEquals("yellow apple", values(search("user1", "dDocTitle", "", "opdDocTitle", "hasAsSubstring",
			"comparedDocTitle", "port", "current", "1"), "content", "xComments"));
		assertEquals("green pear", values(search("user1", "dOriginalName", "beta.txt"), "content", "xComments"));
		// Date fields take dateGE and dateLE suffixes as range bounds. All four Docs rows fall
		// inside the wide range and none falls before 2000.
		assertEquals(4, rows(search("user1", "dInDate", "", "dInDatedateGE", "1/1/2000", "dInDatedateLE", "1/1/2999"),
			"content").getNumRows());
		assertEquals(0, rows(search("user1", "dInDate", "", "dInDatedateLE", "1/1/2000"), "content").getNumRows());
		assertEquals(0, rows(search("user1", "dDocTitle", "nothing"), "content").getNumRows());
		assertEquals("gamma.txt,beta.txt,alpha.txt,alpha.txt", values(search("user1", "orderby", "dOriginalName DESC"),
			"content", "dOriginalName"));
		// With no folder address the search spans all folders. numberGE keeps items whose folder
		// id is at least Sub's: delta in Sub and eps in Other, which was created after Sub.
		assertEquals("red plum,red wine", values(ok("COLLECTION_SEARCH_CONTENT", "user1", "xCollectionID", "",
			"xCollectionIDnumberGE", sub, "orderby", "xComments"), "content", "xComments"));

		// Turned on for this one request and off again before any assertion, so a failing check
		// cannot leave it set.
		SharedObjects.putEnvironmentValue("CollectionContentSecurity", "true");
		DataBinder rights = search("user1");
		SharedObjects.putEnvironmentValue("CollectionContentSecurity", "false");
		assertEquals("1,1,1,1", values(rights, "content", "dRead"));
		// Rows are in name order (alpha, alpha, beta, gamma), so the single 0 is beta's.
		assertEquals("Public, Public, Secure, Public", "1,1,0,1", values(rights, "content", "dWrite"));
		assertEquals("0,0,0,0", values(rights, "content", "dAdmin"));
	}

	@Test
	public void distinctValuesOfAFieldAreMergedWithItsOptionList()
	{
		// One row per distinct value among the newest revisions. Red apple, which is only on
		// alpha's old revision, is missing.
		assertEquals("green pear,red cherry,yellow apple", values(search("user1", "field", "xComments", "groupby", "1",
			"current", "1", "collection", "1"), "content", "xComments"));
		// The trailing comma is an empty value that ends up in the merged list.
		assertEquals("FALSE,TRUE,", values(search("user1", "field", "xHidden", "groupby", "1", "current", "1",
			"collection", "1"), "content", "xHidden"));
	}

	@Test
	public void aUserSavesRenamesOpensRemovesAndResetsQueryFolders()
	{
		ok("COLLECTION_PROFILE_SAVE_COLLECTION", "user1", "collection", "Reds", "xComments", "red",
			"opxComments", "beginsWith", "comparexComments", "red");
		// Saving with oldcollection renames Reds to Red ones, so the list afterwards must hold the
		// new name and not the old one.
		ok("COLLECTION_PROFILE_SAVE_COLLECTION", "user1", "collection", "Red ones", "oldcollection", "Reds",
			"xComments", "red", "opxComments", "beginsWith", "comparexComments", "red");
		DataBinder list = ok("COLLECTION_PROFILE_GET_COLLECTIONS", "user1");
		// false means user1 now has a saved list of its own rather than the defaults.
		assertEquals("false", list.getLocal("collectionsDefaulted"));
		String names = values(list, "COLLECTIONS", "dCollectionName");
		assertEquals(names, true, names.indexOf("Red ones") >= 0 && names.indexOf("Reds") < 0);
		// The lookup uses lower case, so saved folder names match without regard to case.
		assertEquals("beginsWith", ok("COLLECTION_PROFILE_GET_COLLECTION", "user1", "collection", "red ones")
			.getLocal("opxComments"));
		// Opening the query folder runs its query across every folder. The newest red items are
		// delta, eps and gamma, shown in name order.
		assertEquals("red plum,red wine,red cherry", values(ok("COLLECTION_GET_CONTENTS", "user1", "exploreStyle", "basic",
			"hasCollectionPath", "1", "dCollectionPath", "/Red ones", "orderby", "dOriginalName", "direction", "ASC"), "CONTENTS",
			"xComments"));

		ok("COLLECTION_PROFILE_DELETE_COLLECTION", "user1", "oldcollection", "Red ones");
		assertEquals(-1, values(ok("COLLECTION_PROFILE_GET_COLLECTIONS", "user1"), "COLLECTIONS", "dCollectionName")
			.indexOf("Red ones"));
		// Dropping user1's own list makes the defaults reported again.
		ok("COLLECTION_PROFILE_RESET_COLLECTIONS", "user1");
		assertEquals("true", ok("COLLECTION_PROFILE_GET_COLLECTIONS", "user1").getLocal("collectionsDefaulted"));
		assertEquals("the guest's own", "true", ok("COLLECTION_PROFILE_GET_COLLECTIONS", "guest").getLocal("collectionsDefaulted"));
	}

	@Test
	public void theAdministratorKeepsTheDefaultQueryFolders()
	{
		assertEquals("Document,My content,Released within the day,all", sorted(values(ok("COLLECTION_GET_ADMIN_QUERY_CONFIG",
			"sysadmin"), "COLLECTIONS", "dCollectionName")));
		// sysadmin checked in all five setup items, so My content lists five rows for it.
		assertEquals(5, rows(ok("COLLECTION_GET_CONTENTS", "sysadmin", "exploreStyle", "basic", "hasCollectionPath", "1",
			"dCollectionPath", "/My content"), "CONTENTS").getNumRows());
		ok("COLLECTION_SAVE_DEFAULT_COLLECTION", "sysadmin", "collection", "Pears", "xComments", "pear",
			"opxComments", "hasAsWord", "comparexComments", "pear");
		// Adds Pears and deletes Document from the defaults. guest has no list of its own and sees
		// the changed defaults.
		ok("COLLECTION_DELETE_DEFAULT_COLLECTION", "sysadmin", "oldcollection", "Document");
		// Matched in lower case, like user folder names.
		assertEquals("hasAsWord", ok("COLLECTION_GET_DEFAULT_COLLECTION", "sysadmin", "collection", "pears")
			.getLocal("opxComments"));
		assertEquals("My content,Pears,Released within the day,all", sorted(values(ok("COLLECTION_PROFILE_GET_COLLECTIONS",
			"guest"), "COLLECTIONS", "dCollectionName")));
		// Only beta has pear as a word in xComments.
		assertEquals("green pear", values(ok("COLLECTION_GET_CONTENTS", "sysadmin", "exploreStyle", "basic",
			"hasCollectionPath", "1", "dCollectionPath", "/Pears"), "CONTENTS", "xComments"));
	}

	static String sorted(String list)
	{
		// An empty input splits into one empty item, so the result is the empty string again.
		String[] items = list.split(",");
		java.util.Arrays.sort(items);
		return String.join(",", items);
	}

	@Test
	public void dynamicFoldersAreTheValuesOfTheConfiguredFields()
	{
		// Each field's number sets its level, as the listings below show: document type at 0,
		// xComments at 1.
		ok("COLLECTION_UPDATE_ADMIN_CONFIG", "sysadmin", "setmeta", "1", "dDocType", "collection,0", "xComments", "collection,1");
		// All items share the Document type, so the root holds one folder.
		assertEquals("Document", values(ok("COLLECTION_GET_COLLECTIONS", "user1", "exploreStyle", "advanced",
			"hasCollectionPath", "1", "dCollectionPath", "/"), "COLLECTIONS", "dCollectionName"));
		// One folder per distinct xComments value over the newest revisions of all five items,
		// across every folder.
		assertEquals("green pear,red cherry,red plum,red wine,yellow apple", sorted(values(ok("COLLECTION_GET_COLLECTIONS",
			"user1", "exploreStyle", "advanced", "hasCollectionPath", "1", "dCollectionPath", "/Document"), "COLLECTIONS",
			"dCollectionName")));
		// The path names one value at each level; only eps has red wine.
		DataBinder leaf = ok("COLLECTION_GET_CONTENTS", "user1", "exploreStyle", "advanced", "hasCollectionPath", "1",
			"dCollectionPath", "/Document/red wine");
		assertEquals("eps.txt", values(leaf, "CONTENTS", "dOriginalName"));
		assertEquals("no deeper than the fields", 0, rows(leaf, "COLLECTIONS").getNumRows());

		// With only the type level left, /Document holds all five newest items directly as
		// content.
		ok("COLLECTION_UPDATE_ADMIN_CONFIG", "sysadmin", "setmeta", "1", "dDocType", "collection,0");
		assertEquals("gamma.txt,eps.txt,delta.txt,beta.txt,alpha.txt", values(ok("COLLECTION_GET_CONTENTS", "user1",
			"exploreStyle", "advanced", "hasCollectionPath", "1", "dCollectionPath", "/Document", "orderby", "dOriginalName",
			"direction", "DESC"), "CONTENTS", "dOriginalName"));
	}

	@Test
	public void theHostSearchKeepsToAFolderTreeAndShowsFolderPaths() throws Exception
	{
		// A field, an operator in angle brackets and a backquoted value, in the host's query
		// syntax.
		String query = "xComments <substring> `red`";
		// Without folderChildren every folder is searched. Red apple is only on an old revision,
		// so it is absent.
		assertEquals("red wine,red plum,red cherry", values(ok("GET_SEARCH_RESULTS", "user1", "QueryText", query),
			"SearchResults", "xComments"));
		// folderChildren limits results to Docs and its subtree. FolderPathInSearchResults adds
		// each row's folder path, ending in a slash.
		DataBinder tree = ok("GET_SEARCH_RESULTS", "user1", "QueryText", query, "folderChildren", docs,
			"FolderPathInSearchResults", "true");
		assertEquals("red plum,red cherry", values(tree, "SearchResults", "xComments"));
		assertEquals("/Folders/Docs/Sub/,/Folders/Docs/", values(tree, "SearchResults", "folderPath"));
		assertEquals("not the cached search of the other folder", "red plum", values(ok("GET_SEARCH_RESULTS", "user1",
			"QueryText", query, "folderChildren", sub), "SearchResults", "xComments"));
		// Beta is in Docs but Secure, so guest gets only yellow apple and red cherry once red plum
		// is excluded.
		assertEquals("yellow apple,red cherry", values(ok("GET_SEARCH_RESULTS", "guest", "QueryText",
			"<NOT> xComments = `red plum`", "folderChildren", docs), "SearchResults", "xComments"));

		// an item left behind by its folder's forced delete: the other results keep their paths
		String gone = CollectionContentTest.folder("Gone");
		// The dDocName is kept so the finally block can delete the item however the assertions go.
		String item = ok("COLLECTION_CHECKIN_NEW", "sysadmin", "hasCollectionID", "1", "dCollectionID", gone,
			"primaryFile", "left.txt", "primaryFile:path", CollectionContentTest.file("left.txt", "left"),
			"IsAutoNumber", "1", "xComments", "red left").getLocal("dDocName");
		try
		{
			// Removes the folder outright while it still holds left.txt, so the item's folder no
			// longer exists.
			ok("COLLECTION_DELETE", "sysadmin", "hasCollectionID", "1", "dCollectionID", gone, "deleteImmediate", "1",
				"force", "1");
			DataBinder left = ok("GET_SEARCH_RESULTS", "user1", "QueryText",
				"xComments = `red left` <OR> xComments = `red wine`", "FolderPathInSearchResults", "true");
			assertEquals("red left,red wine", values(left, "SearchResults", "xComments"));
			// values adds a comma only once its buffer holds text, so the empty first path leaves
			// no leading comma and only Other's path remains.
			assertEquals("no path, then the path", "/Folders/Other/", values(left, "SearchResults", "folderPath"));
		}
		finally
		{
			// Removes the leftover item so later searches for red do not find it.
			ok("DELETE_DOC", "sysadmin", "dDocName", item);
		}
	}
}
