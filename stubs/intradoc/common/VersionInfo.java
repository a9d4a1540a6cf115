// Host stand-in: the version of the server stand-in.
package intradoc.common;

public class VersionInfo
{
	/** Dotted version; the first part is the major release number. */
	public static final String PRODUCT_VERSION_INFO = "11.1.1.9.0";

	public static String getProductVersionInfo()
	{
		// This stub always returns this fixed string. The host reports its installed release.
		return PRODUCT_VERSION_INFO;
	}

	public static String getProductVersion()
	{
		return PRODUCT_VERSION_INFO + " (host stand-in)";
	}
}
