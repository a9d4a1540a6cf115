/*
 * Drives folder services through the runner started by StartedHostTest and checks their answers.
 * The tests cover script functions evaluated inside a request field, a batch folder add that
 * gathers failures, the System folder's service listings and pages, an in-process call whose reply
 * is serialized, disk mounts that mirror folders and items, and uninstall. Folders are built with
 * add under ID 2, which the first test shows has the path /Folders/. Results are read through ok,
 * refused and rows from the base class. The host and its data directory live for the whole class,
 * so each test uses its own folder names to keep them apart.
 */
package collections;

import intradoc.common.SystemUtils;
import intradoc.data.DataBinder;
import intradoc.data.DataResultSet;
import intradoc.data.ResultSet;
import intradoc.data.Workspace;
import intradoc.provider.Providers;
import intradoc.server.FileService;
import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Script functions, the System folder, the utility actions, in-process calls, mounts and uninstall. */
public class CollectionUtilitiesTest extends StartedHostTest
{
	/**
	 * Adds a folder named name as sysadmin under the folder whose ID is parent and returns the new
	 * dCollectionID. Nesting calls builds a chain, as add(add(mounted, "Sub"), "Deep") does.
	 */
	static String add(String parent, String name)
	{
		return ok("COLLECTION_ADD", "sysadmin", "hasParentCollectionID", "1", "dParentCollectionID", parent,
			"dCollectionName", name).getLocal("dCollectionID");
	}

	/**
	 * Fetches a file from the virtual /System/<folder> path as user1 and returns its content
	 * decoded as UTF-8.
	 */
	static String systemFile(String folder, String file) throws Exception
	{
		DataBinder binder = new DataBinder();
		binder.putLocal("IdcService", "COLLECTION_GET_SYSTEM_FILE");
		binder.putLocal("dUser", "user1");
		binder.putLocal("hasCollectionPath", "1");
		binder.putLocal("dCollectionPath", "/System/" + folder);
		binder.putLocal("filename", file);
		// The cast to FileService throws for a request that another service handles;
		// getDownloadStream(true) gives the path of the file the service would send.
		FileService service = (FileService)m_runner.runRequest(binder);
		return new String(Files.readAllBytes(new File(service.getDownloadStream(true).m_filePath).toPath()), "UTF-8");
	}

	@Test
	public void scriptFunctionsAndVariablesEvaluateInARequest() throws Exception
	{
		String id = add("2", "Scripted");
		// The script in xComments asks for the new folder's path, its parent, and whether it sits
		// under the hierarchy root or the trash, followed by escaping, size and other helpers,
		// each output separated by a pipe.
		DataBinder binder = ok("EXAMPLE_ADD_FOLDERS", "user1", "hasParentCollectionID", "1", "dParentCollectionID", "2",
			"xComments", "<$getCollectionPathFromID(" + id + ")$>|<$getParentCollectionIDFromID(" + id + ")$>|"
			+ "<$isCollectionIDInMarkedAncestor(\"HIERARCHY ROOT\", " + id + ")$>|<$isCollectionIDInMarkedAncestor(\"TRASH\", "
			+ id + ")$>|<$qt(\"a<b\")$>|<$formatHumanReadableSize(1500000)$>|<$getComma()$>|<$ProductVersion$>|"
			+ "<$generateGUID()$><$loadCollectionByID(-1)$><$loadCollectionTypes()$><$getCollectionMounts(2)$>");
		// Each <$...$> is replaced by its value, so splitting on the pipe gives the outputs in
		// script order; the last four calls print nothing but leave result sets and locals in the
		// binder.
		String[] values = binder.getLocal("xComments").split("\\|");
		assertEquals("/Folders/Scripted/", values[0]);
		assertEquals("2", values[1]);
		assertEquals("1", values[2]);
		assertEquals("0", values[3]);
		assertEquals("a&lt;b", values[4]);
		// 1500000 bytes comes out as a whole number of units, not a fraction.
		assertEquals("1 MB", values[5]);
		assertEquals(",", values[6]);
		assertEquals(SystemUtils.getProductVersion(), values[7]);
		// The GUID changes every run, so only its 8-4-4-4-12 hex layout is checked.
		assertTrue(values[8], values[8].matches("\\p{XDigit}{8}(-\\p{XDigit}{4}){3}-\\p{XDigit}{12}"));
		// The script's load calls leave data behind: two rows (the trash and the folders root) for
		// ID -1, the hierarchical-type flag, and a MOUNTS set for folder 2.
		assertEquals("Trash and Folders", 2, rows(binder, "COLLECTIONS_IN_COLLECTION").getNumRows());
		assertEquals("true", binder.getLocal("hasHierarchicalBased"));
		assertTrue(binder.getResultSet("MOUNTS") != null);
	}

