/*
 * Passes named events between processes through plain files under the app data directory's events/
 * folder, one subfolder per event name. Each subfolder has an events file of rows
 * "id,sendTime,values…", an id file with the last id given out, a listenerN file per registered
 * client, a readuptoN file with the last id that client handled, and an events_lock file guarding
 * writes. sendEvent adds a row under the lock, trims rows every other client has read, and writes
 * the file back. A daemon thread checks every 30 seconds whether each listened-to events file
 * changed and passes unread rows to the local callbacks. Callbacks always run after the locks are
 * released.
 */
package collections;

import intradoc.common.StringUtils;
import intradoc.server.DirectoryLocator;

import java.io.CharConversionException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
* Manages events on a single JVM, across JVMs and across machines
* using simple text files.
*/

public class EventManager
{

	/**
	 * Root folder, ending in "/", computed once by getEventsDir.
	 */
	static String     m_dir          = null;
	/**
	 * Event name to its Vector of EventCallbacks; also the monitor held while events are read and
	 * dispatch lists are built.
	 */
	static Hashtable  m_hListenEvents = new Hashtable();
	/**
	 * Event name to this process's listener number, as chosen by getUniqueID.
	 */
	static Hashtable  m_hID          = new Hashtable();
	/**
	 * Event name to the highest event id this process has already delivered.
	 */
	static Hashtable  m_hPos         = new Hashtable();
	static Runnable   m_bg           = null;
	/**
	 * Starts true; the polling loop ends when it finds this set after a sleep.
	 */
	static boolean    m_bExit        = true;
	static Thread     m_thread       = null;
	/**
	 * Event name to the events file's last seen modification time, used by changed.
	 */
	static Hashtable  m_hLastModified = new Hashtable();

	public static void startMonitoring()
	{
		// Cleared before the alive check so a thread that is still running keeps looping instead
		// of ending at its next wake.
		m_bExit = false;
		if ( m_thread != null && m_thread.isAlive() )
		{
			return;
		}
		m_bg = new Runnable()
               {
                       public void run()
                       {
                               while ( !m_bExit )
                               {
                                       try
                                       {
                                               // A 30-second poll; an interrupt just starts the
                                               // cycle early.
                                               Thread.sleep(30000);
                                       }
                                       catch ( InterruptedException e )
                                       {
                                       }
										Vector procList = new Vector();
                                       synchronized ( m_hListenEvents )
                                       {
                                               // Each event name's pending list is gathered, so
                                               // every name's callbacks run in this cycle.
                                               for ( Enumeration e = m_hListenEvents.keys(); e.hasMoreElements(); )
                                               {
                                                       String strKey = (String)e.nextElement();
                                                       Vector v = processList(strKey);
                                                       if ( v != null )
                                                               procList.addAll(v);
                                               }
                                       }
										// Run outside the lock so a slow or re-entrant callback
										// does not hold up senders or other listeners.
										execute(procList);
                               }
                       }
               };

		m_thread = new Thread(m_bg);
		m_thread.setName("EventManager");
		// Daemon, so the poller never keeps the JVM running on its own.
		m_thread.setDaemon(true);
		m_thread.start();
	}

	/*
	* Gets a list of pending events and people who need to know
	* about those events.
	*/

	public static Vector processList( String strKey )
	{
		// Returns null when the events file is missing, unchanged since the last check, or empty;
		// otherwise one Vector of CallbackEventPairs per unread row. changed records the new time,
		// so a second call without a new write returns null.
		Vector procList = null;
		if ( changed(strKey) )
		{
			Vector list = getEvents(strKey);
			if ( list != null && list.size() > 0 )
			{
				procList = processEvents(strKey, list);
			}
		}
		return procList;
	}
	public static void update( String str )
	{
		Vector procList = null;
		synchronized ( m_hListenEvents )
		{
			// Checks one name right away instead of waiting for the next poll; callbacks then run
			// outside the lock.
			procList = processList(str);
		}
		execute(procList);
	}

