/*
 * Sends WebDAV methods to the host as runner requests and checks their HTTP status codes and
 * answers. These cover PROPFIND listings, PROPPATCH metadata, GET and HEAD with ETags, PUT
 * check-ins and revisions, MKCOL, MOVE, COPY, DELETE, LOCK and UNLOCK. dav puts the method, user,
 * path and any headers into local data, and the handler writes its reply back into the same binder
 * as httpStatusReturnCode, Body, downloadContent and header values. Request bodies and uploads
 * travel as files named by primaryFile:path. Each test first makes its own folder under /Folders/,
 * so tests share the running host but not their paths.
 */
package collections;

import intradoc.data.DataBinder;
import org.junit.Test;

import static collections.CollectionContentTest.column;
import static collections.CollectionContentTest.file;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** WebDAV requests of the host's WebDAV layer, run by GalvoRioHandler on folders and items. */
public class WebdavTest extends StartedHostTest
{
	/**
	 * The prefix that hrefs in PROPFIND answers and Destination URLs carry before the folder path.
	 */
	static final String DAV = "/cgi-bin/idc_cgi/webdav";
	/**
	 * An exclusive write lock request with owner me; body writes it to a request file.
	 */
	static final String LOCK = "<D:lockinfo xmlns:D=\"DAV:\"><D:lockscope><D:exclusive/></D:lockscope>"
		+ "<D:locktype><D:write/></D:locktype><D:owner>me</D:owner></D:lockinfo>";

	/** A WebDAV request: method, user, path, then header or local name/value pairs; returns the answer. */
	static DataBinder dav(String method, String user, String path, String... pairs)
	{
		DataBinder binder = new DataBinder();
		binder.putLocal("WebdavMethod", method);
		binder.putLocal("dUser", user);
		binder.putLocal("WebdavPath", path);
		for (int i = 0; i + 1 < pairs.length; i += 2)
		{
			binder.putLocal(pairs[i], pairs[i + 1]);
		}
		m_runner.runRequest(binder);
		return binder;
	}

	static String status(DataBinder answer)
	{
		return answer.getLocal("httpStatusReturnCode");
	}

	static DataBinder put(String user, String path, String text, String... headers) throws Exception
	{
		// The upload goes to a new file named with System.nanoTime so repeated PUTs never share
		// one; that file comes first in the pairs, followed by the headers.
		String[] all = new String[headers.length + 2];
		all[0] = "primaryFile:path";
		all[1] = file("put" + System.nanoTime(), text);
		System.arraycopy(headers, 0, all, 2, headers.length);
		return dav("PUT", user, path, all);
	}

	static String body(String xml) throws Exception
	{
		// Writes the XML, with a declaration prepended, to a new file and returns its path for use
		// as primaryFile:path.
		return file("body" + System.nanoTime() + ".xml", "<?xml version=\"1.0\"?>" + xml);
	}

	static String folder(String name)
	{
		// Makes the folder under ID 2 and returns its WebDAV path with a trailing slash, ready for
		// names to be appended.
		CollectionContentChangeTest.folder("2", name);
		return "/Folders/" + name + "/";
	}

	@Test
	public void propfindListsAFolderWithItsItemsAndSubfolders() throws Exception
	{
		String dir = folder("Find");
		// MKCOL and PUT both answer 201 when they create something new.
		assertEquals("201", status(dav("MKCOL", "user1", dir + "Sub")));
		assertEquals("201", status(put("user1", dir + "a.txt", "abc")));
		// DEPTH 1 lists the folder and its direct children: the item with its 3-byte length and
		// the subfolder with a trailing slash.
		String xml = dav("PROPFIND", "user1", dir, "DEPTH", "1").getLocal("Body");
		assertTrue(xml, xml.contains("<D:href>" + DAV + dir + "a.txt</D:href>") && xml.contains("<D:href>" + DAV + dir + "Sub/</D:href>")
			&& xml.contains("<D:getcontentlength>3</D:getcontentlength>") && xml.contains("<D:displayname>Find</D:displayname>"));
		DataBinder item = dav("PROPFIND", "user1", dir + "a.txt", "DEPTH", "0");
		assertEquals("207", status(item));
		// DEPTH 0 on an item gives one response element; splitting on the opening tag yields one
		// more piece than there are tags.
		assertEquals(1, item.getLocal("Body").split("<D:response>").length - 1);
		// Without a DEPTH header PROPFIND answers 400, and a missing item answers 404.
		assertEquals("400", status(dav("PROPFIND", "user1", dir)));
		assertEquals("404", status(dav("PROPFIND", "user1", dir + "none.txt", "DEPTH", "0")));
	}

