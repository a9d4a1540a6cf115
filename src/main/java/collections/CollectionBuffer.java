package collections;

/**
 * A file copy buffer. CollectionServiceHandler keeps a LimitedResource pool of them, so that only
 * a few copies of content into temporary files run at the same time, each borrowing one buffer.
 */
public class CollectionBuffer
{
	/**
	 * Each pooled buffer holds 64 KB (65536 bytes) for as long as it exists.
	 */
	public static final int BUFFER_SIZE = 64 * 1024;

	byte[] m_buffer = new byte[BUFFER_SIZE];

	public CollectionBuffer()
	{
	}

	public byte[] getBuffer()
	{
		return m_buffer;
	}
}