	public static long getCurID( String strEvent )
	{
		// With no id file, falls back to this process's stored position, or 0; non-numeric content
		// gives 0 and a read error gives -1.
		File f = new File(getEventDir(strEvent) + "/id");
		if ( !f.exists() )
		{
			Long L = (Long)m_hPos.get(strEvent);

			if ( L != null )
			{
				return L.longValue();
			}
			return 0;
		}
		String strFileContent = null;
		try 
		{
			FileReader fr = new FileReader(f);
			strFileContent = getString(fr).trim();
			try
			{
				long id = Long.valueOf(strFileContent).longValue();
				return id;
			}
			catch ( NumberFormatException ne )
			{
			}
			return 0;
		} 
		catch (IOException e)
		{
			e.printStackTrace();
			return -1;
		}
		catch (NumberFormatException ne )
		{
			System.out.println("Read in " + strFileContent);
			FileReader fr = null;

			try
			{
				Thread.sleep(1000);
			}
			catch ( Exception e2 )
			{
			}
			try
			{
				fr = new FileReader(f);
			}
			catch ( Exception e3 )
			{
			}
			System.out.println("After wait " + getString( fr ) );
			throw ne;
		}
	}

	/*
	* Gets the next ID and stores it.
	*/

	public static long getNextID(String strEvent)
	{
		// Read-increment-write is not atomic by itself; sendEvent calls it while holding the lock
		// file. Example: id file holds 41, so 42 is written and returned; with no id file and no
		// position, 1 is returned.
		long nID = getCurID( strEvent ) + 1;
		File f = new File(getEventDir(strEvent) + "/id");
		try
		{
			FileWriter fw = new FileWriter(f);
			fw.write( String.valueOf(nID) );
			fw.close();
		}
		catch ( IOException e )
		{
			e.printStackTrace();
		}
		return nID;
	}
	/**
	 * Set after the events and id files were cleared for lack of other clients, so the clearing
	 * runs once until another client shows up.
	 */
	static boolean m_eventsRemoved = false;

	public static void sendEvent(String strName, Event ev)
	{
		sendEvent( strName, ev, true );
	}
	/**
	 * Serializes sends within this process; lock order is this, then the lock file, then
	 * m_hListenEvents.
	 */
	protected static int m_sendEventSync[] = { 0 };
	public static void sendEvent(String strName, Event ev, boolean bNotify)
	{
		synchronized ( m_sendEventSync )
		{
			Vector procList = null;
			lockFile(strName);
			synchronized ( m_hListenEvents )
			{

				try
				{
					int numclients = getNumberOfClientsExceptSelf(strName);

					long nID = -1;

					// With no other clients the row keeps id -1 and nothing is written to disk.
					if ( numclients != 0 )
						nID = getNextID(strName);

					// Row layout shared with createRow and processEvent: id, send time in
					// milliseconds, then the event's values.
					Vector newRow = new Vector();
					newRow.addElement( new Long(nID) );
					newRow.addElement( new Long(System.currentTimeMillis()) );

					for ( int i = 0; i < ev.size(); i++ )
					{
						 String strValue = (String)ev.elementAt(i);
						 newRow.addElement( strValue );
					}

					long readupto = -1;
					if ( numclients != 0 )
						readupto = getClientsReadUpToExceptSelf(strName);

					Vector list = getEvents(strName);

					if ( list.size() > 100 )
						verifyListeners( strName, list );

					// Always inspects the first row, so only a leading run of rows below readupto
					// is dropped, or every row when readupto is -1. Example: ids 5, 6, 7 with
					// readupto 7 leaves only 7.
					for ( int i = list.size(); i > 0; i-- )
					{
						Vector row = (Vector)list.elementAt(0);
 
 						if ( ((Long)row.elementAt(0)).longValue() < readupto || readupto == -1 )
						{
							list.removeElement(row);
						}
					}
 
					// With bNotify the row is dispatched to this process's own callbacks; without
					// it the row is stored after dispatch and the position moves to its id, so
					// this process skips its own event.
					if ( bNotify )
						list.addElement( newRow );
					procList = processEvents(strName, list);

					if ( !bNotify )
					{
						setCurrentPosition(strName, ((Long)newRow.elementAt(0)).longValue() );
						list.addElement( newRow );
					}

					if ( numclients != 0 )
					{
						setEvents(strName, list);
						m_eventsRemoved = false;
					}

					else if ( !m_eventsRemoved )
					{
						File f = new File(getEventDir(strName) + "/events");
						if ( f.exists() )
						{
							boolean bSuc = f.delete();

							if ( !bSuc )
							{
								FileWriter fw = new FileWriter(f);
								fw.write("");
								fw.close();
							}
						}

						f = new File( getEventDir(strName) + "/id");
						if ( f.exists() )
						{
							boolean bSuc = f.delete();
							if ( !bSuc )
							{
								FileWriter fw = new FileWriter(f);
								fw.write("0");
								fw.close();
							}
						}
						m_eventsRemoved = true;
					}
				}
				catch ( Exception e )
				{
					e.printStackTrace();
				}

				finally
				{
					// Released even when any step fails; callbacks run only after this.
					unlockFile(strName);
				}
			}
			execute(procList);
		}
	}