	@Test
	public void proppatchSetsAndRemovesMetadata() throws Exception
	{
		String dir = folder("Patch");
		put("user1", dir + "p.txt", "p");
		String set = "<D:propertyupdate xmlns:D=\"DAV:\"><D:set><D:prop><xComments>noted</xComments></D:prop></D:set></D:propertyupdate>";
		// PROPPATCH reads its XML body from the file, and the set applies xComments to the item.
		assertEquals("200", status(dav("PROPPATCH", "user1", dir + "p.txt", "primaryFile:path", body(set))));
		String find = "<D:propfind xmlns:D=\"DAV:\"><D:prop><xComments/></D:prop></D:propfind>";
		// A PROPFIND body naming xComments returns that field's value.
		assertTrue(dav("PROPFIND", "user1", dir + "p.txt", "DEPTH", "0", "primaryFile:path", body(find)).getLocal("Body")
			.contains("<xComments>noted</xComments>"));
		// Patching the folder path instead stores the value in the folder's ColMeta row.
		assertEquals("200", status(dav("PROPPATCH", "sysadmin", dir, "primaryFile:path", body(set))));
		assertEquals("noted", column("SELECT xComments FROM ColMeta, Collections WHERE ColMeta.dCollectionID=Collections.dCollectionID "
			+ "AND dCollectionName='Patch'"));
		String remove = "<D:propertyupdate xmlns:D=\"DAV:\"><D:remove><D:prop><xComments/></D:prop></D:remove></D:propertyupdate>";
		assertEquals("200", status(dav("PROPPATCH", "user1", dir + "p.txt", "primaryFile:path", body(remove))));
		// Removing the property leaves an empty xComments in the item's DocMeta row.
		assertEquals("", column("SELECT xComments FROM DocMeta, Revisions, Documents WHERE DocMeta.dID=Revisions.dID "
			+ "AND Documents.dID=Revisions.dID AND dOriginalName='p.txt'"));
	}

	@Test
	public void getAndHeadGiveTheFileAndOneEtagThatIfNoneMatchAnswers() throws Exception
	{
		String dir = folder("Get");
		put("user1", dir + "g.txt", "get me");
		DataBinder got = dav("GET", "user2", dir + "g.txt");
		assertEquals("get me", got.getLocal("downloadContent"));
		// The same ETag comes back from GET, HEAD and PROPFIND, and HEAD reports the length, 6
		// bytes for "get me".
		String etag = got.getLocal("ETag");
		DataBinder head = dav("HEAD", "user2", dir + "g.txt");
		assertEquals(etag, head.getLocal("ETag"));
		assertEquals("6", head.getLocal("contentLength"));
		assertTrue(dav("PROPFIND", "user2", dir + "g.txt", "DEPTH", "0").getLocal("Body").contains("<D:getetag>" + etag + "</D:getetag>"));
		// A matching If-None-Match answers 304; after a new PUT the old ETag no longer matches, so
		// the new content comes back with a different ETag.
		assertEquals("304", status(dav("GET", "user2", dir + "g.txt", "IF-NONE-MATCH", etag)));
		put("user1", dir + "g.txt", "newer");
		DataBinder newer = dav("GET", "user2", dir + "g.txt", "IF-NONE-MATCH", etag);
		assertEquals("newer", newer.getLocal("downloadContent"));
		assertTrue(!etag.equals(newer.getLocal("ETag")));
		// GET on a folder redirects with 303 to the folder page service.
		DataBinder redirect = dav("GET", "user2", dir);
		assertEquals("303", status(redirect));
		assertTrue(redirect.getLocal("Location").contains("IdcService=GOTO_COLLECTION"));
		assertEquals("404", status(dav("GET", "user2", dir + "none.txt")));
	}

	@Test
	public void putChecksInANewItemThenARevisionFoundUnderItsNameAgain() throws Exception
	{
		String dir = folder("Put");
		// The first PUT creates the item; the second finds it by name and adds a revision, so both
		// answer 201.
		assertEquals("201", status(put("user1", dir + "r.txt", "one")));
		// the next request on the same path finds the item in its folder
		assertTrue(dav("PROPFIND", "user1", dir + "r.txt", "DEPTH", "0").getLocal("Body").contains("<D:href>" + DAV + dir + "r.txt</D:href>"));
		assertEquals("201", status(put("user1", dir + "r.txt", "two")));
		// The two revisions, 1 and 2, of the one item come back as 1,2.
		assertEquals("1,2", column("SELECT dRevisionID FROM Revisions, Documents WHERE Revisions.dID=Documents.dID "
			+ "AND dOriginalName='r.txt' ORDER BY dRevisionID"));
		// A PUT on a folder path answers 409, and guest's PUT fails with 500.
		assertEquals("409", status(put("user1", "/Folders/Put", "a folder")));
		assertEquals("500", status(put("guest", dir + "guest.txt", "no")));
	}

