// Host stand-in: one user profile topic (a named set of per-user settings held in a DataBinder).
package intradoc.shared;

import intradoc.data.DataBinder;
import intradoc.data.DataResultSet;
import intradoc.data.ResultSet;
import java.util.Enumeration;
import java.util.Properties;

public class TopicInfo
{
	public String m_name;
	public DataBinder m_data;

	public TopicInfo()
	{
		m_data = new DataBinder();
	}

	public TopicInfo(String name, DataBinder data)
	{
		m_name = name;
		m_data = data == null ? new DataBinder() : data;
	}

	/** Makes this topic an independent copy of the other one (its local data and result sets). */
	public void copy(TopicInfo info)
	{
		m_name = info.m_name;
		DataBinder data = new DataBinder();
		if (info.m_data != null)
		{
			data.setLocalData((Properties)info.m_data.getLocalData().clone());
			Enumeration e = info.m_data.getResultSetList();
			while (e.hasMoreElements())
			{
				String name = (String)e.nextElement();
				ResultSet rs = info.m_data.getResultSet(name);
				DataResultSet drs = new DataResultSet();
				drs.copy(rs);
				data.addResultSet(name, drs);
			}
		}
		m_data = data;
	}
}