	/**
	 * Linear search by id (element 0); null when no row has that id.
	 */
	public static Vector getRowAt( Vector v, long nVal )
	{
		for ( int i = 0; i < v.size(); i++ )
		{
			Vector row = (Vector)v.elementAt(i);
			if ( ((Long)row.elementAt(0)).longValue() == nVal )
			{
				return row;
			}
		}

		return null;
	}

	/**
	 * Recreates this process's listener file if it is gone, for instance after another process's
	 * verifyListeners removed it as stalled.
	 */
	public static void verifyListening( String strName )
	{
		int id = getUniqueID(strName);
		File f = new File( getEventDir(strName) + "/listener" + id );
		if ( !f.exists() )
		{
			createListenerFile( strName, id);
		}
	}

	public static void verifyListeners( String strName, Vector list )
	{
		// The list must be non-empty; sendEvent calls this only with more than 100 rows.
		Vector lastrow = (Vector)list.elementAt(list.size()-1);
		long nNewest= ((Long)lastrow.elementAt(1)).longValue();
		Vector v = getActiveClientsExceptSelf(strName);
		for ( int i = 0; i < v.size(); i++ )
		{
			int id = ((Integer)v.elementAt(i)).intValue();

			File f = new File( getEventDir(strName) + "/readupto" + id );
			// A client without a readable readupto file keeps 0, which matches a row only if one
			// has id 0; otherwise it is treated as stalled.
			long nCur = 0;
			if ( f.exists() )
			{
				FileReader fr = null; 

				try
				{
					fr = new FileReader(f);
				}
				catch ( Exception e )
				{
					e.printStackTrace();
				}

				String strCur = getString(fr).trim();
				try
				{
					nCur = Long.valueOf(strCur).longValue();
				}
				catch ( NumberFormatException ne )
				{
				}
			}

			Vector v2 = getRowAt(list, nCur);
			long dif = 0;
			if ( v2 != null )
			{
				long nLast = ((Long)v2.elementAt(1)).longValue();
				dif = nNewest - nLast;
			}

			// stalled by 5 minutes
			if ( dif > 1000*60*5 || v2 == null )
			{
				System.out.println("Stalled " + dif/1000);
				File listen = new File( getEventDir(strName) + "/listener" + id );
				listen.delete();
			}
		}
	}

	public static void addListener( String strName, EventCallback ec )
	{
		synchronized ( m_hListenEvents )
		{
			Vector v = (Vector)m_hListenEvents.get(strName);
			if ( v == null )
			{
				v = new Vector();
				m_hListenEvents.put( strName, v);
			}
			v.addElement(ec);
			// Sets up the folder, listener id, readupto file and start position before the poller
			// can see this name.
			beginListening( strName, ec );
		}
		startMonitoring();
	}

	public static void removeListener( String strName, EventCallback ec )
	{
		synchronized ( m_hListenEvents )
		{
			Vector v = (Vector)m_hListenEvents.get(strName);
			if ( v == null )
			{
				return;
			}

			// endListening removes the callback again, which is then a no-op, and frees the
			// listener id when it was the last callback.
			v.removeElement(ec);
			endListening( strName, ec );
			// The poller is stopped only when no event name has callbacks left.
			if ( m_hListenEvents.size() == 0 )
			{
				m_bExit = true;
			}
		}
	}

