/*
 * Checks MetaCompare's setters: blank or null arguments keep earlier criteria and values are
 * trimmed, while the type follows the last setter called.
 */
package collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MetaCompareTest
{
	@Test
	public void blankArgumentsKeepTheEarlierCriteriaAndValuesAreTrimmed()
	{
		MetaCompare comp = new MetaCompare("dDocTitle", "");
		assertTrue(comp.isUndefined());

		comp.setStringCompare(" = ", " report ");
		comp.setStringCompare("   ", null);

		assertTrue(comp.isText());
		assertEquals("=", comp.getOp());
		assertEquals("report", comp.getCompare());
	}

	@Test
	public void theTwoCriteriaSlotsAreSharedAcrossTypes()
	{
		MetaCompare comp = new MetaCompare("xSize", "");
		comp.setDateCompare("1/1/24", "");
		// The less slot keeps the date setter's first argument, and the greater slot takes the int
		// setter's second.
		comp.setIntCompare(null, "5");

		assertTrue(comp.isInt());
		assertFalse(comp.isDate());
		assertEquals("1/1/24", comp.getCompareLess());
		assertEquals("5", comp.getCompareGreater());
	}
}
