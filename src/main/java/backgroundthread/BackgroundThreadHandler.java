package backgroundthread;

import collections.HelperHandler;
import helper.HelperService;
import helper.HelperUtils;

import intradoc.common.LocaleUtils;
import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.ResultSet;
import intradoc.data.ResultSetUtils;
import intradoc.server.Service;
import intradoc.server.ServiceData;
import intradoc.server.ServiceManager;
import intradoc.shared.SharedObjects;

import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

/**
 * A Handler to manage Background Threads
 */

public class BackgroundThreadHandler extends HelperHandler
{
	/**
	 * One lock shared by every handler instance, so concurrent requests cannot each create and
	 * store their own manager.
	 */
	static Object m_btm = new Object();

	/**
	 * Get the status of the BackgroundThread for the threadID in the binder
	 *
	 * The binder will be populated with a result set containing the steps of
	 * this background thread as well as the current step and position of the
	 * thread.
	 */
	public void getBackgroundThreadStatus() throws ServiceException, DataException
	{
		BackgroundThreadManager btm = getBackgroundThreadManager();

		String strThreadID = m_binder.getActiveValue("threadID");

		// This may throw the saved ServiceException of a thread that failed. A finished thread is
		// handed back only once, so a later poll for the same id ends in
		// csBackgroundThreadNoThread.
		BackgroundThreadInterface bti = btm.getBackgroundThread(strThreadID);
		if (bti == null)
		{
			String msg = LocaleUtils.encodeMessage("csBackgroundThreadNoThread",strThreadID);
			throw new ServiceException(msg);
		}

		// Access is checked before any status data goes into the binder, so a refused caller gets
		// nothing back.
		bti.checkSecurity(m_service);

		m_binder.addResultSet("STEPS",bti.getSteps());

		// The current step is read only while the thread is running. Once finished, only
		// isFinished is set.
		if (!bti.isFinished())
		{
			BackgroundThreadInterface.Step step = bti.getCurrentStep();
			m_binder.putLocal("currentStep",step.getName());
			m_binder.putLocal("currentPosition",String.valueOf(step.getPosition()));

			Date lastUpdate = bti.getLastUpdate();
			if (lastUpdate != null)
				m_binder.putLocalDate("lastUpdate",lastUpdate);
		}
		else
			m_binder.putLocal("isFinished","1");
		m_binder.merge(bti.getDataBinder());
	}

	/**
	 * Obtain the BackgroundThreadManager from the SharedObjects, creating it if needed
	 */
	public BackgroundThreadManager getBackgroundThreadManager()
	{
		// Get-or-create must be atomic; without the lock two callers could each put a different
		// manager under the same key.
		synchronized(m_btm)
		{
			BackgroundThreadManager btm = (BackgroundThreadManager)SharedObjects.getObject("BackgroundThread","manager");
			if (btm == null)
			{
				btm = new BackgroundThreadManager();
				SharedObjects.putObject("BackgroundThread","manager",btm);
			}
			return btm;
		}
	}

