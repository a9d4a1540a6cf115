// Host stand-in: the service class of the document services (check-in, update, delete, info).
package intradoc.server;

public class DocService extends Service
{
	public DocService()
	{
	}
}
