package backgroundthread;

import helper.HelperUtils;

import intradoc.common.ServiceException;
import intradoc.common.StringUtils;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.ResultSet;
import intradoc.data.ResultSetUtils;
import intradoc.server.Service;
import intradoc.shared.PluginFilters;
import intradoc.shared.SharedObjects;

import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Manage a collection of BackgroundThreadInterface objects.
 *
 * The BackgroundThreadManager uses two different methods of
 * managing IDC Background Threads. The first is a simple hash
 * containing explicitly created Objects that implement the
 * BackgroundThreadInterface. The second uses special ResultSets.
 * These ResultSets are obtained by placing them in
 * the SharedObjects space.
 *
 * A Background Thread that communicates its progress by
 * updating a simple ResultSet can place that ResultSet
 * into the SharedObjects so this manager can find it.
 */


public class BackgroundThreadManager
{
	/**
	 * Column order for step tables. Rows built positionally must follow it.
	 */
	public static String[] m_backgroundThreadStepFields = { "Name", "Description", "Low", "High" };

	/**
	 * Column order for thread status tables. Rows built positionally must follow it.
	 */
	public static String[] m_backgroundThreadFields = { "ThreadID", "CurrentStep", "CurrentPosition", "ResultSet", "IsFinished", "LastUpdated" };

	public BackgroundThreadManager()
	{
	}

	/**
	 * getNextThreadID and add share this counter, so both kinds of entry draw ids from one
	 * sequence starting at 0.
	 */
	long m_nID = 0;

	public Object getNextThreadID()
	{
		// Ids are Long keys. getBackgroundThread parses the string form back with Long.valueOf so
		// the key matches.
		return new Long(m_nID++);
	}

	/**
	 * Build a BackgroundThreadInterface Object to represent a Background thread that is managed in a shared object.
	 */

	public class BackgroundThreadObject implements BackgroundThreadInterface
	{
		/**
		 * m_drs is the status table this thread was found in. m_rs is its steps table.
		 */
		ResultSet m_drs;
		String m_strCurrentStep;
		int m_nCurrentPosition;
		boolean m_bIsFinished;
		Date m_lastUpdate;
		ResultSet m_rs;
		DataBinder m_binder;

		/**
		 * Construct a BackgroundThreadObject to represent an instant
		 * in a Background Thread that is managed via a ResultSet
		 * in SharedObjects.
		 */
		public BackgroundThreadObject(ResultSet drs, String strCurrentStep, int nCurrentPosition, boolean bIsFinished, Date lastUpdate, DataBinder binder, ResultSet rs)
		{
			m_drs = drs;
			m_strCurrentStep = strCurrentStep;
			m_nCurrentPosition = nCurrentPosition;
			m_bIsFinished = bIsFinished;
			m_lastUpdate = lastUpdate;
			m_binder = binder;
			m_rs = rs;
		}

		public BackgroundThreadInterface.Step getCurrentStep()
		{
			BackgroundThreadInterface.Step step = new BackgroundThreadInterface.Step()
			{
				public String getName()
				{
					return m_strCurrentStep;
				}

				public int getPosition()
				{
					return m_nCurrentPosition;
				}
			};
			return step;
		}

		public ResultSet getSteps()
		{
			return m_rs;
		}

		public boolean isFinished()
		{
			return m_bIsFinished;
		}

		/**
		 * This object only represents the state recorded in a ResultSet,
		 * so this method is a no-op
		 */
		public void addThreadListener(ThreadListenerInterface tl)
		{
		}

		public void checkSecurity(Service service) throws ServiceException, DataException
		{
		}

		public Date getLastUpdate()
		{
			return m_lastUpdate;
		}

		public DataBinder getDataBinder()
		{
			return m_binder;
		}

		/**
		 * This object only represents the state recorded in a ResultSet,
		 * so this method is a no-op
		 */
		public void init()
		{
		}

	};

	/**
	 * A thread listener is created for each thread in the BackgroundThreadManager
	 * so as to provide object specific callback methods so that the Manager
	 * knows when a ThreadObject is finished.
	 */
	public class ThreadListener implements ThreadListenerInterface
	{
		Object m_id;

		public ThreadListener(Object id)
		{
			m_id = id;
		}

		/**
		 * This method is called by the ThreadObject when it
		 * has finished its assigned duty, i.e. has completed processing.
		 */
		public void stop()
		{
			finished(m_id, null);
		}

		/**
		 * This method is called by the ThreadObject when it
		 * has been terminated abnormally due to a ServiceException.
		 * @param e the service exception that describes the error.
		 */
		public void error(ServiceException e)
		{
			finished(m_id, e);
		}
	}

	/**
	 * Add a new BackgroundThreadInterface to the BackgroundThreadManager
	 */
	public String add(BackgroundThreadInterface bgi)
	{
		// Listener and registration come before init, so a thread that finishes at once is still
		// found by finished().
		Long id = new Long(m_nID++);
		ThreadListener tl = new ThreadListener(id);
		bgi.addThreadListener(tl);

		m_htThreads.put(id, bgi);

		bgi.init();
		return id.toString();
	}

	/* contains a list by id and BackgroundThread of BackgroundThreads */
	Hashtable m_htThreads = new Hashtable();

	/* contains a list by id and ServiceException of arror processing BackgroundThreads */
	Hashtable m_htErrors = new Hashtable();