	/**
	 * do the requested service in a background thread
	 */
	public void doServiceInBackground() throws ServiceException, DataException
	{
		// Parameter 0 names the service to run. An optional parameter 1 names a cached object to
		// use as that service's binder.
		String strService = m_currentAction.getParamAt(0);

		// create a binder

		DataBinder db = null;

		if (m_currentAction.getNumParams() > 1)
		{
			// if we have more than one param, then get cached object
			// to use as the DataBinder for this service...

			db = (DataBinder)m_service.getCachedObject(m_currentAction.getParamAt(1));
		}
		else
		{
			// there was only one param, so just clone binder
			// if we are running on a later version of idc, then
			// there is a helper method to do this...

			try
			{
				// Probe by reflection. A DataBinder without this method throws
				// NoSuchMethodException, which leads to the manual copy below.
				DataBinder.class.getMethod("createShallowCopyCloneResultSets");

				db = m_binder.createShallowCopyCloneResultSets();
			}
			catch (NoSuchMethodException e)
			{
				// there was no method in DataBinder to do this,
				// so just do this the manual way....

				db = new DataBinder();
				// Cloned so that locals the background service sets do not appear in this
				// request's binder.
				db.setLocalData((Properties)m_binder.getLocalData().clone());
				Enumeration en = m_binder.getResultSetList();
				while (en.hasMoreElements())
				{
					// Each result set is copied into its own DataResultSet rather than shared with
					// this request.
					DataResultSet drs = new DataResultSet();
					String strResultSet = (String)en.nextElement();
					ResultSet rs = m_binder.getResultSet(strResultSet);
					drs.copy(rs);

					db.addResultSet(strResultSet,drs);
				}
			}

		}

		// get a threadID for this service

		Object threadID = getBackgroundThreadManager().getNextThreadID();

		// place the threadID in the binder being passed to the service

		db.putLocal("threadID",threadID.toString());

		// place the threadID in our current binder

		m_binder.putLocal("threadID",threadID.toString());

		// obtain the service
		ServiceData serviceData = ServiceManager.getService(strService);

		// create a service of the proper type

		Service service = ServiceManager.createService(serviceData.m_classID,m_service.getWorkspace(),
														null,db,serviceData);

		// set the userdata

		service.setUserData(m_service.getUserData());

		// fill the service
		service.createHandlersForService();

		service.initDelegatedObjects();

		// copy all the cached objects to the new service

		if (m_service instanceof HelperService)
		{
			// Cached objects are passed on by reference. The entry under IncomingConnection is the
			// one key not carried over.
			Iterator it = ((HelperService)m_service).getCachedObjects().keySet().iterator();
			while(it.hasNext())
			{
				String key = (String)it.next();
				Object value = m_service.getCachedObject(key);
				if (!key.equals("IncomingConnection"))
					service.setCachedObject(key,value);
			}
		}

		// register it under its threadID, so that a poll finds it while it runs and once it is done

		final BackgroundThreadManager btm = getBackgroundThreadManager();
		// Registered before the thread starts, so a poll right after this request returns finds
		// the id. The service name serves as the step name, and the position stays 0.
		btm.m_htThreads.put(threadID,btm.new BackgroundThreadObject(null,strService,0,false,null,db,null)
		{
			public boolean isFinished()
			{
				// The entry counts as finished once finished() has moved it out of m_htThreads.
				// containsValue scans every entry.
				return !btm.m_htThreads.containsValue(this);
			}

			// the service's data, without its request name and outcome: the manager reports its error once
			public DataBinder getDataBinder()
			{
				// A fresh binder on each call, so removing keys never touches the live binder the
				// service is writing to.
				DataBinder binder = new DataBinder();
				binder.merge(m_binder);
				binder.removeLocal("IdcService");
				binder.removeLocal("StatusCode");
				binder.removeLocal("StatusMessage");
				return binder;
			}
		});

		// cause it to be run in a background thread

		Thread thread = new ThreadObject(service,threadID)
		{
			public void run()
			{
				// Either way the entry moves from running to finished. A ServiceException is also
				// stored, so the next poll rethrows it once.
				try
				{
					((Service)getObject()).doRequest();
					getBackgroundThreadManager().finished(m_threadID,null);
				}
				catch(ServiceException e)
				{
					// save the service exception in background thread manager

					e.printStackTrace();
					getBackgroundThreadManager().finished(m_threadID,e);
				}
			}
		};

		// run the thread.

		thread.start();
	}


	/**
	 * Increment the current position of a background thread
	 *
	 * A "Position" is really just a thread specific value that
	 * is used by the UI to display where a background thread
	 * is in the current step. This method increments the current
	 * "Position" by one.
	 */

