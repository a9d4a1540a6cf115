package collections;

/*
* Callback that is used to return information about an event.
* @see collections.EventManager#addListener(String, EventCallback)
*/

public class EventCallback
{
	/**
	* Called when the specified event has a new data.
	* @param event The data.
	* @see collections.EventManager#addListener(String, EventCallback)
	*/

	public void onEvent( Event event )
	{
	}

    public static Object idcVersionInfo(Object id)
    {
		return "releaseInfo=dev,releaseRevision=$Rev: 60641 $";
    }
}
