/*
 * Checks the settings services. These cover per-user settings, defaults and columns, the admin
 * config with its folder limit and field roles, and system defaults filled in at check-in. They
 * also cover inherited fields, the page field mapping, option list edits on a new option field,
 * sorting on a number field with blanks, document profiles for check-in and search, and the upload
 * prompt for required fields. values here reads a column by index. prompt builds its request by
 * hand because it must carry a CONTENTS result set. Environment values changed for one request are
 * set back before the assertions.
 */
package collections;

import intradoc.data.DataBinder;
import intradoc.data.DataResultSet;
import intradoc.server.DocProfileManager;
import intradoc.shared.SharedObjects;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Settings: per-user and admin settings, option lists, the metadata table, profiles and the upload prompt. */
public class CollectionSettingsTest extends StartedHostTest
{
	/**
	 * Reads a column by index; no rows gives the empty string, and a comma is added only once the
	 * buffer holds text.
	 */
	static String values(DataResultSet drs, int column)
	{
		StringBuffer sb = new StringBuffer();
		for (drs.first(); drs.isRowPresent(); drs.next())
		{
			sb.append(sb.length() > 0 ? "," : "").append(drs.getStringValue(column));
		}
		return sb.toString();
	}

	@Test
	public void userSettingsAreKeptPerUser()
	{
		ok("COLLECTION_SAVE_USER_CONFIG", "user1", "showHidden", "true");
		assertEquals("true", ok("COLLECTION_GET_USER_CONFIG", "user1").getLocal("showHidden"));
		// Saved for user1 only; guest still reads the default false.
		assertEquals("false", ok("COLLECTION_GET_USER_CONFIG", "guest").getLocal("showHidden"));
		// A null user is refused, so settings need a named user.
		refused("csMustNotBeAnonymous", "COLLECTION_SAVE_USER_CONFIG", null, "showHidden", "true");

		ok("COLLECTION_SAVE_USER_DEFAULTS", "user1", "xComments", "mine");
		assertEquals("mine", ok("COLLECTION_GET_USER_DEFAULTS", "user1").getLocal("xComments"));
		// guest has no saved default, which gives null rather than an empty string.
		assertEquals(null, ok("COLLECTION_GET_USER_DEFAULTS", "guest").getLocal("xComments"));

		// With nothing saved, the evaluated defaults still fill in the requesting user as author.
		assertEquals("guest", ok("COLLECTION_GET_USER_REVISION_DEFAULTS_EVALUATED", "guest").getLocal("dDocAuthor"));
		ok("COLLECTION_SAVE_USER_REVISION_DEFAULTS", "user1", "xComments", "by <$dUser$>");
		// The value is stored as written, script tag included; only the evaluated service replaces
		// it, giving by user1 on the next line.
		assertEquals("by <$dUser$>", ok("COLLECTION_GET_USER_REVISION_DEFAULTS", "user1").getLocal("xComments"));
		assertEquals("by user1", ok("COLLECTION_GET_USER_REVISION_DEFAULTS_EVALUATED", "user1").getLocal("xComments"));

		// Each field's value is its column position, column0 first.
		ok("COLLECTION_PROFILE_SAVE_COLUMNS", "user1", "dDocTitle", "column0", "xComments", "column1");
		assertEquals("dDocTitle,xComments", values(rows(ok("COLLECTION_PROFILE_GET_COLUMNS", "user1"), "COLUMNS"), 0));
		// guest has saved nothing and keeps the default columns.
		assertEquals("dFileSize,dDocType,dDocAuthor,dSecurityGroup",
			values(rows(ok("COLLECTION_PROFILE_GET_COLUMNS", "guest"), "COLUMNS"), 0));
	}

