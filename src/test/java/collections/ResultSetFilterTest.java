/*
 * Exercises ResultSetFilter, which keeps one row per value of a key column and picks the row whose
 * ID column is largest as a number. It also covers ResultSetWrapper's column overrides and row
 * limit. Rows come from revisions, which builds dDocName, dID and dStatus columns. kept reads each
 * remaining row into a map from dDocName to dID for comparison.
 */
package collections;

import static org.junit.Assert.assertEquals;

import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.ResultSet;
import intradoc.data.ResultSetUtils;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

public class ResultSetFilterTest
{
	/**
	 * Each inner array gives one row, its values in column order.
	 */
	static DataResultSet revisions(String[][] rows)
	{
		DataResultSet drs = new DataResultSet(new String[] { "dDocName", "dID", "dStatus" });
		for (int i = 0; i < rows.length; i++)
		{
			Vector row = new Vector();
			for (int j = 0; j < rows[i].length; j++)
			{
				row.addElement(rows[i][j]);
			}
			drs.addRow(row);
		}
		return drs;
	}

	/** dDocName -> dID of each row left by the filter. */
	static Hashtable kept(ResultSet rs)
	{
		Hashtable ids = new Hashtable();
		// first() and next() return false once no row is left, so an empty set gives an empty map;
		// a repeated key would overwrite its earlier ID.
		for (boolean b = rs.first(); b; b = rs.next())
		{
			ids.put(ResultSetUtils.getValue(rs, "dDocName"), ResultSetUtils.getValue(rs, "dID"));
		}
		return ids;
	}

	static DataBinder binder(String key, String value)
	{
		DataBinder db = new DataBinder();
		db.putLocal(key, value);
		return db;
	}

	@Test
	public void keepsTheRevisionWithTheLargestNumericIdOfEachItem() throws DataException
	{
		// Compared as text, 9 would beat 10; the expected 10 shows the IDs are compared as
		// numbers.
		DataResultSet drs = revisions(new String[][] {
			{ "A", "9", "RELEASED" }, { "B", "2", "RELEASED" }, { "A", "10", "RELEASED" }, { "A", "3", "RELEASED" } });

		ResultSet rs = new ResultSetFilter(drs, "dDocName", "dID").filter(null, null);

		Hashtable expected = new Hashtable();
		expected.put("A", "10");
		expected.put("B", "2");
		assertEquals(expected, kept(rs));
		// the kept rows stay in their input order
		rs.first();
		// B came second in the input and A's winner fourth, so the first kept row is B with ID 2.
		assertEquals("2", ResultSetUtils.getValue(rs, "dID"));
	}

	@Test
	public void excludedRowsDoNotCompeteSoAnOlderRevisionCanWin() throws DataException
	{
		DataResultSet drs = revisions(new String[][] {
			{ "A", "5", "EXPIRED" }, { "A", "4", "RELEASED" }, { "C", "8", "RELEASED" } });
		// A's highest revision, 5, is expired and excluded by the first nomatch binder, so 4 wins
		// for A; C is dropped by the match on dDocName.
		DataBinder[] nomatch = { binder("dStatus", "expired"), binder("dStatus", "DELETE") };

		// match and nomatch compare text ignoring case
		ResultSet rs = new ResultSetFilter(drs, "dDocName", "dID").filter(binder("dDocName", "a"), nomatch);

		Hashtable expected = new Hashtable();
		expected.put("A", "4");
		assertEquals(expected, kept(rs));
	}

	@Test(expected = DataException.class)
	public void matchingOnAColumnTheSetLacksFails() throws DataException
	{
		DataResultSet drs = revisions(new String[][] { { "A", "1", "RELEASED" } });
		// The match names dSecurityGroup, which the set lacks, so filter throws DataException.
		new ResultSetFilter(drs, "dDocName", "dID").filter(binder("dSecurityGroup", "Public"), null);
	}

	@Test
	public void aWrapperGivesTheOverrideOfARenamedColumn()
	{
		ResultSetWrapper rsw = new ResultSetWrapper(revisions(new String[][] { { "A", "1", "RELEASED" } }));
		// The override stays tied to the column after it is renamed, so reading by the new name
		// gives the override's value.
		rsw.addColumnOverride("dStatus", new Column("dStatus", "HIDDEN"));
		rsw.replaceColumnName("dStatus", "state");
		assertEquals("HIDDEN", rsw.getStringValueByName("state"));
	}

	@Test
	public void aWrapperWithAnEmptyBaseKeepsItsRowLimitOverTheAppendedRows() throws DataException
	{
		ResultSetWrapper rsw = new ResultSetWrapper(revisions(new String[0][]));
		// The base has no rows; after two are appended, a maximum of 1 limits the count, and the
		// current row is the first appended.
		rsw.appendResultSet(revisions(new String[][] { { "A", "1", "RELEASED" }, { "B", "2", "RELEASED" } }));
		rsw.setMaxRows(1);
		assertEquals(1, rsw.getNumRows());
		assertEquals("A", ResultSetUtils.getValue(rsw, "dDocName"));
	}
}
