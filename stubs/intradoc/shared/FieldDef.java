// Host stand-in: the definition of a document field as shown on a page.
package intradoc.shared;

public class FieldDef
{
	public String m_name;
	public String m_caption;
	/** Text, BigText, Memo, Int, Decimal or Date. */
	public String m_type;
	public boolean m_isOptionList;
	public String m_optionListKey;

	public FieldDef()
	{
	}

	public FieldDef(String name, String caption, String type)
	{
		m_name = name;
		m_caption = caption;
		m_type = type;
	}
}