	@Test
	public void adminConfigSetsLimitsAndFieldRoles()
	{
		// A separate parent, so the limit check adds its folders under a known place.
		String limited = CollectionContentTest.folder("Limited");
		refused("csUserInsufficientAccess", "COLLECTION_GET_ADMIN_CONFIG", "user1");
		refused("csUserInsufficientAccess", "COLLECTION_UPDATE_META_TABLE", "user1");
		// A non-number for maxCollections is refused.
		refused("csCollectionNotAnInteger", "COLLECTION_UPDATE_ADMIN_CONFIG", "sysadmin", "setsetting", "1",
			"maxCollections", "many");
		// setsetting and setmeta let one request change both the limit and the field roles.
		ok("COLLECTION_UPDATE_ADMIN_CONFIG", "sysadmin", "setsetting", "1", "maxCollections", "1",
			"setmeta", "1", "dDocType", "collection,0", "xComments", "collection,1");
		ok("COLLECTION_ADD", "sysadmin", "hasParentCollectionID", "1", "dParentCollectionID", limited, "dCollectionName", "One");
		// request rather than ok, because this add is meant to fail: with the limit at 1, One
		// already fills it. Its status is checked below, after the limit is raised.
		DataBinder two = request("COLLECTION_ADD", "sysadmin", "hasParentCollectionID", "1", "dParentCollectionID", limited,
			"dCollectionName", "Two");
		// the user's query folders count too: the four defaults are over the limit
		refused("csCollectionUnableToAddCollection", "COLLECTION_PROFILE_SAVE_COLLECTION", "user2", "collection", "Mine");
		// Raising the limit again keeps later adds, here and in other tests, from being refused.
		ok("COLLECTION_UPDATE_ADMIN_CONFIG", "sysadmin", "setsetting", "1", "maxCollections", "20");
		assertEquals("!csCollectionCollectionMaxed", two.getLocal("StatusMessage"));

		DataBinder config = ok("COLLECTION_GET_ADMIN_CONFIG", "sysadmin");
		assertEquals("20", config.getLocal("maxCollections"));
		// The fields marked collection are listed in the order they were given.
		assertEquals("dDocType,xComments", values(rows(config, "COLLECTIONS"), 0));
		assertEquals("no file fields: dDocName", "dDocName", values(rows(config, "filenamemeta"), 0));
	}

	@Test
	public void systemDefaultsInheritedFieldsAndMappingForPages() throws Exception
	{
		ok("COLLECTION_SAVE_SYSTEM_DEFAULTS", "sysadmin", "xComments", "system default");
		assertEquals("system default", ok("COLLECTION_GET_SYSTEM_DEFAULTS", "user1").getLocal("xComments"));
		File f = m_folder.newFile("sys.txt");
		// Checked in by folder path; the saved system default fills in xComments.
		DataBinder item = ok("CHECKIN_UNIVERSAL", "sysadmin", "folderPath", "/Folders/System", "primaryFile", "sys.txt",
			"primaryFile:path", f.getPath(), "IsAutoNumber", "1");
		assertEquals("system default", item.getLocal("xComments"));
		// Off for one check-in only and back on before the assertion, so a failure cannot leave it
		// off.
		SharedObjects.putEnvironmentValue("CollectionSystemDefaultsEnabled", "false");
		item = ok("CHECKIN_UNIVERSAL", "sysadmin", "folderPath", "/Folders/System", "primaryFile", "off.txt",
			"primaryFile:path", f.getPath(), "IsAutoNumber", "1");
		SharedObjects.putEnvironmentValue("CollectionSystemDefaultsEnabled", "true");
		assertEquals(null, item.getLocal("xComments"));

		// Only the admin may set inherited fields; an empty value is enough to name one.
		refused("csUserInsufficientAccess", "COLLECTION_SAVE_INHERIT_META", "user1", "xComments", "");
		ok("COLLECTION_SAVE_INHERIT_META", "sysadmin", "xComments", "");
		assertEquals("xComments", values(rows(ok("COLLECTION_GET_INHERIT_META", "user1"), "INHERIT_META"), 0));

		DataBinder mapping = ok("COLLECTION_GET_META_MAPPING", "user1");
		assertEquals("xCollectionID", mapping.getLocal("collectionIDMeta"));
		assertEquals("true", mapping.getLocal("hasHierarchicalBased"));
		DataResultSet drs = rows(mapping, "METAMAPPING");
		// findRow finds the row whose column 0 is ishidden; its second element is the field
		// playing that role.
		assertEquals("xHidden", drs.findRow(0, "ishidden").elementAt(1));
	}

