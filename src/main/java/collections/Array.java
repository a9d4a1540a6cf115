package collections;

import java.util.Vector;

/**
 * Sparse list of objects by index, used by Column to cache one value per row. Reading an index
 * that was never set, or that lies beyond the end, gives null; writing beyond the end grows the
 * list.
 */
public class Array
{
	/**
	 * Filled by putAt. setSize pads any gap with nulls, so an index that was skipped reads back as
	 * null, the same as an index that was never set.
	 */
	Vector m_items = new Vector();

	public Array()
	{
	}

	public Object getAt(int index)
	{
		if (index < 0 || index >= m_items.size())
		{
			return null;
		}
		return m_items.elementAt(index);
	}

	public void putAt(int index, Object obj)
	{
		if (index >= m_items.size())
		{
			m_items.setSize(index + 1);
		}
		m_items.setElementAt(obj, index);
	}
}