	public static void positionAdvance(String strBackgroundName) throws DataException
	{
		// A missing table is silently ignored. The current row must have CurrentPosition as an
		// integer string, or Integer.valueOf throws NumberFormatException.
		DataResultSet drs = SharedObjects.getTable(strBackgroundName);
		if (drs != null)
		{
			Vector vRow = drs.getCurrentRowValues();
			int nIndex = ResultSetUtils.getIndexMustExist(drs,"CurrentPosition");
			int nPos = Integer.valueOf((String)vRow.elementAt(nIndex));
			vRow.setElementAt(String.valueOf(nPos+1),nIndex);

			nIndex = ResultSetUtils.getIndexMustExist(drs,"LastUpdated");
			vRow.setElementAt(LocaleUtils.formatODBC(new Date()),nIndex);

			// The row was changed in place; the table is stored again under the same name.
			SharedObjects.putTable(strBackgroundName,drs);
		}

	}

	/**
	 * Sets the value of a field in the current row of a given background thread.
	 * <p>This method will not do anything if the given result set does not exist.</p>
	 * @param strBackgroundName the name of the background thread.
	 * @param strField the name of the field in the result set.
	 * @param strValue the value to place into the field.
	 * @throws DataException if there is a problem with the data.
	 */
	public static void setField(String strBackgroundName, String strField, String strValue) throws DataException
	{
		DataResultSet drs = SharedObjects.getTable(strBackgroundName);
		if (drs != null)
		{
			// Unlike the other helpers, this one does not call putTable. The change lives only in
			// the DataResultSet object already held in SharedObjects.
			Vector vRow = drs.getCurrentRowValues();
			int nIndex = ResultSetUtils.getIndexMustExist(drs,strField);
			vRow.setElementAt(strValue,nIndex);
		}

	}

	/**
	 * Mark a given background thread as finished
	 *
	 * Complete a thread by setting its "finished" flag to true.
	 *
	 */
	public static void finished(String strBackgroundName) throws DataException
	{
		DataResultSet drs = SharedObjects.getTable(strBackgroundName);
		if (drs != null)
		{
			Vector vRow = drs.getCurrentRowValues();
			int nIndex = ResultSetUtils.getIndexMustExist(drs,"IsFinished");
			vRow.setElementAt("1",nIndex);

			// The table named in the ResultSet column holds the steps. The High read below comes
			// from whatever row HelperUtils.find leaves current, which is expected to be the row
			// named by CurrentStep.
			DataResultSet stepsrs = SharedObjects.getTable(ResultSetUtils.getValue(drs,"ResultSet"));

			Properties p = new Properties();
			p.put("Name",ResultSetUtils.getValue(drs,"CurrentStep"));
			HelperUtils.find(stepsrs,p);
			String strHigh = ResultSetUtils.getValue(stepsrs,"High");

			// Position jumps to the end of the current step. For a step with Low 0 and High 10,
			// CurrentPosition becomes "10".
			vRow.setElementAt(strHigh,ResultSetUtils.getIndexMustExist(drs,"CurrentPosition"));

			SharedObjects.putTable(strBackgroundName,drs);
		}

	}

	/**
	 * Signal that a given background step has completed.
	 *
	 * Complete a step of the passed in background thread by moving to the
	 * next step and setting the "position"
	 * to the low value for that step as listed in the steps results set.
	 *
	 */
	public static void stepCompleted(String strBackgroundName) throws DataException
	{
		DataResultSet drs = SharedObjects.getTable(strBackgroundName);
		if (drs != null)
		{
			Vector vRow = drs.getCurrentRowValues();
			int nStepIndex = ResultSetUtils.getIndexMustExist(drs,"CurrentStep");
			String strStep = (String)vRow.elementAt(nStepIndex);

			int nPositionIndex = ResultSetUtils.getIndexMustExist(drs,"CurrentPosition");

			DataResultSet stepsrs = SharedObjects.getTable(ResultSetUtils.getValue(drs,"ResultSet"));

			Properties p = new Properties();
			p.put("Name",strStep);
			HelperUtils.find(stepsrs,p);
			// Steps are taken in row order. If the finished step is the last row, next() is false
			// and nothing is changed; IsFinished is not set here. For steps A(0..5) and B(5..10),
			// completing A gives CurrentStep B and position 5.
			if (stepsrs.next())
			{
				vRow.setElementAt(ResultSetUtils.getValue(stepsrs,"Name"),nStepIndex);
				vRow.setElementAt(ResultSetUtils.getValue(stepsrs,"Low"),nPositionIndex);

				SharedObjects.putTable(strBackgroundName,drs);
			}
		}

	}


