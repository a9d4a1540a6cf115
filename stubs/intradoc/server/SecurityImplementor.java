// Host stand-in: a service's security helper; gives access to the document access checks.
package intradoc.server;

public class SecurityImplementor
{
	protected DocumentAccessSecurity m_documentAccessSecurity = new DocumentAccessSecurity();

	public SecurityImplementor()
	{
	}

	public DocumentAccessSecurity getDocumentAccessSecurity()
	{
		return m_documentAccessSecurity;
	}
}