	public static long getCurrentPosition(String strName )
	{
		// Not listening to this name gives 0.
		Long L = (Long)m_hPos.get(strName);
		if ( L == null )
			return 0;

		long nVal = getCurID(strName);
		// If the id file holds a lower value than the stored position, as after the files were
		// reset, the position drops to it. Example: position 50 and id file 3 gives 3, so ids 4
		// and up get delivered again.
		if ( nVal < L.longValue() )
		{
			setCurrentPosition(strName, nVal);
			return nVal;
		}
		return L.longValue();
	}

	protected static int m_posSync[] = { 0 };
	public static void setCurrentPosition(String strName, long pos)
	{
		synchronized ( m_posSync )
		{
			// -1 marks an unsaved row, so it never becomes the position.
			if ( pos == -1 )
				return;

			m_hPos.put(strName, new Long(pos));

			// Other processes read this file to decide which rows can be trimmed.
			File f = new File(getEventDir(strName) + "/readupto" + getUniqueID(strName) );
			try
			{
				FileWriter fw = new FileWriter(f);
				fw.write( String.valueOf(pos) );
				fw.close();
			}
			catch ( IOException e )
			{
				e.printStackTrace();
			}
		}
	}

	public static void execute( Vector events )
	{
		// Takes the Vector-of-Vectors of CallbackEventPairs built by processEvents; null is
		// allowed.
		if ( events == null )
			return;

		for ( int i = 0; i < events.size(); i++ )
		{
			Vector set = (Vector)events.elementAt(i);
			for ( int j = 0; j < set.size(); j++ )
			{
				CallbackEventPair cep = (CallbackEventPair)set.elementAt(j);
				cep.send();
			}
		}
	}

	public static Vector processEvents( String strName, Vector list )
	{
		Vector events = new Vector();

		// Delivers each row whose id beats the running maximum, so rows must be in ascending id
		// order. Example: position 5, ids 4, 6, 7 delivers 6 and 7 and saves 7.
		long nCur = getCurrentPosition(strName);
		long newCur = nCur;
		for ( int i = 0; i < list.size(); i++ )
		{
			Vector row = (Vector)list.elementAt(i);
			long nPos = ((Long)row.elementAt(0)).longValue();

			// Rows with id -1 always pass and reset the running maximum to -1, after which a
			// position of -1 is not saved.
			if ( newCur < nPos || nPos == -1 )
			{
				events.addElement(processEvent(strName, row));
				newCur = nPos;
			}
		}
		if ( nCur != newCur && newCur != -1)
		{
			setCurrentPosition(strName, newCur);
		}
		return events;
	}

	public static class CallbackEventPair
	{
		/**
		 * Pairs a callback with its event so dispatch can wait until locks are released.
		 */
		EventCallback m_ec;
		Event m_e;

		public CallbackEventPair( EventCallback ec, Event e )
		{
			m_ec = ec;
			m_e = e;
		}

		public void send()
		{
			m_ec.onEvent(m_e);
		}
	}

	/*
	* This will return a set of listeners and events
	* that need to be notified.
	*/

	public static Vector processEvent(String strName, Vector row)
	{
		Vector events = new Vector();

		// Skips the id and send time; one Event object is shared by all callbacks of the name.
		Event e = new Event( strName );


		for ( int i = 2; i < row.size(); i++ )
		{
			e.addElement( row.elementAt(i) );
		}


		// A name this process sends but does not listen to has no callbacks here.
		Vector list = (Vector)m_hListenEvents.get(strName);
		for ( int i = 0; list != null && i < list.size(); i++ )
		{
			EventCallback ec = (EventCallback)list.elementAt(i);
			events.addElement( new CallbackEventPair(ec,e) );
		}

		return events;
	}

	public static File getLockFile( String strName )
	{
		String strFile = getEventDir(strName) + "/events" + "_lock";
		File file = new File( strFile );

		return file;
	}

