// Host stand-in: the data of a request (local values, result sets, environment) and its text form.
package intradoc.data;

import intradoc.common.IdcDateFormat;
import intradoc.common.LocaleResources;
import intradoc.common.LocaleUtils;
import intradoc.common.ParseStringException;
import intradoc.shared.SharedObjects;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * A value is looked up in the local data, then in the current row of the result sets (in the
 * order they were added), then in the environment. A binder made with no environment reads
 * through to the shared environment (SharedObjects) but keeps its own settings apart.
 *
 * Text form (send / receive), UTF-8 or the encoding named: lines
 *   [local]                      followed by key=value lines
 *   [resultset NAME]             followed by fields=, types=, then one row= line per row
 * where the cells of fields/types/row lines are separated by tabs. In keys, values and cells a
 * backslash escapes: \\ \n \r \t \= \[ . Lines starting with # are comments.
 */
public class DataBinder
{
	protected Properties m_localData = new Properties();
	protected Hashtable m_resultSets = new Hashtable();
	/** Result set names in the order they were added. */
	protected Vector m_resultSetNames = new Vector();
	protected Properties m_environment;
	protected Map m_fieldTypes = new HashMap();
	protected Vector m_tempFiles = new Vector();

	/** The format dates in this binder's values are read and written in. */
	public IdcDateFormat m_blDateFormat = LocaleResources.m_defaultFormat;
	/** The user's date format. */
	public IdcDateFormat m_localeDateFormat = LocaleResources.m_defaultFormat;
	public boolean m_checkLocalLocalization = false;
	public boolean m_determinedDataDateFormat = false;
	/** True when the request comes from a Java client rather than a browser. */
	public boolean m_isJava = false;
	public String m_contentType;

	protected static String m_tempDir;
	protected static long m_fileCounter = System.currentTimeMillis();

	public DataBinder()
	{
		Properties shared = SharedObjects.getEnvironment();
		m_environment = shared == null ? new Properties() : new Properties(shared);
	}

	public DataBinder(Properties env)
	{
		m_environment = env == null ? new Properties() : env;
	}

	// ----- local data -----

	public Properties getLocalData()
	{
		return m_localData;
	}

	/** Replaces the whole local data table. */
	public void setLocalData(Properties props)
	{
		m_localData = props == null ? new Properties() : props;
	}

	public String getLocal(String key)
	{
		if (key == null)
		{
			return null;
		}
		Object value = m_localData.get(key);
		if (value == null)
		{
			return m_localData.getProperty(key);
		}
		return value.toString();
	}

	/** Sets a local value; a null value removes it. */
	public void putLocal(String key, String value)
	{
		if (value == null)
		{
			m_localData.remove(key);
		}
		else
		{
			m_localData.put(key, value);
		}
	}

	public void putLocalDate(String key, Date date)
	{
		putLocal(key, date == null ? "" : m_blDateFormat.format(date));
	}

	public Object removeLocal(String key)
	{
		return m_localData.remove(key);
	}

	// ----- lookups -----

	/** Local, then the current row of the result sets, then the environment; null when none has it. */
	public String getAllowMissing(String key)
	{
		String value = getLocal(key);
		if (value != null)
		{
			return value;
		}
		value = getResultSetValue(key);
		if (value != null)
		{
			return value;
		}
		return getEnvironmentValue(key);
	}

	/** As getAllowMissing, but throws when no source has the value. */
	public String get(String key)
		throws DataException
	{
		String value = getAllowMissing(key);
		if (value == null)
		{
			throw new DataException(LocaleUtils.encodeMessage("csDataBinderValueMissing", null, key));
		}
		return value;
	}

	public String getActiveAllowMissing(String key)
	{
		return getAllowMissing(key);
	}

	public String getActiveValue(String key)
		throws DataException
	{
		return get(key);
	}

	public String getActiveValueSearchAll(String key)
		throws DataException
	{
		return get(key);
	}

	/** The value from the first result set that has the field and a current row. */
	protected String getResultSetValue(String key)
	{
		if (key == null)
		{
			return null;
		}
		for (int i = 0; i < m_resultSetNames.size(); i++)
		{
			ResultSet rs = (ResultSet)m_resultSets.get(m_resultSetNames.elementAt(i));
			if (rs == null || !rs.isRowPresent())
			{
				continue;
			}
			FieldInfo fi = new FieldInfo();
			if (rs.getFieldInfo(key, fi) && fi.m_index >= 0)
			{
				return rs.getStringValue(fi.m_index);
			}
		}
		return null;
	}

	// ----- result sets -----

	public ResultSet getResultSet(String name)
	{
		if (name == null)
		{
			return null;
		}
		return (ResultSet)m_resultSets.get(name);
	}

	/** Adds (or replaces) a result set; the one it replaces, or null. */
	public ResultSet addResultSet(String name, ResultSet rs)
	{
		if (rs == null)
		{
			return removeResultSet(name);
		}
		ResultSet old = (ResultSet)m_resultSets.put(name, rs);
		if (old == null)
		{
			m_resultSetNames.addElement(name);
		}
		return old;
	}

	public ResultSet removeResultSet(String name)
	{
		ResultSet old = (ResultSet)m_resultSets.remove(name);
		m_resultSetNames.removeElement(name);
		return old;
	}

	/** The names of the result sets, in the order they were added. */
	public Enumeration getResultSetList()
	{
		return ((Vector)m_resultSetNames.clone()).elements();
	}

	// ----- environment -----

	public Properties getEnvironment()
	{
		return m_environment;
	}

	public void setEnvironment(Properties env)
	{
		m_environment = env == null ? new Properties() : env;
	}

	public String getEnvironmentValue(String key)
	{
		if (key == null)
		{
			return null;
		}
		return m_environment.getProperty(key);
	}

	public void setEnvironmentValue(String key, String value)
	{
		if (value == null)
		{
			m_environment.remove(key);
		}
		else
		{
			m_environment.put(key, value);
		}
	}

	// ----- field types -----

	/** Records the type of a local field ("date", "int", ...). */
	public void setFieldType(String name, String type)
	{
		m_fieldTypes.put(name, type);
	}

	public void setFieldTypes(Map types)
	{
		m_fieldTypes = types == null ? new HashMap() : types;
	}

	public String getFieldType(String name)
	{
		return (String)m_fieldTypes.get(name);
	}

	public Map getFieldTypes()
	{
		return m_fieldTypes;
	}

	// ----- copies -----

	/** Adds the other binder's local values, result sets and field types (replacing same names). */
	public void merge(DataBinder binder)
	{
		if (binder == null)
		{
			return;
		}
		for (Enumeration e = binder.m_localData.keys(); e.hasMoreElements();)
		{
			Object key = e.nextElement();
			m_localData.put(key, binder.m_localData.get(key));
		}
		for (Enumeration e = binder.getResultSetList(); e.hasMoreElements();)
		{
			String name = (String)e.nextElement();
			addResultSet(name, binder.getResultSet(name));
		}
		m_fieldTypes.putAll(binder.m_fieldTypes);
	}

	protected void copyState(DataBinder from)
	{
		m_blDateFormat = from.m_blDateFormat;
		m_localeDateFormat = from.m_localeDateFormat;
		m_checkLocalLocalization = from.m_checkLocalLocalization;
		m_determinedDataDateFormat = from.m_determinedDataDateFormat;
		m_isJava = from.m_isJava;
		m_contentType = from.m_contentType;
	}

	/** A binder sharing this one's local data, result sets, environment, field types and temp files. */
	public DataBinder createShallowCopy()
	{
		DataBinder db = new DataBinder(m_environment);
		db.m_localData = m_localData;
		db.m_resultSets = m_resultSets;
		db.m_resultSetNames = m_resultSetNames;
		db.m_fieldTypes = m_fieldTypes;
		db.m_tempFiles = m_tempFiles;
		db.copyState(this);
		return db;
	}

	/**
	 * A binder with copies of this one's local data and result sets (each copied into a new
	 * DataResultSet), sharing the environment; changes to either do not show in the other.
	 */
	public DataBinder createShallowCopyCloneResultSets()
	{
		DataBinder db = new DataBinder(m_environment);
		db.m_localData = (Properties)m_localData.clone();
		for (int i = 0; i < m_resultSetNames.size(); i++)
		{
			String name = (String)m_resultSetNames.elementAt(i);
			DataResultSet drs = new DataResultSet();
			drs.copy((ResultSet)m_resultSets.get(name));
			db.addResultSet(name, drs);
		}
		db.m_fieldTypes = new HashMap(m_fieldTypes);
		db.copyState(this);
		return db;
	}

	/** Takes a copy of the other binder's local data and its date and locale settings. */
	public void copyLocalDataStateClone(DataBinder binder)
	{
		m_localData = (Properties)binder.m_localData.clone();
		m_fieldTypes = new HashMap(binder.m_fieldTypes);
		copyState(binder);
	}

	/**
	 * Rewrites the date fields of a DataResultSet from its own date format into this binder's
	 * (m_blDateFormat), which becomes the set's format. Other result sets are left as they are.
	 */
	public void attemptRawSynchronizeLocale(ResultSet rs)
	{
		if (!(rs instanceof DataResultSet) || m_blDateFormat == null)
		{
			return;
		}
		DataResultSet drs = (DataResultSet)rs;
		IdcDateFormat from = drs.getDateFormat();
		if (from != null && from.equals(m_blDateFormat))
		{
			return;
		}
		convertDates(drs, m_blDateFormat);
	}

	/** Rewrites every date field of the set in the given format, which becomes the set's format. */
	public static void convertDates(DataResultSet drs, IdcDateFormat to)
	{
		int numFields = drs.getNumFields();
		for (int i = 0; i < numFields; i++)
		{
			FieldInfo fi = new FieldInfo();
			drs.getIndexFieldInfo(i, fi);
			if (fi.m_type != FieldInfo.DATE)
			{
				continue;
			}
			for (int r = 0; r < drs.getNumRows(); r++)
			{
				Vector row = drs.getRowValues(r);
				Object cell = row.elementAt(i);
				Date d = null;
				if (cell instanceof Date)
				{
					d = (Date)cell;
				}
				else if (cell != null && cell.toString().length() > 0)
				{
					try
					{
						d = drs.getDateFormat().parseDate(cell.toString(), null, null);
					}
					catch (ParseStringException e)
					{
						d = null;
					}
				}
				if (d != null)
				{
					row.setElementAt(to.format(d), i);
				}
			}
		}
		drs.setDateFormat(to);
	}

	// ----- temporary files -----

	/** The directory for temporary files, ending in a slash; created when missing. */
	public static synchronized String getTemporaryDirectory()
	{
		if (m_tempDir == null)
		{
			String dir = intradoc.shared.SharedObjects.getEnvironmentValue("DataDir");
			dir = dir == null ? new File(System.getProperty("java.io.tmpdir"), "standin-temp").getPath() : dir + "/temp";
			setTemporaryDirectory(dir);
		}
		new File(m_tempDir).mkdirs();
		return m_tempDir;
	}

	public static synchronized void setTemporaryDirectory(String dir)
	{
		String d = dir.replace('\\', '/');
		if (!d.endsWith("/"))
		{
			d = d + "/";
		}
		m_tempDir = d;
	}

	/** A number not handed out before (in this or an earlier run), for naming temporary files. */
	public static synchronized long getNextFileCounter()
	{
		return ++m_fileCounter;
	}

	/** Registers a file to be deleted when the request is done (see cleanUpTempFiles). */
	public void addTempFile(String path)
	{
		if (path != null)
		{
			m_tempFiles.addElement(path);
		}
	}

	public Vector getTempFiles()
	{
		return m_tempFiles;
	}

	/** Deletes the registered temporary files. */
	public void cleanUpTempFiles()
	{
		for (int i = 0; i < m_tempFiles.size(); i++)
		{
			new File((String)m_tempFiles.elementAt(i)).delete();
		}
		m_tempFiles.removeAllElements();
	}

	// ----- text form -----

	public void send(Writer w)
		throws IOException
	{
		sendWithEncoding(w, "UTF-8");
	}

	/** Writes the local data and every result set in the text form (the writer sets the encoding). */
	public void sendWithEncoding(Writer w, String encoding)
		throws IOException
	{
		// This stub writes its own bracketed text form. The host's DataBinder writes @Properties
		// LocalData and @ResultSet blocks instead, so text from one is not read by the other.
		w.write("# binder text form" + (encoding == null ? "" : ", " + encoding) + "\n");
		w.write("[local]\n");
		for (Enumeration e = m_localData.keys(); e.hasMoreElements();)
		{
			Object key = e.nextElement();
			Object value = m_localData.get(key);
			w.write(escape(key.toString()) + "=" + escape(value == null ? "" : value.toString()) + "\n");
		}
		for (int i = 0; i < m_resultSetNames.size(); i++)
		{
			String name = (String)m_resultSetNames.elementAt(i);
			ResultSet rs = (ResultSet)m_resultSets.get(name);
			DataResultSet drs;
			if (rs instanceof DataResultSet)
			{
				drs = (DataResultSet)rs;
			}
			else
			{
				drs = new DataResultSet();
				drs.copy(rs);
			}
			w.write("[resultset " + escape(name) + "]\n");
			StringBuffer names = new StringBuffer();
			StringBuffer types = new StringBuffer();
			int num = drs.getNumFields();
			for (int f = 0; f < num; f++)
			{
				FieldInfo fi = new FieldInfo();
				drs.getIndexFieldInfo(f, fi);
				names.append(f > 0 ? "\t" : "").append(escape(fi.m_name));
				types.append(f > 0 ? "\t" : "").append(fi.m_type);
			}
			w.write("fields=" + names + "\n");
			w.write("types=" + types + "\n");
			for (int r = 0; r < drs.getNumRows(); r++)
			{
				Vector row = drs.getRowValues(r);
				StringBuffer line = new StringBuffer("row=");
				for (int f = 0; f < num; f++)
				{
					Object cell = f < row.size() ? row.elementAt(f) : null;
					String text = cell == null ? "" : (cell instanceof Date
						? drs.getDateFormat().format((Date)cell) : cell.toString());
					line.append(f > 0 ? "\t" : "").append(escape(text));
				}
				w.write(line + "\n");
			}
		}
		w.write("[end]\n");
		w.flush();
	}

	/** Reads the text form: its local values are put in, its result sets added (replacing same names). */
	public void receive(BufferedReader reader)
		throws IOException, DataException
	{
		String section = null;
		DataResultSet drs = null;
		String rsName = null;
		String line;
		int lineNo = 0;
		while ((line = reader.readLine()) != null)
		{
			lineNo++;
			if (line.length() == 0 || line.startsWith("#"))
			{
				continue;
			}
			if (line.startsWith("["))
			{
				if (!line.endsWith("]"))
				{
					throw new DataException(LocaleUtils.encodeMessage("csBinderBadLine", null, "" + lineNo, line));
				}
				String head = line.substring(1, line.length() - 1);
				if (head.equals("end"))
				{
					break;
				}
				if (head.equals("local"))
				{
					section = "local";
				}
				else if (head.startsWith("resultset "))
				{
					section = "resultset";
					rsName = unescape(head.substring("resultset ".length()));
					drs = new DataResultSet();
					addResultSet(rsName, drs);
				}
				else
				{
					section = null;
				}
				continue;
			}
			int eq = indexOfUnescaped(line, '=');
			if (eq < 0 || section == null)
			{
				throw new DataException(LocaleUtils.encodeMessage("csBinderBadLine", null, "" + lineNo, line));
			}
			String key = unescape(line.substring(0, eq));
			String value = line.substring(eq + 1);
			if (section.equals("local"))
			{
				m_localData.put(key, unescape(value));
			}
			else if (key.equals("fields"))
			{
				Vector names = splitCells(value);
				Vector infos = new Vector();
				for (int i = 0; i < names.size(); i++)
				{
					FieldInfo fi = new FieldInfo();
					fi.m_name = (String)names.elementAt(i);
					infos.addElement(fi);
				}
				if (value.length() > 0)
				{
					drs.mergeFieldsWithFlags(infos, 0);
				}
			}
			else if (key.equals("types"))
			{
				Vector types = splitCells(value);
				for (int i = 0; i < types.size() && i < drs.getNumFields(); i++)
				{
					try
					{
						((FieldInfo)drs.m_fieldList.elementAt(i)).m_type = Integer.parseInt((String)types.elementAt(i));
					}
					catch (NumberFormatException e)
					{
						// keeps the string type
					}
				}
				drs.rebuildMapping();
			}
			else if (key.equals("row"))
			{
				Vector cells = splitCells(value);
				while (cells.size() > drs.getNumFields())
				{
					cells.removeElementAt(cells.size() - 1);
				}
				drs.addRow(cells);
			}
		}
		if (drs != null)
		{
			drs.first();
		}
	}

	protected static Vector splitCells(String str)
	{
		Vector cells = new Vector();
		StringBuffer cur = new StringBuffer();
		for (int i = 0; i < str.length(); i++)
		{
			char ch = str.charAt(i);
			if (ch == '\\' && i + 1 < str.length())
			{
				cur.append(ch).append(str.charAt(i + 1));
				i++;
			}
			else if (ch == '\t')
			{
				cells.addElement(unescape(cur.toString()));
				cur.setLength(0);
			}
			else
			{
				cur.append(ch);
			}
		}
		cells.addElement(unescape(cur.toString()));
		return cells;
	}

	protected static int indexOfUnescaped(String str, char target)
	{
		for (int i = 0; i < str.length(); i++)
		{
			char ch = str.charAt(i);
			if (ch == '\\')
			{
				i++;
			}
			else if (ch == target)
			{
				return i;
			}
		}
		return -1;
	}

	public static String escape(String str)
	{
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < str.length(); i++)
		{
			char ch = str.charAt(i);
			switch (ch)
			{
				case '\\':
					buf.append("\\\\");
					break;
				case '\n':
					buf.append("\\n");
					break;
				case '\r':
					buf.append("\\r");
					break;
				case '\t':
					buf.append("\\t");
					break;
				case '=':
					buf.append("\\=");
					break;
				case '[':
					buf.append("\\[");
					break;
				default:
					buf.append(ch);
			}
		}
		return buf.toString();
	}

	public static String unescape(String str)
	{
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < str.length(); i++)
		{
			char ch = str.charAt(i);
			if (ch == '\\' && i + 1 < str.length())
			{
				i++;
				ch = str.charAt(i);
				switch (ch)
				{
					case 'n':
						buf.append('\n');
						break;
					case 'r':
						buf.append('\r');
						break;
					case 't':
						buf.append('\t');
						break;
					default:
						buf.append(ch);
				}
			}
			else
			{
				buf.append(ch);
			}
		}
		return buf.toString();
	}

	public String toString()
	{
		return "DataBinder local=" + m_localData + " resultsets=" + m_resultSetNames;
	}
}
