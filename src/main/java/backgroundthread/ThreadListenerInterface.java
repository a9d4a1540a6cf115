package backgroundthread;

import intradoc.common.ServiceException;

/**
 * public interface definition allowing an object
 * to be notified that a thread is done.
 */
public interface ThreadListenerInterface
{
	/**
	 * BackgroundThreadManager.ThreadListener handles stop and error the same way: both move the
	 * thread to its finished table, and error also keeps the exception.
	 */
	static final String IDC_VERSION_INFO = "releaseInfo=dev,releaseRevision=$Rev: 62823 $";

	/**
	 * Method called by a thread that has been committed to
	 * work in the background to notify a listener that the
	 * given background thread has finished its assigned
	 * duties.
	 */
	public void stop();

	/**
	 * Method called by a background thread to signal that
	 * it has encountered a problem from which it cannot
	 * continue. The passed in service exception is the
	 * core of the problem.
	 */
	public void error(ServiceException e);
}