	protected static int m_lockFileSync[] = { 0 };
	public static void lockFile( String strName )
	{
		File file = getLockFile( strName );

		synchronized ( m_lockFileSync )
		{
			// Waits in 100 ms steps while the lock file exists. After 30 s with an unchanged
			// modification time the file is deleted as stale; a changed time restarts the 30 s
			// wait.
			long last = file.lastModified();
			long started = System.currentTimeMillis();
			while ( file.exists() )
			{
				if ( System.currentTimeMillis() - started > 1000*30 )
				{
					long now = file.lastModified();
					if ( now != last )
					{
						last = now;
						started = System.currentTimeMillis();
						continue;
					}
					file.delete();
					continue;
				}

				try
				{
					m_lockFileSync.wait(100);
				}
				catch ( InterruptedException e )
				{
				}
			}
		}

		try
		{
			// The file is created after the wait and registered for removal at JVM exit.
			FileWriter fw = new FileWriter(file);
			fw.write("0");
			fw.close();
			deleteOnExit(file);
		}
		catch ( IOException e )
		{
			e.printStackTrace();
		}
	}

	public static void unlockFile( String strName )
	{
		File file = getLockFile( strName );
		file.delete();
	}

	/**
	 * Rewrites the whole file, one serialized row per line.
	 */
	public static void setEvents( String strName, Vector list )
	{
		StringBuffer events = new StringBuffer();

		for ( int i = 0; i < list.size(); i++ )
		{
			events.append( createRow((Vector)list.elementAt(i)) );
			events.append("\n");
		}

		try
		{
			File file = new File( getEventDir(strName) + "/events");
			FileWriter fw = new FileWriter(file);
			fw.write( events.toString() );
			fw.close();
		}
		catch ( IOException e )
		{
			e.printStackTrace();
		}
	}

	public static boolean changed( String strName )
	{
		File file = new File( getEventDir(strName) + "/events");

		Long L = (Long)m_hLastModified.get(strName);
		long lastmodified = file.lastModified();

		// True only when the file exists and its time differs from the last one seen, including
		// the first check of a name; the new time is recorded.
		if (    file.exists() && 
			( L == null ||
			  lastmodified != L.longValue()
			) 
		   )
		{
			m_hLastModified.put(strName, new Long(lastmodified));
			return true;
		}

		return false;
	}



	public static Vector getEvents(String strName )
	{
		// Makes sure this process's listener file exists before reading.
		verifyListening(strName);

		Vector v = new Vector();

		File file = new File( getEventDir(strName) + "/events");

		if ( file.exists() )
		{
			FileReader fr = null;
			try
			{
				fr = new FileReader(file);
			}
			catch ( FileNotFoundException e )
			{
				e.printStackTrace();
			}

			String strContent = getString(fr);
			Vector rows = StringUtils.parseArray(strContent, '\n', '\n');
			for ( int i = 0; i < rows.size(); i++ )
			{
				Vector row = null;
				try
				{
					// Empty lines and lines without a comma become null and are skipped; malformed
					// rows are logged and skipped.
					row = createRow((String)rows.elementAt(i));
				}
				catch ( BadRow e )
				{
					System.out.println("Bad row " + i);
				}
				catch ( Exception e )
				{
					System.out.println("Ignoring row " + i);
				}

				if ( row != null )
					v.addElement(row);
			}
		}
		return v;
	}

	/**
	 * Id and send time are written as they are and values are URL-encoded, so commas and newlines
	 * cannot break the format. Example: [3, 1000, "a,b"] becomes "3,1000,a%2Cb".
	 */
	public static String createRow( Vector row )
	{
		StringBuffer buff = new StringBuffer();
		buff.append( String.valueOf(row.elementAt(0)) );
		buff.append( getSeparator() + String.valueOf(row.elementAt(1)) );

		for ( int i = 2; i < row.size(); i++ )
		{
			buff.append( getSeparator() + encode((String)row.elementAt(i)) );
		}
		return buff.toString();
	}

	public static class BadRow extends Exception
	{
	}

