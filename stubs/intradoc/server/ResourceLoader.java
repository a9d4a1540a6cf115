// Host stand-in: reads the block files that hold service, query, filter and user resources.
package intradoc.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Vector;

/**
 * A block file holds blocks of name=value lines separated by blank lines. A line starting with
 * # is a comment and a line ending in \ goes on with the next line. Each block is a Vector of
 * String[]{name, value} pairs, in file order.
 */
public class ResourceLoader
{
	public static Vector readBlocks(Reader reader)
		throws IOException
	{
		Vector blocks = new Vector();
		Vector block = new Vector();
		BufferedReader br = new BufferedReader(reader);
		String line;
		while ((line = br.readLine()) != null)
		{
			while (line.endsWith("\\"))
			{
				String next = br.readLine();
				line = line.substring(0, line.length() - 1) + (next == null ? "" : "\n" + next);
			}
			String trimmed = line.trim();
			if (trimmed.length() == 0)
			{
				if (block.size() > 0)
				{
					blocks.addElement(block);
					block = new Vector();
				}
				continue;
			}
			if (trimmed.startsWith("#"))
			{
				continue;
			}
			int eq = line.indexOf('=');
			if (eq > 0)
			{
				block.addElement(new String[] { line.substring(0, eq).trim(), line.substring(eq + 1).trim() });
			}
		}
		if (block.size() > 0)
		{
			blocks.addElement(block);
		}
		return blocks;
	}

	/** Reads a block file from the class path; an absent resource gives no blocks. */
	public static Vector readResource(String path)
		throws IOException
	{
		InputStream in = ResourceLoader.class.getResourceAsStream(path);
		if (in == null)
		{
			return new Vector();
		}
		try
		{
			return readBlocks(new InputStreamReader(in, "UTF-8"));
		}
		finally
		{
			in.close();
		}
	}

	public static String getValue(Vector block, String key)
	{
		for (int i = 0; i < block.size(); i++)
		{
			String[] pair = (String[])block.elementAt(i);
			if (pair[0].equals(key))
			{
				return pair[1];
			}
		}
		return null;
	}

	public static Vector split(String value, char sep)
	{
		Vector v = new Vector();
		if (value.trim().length() == 0)
		{
			return v;
		}
		int start = 0;
		while (start <= value.length())
		{
			int end = value.indexOf(sep, start);
			if (end < 0)
			{
				end = value.length();
			}
			v.addElement(value.substring(start, end).trim());
			start = end + 1;
		}
		return v;
	}
}
