/*
 * Tests cross-start folder refresh and the EventManager event files. One test starts a second JVM
 * on the same data directory to add a folder, then checks that this start's cached listing shows
 * it. The others write a name's event files by hand and check what the listeners receive. write
 * creates those per-name files, and collect turns each delivered event into a "name:firstValue"
 * string in a Vector the test shares with the callback.
 */
package collections;

import intradoc.server.StandInRunner;
import intradoc.shared.SharedObjects;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Vector;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Two starts on one data directory: a folder change of the other start reaches this one's cached tree. */
public class CollectionRefreshEventsTest extends StartedHostTest
{
	@BeforeClass
	public static void cache()
	{
		// Set once for the whole class, so every request here runs with the collection cache on;
		// the cross-start test only means something while a cached tree exists.
		SharedObjects.putEnvironmentValue("CollectionUseCache", "true");
	}

	@Test
	public void otherStartsFolderChangeRefreshesThisStartsCache() throws Exception
	{
		String parent = ok("COLLECTION_ADD", "sysadmin", "hasParentCollectionID", "1", "dParentCollectionID", "2",
			"dCollectionName", "Shared").getLocal("dCollectionID");
		String[] list = { "hasCollectionID", "1", "dCollectionID", parent };
		// With the cache on, this first listing of the still empty folder is the result that the
		// final listing must not simply replay.
		assertEquals(0, rows(ok("COLLECTION_GET_COLLECTIONS", "user1", list), "COLLECTIONS").getNumRows());

		File requests = m_folder.newFile("add.txt");
		FileWriter w = new FileWriter(requests);
		// The other process is given a request file with one key=value per line.
		w.write("IdcService=COLLECTION_ADD\ndUser=sysadmin\nhasParentCollectionID=1\ndParentCollectionID=" + parent
			+ "\ndCollectionName=FromOther\n");
		w.close();
		// The second start uses this JVM's java binary and classpath, the same DataDir and the
		// cache setting. Its stderr is merged into stdout so that any failure text ends up in out.
		Process other = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
			System.getProperty("java.class.path"), StandInRunner.class.getName(), "DataDir=" + m_folder.getRoot().getPath(),
			"CollectionUseCache=true", requests.getPath()).redirectErrorStream(true).start();
		// All output is read before waitFor, so the child cannot block on a full output pipe.
		String out = new String(other.getInputStream().readAllBytes(), "UTF-8");
		other.waitFor();
		assertTrue(out, out.contains("StatusCode=0"));

		// This start itself never added FromOther; it only sees the folder if the other start's
		// change refreshed its cache.
		assertEquals("FromOther", rows(ok("COLLECTION_GET_COLLECTIONS", "user1", list), "COLLECTIONS")
			.getStringValueByName("dCollectionName"));
	}

	/** Writes a file of the event name's directory, as another start does. */
	static void write(String name, String file, String text) throws Exception
	{
		// mkdirs lets the first write for a name create its directory.
		File dir = new File(EventManager.getEventDir(name));
		dir.mkdirs();
		FileWriter w = new FileWriter(new File(dir, file));
		w.write(text);
		w.close();
	}

	static EventCallback collect(final Vector got)
	{
		return new EventCallback()
		{
			public void onEvent(Event e)
			{
				// Records both the name and the first value, e.g. First:one, so a test checks
				// which listener fired and what it carried.
				got.addElement(e.getName() + ":" + e.getValue(0));
			}
		};
	}

	@Test
	public void theMonitorDeliversTheEventsOfEachName() throws Exception
	{
		Vector got = new Vector();
		EventManager.addListener("First", collect(got));
		EventManager.addListener("Second", collect(got));
		// An events line holds a number, a time and a value; here the number is 1, the time is now
		// and the value is one.
		write("First", "events", "1," + System.currentTimeMillis() + ",one\n");
		write("Second", "events", "1," + System.currentTimeMillis() + ",two\n");
		// ends the monitor's wait
		EventManager.m_thread.interrupt();
		// Polls up to 50 times at 100 ms, about five seconds, and stops once both events are in.
		// Delivery happens on the monitor thread, not on this one.
		for (int i = 0; i < 50 && got.size() < 2; i++)
		{
			Thread.sleep(100);
		}
		assertTrue(got.toString(), got.contains("First:one") && got.contains("Second:two"));
	}

	@Test
	public void aNewListenerGetsOnlyTheEventsSentAfterIt() throws Exception
	{
		// The id file marks event 2 as the latest, and both lines in events are numbered 1 and 2,
		// so neither is newer than the listener.
		write("Later", "id", "2");
		write("Later", "events", "1,0,old\n2,0,old\n");
		Vector got = new Vector();
		EventManager.addListener("Later", collect(got));
		// update reads the name's files right away instead of waiting for the monitor. No event is
		// above id 2, so nothing is delivered yet.
		EventManager.update("Later");
		Thread.sleep(20);
		write("Later", "id", "3");
		// Only event 3 is above the id the listener started from, so exactly one event, Later:new,
		// is expected.
		write("Later", "events", "1,0,old\n2,0,old\n3,0,new\n");
		EventManager.update("Later");
		assertEquals("[Later:new]", got.toString());
	}

	@Test
	public void anEventOfANameThisStartDoesNotListenToReachesTheOthers() throws Exception
	{
		// A listener file in the name's directory, as another start would write; this start adds
		// no listener for Unheard.
		write("Unheard", "listener9", "0");
		EventManager.sendEvent("Unheard", new Event(new String[] { "sent" }));
		// The events file is read back raw. Only the end of the appended line is checked, because
		// its number and time vary.
		String events = new String(Files.readAllBytes(new File(EventManager.getEventDir("Unheard"), "events").toPath()),
			"UTF-8");
		assertTrue(events, events.endsWith(",sent\n"));
	}

	@Test
	public void eachBrowseStyleKeepsItsOwnCachedRoot()
	{
		// The id-addressed listing holds two folders while the advanced path listing of / holds
		// none, so the two styles' cached roots must be kept apart.
		assertEquals(2, rows(ok("COLLECTION_GET_COLLECTIONS", "user1", "hasCollectionID", "1", "dCollectionID", "-1"),
			"COLLECTIONS").getNumRows());
		// no dynamic folder fields are set, so the dynamic root is empty
		assertEquals(0, rows(ok("COLLECTION_GET_COLLECTIONS", "user1", "exploreStyle", "advanced", "hasCollectionPath", "1",
			"dCollectionPath", "/"), "COLLECTIONS").getNumRows());
	}
}
