// Host stand-in: reads and edits a user's profile topics, which persist per user under the data directory.
package intradoc.server;

import intradoc.common.ExecutionContext;
import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.ResultSet;
import intradoc.shared.TopicInfo;
import intradoc.shared.UserData;
import java.util.Vector;

/**
 * Topic edits arrive as a request's local data: numTopics and topicString1..n, each
 * "deleteSets:<topic>:<rs>[,<rs>...]" or "updateRows:<topic>:<rs>:<col1>,<col2>...:<count>" whose
 * rows are the locals <col1><j>, <col2><j> for j = 1..count. updateRows replaces the row with the
 * same first-column value, or adds the row.
 */
public class UserProfileEditor
{
	protected UserData m_userData;
	protected ExecutionContext m_cxt;

	public UserProfileEditor(UserData userData, ExecutionContext cxt)
	{
		m_userData = userData;
		m_cxt = cxt;
	}

	/** The user's topic as stored; an empty topic when the user has none yet. */
	public TopicInfo loadTopicInfo(String topic)
		throws ServiceException, DataException
	{
		TopicInfo info = m_userData.readTopic(topic);
		if (info == null)
		{
			info = new TopicInfo(topic, new DataBinder());
		}
		m_userData.putTopicInfo(info);
		return info;
	}

	/** Applies the topic edits held in the binder's local data, saves the changed topics and removes the edits. */
	public void applyTopicEdits(DataBinder binder)
		throws ServiceException, DataException
	{
		String num = binder.getLocal("numTopics");
		if (num == null)
		{
			return;
		}
		int count;
		try
		{
			count = Integer.parseInt(num.trim());
		}
		catch (NumberFormatException e)
		{
			return;
		}
		Vector changed = new Vector();
		for (int i = 1; i <= count; i++)
		{
			String edit = binder.getLocal("topicString" + i);
			if (edit == null)
			{
				continue;
			}
			String[] parts = edit.split(":", -1);
			if (parts.length < 3)
			{
				continue;
			}
			TopicInfo info = findTopic(parts[1], changed);
			if (parts[0].equals("deleteSets"))
			{
				String[] sets = parts[2].split(",");
				for (int j = 0; j < sets.length; j++)
				{
					info.m_data.removeResultSet(sets[j].trim());
				}
			}
			else if (parts[0].equals("updateRows") && parts.length >= 5)
			{
				updateRows(info, binder, parts[2], parts[3].split(","), Integer.parseInt(parts[4].trim()));
			}
		}
		for (int i = 0; i < changed.size(); i++)
		{
			m_userData.saveTopic((TopicInfo)changed.elementAt(i));
		}
		for (int i = 1; i <= count; i++)
		{
			binder.removeLocal("topicString" + i);
		}
		binder.removeLocal("numTopics");
	}

	protected TopicInfo findTopic(String topic, Vector changed)
		throws ServiceException, DataException
	{
		for (int i = 0; i < changed.size(); i++)
		{
			TopicInfo info = (TopicInfo)changed.elementAt(i);
			if (info.m_name.equals(topic))
			{
				return info;
			}
		}
		TopicInfo info = loadTopicInfo(topic);
		changed.addElement(info);
		return info;
	}

	protected void updateRows(TopicInfo info, DataBinder binder, String rsName, String[] columns, int rows)
		throws DataException
	{
		for (int c = 0; c < columns.length; c++)
		{
			columns[c] = columns[c].trim();
		}
		DataResultSet drs = null;
		ResultSet rs = info.m_data.getResultSet(rsName);
		if (rs instanceof DataResultSet)
		{
			drs = (DataResultSet)rs;
		}
		else
		{
			if (rs != null)
			{
				drs = new DataResultSet();
				drs.copy(rs);
			}
			else
			{
				drs = new DataResultSet(columns);
			}
			info.m_data.addResultSet(rsName, drs);
		}
		for (int j = 1; j <= rows; j++)
		{
			Vector row = new Vector();
			for (int c = 0; c < drs.getNumFields(); c++)
			{
				String name = drs.getFieldName(c);
				String value = null;
				for (int k = 0; k < columns.length; k++)
				{
					if (columns[k].equalsIgnoreCase(name))
					{
						value = binder.getLocal(columns[k] + j);
					}
				}
				row.addElement(value == null ? "" : value);
			}
			String key = (String)row.elementAt(0);
			boolean replaced = false;
			for (int r = 0; r < drs.getNumRows(); r++)
			{
				Vector old = drs.getRowValues(r);
				if (key.equals(old.elementAt(0)))
				{
					drs.setRowValues(row, r);
					replaced = true;
					break;
				}
			}
			if (!replaced)
			{
				drs.addRow(row);
			}
		}
	}
}