	@Test
	public void exampleAddsTheChosenFoldersAndGathersTheFailures() throws Exception
	{
		String parent = add("2", "Batch");
		// The form_ prefix carries the parent fields, and rows 0 to 2 each pair a name with an add
		// flag. Flags 1 and true add a folder and 0 does not, so Skipped is left out; xComments is
		// script, evaluated as the requesting user.
		DataBinder binder = ok("EXAMPLE_ADD_FOLDERS", "sysadmin", "form_hasParentCollectionID", "1",
			"form_dParentCollectionID", parent, "dCollectionName0", "Reports", "add0", "1", "dCollectionName1", "Skipped",
			"add1", "0", "dCollectionName2", "Plans", "add2", "true", "xComments", "by <$dUser$>",
			"destService", "COLLECTION_DISPLAY");
		// Two folders result, and NEWEST's current row is Plans, the last one added.
		DataResultSet drs = rows(binder, "COLLECTIONS");
		assertEquals(2, drs.getNumRows());
		assertEquals("by sysadmin", drs.getStringValueByName("xComments"));
		assertEquals("Plans", rows(binder, "NEWEST").getStringValueByName("dCollectionName"));
		assertEquals("/Folders/Batch/", binder.getLocal("parentPath"));
		// On success the answer is set up to redirect to destService through idc_cgi, and
		// destService and the per-row fields are dropped from it.
		assertEquals("idc_cgi", binder.getLocal("CgiFileName"));
		assertEquals("IdcService=COLLECTION_DISPLAY", binder.getLocal("RedirectParams"));
		assertEquals(null, binder.getLocal("destService"));
		assertEquals(null, binder.getLocal("dCollectionName0"));

		// A name with a slash fails, yet the row after it is still tried: the failure comes back
		// as one error while Later exists afterwards.
		refused("csCollectionOneOrMore", "EXAMPLE_ADD_FOLDERS", "sysadmin", "hasParentCollectionID", "1",
			"dParentCollectionID", parent, "dCollectionName0", "Bad/Name", "add0", "1", "dCollectionName1", "Later", "add1", "1");
		ok("COLLECTION_GET_INFO", "sysadmin", "hasCollectionPath", "1", "dCollectionPath", "/Folders/Batch/Later");
	}

	@Test
	public void systemFolderListsRunsServicesAndRedirects() throws Exception
	{
		// The count is fixed, so it must change whenever the set of entries that /System/Service
		// lists changes.
		assertEquals(19, rows(ok("COLLECTION_GET_CONTENTS", "user1", "hasCollectionPath", "1", "dCollectionPath",
			"/System/Service"), "CONTENTS").getNumRows());
		// A file name here is a query string: IdcService picks the service and ext=.xml gives the
		// reply as XML, so GET_USER_INFO's reply holds user1's full name.
		assertTrue(systemFile("Service", "IdcService=GET_USER_INFO&ext=.xml").contains("<dFullName>Contributor One</dFullName>"));
		// An undefined service still yields a file, with the error carried inside the XML rather
		// than as a failed request.
		String xml = systemFile("Service", "IdcService=PING_SERVER&ext=.xml");
		assertTrue(xml, xml.contains("<error>!csNoServiceDefined,PING_SERVER</error>"));
		// ServicePage entries are HTML pages named by title whose link goes through NEXT,
		// switching to the user before running the service.
		String page = systemFile("ServicePage", "User Information.html");
		assertTrue(page, page.contains("/cgi-bin/idc_cgi?IdcService=NEXT&changeToUser=user1&IdcServiceNext=GET_USER_INFO&ext=.htm"));

		// Run directly, NEXT answers with RedirectParams that start with the next service and
		// carry the remaining parameters, changeToUser among them.
		String next = ok("NEXT", "user1", "changeToUser", "user1", "IdcServiceNext", "GET_USER_INFO", "ext", ".htm")
			.getLocal("RedirectParams");
		assertTrue(next, next.startsWith("IdcService=GET_USER_INFO&") && next.contains("&changeToUser=user1"));
	}

	@Test
	public void externalServicesRunARequestInProcess() throws Exception
	{
		// This request goes in through ExternalServices rather than the runner, so the user comes
		// from the REMOTE_USER environment value, not dUser.
		DataBinder binder = new DataBinder();
		binder.putLocal("IdcService", "COLLECTION_GET_INFO");
		binder.putLocal("hasCollectionID", "1");
		binder.putLocal("dCollectionID", "2");
		binder.setEnvironmentValue("REMOTE_USER", "user1");
		// executeService returns the serialized binder, and receiving it into a new binder reads
		// StatusCode and the locals back.
		String out = ExternalServices.executeService(new ExternalIncomingConnection(binder)).toString();
		DataBinder result = new DataBinder();
		result.receive(new BufferedReader(new StringReader(out)));
		assertEquals("0", result.getLocal("StatusCode"));
		assertEquals("/Folders/", result.getLocal("dCollectionPath"));
		assertEquals("1", result.getLocal("canReadCollection"));

		// a request that fails outside its service comes back with its error
		binder = new DataBinder();
		binder.putLocal("IdcService", "NO_SUCH_SERVICE");
		out = ExternalServices.executeService(new ExternalIncomingConnection(binder)).toString();
		result = new DataBinder();
		result.receive(new BufferedReader(new StringReader(out)));
		// The failure shows only as StatusCode -1 in the reply; executeService itself returns
		// normally.
		assertEquals("-1", result.getLocal("StatusCode"));
		assertTrue(result.getLocal("StatusMessage"), result.getLocal("StatusMessage").contains("NO_SUCH_SERVICE"));
	}