	@Test
	public void mkcolMakesAFolderOnlyInAFolderThatExists() throws Exception
	{
		String dir = folder("Make");
		assertEquals("201", status(dav("MKCOL", "user1", dir + "New")));
		// Repeating MKCOL on an existing folder answers 405, a missing parent answers 409, and a
		// body that isn't XML answers 415.
		assertEquals("405", status(dav("MKCOL", "user1", dir + "New")));
		assertEquals("409", status(dav("MKCOL", "user1", dir + "Missing/New")));
		assertEquals("415", status(dav("MKCOL", "user1", dir + "Other", "primaryFile:path", file("bad.xml", "not xml"))));
	}

	@Test
	public void moveAndCopyItemsWithTheirRevisionsHonouringOverwrite() throws Exception
	{
		String dir = folder("Move");
		dav("MKCOL", "user1", dir + "Sub");
		put("user1", dir + "m.txt", "one");
		put("user1", dir + "m.txt", "two");
		// Destinations are full URLs; the handler takes the path after the WebDAV prefix and
		// decodes %20 to a space.
		String dest = "http://localhost" + DAV + dir;
		// MOVE takes the item, whose latest content is two, into the subfolder and frees the old
		// path.
		assertEquals("201", status(dav("MOVE", "user1", dir + "m.txt", "DESTINATION", dest + "Sub/m.txt")));
		assertEquals("404", status(dav("GET", "user1", dir + "m.txt")));
		assertEquals("two", dav("GET", "user1", dir + "Sub/m.txt").getLocal("downloadContent"));
		assertEquals("201", status(dav("MOVE", "user1", dir + "Sub/m.txt", "DESTINATION", dest + "Sub/new%20name.txt")));
		assertEquals("two", dav("GET", "user1", dir + "Sub/new name.txt").getLocal("downloadContent"));

		// COPY to a new name answers 201; onto the existing c.txt, Overwrite F answers 412 and T
		// answers 204, and the source stays in place.
		assertEquals("201", status(dav("COPY", "user1", dir + "Sub/new name.txt", "DESTINATION", dest + "c.txt")));
		assertEquals("two", dav("GET", "user1", dir + "c.txt").getLocal("downloadContent"));
		assertEquals("412", status(dav("COPY", "user1", dir + "Sub/new name.txt", "DESTINATION", dest + "c.txt", "OVERWRITE", "F")));
		assertEquals("204", status(dav("COPY", "user1", dir + "Sub/new name.txt", "DESTINATION", dest + "c.txt", "OVERWRITE", "T")));
		assertEquals("two", dav("GET", "user1", dir + "Sub/new name.txt").getLocal("downloadContent"));
	}

	@Test
	public void foldersMoveCopyAndDeleteWithTheirContent() throws Exception
	{
		String dir = folder("Tree");
		String dest = "http://localhost" + DAV + dir;
		dav("MKCOL", "user1", dir + "A");
		dav("MKCOL", "user1", dir + "C");
		put("user1", dir + "A/f.txt", "in A");
		// A folder MOVE to a new name renames it along with its items, and moving it to C/B/ nests
		// it inside C.
		assertEquals("201", status(dav("MOVE", "user1", dir + "A/", "DESTINATION", dest + "B/")));
		assertEquals("in A", dav("GET", "user1", dir + "B/f.txt").getLocal("downloadContent"));
		assertEquals("201", status(dav("MOVE", "user1", dir + "B/", "DESTINATION", dest + "C/B/")));
		// COPY duplicates C with its subfolder and item into D.
		assertEquals("201", status(dav("COPY", "user1", dir + "C/", "DESTINATION", dest + "D/")));
		assertEquals("in A", dav("GET", "user1", dir + "D/B/f.txt").getLocal("downloadContent"));
		assertEquals("412", status(dav("COPY", "user1", dir + "C/", "DESTINATION", dest + "D/", "OVERWRITE", "F")));
		// With Overwrite T, moving D onto the existing C answers 204; DELETE then removes C and
		// its content.
		assertEquals("204", status(dav("MOVE", "user1", dir + "D/", "DESTINATION", dest + "C/", "OVERWRITE", "T")));
		assertEquals("204", status(dav("DELETE", "user1", dir + "C/")));
		assertEquals("404", status(dav("PROPFIND", "user1", dir + "C/", "DEPTH", "0")));
	}

	@Test
	public void deleteTakesAnItemWithAllItsRevisionsOutOfTheFolder() throws Exception
	{
		String dir = folder("Delete");
		put("user1", dir + "d.txt", "one");
		put("user1", dir + "d.txt", "two");
		// DELETE removes the item and all its revisions: GET and the folder listing no longer see
		// it, and a second DELETE answers 404.
		assertEquals("204", status(dav("DELETE", "user1", dir + "d.txt")));
		assertEquals("404", status(dav("GET", "user1", dir + "d.txt")));
		assertTrue(!dav("PROPFIND", "user1", dir, "DEPTH", "1").getLocal("Body").contains("d.txt"));
		assertEquals("404", status(dav("DELETE", "user1", dir + "d.txt")));
	}