	@Test
	public void optionValuesAreRenamedAndRemovedWhileUnused() throws Exception
	{
		ok("ADD_METADEF", "sysadmin", "dName", "xRegion", "dType", "Text", "dIsEnabled", "1", "dIsOptionList", "1",
			"dOptionListKey", "xRegionList");
		// Selecting no rows still fails if the column is missing, so this proves ADD_METADEF added
		// xRegion to ColMeta.
		assertEquals("", CollectionContentTest.column("SELECT xRegion FROM ColMeta WHERE 1=0"));
		ok("UPDATE_OPTION_LIST", "sysadmin", "dKey", "xRegionList", "OptionListString", "North\nSouth\nEast");
		String region = CollectionContentTest.folder("Region", "xRegion", "North");
		ok("COLLECTION_CHECKIN_NEW", "sysadmin", "hasCollectionID", "1", "dCollectionID", region, "xRegion", "North",
			"primaryFile", "n.txt", "primaryFile:path", m_folder.newFile("n.txt").getPath(), "IsAutoNumber", "1");
		// The folder's value and the item's value both use North, which is what makes it in use
		// below.
		assertEquals("North", CollectionContentTest.column("SELECT xRegion FROM ColMeta WHERE dCollectionID=" + region));

		// North is in use and cannot be removed. East, removed next, is unused.
		refused("csCollectionUnableToRemoveOption", "COLLECTION_REMOVE_OPTION", "sysadmin", "toggle", "xRegion", "xRegion", "North");
		refused("csUserInsufficientAccess", "COLLECTION_ALTER_OPTION_LIST", "user1", "toggle", "xRegion", "xRegion", "South");
		ok("COLLECTION_REMOVE_OPTION", "sysadmin", "toggle", "xRegion", "xRegion", "East");
		// toxRegion gives the new value: South becomes Southern.
		ok("COLLECTION_ALTER_OPTION_LIST", "sysadmin", "toggle", "xRegion", "xRegion", "South", "toxRegion", "Southern");
		assertEquals("North,Southern", CollectionContentTest.column("SELECT dOption FROM OptionsList WHERE dKey='xRegionList'"));
		// Without a to value, the unused option Southern is removed.
		ok("COLLECTION_ALTER_OPTION_LIST", "sysadmin", "toggle", "xRegion", "xRegion", "Southern");
		assertEquals("North", CollectionContentTest.column("SELECT dOption FROM OptionsList WHERE dKey='xRegionList'"));
	}

	@Test
	public void itemsSortOnANumberFieldThatSomeLeaveBlank() throws Exception
	{
		ok("ADD_METADEF", "sysadmin", "dName", "xPriority", "dType", "Int", "dIsEnabled", "1");
		String ranked = CollectionContentTest.folder("Ranked");
		// Pairs of file name and xPriority; none.txt leaves the field blank.
		String[] items = { "ten.txt", "10", "none.txt", "", "two.txt", "2" };
		for (int i = 0; i < items.length; i += 2)
		{
			ok("COLLECTION_CHECKIN_NEW", "sysadmin", "hasCollectionID", "1", "dCollectionID", ranked, "xPriority", items[i + 1],
				"primaryFile", items[i], "primaryFile:path", CollectionContentTest.file(items[i], "x"), "IsAutoNumber", "1");
		}
		DataResultSet drs = rows(ok("COLLECTION_GET_CONTENTS", "sysadmin", "hasCollectionID", "1", "dCollectionID", ranked,
			"orderby", "xPriority", "direction", "ASC"), "CONTENTS");
		// The blank sorts first, and the values compare as numbers: 2 before 10, where text order
		// would put 10 first.
		assertEquals("none.txt,two.txt,ten.txt", values(drs, drs.getFieldInfoIndex("dOriginalName")));
	}

