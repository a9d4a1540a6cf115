// Host stand-in: builds the absolute root of the server's URLs.
package intradoc.shared;

public class DocumentPathBuilder
{
	/** "http://<ServerAddress>" (env; "localhost" by default), without a trailing "/". */
	public static String getBaseAbsoluteRoot()
	{
		String address = SharedObjects.getEnvironmentValue("ServerAddress");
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
			address = "http://" + address;
		}
		return address;
	}

	/** The web path of the published files: env WebRoot, "/web/" by default; ends in "/". */
	public static String getRelativeWebRoot()
	{
		return intradoc.server.DirectoryLocator.getRootPath("WebRoot", "/web/");
	}
}
