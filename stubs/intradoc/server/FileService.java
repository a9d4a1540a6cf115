// Host stand-in: a service whose answer is a file download (the file, its client name and content type).
package intradoc.server;

import intradoc.common.DataStreamWrapper;
import intradoc.common.ServiceException;

/** The runner sends the download (getDownloadStream) in place of the usual page when there is one. */
public class FileService extends Service
{
	protected String m_file;
	protected boolean m_sendFile;
	protected String m_downloadName;
	protected String m_downloadFormat;
	protected DataStreamWrapper m_downloadStream;

	public FileService()
	{
	}

	public String getFile()
	{
		return m_file;
	}

	public void setFile(String file)
	{
		m_file = file;
		m_downloadStream = null;
	}

	public boolean getSendFile()
	{
		return m_sendFile;
	}

	public void setSendFile(boolean sendFile)
	{
		m_sendFile = sendFile;
	}

	public String getDownloadName()
	{
		return m_downloadName;
	}

	public void setDownloadName(String name)
	{
		m_downloadName = name;
		if (m_downloadStream != null)
		{
			m_downloadStream.m_clientFileName = name;
		}
	}

	public String getDownloadFormat()
	{
		return m_downloadFormat;
	}

	public void setDownloadFormat(String format)
	{
		m_downloadFormat = format;
		if (m_downloadStream != null)
		{
			m_downloadStream.m_dataType = format;
		}
	}

	/**
	 * The download: the stream handed to this service, else one over its file. Null when there is
	 * none, unless mustExist, which then fails.
	 */
	public DataStreamWrapper getDownloadStream(boolean mustExist)
		throws ServiceException
	{
		if (m_downloadStream == null && m_file != null)
		{
			String name = m_downloadName;
			if (name == null)
			{
				name = new java.io.File(m_file).getName();
			}
			m_downloadStream = new DataStreamWrapper(m_file, name, m_downloadFormat);
		}
		if (m_downloadStream == null && mustExist)
		{
			throw new ServiceException("!csFileServiceNoDownload");
		}
		return m_downloadStream;
	}

	/** Makes the stream this service's download (its file, client name and type with it). */
	public void setDownloadStream(DataStreamWrapper stream)
	{
		m_downloadStream = stream;
		if (stream != null)
		{
			m_file = stream.m_filePath;
			m_downloadName = stream.m_clientFileName;
			m_downloadFormat = stream.m_dataType;
			m_sendFile = true;
		}
	}
}
