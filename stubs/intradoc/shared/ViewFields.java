// Host stand-in: the list of document fields of a view.
package intradoc.shared;

import intradoc.common.ExecutionContext;
import java.util.Vector;

public class ViewFields
{
	/** The standard fields of a revision: name, caption key, type. */
	public static final String[][] STANDARD_DOC_FIELDS = {
		{ "dDocName", "apTitleContentID", "Text" },
		{ "dDocType", "apTitleType", "Text" },
		{ "dDocTitle", "apTitleTitle", "BigText" },
		{ "dDocAuthor", "apTitleAuthor", "Text" },
		{ "dSecurityGroup", "apTitleSecurityGroup", "Text" },
		{ "dDocAccount", "apTitleAccount", "Text" },
		{ "dRevLabel", "apTitleRevision", "Text" },
		{ "dCreateDate", "apTitleCreateDate", "Date" },
		{ "dInDate", "apTitleReleaseDate", "Date" },
		{ "dOutDate", "apTitleExpirationDate", "Date" }
	};

	public Vector m_viewFields = new Vector();
	protected ExecutionContext m_cxt;

	public ViewFields(ExecutionContext cxt)
	{
		m_cxt = cxt;
	}

	public void addStandardDocFields()
	{
		for (int i = 0; i < STANDARD_DOC_FIELDS.length; i++)
		{
			String[] def = STANDARD_DOC_FIELDS[i];
			m_viewFields.addElement(new FieldDef(def[0], def[1], def[2]));
		}
	}
}