	public static Vector createRow( String strRow ) throws BadRow
	{
		// Empty lines or lines without a separator give null rather than an error.
		if ( strRow.length() == 0 || (strRow.indexOf( getSeparator() ) == -1) )
			return null;

		Vector v = new Vector();

		Vector eles = StringUtils.parseArray( strRow, getSeparator(), getSeparator() );

		if ( eles.size() == 1 )
			throw new BadRow();

		try
		{
			// Non-numeric id or send time throws BadRow.
			v.addElement( Long.valueOf((String)eles.elementAt(0)) );
			v.addElement( Long.valueOf((String)eles.elementAt(1)) );
		}
		catch ( Exception e )
		{
			throw new BadRow();
		}

		for ( int i = 2; i < eles.size(); i++ )
		{
			try
			{
				// A value whose decoding throws is left out; a null result from decode is kept as
				// null.
				v.addElement( decode((String)eles.elementAt(i)) );
			}
			catch ( Exception e )
			{
				e.printStackTrace();
			}
		}

		return v;
	}

	public static int getNumberOfClientsExceptSelf(String strName)
	{
		return getActiveClientsExceptSelf(strName).size();
	}

	/**
	 * Smallest readupto among other clients; clients with no file or non-numeric content are
	 * ignored, and -1 means none counted. Example: files holding 12, 9 and one missing give 9.
	 */
	public static long getClientsReadUpToExceptSelf(String strName)
	{
		long nLowest = -1;
		Vector v = getActiveClientsExceptSelf(strName);
		for ( int i = 0; i < v.size(); i++ )
		{
			int id = ((Integer)v.elementAt(i)).intValue();
			File file = new File(getEventDir(strName) + "/readupto" + id);
			long nCur = 0;
			if ( file.exists() )
			{
				FileReader fr = null;
				try
				{
					fr = new FileReader(file);
				}
				catch ( Exception e )
				{
					e.printStackTrace();
				}

				try
				{
					nCur = Long.valueOf(getString(fr).trim()).longValue();
					if ( nLowest == -1 || nCur < nLowest )
					{
						nLowest = nCur;
					}
				}
				catch ( NumberFormatException ne )
				{
				}
			}
		}

		return nLowest;
	}

	public static class FileNameFilterAdaptor implements FilenameFilter
	{
		/**
		 * Accepts every name; serves as the base for the listener-name filter.
		 */
		public boolean accept( File dir, String name )
		{
			return true;
		}
	}

	public static Vector getActiveClientsExceptSelf(String strName)
	{
		// May create this process's own listener file on first use, which is then excluded.
		int selfid = getUniqueID(strName);

		Vector vClients = new Vector();
		File file = new File(getEventDir(strName) );
		if ( file.exists() )
		{
			String strList[] = file.list( new FileNameFilterAdaptor()
									 {
										 public boolean accept(File dir, String name)
										 {
											 return name.startsWith("listener");
										 }
									 }
								   );

			for ( int i = 0; i < strList.length; i++ )
			{
				String strListener = strList[i];
				// The number after the 8-character "listener" prefix, e.g. "listener3" gives 3.
				int id = Integer.valueOf(strListener.substring(8)).intValue();

				if ( id == selfid )
					continue;

				vClients.addElement( new Integer(id) );
			}
		}
		return vClients;
	}

	public static String getEventsDir()
	{
		if ( m_dir != null )
			return m_dir;

		// Computed and the folder created once per process.
		m_dir =  DirectoryLocator.getAppDataDirectory() + "events/";

		File file = new File(m_dir);
		if ( !file.exists() )
		{
			file.mkdir();
		}

		return m_dir;
	}

	public static String getEventDir( String strName )
	{
		// The name is appended directly to the root, which already ends in "/".
		return getEventsDir() + strName;
	}

	/**
	 * Absolute paths already registered, so each path is registered with deleteOnExit once.
	 */
	static Vector m_deletedFiles = new Vector();

	static void deleteOnExit( File file )
	{
		if ( m_deletedFiles.contains( file.getAbsolutePath() ) )
			return;

		m_deletedFiles.add( file.getAbsolutePath() );

		Class c[] =  new Class[0];

		try
		{
			// Looks up File.deleteOnExit by reflection; any failure is ignored.
			Method m = file.getClass().getMethod("deleteOnExit", c);
			Object o[] = new Object[0];
			if ( m != null )
			{
				m.invoke(file, o);
			}
		}
		catch ( Exception e )
		{
		}
	}