	/**
	 * Create a new test background thread.
	 *
	 * This test thread starts itself and publishes its progress through
	 * the "MyThreadTest" and "MyThreadResultSet" tables in the SharedObjects.
	 */
	public void startTestThread2() throws DataException
	{
		// "pause" is seconds per step and "steps" is the step count. A missing or non-numeric
		// value throws NumberFormatException.
		int nPause = Integer.valueOf(m_binder.getActiveValue("pause"));
		int nSteps = Integer.valueOf(m_binder.getActiveValue("steps"));

		// Owned: it starts itself and publishes its own tables. It is not registered with the
		// manager, so it has no thread id.
		new PausedBackgroundThread(nSteps,nPause,true);
	}


	public class PausedBackgroundThread extends Thread implements BackgroundThreadInterface
	{
		int m_nCurrentStep = 0;
		int m_nCurrentPosition = 0;
		int m_nSteps;
		int m_nPaused;
		boolean m_bOwned;
		DataResultSet m_drs;

		public boolean m_bIsFinished = false;

		public PausedBackgroundThread(int nSteps, int nPaused, boolean bOwned)
		{
			m_nSteps = nSteps;
			m_nPaused = nPaused;
			m_bOwned = bOwned;

			// Each row follows m_backgroundThreadStepFields: Name, Description, Low, High. For
			// steps=3 and pause=5, this gives rows "Step 0".."Step 2", each spanning 0..5.
			m_drs = new DataResultSet(BackgroundThreadManager.m_backgroundThreadStepFields);
			// build faked steps

			for(int i=0;i < nSteps;i++)
			{
				Vector vRow = new Vector();
				vRow.add("Step " + i);
				vRow.add("This is step " + i);
				vRow.add(new Integer(0));
				vRow.add(new Integer(nPaused));
				m_drs.addRow(vRow);
			}

			// Only owned threads start here. Unowned ones are started by init() from
			// BackgroundThreadManager.add, and starting twice would throw
			// IllegalThreadStateException.
			if (bOwned)
			{
				start();

				SharedObjects.putTable("MyThreadResultSet",m_drs);

				// Values are in m_backgroundThreadFields order. CurrentStep is empty until the
				// first tick.
				DataResultSet drs = new DataResultSet(BackgroundThreadManager.m_backgroundThreadFields);
				Vector vList = new Vector();
				vList.add("MyThread");
				vList.add("");
				vList.add("0");
				vList.add("MyThreadResultSet");
				vList.add("0");
				vList.add(LocaleUtils.formatODBC(new Date()));
				drs.addRow(vList);
				SharedObjects.putTable("MyThreadTest",drs);
			}
		}

		public DataBinder getDataBinder()
		{
			return null;
		}

		// listener notified when this thread has finished

		ThreadListenerInterface m_tl = null;

		/**
		 * Only the most recent listener is kept.
		 */
		public void addThreadListener(ThreadListenerInterface tl)
		{
			m_tl = tl;
		}


		public ResultSet getSteps()
		{
			return m_drs;
		}

		public Step getCurrentStep()
		{
			// The values are read when asked for, not captured when the step is created.
			Step step = new Step()
			{
				public String getName()
				{
					return "Step " + m_nCurrentStep;
				}
				public int getPosition()
				{
					return m_nCurrentPosition;
				}
			};
			return step;
		}

