// Host stand-in: builds the absolute root of the server's URLs.
package intradoc.shared;

public class DocumentPathBuilder
{
	/** "http://<HttpServerAddress>" (env; "localhost" by default), without a trailing "/". */
	public static String getBaseAbsoluteRoot()
	{
		String address = SharedObjects.getEnvironmentValue("HttpServerAddress");
		if (address == null || address.trim().length() == 0)
		{
			address = "localhost";
		}
		address = address.trim();
		while (address.endsWith("/"))
		{
			address = address.substring(0, address.length() - 1);
		}
		if (address.indexOf("://") < 0)
		{
			boolean ssl = SharedObjects.getEnvValueAsBoolean("UseSSL", false);
			address = (ssl ? "https://" : "http://") + address;
		}
		return address;
	}

	/** The web path of the published files: env HttpRelativeWebRoot, "/idc/" by default; ends in "/". */
	public static String getRelativeWebRoot()
	{
		String root = SharedObjects.getEnvironmentValue("HttpRelativeWebRoot");
		if (root == null || root.trim().length() == 0)
		{
			root = "/idc/";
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
}
