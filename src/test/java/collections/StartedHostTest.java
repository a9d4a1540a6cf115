package collections;

import intradoc.data.DataBinder;
import intradoc.data.DataResultSet;
import intradoc.server.StandInRunner;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Properties;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;

/**
 * The start's own runner on a new data directory, for the job tests that extend it. The host
 * starts once per process, so each such class runs in its own fork.
 */
public abstract class StartedHostTest
{
	@ClassRule
	public static TemporaryFolder m_folder = new TemporaryFolder();

	static StandInRunner m_runner;

	@BeforeClass
	public static void start() throws Exception
	{
		// Output from the runner is discarded.
		m_runner = new StandInRunner(new PrintStream(OutputStream.nullOutputStream()));
		Properties settings = new Properties();
		settings.put("DataDir", m_folder.getRoot().getPath());
		m_runner.start(settings);
	}

	@AfterClass
	public static void stop()
	{
		m_runner.stop();
	}

	/** Runs the service as the user, with the name/value pairs as the request's local data. */
	static DataBinder request(String service, String user, String... pairs)
	{
		DataBinder binder = new DataBinder();
		binder.putLocal("IdcService", service);
		binder.putLocal("dUser", user);
		// A trailing name that has no value is ignored.
		for (int i = 0; i + 1 < pairs.length; i += 2)
		{
			binder.putLocal(pairs[i], pairs[i + 1]);
		}
		// The results land in the same binder. A failed request does not throw here: callers check
		// StatusCode themselves.
		m_runner.runRequest(binder);
		return binder;
	}

	/** As request, and the request must succeed. */
	static DataBinder ok(String service, String user, String... pairs)
	{
		DataBinder binder = request(service, user, pairs);
		// On failure the assertion message shows the request's StatusMessage.
		assertEquals(binder.getLocal("StatusMessage"), "0", binder.getLocal("StatusCode"));
		return binder;
	}

	/** As request, and the request must fail with a message holding the text. */
	static void refused(String text, String service, String user, String... pairs)
	{
		DataBinder binder = request(service, user, pairs);
		// The request must report -1, and its message must also contain the text.
		assertEquals(service + " " + text, "-1", binder.getLocal("StatusCode"));
		String msg = binder.getLocal("StatusMessage");
		if (msg == null || msg.indexOf(text) < 0)
		{
			throw new AssertionError("expected " + text + " in " + msg);
		}
	}

	/**
	 * The set is copied into a DataResultSet so tests can call getNumRows and getStringValueByName
	 * on it.
	 */
	static DataResultSet rows(DataBinder binder, String name)
	{
		DataResultSet drs = new DataResultSet();
		drs.copy(binder.getResultSet(name));
		return drs;
	}
}