	@Test
	public void aLockKeepsOtherUsersOutUntilItsHolderUnlocks() throws Exception
	{
		String dir = folder("Lock");
		// an item the user has checked out already
		ok("COLLECTION_LOCK", "user1", "dDocName", put("user1", dir + "l.txt", "one").getLocal("dDocName"));
		// The LOCK body is read from the file, and TIMEOUT sets the lifetime echoed in the body;
		// the 200 answer carries the token header.
		DataBinder lock = dav("LOCK", "user1", dir + "l.txt", "primaryFile:path", body(LOCK), "TIMEOUT", "Second-60");
		assertEquals("200", status(lock));
		String token = lock.getLocal("Lock-Token");
		assertTrue(token, token.matches("<opaquelocktoken:[-0-9a-f]+>"));
		assertTrue(lock.getLocal("Body").contains("<D:timeout>Second-60</D:timeout>"));
		// The item stays checked out to user1 while it is locked.
		assertEquals("user1", column("SELECT dCheckoutUser FROM Revisions, Documents WHERE Revisions.dID=Documents.dID "
			+ "AND dOriginalName='l.txt'"));

		// Other users get 423 for PUT, DELETE and LOCK, and even the holder's PUT gets 423 without
		// the token in an If header.
		assertEquals("423", status(put("user2", dir + "l.txt", "other")));
		assertEquals("423", status(dav("DELETE", "user2", dir + "l.txt")));
		assertEquals("423", status(dav("LOCK", "user2", dir + "l.txt", "primaryFile:path", body(LOCK))));
		assertEquals("423", status(put("user1", dir + "l.txt", "no token")));
		// With the token the holder's PUT succeeds and the lock remains, so user2 is still
		// refused.
		assertEquals("201", status(put("user1", dir + "l.txt", "mine", "IF", "(" + token + ")")));
		assertEquals("the lock holds after its holder's save", "423", status(put("user2", dir + "l.txt", "other")));
		// A LOCK with an If header and no body refreshes the lock and returns the same token.
		assertEquals(token, dav("LOCK", "user1", dir + "l.txt", "IF", "(" + token + ")").getLocal("Lock-Token"));
		// After UNLOCK with the token, user2 can save; a LOCK with neither body nor If answers
		// 400, and locking a folder answers 403.
		assertEquals("204", status(dav("UNLOCK", "user1", dir + "l.txt", "LOCK-TOKEN", token)));
		assertEquals("201", status(put("user2", dir + "l.txt", "free")));
		assertEquals("400", status(dav("LOCK", "user1", dir + "l.txt")));
		assertEquals("403", status(dav("LOCK", "user1", dir, "primaryFile:path", body(LOCK))));
	}

	@Test
	public void aLockedNameBecomesTheLockOfTheItemItsHolderPuts() throws Exception
	{
		String dir = folder("Virtual");
		// Locking a name with no item reserves it: PROPFIND shows the name to other users before
		// any content exists.
		String token = dav("LOCK", "user1", dir + "v.txt", "primaryFile:path", body(LOCK)).getLocal("Lock-Token");
		assertTrue(dav("PROPFIND", "user2", dir + "v.txt", "DEPTH", "0").getLocal("Body").contains("<D:href>" + DAV + dir + "v.txt</D:href>"));
		assertEquals("423", status(put("user2", dir + "v.txt", "other")));
		// A wrong token is refused like none; the holder's PUT with the right token creates the
		// item, checked out to user1.
		assertEquals("423", status(put("user1", dir + "v.txt", "bad token", "IF", "(<opaquelocktoken:0>)")));
		assertEquals("201", status(put("user1", dir + "v.txt", "mine", "IF", "(" + token + ")")));
		// The SQL concatenation joins dIsCheckedOut and dCheckoutUser, giving 1|user1.
		assertEquals("1|user1", column("SELECT dIsCheckedOut || '|' || dCheckoutUser FROM Revisions, Documents "
			+ "WHERE Revisions.dID=Documents.dID AND dOriginalName='v.txt'"));
		assertEquals("423", status(put("user2", dir + "v.txt", "other")));
		// UNLOCK clears the checkout, so dIsCheckedOut goes back to 0.
		assertEquals("204", status(dav("UNLOCK", "user1", dir + "v.txt", "LOCK-TOKEN", token)));
		assertEquals("0", column("SELECT dIsCheckedOut FROM Revisions, Documents WHERE Revisions.dID=Documents.dID "
			+ "AND dOriginalName='v.txt'"));
	}
}
