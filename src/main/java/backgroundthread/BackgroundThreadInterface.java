package backgroundthread;

import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.ResultSet;
import intradoc.server.Service;

import java.util.Date;

/**
 * Any object that is to be managed within an IDC
 * Background Thread must implement this interface.
 *
 */

public interface BackgroundThreadInterface
{
	static final String IDC_VERSION_INFO = "releaseInfo=dev,releaseRevision=$Rev: 62823 $";
	/**
	 * Identifies a step within a IDC Background Thread.
	 *
	 *
	 */
	public interface Step
	{
		/**
		 * Expected to match a Name row in getSteps, so the status page can place it among the
		 * steps.
		 */
		public String getName();
		/**
		 * Read as an int. In the step tables here it lies between that step's Low and High, for
		 * example 0..pause in PausedBackgroundThread.
		 */
		public int getPosition();
	}

	/**
	 * Initialize the BackgroundThreadInterface
	 *
	 * The BackgroundManager calls this method to inform
	 * the BackgroundThread that it is ready to be allowed
	 * to start.
	 */
	public void init();

	/**
	 * Obtain the Current Step that this thread is working on
	 *
	 * In many Background Threads the amount of work performed
	 * is not known and thus the percentage complete is not
	 * really meaningful.
	 *
	 * These threads have a series of internal activities
	 * which we would like to communicate back to the UI.
	 * So we want these intermediate steps.
	 *
	 * The position could be a percentage value if the
	 * BackgroundThread happens to know how much work will
	 * be performed.
	 *
	 * @return the Step identifying the current step of the BackgroundThread
	 * and the position within it.
	 */
	public Step getCurrentStep();

	/**
	 * Obtain all the steps for this thread.
	 *
	 * Every BackgroundThread is made up of a list of steps that
	 * will be run during the execution of the thread.
	 * This method returns a ResultSet that lists all the
	 * steps that this thread has.
	 *
	 * @return a ResultSet containing the named steps in the order of
	 * processed. Each step should be uniquely identified by its "name"
	 * value.
	 */
	public ResultSet getSteps();

	/**
	 * Returns true if the BackgroundThread has finished
	 *
	 * During the execution of a BackgroundThread it might cause
	 * portions of itself to be run in other threads or it might
	 * in fact finish before its children threads have finished.
	 * This method is intended to be the thing that determines
	 * if the BackgroundThread should be destroyed.
	 *
	 * @return true if this thread has finished and should be
	 * destroyed.
	 */
	public boolean isFinished();

	/**
	 * Add a ThreadListener to this thread.
	 *
	 * Threads are free to call this method multiple times and the ThreadListener
	 * that is registered in the last method will be the one to be notified.
	 *
	 * @param tl The ThreadListener interface that is to be notified of significant
	 * events in this thread.
	 */
	public void addThreadListener(ThreadListenerInterface tl);

	/**
	 * Verifies that the current user has the appropriate privileges to view
	 * this Background Thread.
	 *
	 * Do not consider any other security issues. Just make sure that this
	 * user has been allowed access to this BackgroundThread.
	 *
	 * @param service the service that is currently running, in order to check that
	 *  the user can view the thread.
	 *
	 * @exception ServiceException if the service does not have privileges
	 * @exception DataException if there are other data related errors
	 */
	public void checkSecurity(Service service) throws ServiceException, DataException;

	/**
	 * Get the last time that this BackgroundThread has been updated.
	 * @return the date that the BackgroundThread was last updated.
	 */
	public Date getLastUpdate();

	/**
	 * Obtain the DataBinder used by this thread that will be marged
	 * into the main DataBinder so the status page can access the
	 * information in this binder.
	 * @return the interal DataBinder.
	 */
	public DataBinder getDataBinder();
}