	Hashtable m_htFinished = new Hashtable();

	/**
	 * Mark that a BackgroundThread has completed.
	 *
	 * This moves the BackgroundThread out of the running threads so
	 * its final status can still be retrieved once.
	 *
	 * @param id the thread id for the BackgroundThread to remove.
	 * @param e the exception that ended the thread, or null.
	 */
	public void finished(Object id, ServiceException e)
	{
		// The error is kept even when the id is not running. The entry is moved, not dropped, so
		// one more poll can still report it.
		if (e != null)
		{
			m_htErrors.put(id, e);
		}
		// keep the finished thread so its status can still be retrieved
		Object thread = m_htThreads.remove(id);
		if (thread != null)
		{
			m_htFinished.put(id, thread);
		}
	}

	/**
	 * Obtain a BackgroundThreadInterface for a Thread Id
	 *
	 * @param strThreadID The ThreadID string that will be used to identify the BackgroundThread to retrieve.
	 *
	 * @return the BackgroundThreadInterface for this thread, or null if none is found
	 */
	public BackgroundThreadInterface getBackgroundThread(String strThreadID) throws ServiceException, DataException
	{
		BackgroundThreadInterface bti = null;
		try
		{
			// A non-numeric id skips the in-memory tables and goes straight to SharedObjects.
			Object id = Long.valueOf(strThreadID);

			// lookup in internal hash to see if we have it

			bti = (BackgroundThreadInterface)m_htThreads.get(id);
			if (bti == null)
			{
				// see if we have a BackgroundThreadInterface that threw an exception...

				ServiceException e = (ServiceException)m_htErrors.get(id);
				// The error takes priority and is reported once. The finished entry stays, so the
				// next poll returns it.
				if (e != null)
				{
					// report the error and remove the error from the thread table...

					m_htErrors.remove(id);
					throw e;
				}
				bti = (BackgroundThreadInterface)m_htFinished.remove(id);
				if (bti != null)
				{
					return bti;
				}
			}
		}
		catch(NumberFormatException e)
		{
			// ignore this exception...

		}

		if (bti == null)
		{

			// if it is not there, then look at SharedObjects

			// the "BackgroundThreadResultSets" table lists the names of the
			// tables that describe background threads; search each of them
			// for this threadID

			ResultSet rs = SharedObjects.getTable("BackgroundThreadResultSets");
			// Each row's Name column names a SharedObjects table of thread status rows, checked in
			// order; the first match wins.
			if (rs != null && rs.first())
			{
				do
				{
					String strResultSet = ResultSetUtils.getValue(rs,"Name");
					bti = process(SharedObjects.getTable(strResultSet),strThreadID);
					if (bti != null)
					{
						return bti;
					}
				}while(rs.next());
			}


			DataResultSet drs = SharedObjects.getTable("BackgroundThreads");
			if (drs != null)
			{
				// The BackgroundThreads table maps a ThreadID to a ClassID and Name, which
				// together are the key of the stored object.
				Vector vRow = drs.findRow(ResultSetUtils.getIndexMustExist(drs,"ThreadID"),strThreadID);
				if (vRow != null)
				{
					String strClassID = (String)vRow.elementAt(ResultSetUtils.getIndexMustExist(drs,"ClassID"));
					String strName = (String)vRow.elementAt(ResultSetUtils.getIndexMustExist(drs,"Name"));

					return (BackgroundThreadInterface)SharedObjects.getObject(strClassID,strName);
				}
			}
		}
		return bti;
	}

	public BackgroundThreadInterface process(DataResultSet drs, String strThreadID) throws DataException, ServiceException
	{

		if (drs != null)
		{
			int nIndex = ResultSetUtils.getIndexMustExist(drs,"ThreadID");
			// make sure that we have a thread of this nature, then
			// look up the thread

			// we are not ensuring that the threadID is unique in this table...

			Vector row = drs.findRow(nIndex,strThreadID);
			// The getValue calls below read the current row, which is expected to be the one
			// findRow located. CurrentPosition must parse as an int. An IsFinished that does not
			// convert counts as false.
			if (row != null)
			{
				// build a BackgroundThreadObject for this entry and return it...

				BackgroundThreadInterface bti = new BackgroundThreadObject(drs,
								ResultSetUtils.getValue(drs,"CurrentStep"),
								Integer.valueOf(ResultSetUtils.getValue(drs,"CurrentPosition")).intValue(),
								StringUtils.convertToBool(ResultSetUtils.getValue(drs,"IsFinished"),false),
								ResultSetUtils.getDateValue(drs,"LastUpdated"),
								HelperUtils.getDataBinderFromResultSet(drs),
								SharedObjects.getTable(	ResultSetUtils.getValue(drs,"ResultSet") ) )
				{
					// The thread's row is copied into the binder for the
					// checkSecurityOnBackgroundThread filter, which refuses access by throwing.
					public void checkSecurity(Service service) throws ServiceException, DataException
					{
						DataBinder binder = new DataBinder();
						HelperUtils.fillInLocalFromResultSet(binder,m_drs);
						PluginFilters.filter("checkSecurityOnBackgroundThread",service.getWorkspace(),binder,service);
					}
				};
				return bti;
			}
		}
		return null;
	}

	public static Object idcVersionInfo(Object arg)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 64530 $";
	}

}