	@Test
	public void mountedFolderGetsItsSubfoldersAsDirectories() throws Exception
	{
		String mounted = add("2", "Mounted");
		File dir = m_folder.newFolder("mount");
		// Mounting needs admin rights: guest is refused, and sysadmin binds the directory to the
		// folder through the xCollectionID metadata value.
		refused("csUserInsufficientAccess", "FOLDERSLOCAL.CREATE_MOUNT_SUB", "guest", "mdPath", dir.getPath(), "mdName", "xCollectionID",
			"mdValue", mounted);
		ok("FOLDERSLOCAL.CREATE_MOUNT_SUB", "sysadmin", "mdPath", dir.getPath(), "mdName", "xCollectionID", "mdValue", mounted);
		// The folder's info then carries a MOUNTS set whose mdPath is the directory.
		DataResultSet mounts = rows(ok("COLLECTION_GET_INFO", "user1", "hasCollectionID", "1", "dCollectionID", mounted), "MOUNTS");
		assertEquals(dir.getPath(), mounts.getStringValueByName("mdPath"));

		// Sub and Deep are made inside the mounted folder and Elsewhere outside it, so only the
		// first two appear on disk, as nested directories, and the directory holds one entry.
		add(add(mounted, "Sub"), "Deep");
		add("2", "Elsewhere");
		assertTrue(new File(dir, "Sub/Deep").isDirectory());
		assertEquals(1, dir.list().length);
	}

	@Test
	public void mountedFolderGetsItsItemsFilesAndARenamedRevisionReplacesTheOldFile() throws Exception
	{
		String disk = add("2", "Disk");
		File dir = m_folder.newFolder("disk");
		ok("FOLDERSLOCAL.CREATE_MOUNT_SUB", "sysadmin", "mdPath", dir.getPath(), "mdName", "xCollectionID", "mdValue", disk);
		// Items checked into the mounted folder land in its directory under the item name (a.txt,
		// uploaded from a1.txt), items in a subfolder land in its subdirectory, and items outside
		// stay off the disk.
		String id = CollectionContentTest.checkin(disk, "a.txt", CollectionContentTest.file("a1.txt", "one")).getLocal("dID");
		CollectionContentTest.checkin(add(disk, "Sub"), "c.txt", CollectionContentTest.file("c.txt", "three"));
		CollectionContentTest.checkin(add("2", "Outside"), "o.txt", CollectionContentTest.file("o.txt", "out"));
		assertEquals("one", new String(Files.readAllBytes(new File(dir, "a.txt").toPath()), "UTF-8"));
		// A revision with a new original name writes b.txt and removes a.txt, so the directory
		// then holds only b.txt and Sub.
		ok("COLLECTION_CHECKIN_REVISION", "sysadmin", "dID", id, "primaryFile", "b.txt", "dOriginalName", "b.txt", "primaryFile:path",
			CollectionContentTest.file("a2.txt", "two"));
		assertEquals("two", new String(Files.readAllBytes(new File(dir, "b.txt").toPath()), "UTF-8"));
		assertEquals("three", new String(Files.readAllBytes(new File(dir, "Sub/c.txt").toPath()), "UTF-8"));
		assertEquals("b.txt and Sub", 2, dir.list().length);
	}

	@Test
	public void uninstallHidesTheFolderFieldAndRemovesTheInstallRow() throws Exception
	{
		// Uninstall needs admin rights; afterwards the xCollectionID field is disabled in
		// DocMetaDefinition and no ComponentInstall rows remain in Config.
		refused("csUserInsufficientAccess", "UNINSTALL_COMPONENT", "guest");
		ok("UNINSTALL_COMPONENT", "sysadmin");
		// The checks read the system database directly through its provider's workspace.
		Workspace ws = (Workspace)Providers.getProvider("SystemDatabase").getProvider();
		ResultSet rs = ws.createResultSetSQL("SELECT dIsEnabled FROM DocMetaDefinition WHERE dName = 'xCollectionID'");
		assertEquals("0", rs.getStringValue(0));
		assertFalse(ws.createResultSetSQL("SELECT * FROM Config WHERE dSection = 'ComponentInstall'").isRowPresent());
	}
}
