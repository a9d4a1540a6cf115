// Host stand-in: sending of the mail a service queued.
package intradoc.server;

public class InternetFunctions
{
	/** The stand-in has no mail server and nothing in it queues mail, so there is nothing to send. */
	public static void sendMailInQueue(Service service)
	{
	}
}
