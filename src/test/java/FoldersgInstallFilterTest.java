/*
 * Starts the server twice on one data folder and checks that the first start installs the folders
 * component and the second start creates nothing again. startAndCount gathers eight values from
 * each start, and the test compares them: the folder rows, the ColMeta rows, three other tables,
 * the folder field in DocMeta, the marked default folders, the install row, the Config rows and
 * the WebDAV key. The runner is stopped in a finally block, so the second start always begins from
 * a stopped server.
 */
import intradoc.data.ResultSet;
import intradoc.data.Workspace;
import intradoc.provider.Providers;
import intradoc.server.StandInRunner;
import intradoc.shared.SharedObjects;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Properties;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;

/**
 * The install at the first start, through the start's own runner: the component's tables, the
 * folder field, its Config rows and the default folders, created once.
 */
public class FoldersgInstallFilterTest
{
	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	/**
	 * Takes the first column of the first row, so the same helper reads both a COUNT and a plain
	 * Config value as a string.
	 */
	String count(Workspace ws, String sql) throws Exception
	{
		ResultSet rs = ws.createResultSetSQL(sql);
		rs.first();
		return rs.getStringValue(0);
	}

	/** Whether the running server has the WebDAV key of the component's config.cfg; the key itself is not shown. */
	String keyRuns(Properties settings) throws Exception
	{
		// Gives "true" only when the running server has a key and config.cfg holds exactly the
		// line "WebDAVSecretKey=" plus that key. It is a string so that it fits in the array of
		// counts.
		String key = SharedObjects.getEnvironmentValue("WebDAVSecretKey");
		File config = new File(settings.getProperty("DataDir"), "components/Folders_g/config.cfg");
		return String.valueOf(key != null && Files.readAllLines(config.toPath()).contains("WebDAVSecretKey=" + key));
	}

	String[] startAndCount(Properties settings) throws Exception
	{
		// The start's output is thrown away so that it does not fill the test log.
		StandInRunner runner = new StandInRunner(new PrintStream(OutputStream.nullOutputStream()));
		try
		{
			runner.start(settings);
			Workspace ws = (Workspace)Providers.getProvider("SystemDatabase").getProvider();
			// The third value joins three counts as text, so "000" means Links, Mounts and
			// IndexerState are all empty. The total Config count is only checked by the comparison
			// with the second start.
			return new String[] {
				count(ws, "SELECT COUNT(*) FROM Collections"),
				count(ws, "SELECT COUNT(*) FROM ColMeta"),
				count(ws, "SELECT COUNT(*) FROM Links") + count(ws, "SELECT COUNT(*) FROM Mounts")
					+ count(ws, "SELECT COUNT(*) FROM IndexerState"),
				count(ws, "SELECT COUNT(xCollectionID) FROM DocMeta"),
				count(ws, "SELECT COUNT(*) FROM Collections WHERE dCollectionMark IN ('TRASH', 'HIERARCHY ROOT', 'QUERY ROOT')"),
				count(ws, "SELECT dValue FROM Config WHERE dSection = 'ComponentInstall' AND dName = 'Folders_g'"),
				count(ws, "SELECT COUNT(*) FROM Config"),
				keyRuns(settings)
			};
		}
		finally
		{
			runner.stop();
		}
	}

	@Test
	public void firstStartInstallsAndSecondStartCreatesNothingTwice() throws Exception
	{
		Properties settings = new Properties();
		settings.put("DataDir", m_folder.getRoot().getPath());
		String[] first = startAndCount(settings);
		assertEquals("root row and three default folders", "4", first[0]);
		assertEquals("3", first[1]);
		assertEquals("000", first[2]);
		assertEquals("0", first[3]);
		assertEquals("3", first[4]);
		assertEquals("1", first[5]);
		assertEquals("the WebDAV key made at install runs at once", "true", first[7]);

		// The whole array must be equal, so a second default folder, install row, Config row or
		// new key would show up here.
		String[] second = startAndCount(settings);
		assertEquals(java.util.Arrays.asList(first), java.util.Arrays.asList(second));
	}
}
