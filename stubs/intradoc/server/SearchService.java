// Host stand-in: the service class of the host's search (its handlers are registered for this class).
package intradoc.server;

public class SearchService extends Service
{
}
