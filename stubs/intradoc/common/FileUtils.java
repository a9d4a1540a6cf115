// Host stand-in: file and directory helpers over java.io.File.
package intradoc.common;

import java.io.File;

public class FileUtils
{
	/** The platform's default character encoding. */
	public static String m_javaSystemEncoding = java.nio.charset.Charset.defaultCharset().name();

	public static final int F_OK = 0;
	public static final int F_NOT_FOUND = -16;
	public static final int F_WRONG_KIND = -17;
	public static final int F_NOT_WRITABLE = -18;

	/**
	 * 0 when the path exists (and is a plain file if mustBeFile, and is writable if mustBeWritable);
	 * otherwise a negative code.
	 */
	public static int checkFile(String path, boolean mustBeFile, boolean mustBeWritable)
	{
		if (path == null)
		{
			return F_NOT_FOUND;
		}
		File f = new File(path);
		if (!f.exists())
		{
			return F_NOT_FOUND;
		}
		if (mustBeFile && !f.isFile())
		{
			return F_WRONG_KIND;
		}
		if (mustBeWritable && !f.canWrite())
		{
			return F_NOT_WRITABLE;
		}
		return F_OK;
	}

	/** Creates the directory and its parents when missing. The second argument is not used. */
	public static void checkOrCreateDirectory(String dir, int unused)
		throws ServiceException
	{
		File f = new File(dir);
		if (f.isDirectory())
		{
			return;
		}
		if (!f.mkdirs() && !f.isDirectory())
		{
			throw new ServiceException(LocaleUtils.encodeMessage("syUnableToCreateDir", null, dir));
		}
	}

	public static void checkOrCreateSubDirectory(String dir, String subDir)
		throws ServiceException
	{
		checkOrCreateDirectory(getAbsolutePath(dir, subDir), 0);
	}

	public static void deleteFile(String path)
	{
		if (path != null)
		{
			new File(path).delete();
		}
	}

	public static void renameFile(String from, String to)
		throws ServiceException
	{
		File src = new File(from);
		File dest = new File(to);
		if (dest.exists())
		{
			dest.delete();
		}
		if (!src.renameTo(dest))
		{
			throw new ServiceException(LocaleUtils.encodeMessage("syUnableToRenameFile", null, from, to));
		}
	}

	/** The name when it is absolute, else the name under dir; forward slashes. */
	public static String getAbsolutePath(String dir, String name)
	{
		if (name == null)
		{
			return fileSlashes(dir);
		}
		if (dir == null || new File(name).isAbsolute())
		{
			return fileSlashes(name);
		}
		String d = fileSlashes(dir);
		if (!d.endsWith("/"))
		{
			d = d + "/";
		}
		return d + fileSlashes(name);
	}

	/** The directory part of a path, ending in a slash. */
	public static String getDirectory(String path)
	{
		if (path == null)
		{
			return null;
		}
		String p = fileSlashes(path);
		if (p.endsWith("/") && p.length() > 1)
		{
			p = p.substring(0, p.length() - 1);
		}
		int index = p.lastIndexOf('/');
		if (index < 0)
		{
			return "./";
		}
		return p.substring(0, index + 1);
	}

	/** Backslashes become forward slashes. */
	public static String fileSlashes(String path)
	{
		if (path == null)
		{
			return null;
		}
		return path.replace('\\', '/');
	}
}