		/**
		 * Synchronized because wait() needs this object's monitor; without it,
		 * IllegalMonitorStateException is thrown.
		 */
		public synchronized void run()
		{
			try
			{
				for(m_nCurrentStep=0;m_nCurrentStep < m_nSteps;m_nCurrentStep++)
				{
					long startTime = System.currentTimeMillis();
					// Each step runs for pause seconds. With pause 5, the loop ends after 5000 ms.
					while((System.currentTimeMillis() - startTime) < m_nPaused*1000)
					{
						try
						{
							// Used as a one-second sleep, since nothing calls notify on this
							// thread.
							wait(1000);
						}
						catch(InterruptedException e)
						{
							// ignore any interrupted exceptions
						}
						// Whole seconds elapsed in this step: 2500 ms gives 2.
						m_nCurrentPosition = (int)((System.currentTimeMillis() - startTime)/1000);
						if (m_bOwned)
						{
							// A new one-row table replaces MyThreadTest on every tick.
							DataResultSet drs = new DataResultSet(BackgroundThreadManager.m_backgroundThreadFields);
							Vector vList = new Vector();
							vList.add("MyThread");
							vList.add("Step " + m_nCurrentStep);
							vList.add(String.valueOf(m_nCurrentPosition));
							vList.add("MyThreadResultSet");
							vList.add("0");
							vList.add(LocaleUtils.formatODBC(new Date()));
							drs.addRow(vList);
							SharedObjects.putTable("MyThreadTest",drs);
						}
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				// Set before the listener is told, so the thread already reports finished when the
				// manager moves it.
				m_bIsFinished = true;
				if (m_bOwned)
				{
					DataResultSet drs = new DataResultSet(BackgroundThreadManager.m_backgroundThreadFields);
					Vector vList = new Vector();
					vList.add("MyThread");
					// After the loop, m_nCurrentStep equals m_nSteps, so with steps=3 the final
					// row names "Step 3".
					vList.add("Step " + m_nCurrentStep);
					vList.add(String.valueOf(m_nCurrentPosition));
					vList.add("MyThreadResultSet");
					vList.add(m_bIsFinished ? "1": "0");
					vList.add(LocaleUtils.formatODBC(new Date()));
					drs.addRow(vList);
					SharedObjects.putTable("MyThreadTest",drs);
				}
				// notify that we are finished
				if (m_tl != null)
				{
					m_tl.stop();
				}
			}

		}

		public boolean isFinished()
		{
			return m_bIsFinished;
		}

		public void checkSecurity(Service service)
		{

		}

		public void init()
		{
			start();
		}

		public Date getLastUpdate()
		{
			return null;
		}
	}

	/**
	 * Create a test background thread.
	 *
	 * The thread is added to the BackgroundThreadManager, which starts it,
	 * and its thread id is placed in the binder.
	 */
	public void startTestThread() throws DataException
	{
		int nPause = Integer.valueOf(m_binder.getActiveValue("pause"));
		int nSteps = Integer.valueOf(m_binder.getActiveValue("steps"));

		PausedBackgroundThread pbt = new PausedBackgroundThread(nSteps,nPause,false);

		m_binder.putLocal("threadID",getBackgroundThreadManager().add(pbt));
	}

	public static Object idcVersionInfo(Object arg)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 64530 $";
	}


	/*
	 * A thread object used by doServiceInBackground() that carries the
	 * service to run and its thread id.
	 */
	public class ThreadObject extends Thread
	{
		Object m_obj;
		Object m_threadID;

		/**
		 * The thread is named after its thread id.
		 */
		public ThreadObject(Object obj, Object threadID)
		{
			super(threadID.toString());
			m_obj = obj;
			m_threadID = threadID;
		}

		public Object getObject()
		{
			return m_obj;
		}
	}

} // end of class
