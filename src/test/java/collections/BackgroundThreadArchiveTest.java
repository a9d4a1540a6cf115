/*
 * Runs the background-thread services through the request helpers of StartedHostTest. It exports a
 * folder tree and imports it again in the background, raises an error inside a background thread,
 * and follows the test threads' steps. It also moves a thread table that it puts straight into
 * SharedObjects. A thread counts as running while its status still has currentStep, and pollToEnd
 * waits for that to go.
 */
package collections;

import backgroundthread.BackgroundThreadHandler;
import backgroundthread.BackgroundThreadManager;
import intradoc.data.DataBinder;
import intradoc.data.DataResultSet;
import intradoc.shared.SharedObjects;
import java.io.File;
import java.util.Vector;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Background threads and their polls; folder archives exported and imported. */
public class BackgroundThreadArchiveTest extends StartedHostTest
{
	static DataBinder poll(String threadID)
	{
		return request("COLLECTION_GET_BACKGROUND_THREAD_STATUS", "sysadmin", "threadID", threadID);
	}

	/** Polls until it no longer runs (it finished, or its error is raised) and returns that poll. */
	static DataBinder pollToEnd(String threadID) throws Exception
	{
		// It polls up to 100 times, 100 ms apart (about ten seconds), before the test fails.
		for (int i = 0; i < 100; i++)
		{
			DataBinder binder = poll(threadID);
			if (binder.getLocal("currentStep") == null)
			{
				return binder;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("thread " + threadID + " does not finish");
	}

	/**
	 * Adds a folder as sysadmin under the given path and returns the new folder's ID.
	 */
	static String add(String parentPath, String name, String comments)
	{
		return ok("COLLECTION_ADD", "sysadmin", "hasParentCollectionPath", "1", "dParentCollectionPath", parentPath,
			"dCollectionName", name, "xComments", comments).getLocal("dCollectionID");
	}

	@Test
	public void aFolderTreeIsExportedAndImportedInTheBackground() throws Exception
	{
		add("/Folders", "Tree", "tree notes");
		String alpha = add("/Folders/Tree", "Alpha", "alpha notes");
		add("/Folders/Tree/Alpha", "Deep", "");
		// The export is made as user1 and written to downloads/tree.hda under the data folder,
		// which is the path read back below.
		ok("COLLECTION_EXPORT_ARCHIVE", "user1", "hasCollectionPath", "1", "dCollectionPath", "/Folders/Tree",
			"archivefilename", "tree.hda");
		String archive = new File(m_folder.getRoot(), "downloads/tree.hda").getPath();

		// After the export, Extra is added and Alpha's comments are changed, so the import has to
		// bring back the archived state: Extra is removed and Alpha keeps its ID with "alpha
		// notes".
		add("/Folders/Tree", "Extra", "");
		ok("COLLECTION_UPDATE", "sysadmin", "hasCollectionID", "1", "dCollectionID", alpha, "xComments", "changed");
		String threadID = ok("COLLECTION_IMPORT_ARCHIVE_IN_BACKGROUND", "sysadmin", "archiveFile:path", archive)
			.getLocal("threadID");
		DataBinder done = pollToEnd(threadID);
		assertEquals("0", done.getLocal("StatusCode"));
		// The final poll carries the values of the import service's binder, such as the archive
		// path it was given.
		assertEquals("the service's binder", archive, done.getLocal("archiveFile:path"));
		// Once its final state has been fetched, the thread is gone and a further poll is refused.
		refused("csBackgroundThreadNoThread", "COLLECTION_GET_BACKGROUND_THREAD_STATUS", "sysadmin", "threadID", threadID);

		// The archive's own progress is polled under the fixed ID "folders_archive". It ends with
		// its position equal to the High of its step, 3.
		DataBinder progress = ok("COLLECTION_GET_BACKGROUND_THREAD_STATUS", "user1", "threadID", "folders_archive");
		assertEquals("1", progress.getLocal("isFinished"));
		assertEquals("3", progress.getLocal("CurrentPosition"));
		assertEquals("3", rows(progress, "STEPS").getStringValueByName("High"));

		DataResultSet drs = rows(ok("COLLECTION_GET_COLLECTIONS", "sysadmin", "hasCollectionPath", "1",
			"dCollectionPath", "/Folders/Tree"), "COLLECTIONS");
		assertEquals("Extra is gone", 1, drs.getNumRows());
		assertEquals(alpha, drs.getStringValueByName("dCollectionID"));
		assertEquals("alpha notes", drs.getStringValueByName("xComments"));
		ok("COLLECTION_GET_INFO", "sysadmin", "hasCollectionPath", "1", "dCollectionPath", "/Folders/Tree/Alpha/Deep");

		refused("csFileNotFound", "COLLECTION_IMPORT_ARCHIVE", "sysadmin", "archiveFile:path", archive + ".none");

		// the parent of the archived folder is gone: the import fails
		add("/Folders", "Gone", "");
		add("/Folders/Gone", "Leaf", "");
		ok("COLLECTION_EXPORT_ARCHIVE", "sysadmin", "hasCollectionPath", "1", "dCollectionPath", "/Folders/Gone/Leaf",
			"archivefilename", "leaf.hda");
		// Deleting the parent at once leaves the archived Leaf with no place to go back to.
		ok("COLLECTION_DELETE", "sysadmin", "hasCollectionPath", "1", "dCollectionPath", "/Folders/Gone", "deleteImmediate", "1");
		refused("csFoldersArchiveError", "COLLECTION_IMPORT_ARCHIVE", "sysadmin", "archiveFile:path",
			new File(m_folder.getRoot(), "downloads/leaf.hda").getPath());
	}

	@Test
	public void anErrorInTheBackgroundReachesThePollerOnce() throws Exception
	{
		refused("csBackgroundThreadNoThread", "COLLECTION_GET_BACKGROUND_THREAD_STATUS", "sysadmin", "threadID", "none");
		// Locking the folder system makes the background import fail. The finally block unlocks it
		// again so that other tests can run.
		SharedObjects.putEnvironmentValue("CollectionSystemLocked", "1");
		try
		{
			// An existing file is passed, so the failure the poll reports comes from the lock and
			// not from a missing file.
			String threadID = ok("COLLECTION_IMPORT_ARCHIVE_IN_BACKGROUND", "sysadmin", "archiveFile:path",
				new File("pom.xml").getAbsolutePath()).getLocal("threadID");
			assertEquals("!csCollectionSystemLocked", pollToEnd(threadID).getLocal("StatusMessage"));
			// The error is handed over only once: the next poll gives the finished result with
			// status 0, reported under the status service's own name.
			DataBinder after = poll(threadID);
			assertEquals("then its result, without the error", "0|1|COLLECTION_GET_BACKGROUND_THREAD_STATUS",
				after.getLocal("StatusCode") + "|" + after.getLocal("isFinished") + "|" + after.getLocal("IdcService"));
		}
		finally
		{
			SharedObjects.putEnvironmentValue("CollectionSystemLocked", "0");
		}
	}

	@Test
	public void testThreadsShowTheirStepsThenFinish() throws Exception
	{
		// Two test threads run with pauses. The first is polled by the ID it returns and the
		// second by the name MyThread, with two steps and one step.
		String threadID = ok("COLLECTION_START_TEST_THREAD", "sysadmin", "steps", "2", "pause", "1").getLocal("threadID");
		ok("COLLECTION_START_TEST_THREAD2", "sysadmin", "steps", "1", "pause", "1");
		DataBinder running = ok("COLLECTION_GET_BACKGROUND_THREAD_STATUS", "sysadmin", "threadID", threadID);
		assertEquals("Step 0", running.getLocal("currentStep"));
		assertEquals(2, rows(running, "STEPS").getNumRows());
		running = ok("COLLECTION_GET_BACKGROUND_THREAD_STATUS", "sysadmin", "threadID", "MyThread");
		assertEquals(1, rows(running, "STEPS").getNumRows());
		assertNull(running.getLocal("isFinished"));
		assertEquals("1", pollToEnd(threadID).getLocal("isFinished"));
		assertEquals("1", pollToEnd("MyThread").getLocal("IsFinished"));
	}

	@Test
	public void progressHelpersMoveThroughTheStepsOfAPublishedThread() throws Exception
	{
		// Step rows are name, an empty column, Low and High. The thread row points at the
		// HelperSteps table and starts at step Read, position 0.
		DataResultSet steps = new DataResultSet(BackgroundThreadManager.m_backgroundThreadStepFields);
		steps.addRow(row("Read", "", "0", "2"));
		steps.addRow(row("Write", "", "5", "9"));
		SharedObjects.putTable("HelperSteps", steps);
		DataResultSet thread = new DataResultSet(BackgroundThreadManager.m_backgroundThreadFields);
		thread.addRow(row("helper", "Read", "0", "HelperSteps", "0", ""));
		SharedObjects.putTable("MyThreadTest", thread);

		// positionAdvance takes the position from 0 to 1. stepCompleted moves on to Write at its
		// Low, 5. finished marks the thread finished at Write's High, 9.
		BackgroundThreadHandler.positionAdvance("MyThreadTest");
		assertEquals("1", poll("helper").getLocal("currentPosition"));
		BackgroundThreadHandler.stepCompleted("MyThreadTest");
		DataBinder binder = poll("helper");
		assertEquals("Write", binder.getLocal("currentStep"));
		assertEquals("the next step's Low", "5", binder.getLocal("currentPosition"));
		BackgroundThreadHandler.finished("MyThreadTest");
		binder = poll("helper");
		assertEquals("1", binder.getLocal("isFinished"));
		assertEquals("the step's High", "9", binder.getLocal("CurrentPosition"));
	}

	/**
	 * Builds a row for addRow, with the values in the table's column order.
	 */
	static Vector row(String... values)
	{
		Vector v = new Vector();
		for (int i = 0; i < values.length; i++)
		{
			v.addElement(values[i]);
		}
		return v;
	}
}
