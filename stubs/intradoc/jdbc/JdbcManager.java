// Host stand-in: tells which database the system workspace runs on (the stand-in runs on H2).
package intradoc.jdbc;

import intradoc.data.DataException;
import intradoc.provider.Provider;

public class JdbcManager
{
	protected String m_product = "";

	public void init(Provider provider)
		throws DataException
	{
		if (provider != null && provider.getProvider() instanceof JdbcWorkspace)
		{
			m_product = ((JdbcWorkspace)provider.getProvider()).getDatabaseProductName().toLowerCase();
		}
	}

	public boolean isOracle()
	{
		return m_product.indexOf("oracle") >= 0;
	}

	public boolean isSybase()
	{
		return m_product.indexOf("sybase") >= 0 || m_product.indexOf("adaptive server") >= 0;
	}

	public boolean isInformix()
	{
		return m_product.indexOf("informix") >= 0;
	}

	public boolean isDB2()
	{
		return m_product.indexOf("db2") >= 0;
	}

	public boolean isTamino()
	{
		return m_product.indexOf("tamino") >= 0;
	}

	public boolean isPostgreSQL()
	{
		return m_product.indexOf("postgresql") >= 0;
	}

	public boolean useUnicode()
	{
		return true;
	}
}