	/*
	* Gets the client ID.
	*/

	static int getUniqueID( String strName )
	{
		// Cached per name; otherwise tries 1, 2, 3… and claims the first number with no listener
		// file. Example: listener1 and listener2 exist, so 3 is taken.
		Integer I = (Integer)m_hID.get(strName);
		if ( I != null )
		{
			return I.intValue();
		}

		boolean bFound = false;
		int i = 0;
		while ( !bFound )
		{
			i++;
			bFound = createListenerFile(strName, i);
		}

		m_hID.put( strName, new Integer(i) );
		return i;
	}

	
	static boolean createListenerFile( String strName, int id )
	{
		// Returns true when the file was absent, even if writing it then failed.
		File file = new File(getEventDir(strName)+ "/listener" + id );
		if ( !file.exists() )
		{
			FileWriter fw = null;

			try
			{
				fw = new FileWriter( file );
				fw.write( "0" );
				fw.close();
				deleteOnExit( file );
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			return true;
		}
		return false;
	}

	static void releaseID( String strName, int id )
	{

		File file = new File(getEventDir(strName)+ "/listener" + id );
		file.delete();
	}


	/**
	 * End listening to a specified event
	 */

	synchronized public static void endListening( String strName, EventCallback ec )
	{
		// Synchronized on the class; removeListener calls it while holding m_hListenEvents.
		// Removing the last callback drops the name's cached state and deletes its listener file,
		// leaving the readupto file behind.
		Vector v = (Vector)m_hListenEvents.get(strName);
		if ( v != null )
		{
			v.removeElement(ec);
			if ( v.size() == 0 )
			{
				m_hListenEvents.remove(strName);

				Integer I = (Integer)m_hID.get(strName);
				int i = I.intValue();
				releaseID(strName, i);
				m_hID.remove(strName);
				m_hPos.remove(strName);
			}
		}
	}

	/**
	 * Start listening to a specified event
	 */

	synchronized public static void beginListening( String strName, EventCallback ec )
	{
		// Writes the current id to this client's readupto file; the first listener of the name
		// also takes it as its position, so only later events are delivered. Example: id file
		// holds 20, so delivery starts at 21.
		File file = new File(getEventDir(strName));
		if ( !file.exists() )
		{
			file.mkdir();
		}

		int id = getUniqueID(strName);
		long nCur = getCurID(strName);

		File fileread = new File(getEventDir(strName) + "/readupto" + id );
		try
		{
			FileWriter fw = new FileWriter(fileread);
			fw.write( String.valueOf(nCur) );
			fw.close();
		}
		catch ( IOException e )
		{
			e.printStackTrace();
		}
		// The first listener of the name starts this process's position there too.
		if ( m_hPos.get(strName) == null )
			m_hPos.put( strName, new Long(nCur) );
	}

	public static String getString( Reader r )
	{
		// Reads to the end in 255-char chunks and closes the reader; on an IO error the text read
		// so far is returned.
		StringBuffer str = new StringBuffer();
		char ch[] = new char[255];

		try
		{
			int i = 0;
			do
			{
				i = r.read(ch);
				if ( i != -1 )
				{
					str.append(ch, 0, i);
				}
			} while ( i != -1 );
			r.close();
		}
		catch ( IOException e )
		{
			e.printStackTrace();
		}
		return str.toString();
	}

	public static String encode( String str )
	{
		// Form encoding with the platform default charset; spaces become "+".
		return URLEncoder.encode(str);
	}

	public static String decode( String str )
	{
		try
		{
			// Returns null when the text cannot be decoded.
			return StringUtils.decodeHttpHeaderStyle(str);
		}
		catch ( CharConversionException e )
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	* Returns the separator that is used when saving the events
	*/
	public static char getSeparator()
	{
		return ',';
	}

    public static Object idcVersionInfo(Object id)
    {
		return "releaseInfo=dev,releaseRevision=$Rev: 60641 $";
    }
}
