/*
 * Unit-checks CollectionHelper's two static path helpers without a running host: splitting a path
 * on forward and back slashes, and joining folder names into a path.
 */
package collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import intradoc.data.DataResultSet;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

public class CollectionHelperTest
{
	static DataResultSet folder(String name)
	{
		// Each path element is a one-row result set positioned on that row, and the joined name is
		// taken from its dCollectionName.
		DataResultSet drs = new DataResultSet(new String[] { "dCollectionName" });
		Vector row = new Vector();
		row.addElement(name);
		drs.addRow(row);
		drs.first();
		return drs;
	}

	@Test
	public void splitsOnBothSlashesAndDropsEmptyParts()
	{
		// Leading, trailing and doubled separators give empty parts, and all of them are dropped.
		assertEquals(Arrays.asList("a", "b", "c"), CollectionHelper.getSlashSeparatedList("/a//b\\c/"));
	}

	@Test
	public void splittingNothingGivesNull()
	{
		assertNull(CollectionHelper.getSlashSeparatedList(null));
		assertNull(CollectionHelper.getSlashSeparatedList(""));
	}

	@Test
	public void joinsFolderNamesEachAfterASlash()
	{
		Vector path = new Vector();
		path.addElement(folder("Contracts"));
		path.addElement(folder("2024"));
		assertEquals("/Contracts/2024", CollectionHelper.getSlashSeperatedString(path));
		// An empty Vector gives "", not a lone slash.
		assertEquals("", CollectionHelper.getSlashSeperatedString(new Vector()));
	}
}
