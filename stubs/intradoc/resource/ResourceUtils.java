// Host stand-in: reads and writes binder files (DataBinder's text form, UTF-8).
package intradoc.resource;

import intradoc.common.LocaleUtils;
import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class ResourceUtils
{
	/**
	 * Writes the binder to dir/file (isWrite) or reads the file into the binder. Reading a file
	 * that is not there throws when mustExist, else returns false; true otherwise. The file is
	 * written under a temporary name first, so a failed write leaves the old file.
	 */
	public static boolean serializeDataBinder(String dir, String file, DataBinder binder, boolean isWrite, boolean mustExist)
		throws ServiceException
	{
		File d = new File(dir == null ? "." : dir);
		File f = new File(d, file);
		try
		{
			if (isWrite)
			{
				if (!d.isDirectory() && !d.mkdirs())
				{
					throw new ServiceException(LocaleUtils.encodeMessage("syUnableToCreateDir", null, d.getPath()));
				}
				File tmp = new File(d, file + ".tmp");
				Writer w = new OutputStreamWriter(new FileOutputStream(tmp), "UTF-8");
				try
				{
					binder.sendWithEncoding(w, "UTF-8");
				}
				finally
				{
					w.close();
				}
				if (f.exists() && !f.delete())
				{
					throw new ServiceException(LocaleUtils.encodeMessage("syUnableToWriteFile", null, f.getPath()));
				}
				if (!tmp.renameTo(f))
				{
					throw new ServiceException(LocaleUtils.encodeMessage("syUnableToWriteFile", null, f.getPath()));
				}
				return true;
			}
			if (!f.isFile())
			{
				if (mustExist)
				{
					throw new ServiceException(LocaleUtils.encodeMessage("syFileDoesNotExist", null, f.getPath()));
				}
				return false;
			}
			BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
			try
			{
				binder.receive(r);
			}
			finally
			{
				r.close();
			}
			return true;
		}
		catch (IOException e)
		{
			throw new ServiceException(LocaleUtils.encodeMessage("syUnableToAccessFile", null, f.getPath()), e);
		}
		catch (DataException e)
		{
			throw new ServiceException(LocaleUtils.encodeMessage("syUnableToReadFile", null, f.getPath()), e);
		}
	}
}
