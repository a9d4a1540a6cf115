// Host stand-in: a download handed from a service to its caller (a file or a stream, its name and type).
package intradoc.common;

import java.io.InputStream;

public class DataStreamWrapper
{
	/** The file to send, when the download is a file. */
	public String m_filePath;
	/** The stream to send, when the download is not a file. */
	public InputStream m_inStream;
	/** The length of the stream, or -1 when unknown. */
	public long m_streamLength = -1;
	/** The name the client saves it under. */
	public String m_clientFileName;
	/** The content type. */
	public String m_dataType;

	public DataStreamWrapper()
	{
	}

	public DataStreamWrapper(String filePath, String clientFileName, String dataType)
	{
		m_filePath = filePath;
		m_clientFileName = clientFileName;
		m_dataType = dataType;
	}
}
