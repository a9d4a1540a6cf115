// Host stand-in: the service class of the metadata definition services (fields, option lists).
package intradoc.server;

public class MetaService extends Service
{
	public MetaService()
	{
	}
}
