// Host stand-in: a user locale; only its date format is used.
package intradoc.common;

public class IdcLocale
{
	public String m_name;
	public IdcDateFormat m_dateFormat;

	public IdcLocale()
	{
		this("English-US");
	}

	public IdcLocale(String name)
	{
		m_name = name;
		m_dateFormat = (IdcDateFormat)LocaleResources.m_defaultFormat.clone();
	}
}