	@Test
	public void profilesAreOfferedAsTheUserChose() throws Exception
	{
		File dir = new File(m_folder.getRoot(), "profiles");
		dir.mkdirs();
		// Two tab-separated profile rows: Contract leaves dpSearchEnabled blank, and Memo sets it
		// to 0.
		Files.write(new File(dir, "documentprofiles.hda").toPath(), ("[resultset DocumentProfiles]\n"
			+ "fields=dpName\tdpDescription\tdpTriggerValue\tdpSearchEnabled\ntypes=6\t6\t6\t6\n"
			+ "row=Contract\tContracts\tcontract\t\nrow=Memo\tMemos\tmemo\t0\n[end]\n").getBytes("UTF-8"));
		// Reloaded so the services see the file just written.
		DocProfileManager.loadProfiles();
		// The topic string saves user1's choices for Contract: check-in off, search on.
		DataBinder offered = ok("COLLECTION_GET_DOCUMENT_PROFILES", "user1", "numTopics", "1",
			"topicString1", "updateRows:pne_portal:PneDocumentProfiles:dpName,dpIsCheckin,dpIsSearch:1",
			"dpName1", "Contract", "dpIsCheckin1", "false", "dpIsSearch1", "true");
		// The saving request's check-in list still has both profiles. The next request, which
		// saves nothing, shows only Memo for check-in.
		assertEquals("Contract,Memo", values(rows(offered, "DocumentProfilesForUserCheckin"), 0));
		assertEquals("Contract", values(rows(offered, "DocumentProfilesForUserSearch"), 0));
		assertEquals("Memo", values(rows(ok("COLLECTION_GET_DOCUMENT_PROFILES", "user1"), "DocumentProfilesForUserCheckin"), 0));
		// guest made no choices and gets both profiles enabled for check-in.
		assertEquals("2", ok("COLLECTION_GET_DOCUMENT_PROFILES", "guest").getLocal("enabledCheckinCount"));
	}

	@Test
	public void uploadPromptAsksForRequiredFieldsTheFolderLeavesEmpty()
	{
		// xProject is required, so each new item needs a value for it.
		ok("ADD_METADEF", "sysadmin", "dName", "xProject", "dType", "Text", "dIsEnabled", "1", "dIsRequired", "1");
		ok("COLLECTION_SAVE_USER_DEFAULTS", "sysadmin", "dDocType", "Document");
		// Filled supplies xProject and Unfilled does not.
		CollectionContentTest.folder("Filled", "xProject", "Apollo", "dSecurityGroup", "Public");
		CollectionContentTest.folder("Unfilled", "dSecurityGroup", "Public");
		// One row per given path. Under Filled the rows end in 0, and under Unfilled, which lacks
		// xProject, they end in 1.
		assertEquals("00,00,00", prompt("/Folders/Filled", "new.txt", "sub/", "sub/deeper.txt"));
		assertEquals("01,01", prompt("/Folders/Unfilled", "new.txt", "sub/deeper.txt"));
	}

	static String prompt(String folder, String... paths)
	{
		// CONTENTS must be a result set of paths, so this request is built directly instead of
		// from name/value pairs.
		DataBinder binder = new DataBinder();
		binder.putLocal("IdcService", "COLLECTION_GET_METADATA_PROMPT");
		binder.putLocal("dUser", "sysadmin");
		binder.putLocal("folderPath", folder);
		DataResultSet contents = new DataResultSet(new String[] { "path" });
		for (int i = 0; i < paths.length; i++)
		{
			contents.addRow(new java.util.Vector(java.util.Arrays.asList(new String[] { paths[i] })));
		}
		binder.addResultSet("CONTENTS", contents);
		// Runs the request directly, so the status is checked here, with the status message as the
		// failure text.
		m_runner.runRequest(binder);
		assertEquals(binder.getLocal("StatusMessage"), "0", binder.getLocal("StatusCode"));
		return values(rows(binder, "REQUIRES_METADATA_PROMPT"), 0);
	}
}
