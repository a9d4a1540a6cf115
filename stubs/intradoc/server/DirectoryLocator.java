// Host stand-in: where the server keeps its data (data directory, application data, vault) and its URLs.
package intradoc.server;

import intradoc.data.DataBinder;
import intradoc.shared.DocumentPathBuilder;
import intradoc.shared.SharedObjects;
import java.io.File;

/**
 * Everything lives under the data directory, the environment value DataDir: "appdata/" for
 * application data, "vault/" for checked-in files, "users/" for profile topics and
 * "components/" for component install data.
 */
public class DirectoryLocator
{
	/** The data directory, ending in "/". */
	public static String getDataDirectory()
	{
		String dir = SharedObjects.getEnvironmentValue("DataDir");
		if (dir == null || dir.trim().length() == 0)
		{
			dir = System.getProperty("user.dir") + "/data";
		}
		dir = dir.trim().replace('\\', '/');
		if (!dir.endsWith("/"))
		{
			dir = dir + "/";
		}
		return dir;
	}

	/** The application data directory "<DataDir>/appdata/", created when missing. */
	public static String getAppDataDirectory()
	{
		String dir = getDataDirectory() + "appdata/";
		new File(dir).mkdirs();
		return dir;
	}

	/** The vault directory "<DataDir>/vault/". */
	public static String getVaultDirectory()
	{
		return getDataDirectory() + "vault/";
	}

	/**
	 * The file name of a revision's primary file in the vault: "<dID>.<dExtension>" (the
	 * extension taken from dOriginalName when dExtension is not given; no extension when neither
	 * has one). Null without a dID.
	 */
	public static String computeVaultFileName(DataBinder binder)
	{
		String id = binder.getAllowMissing("dID");
		if (id == null || id.trim().length() == 0)
		{
			return null;
		}
		String ext = binder.getAllowMissing("dExtension");
		if (ext == null || ext.trim().length() == 0)
		{
			String original = binder.getAllowMissing("dOriginalName");
			ext = null;
			if (original != null)
			{
				int dot = original.lastIndexOf('.');
				int slash = Math.max(original.lastIndexOf('/'), original.lastIndexOf('\\'));
				if (dot > slash + 1 && dot < original.length() - 1)
				{
					ext = original.substring(dot + 1);
				}
			}
		}
		String name = id.trim();
		if (ext != null && ext.trim().length() > 0)
		{
			name = name + "." + ext.trim().toLowerCase();
		}
		return name;
	}

	/** The absolute path of a vault file: "<DataDir>/vault/<file name>"; null for a null name. */
	public static String computeVaultPath(String fileName, DataBinder binder)
	{
		if (fileName == null)
		{
			return null;
		}
		return getVaultDirectory() + fileName;
	}

	/** The web path of the CGI directory: env CgiRoot, "/cgi-bin/" by default; ends in "/". */
	public static String getRelativeCgiRoot()
	{
		return getRootPath("CgiRoot", "/cgi-bin/");
	}

	/** The environment value, or the default, as a web path that starts and ends with "/". */
	public static String getRootPath(String key, String defaultRoot)
	{
		String root = SharedObjects.getEnvironmentValue(key);
		if (root == null || root.trim().length() == 0)
		{
			root = defaultRoot;
		}
		root = root.trim();
		if (!root.startsWith("/"))
		{
			root = "/" + root;
		}
		if (!root.endsWith("/"))
		{
			root = root + "/";
		}
		return root;
	}

	/** The URL of the server's CGI entry (env CgiFileName, "idc_cgi" by default); absolute with the server address. */
	public static String getCgiWebUrl(boolean isAbsolute)
	{
		String cgi = SharedObjects.getEnvironmentValue("CgiFileName");
		if (cgi == null || cgi.trim().length() == 0)
		{
			cgi = "idc_cgi";
		}
		String url = getRelativeCgiRoot() + cgi.trim();
		if (isAbsolute)
		{
			url = DocumentPathBuilder.getBaseAbsoluteRoot() + url;
		}
		return url;
	}
}
