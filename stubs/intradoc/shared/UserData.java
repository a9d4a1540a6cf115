// Host stand-in: a user (name, roles, security group and account privileges, profile topics).
package intradoc.shared;

import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.resource.ResourceUtils;
import intradoc.server.DirectoryLocator;
import intradoc.server.ResourceLoader;
import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Users come from the class path resource /users.txt (stubs/users.txt): blocks with name, roles
 * (comma list), groups and accounts (comma lists of name:bits, bits 1 read, 2 write, 4 delete,
 * 8 admin) and any other attributes. Profile topics are kept per user in
 * "<DataDir>/users/<name>/<topic>.hda".
 */
public class UserData
{
	public String m_name;
	public Vector m_roles = new Vector();
	public Hashtable m_groupPrivileges = new Hashtable();
	public Hashtable m_accountPrivileges = new Hashtable();
	public Properties m_properties = new Properties();
	protected Hashtable m_topics = new Hashtable();

	public UserData()
	{
	}

	public UserData(String name)
	{
		m_name = name;
	}

	/** Reads the user from /users.txt; null when there is no such user. */
	public static UserData loadUser(String name)
	{
		if (name == null)
		{
			return null;
		}
		Vector blocks;
		try
		{
			blocks = ResourceLoader.readResource("/users.txt");
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
		for (int i = 0; i < blocks.size(); i++)
		{
			Vector block = (Vector)blocks.elementAt(i);
			String blockName = ResourceLoader.getValue(block, "name");
			if (blockName == null || !blockName.equalsIgnoreCase(name))
			{
				continue;
			}
			UserData user = new UserData(blockName);
			for (int j = 0; j < block.size(); j++)
			{
				String[] pair = (String[])block.elementAt(j);
				user.m_properties.put(pair[0], pair[1]);
			}
			String roles = ResourceLoader.getValue(block, "roles");
			if (roles != null)
			{
				user.m_roles = ResourceLoader.split(roles, ',');
			}
			parsePrivileges(ResourceLoader.getValue(block, "groups"), user.m_groupPrivileges);
			parsePrivileges(ResourceLoader.getValue(block, "accounts"), user.m_accountPrivileges);
			return user;
		}
		return null;
	}

	protected static void parsePrivileges(String list, Hashtable privileges)
	{
		if (list == null)
		{
			return;
		}
		Vector entries = ResourceLoader.split(list, ',');
		for (int i = 0; i < entries.size(); i++)
		{
			String entry = (String)entries.elementAt(i);
			if (entry.length() == 0)
			{
				continue;
			}
			int colon = entry.lastIndexOf(':');
			int bits = 1;
			String name = entry;
			if (colon > 0)
			{
				name = entry.substring(0, colon).trim();
				try
				{
					bits = Integer.parseInt(entry.substring(colon + 1).trim());
				}
				catch (NumberFormatException e)
				{
					bits = 0;
				}
			}
			privileges.put(name.toLowerCase(), new Integer(bits));
		}
	}

	public boolean hasRole(String role)
	{
		for (int i = 0; i < m_roles.size(); i++)
		{
			if (((String)m_roles.elementAt(i)).equalsIgnoreCase(role))
			{
				return true;
			}
		}
		return false;
	}

	public int getGroupPrivilege(String group)
	{
		if (group == null)
		{
			return 0;
		}
		Integer bits = (Integer)m_groupPrivileges.get(group.trim().toLowerCase());
		return bits == null ? 0 : bits.intValue();
	}

	/**
	 * The bits on an account: the entry for the account itself or for the nearest enclosing
	 * account ("prj" covers "prj/a"), or "#all". An empty account needs no account rights.
	 */
	public int getAccountPrivilege(String account)
	{
		if (account == null || account.trim().length() == 0)
		{
			return 15;
		}
		String key = account.trim().toLowerCase();
		while (true)
		{
			Integer bits = (Integer)m_accountPrivileges.get(key);
			if (bits != null)
			{
				return bits.intValue();
			}
			int slash = key.lastIndexOf('/');
			if (slash <= 0)
			{
				break;
			}
			key = key.substring(0, slash);
		}
		Integer all = (Integer)m_accountPrivileges.get("#all");
		return all == null ? 0 : all.intValue();
	}

	public String getProperty(String key)
	{
		return m_properties.getProperty(key);
	}

	/** The topic as last loaded or saved for this user; read from its file if not yet loaded; null if it has none. */
	public TopicInfo getTopicInfo(String topic)
		throws DataException
	{
		TopicInfo info = (TopicInfo)m_topics.get(topic);
		if (info == null)
		{
			info = readTopic(topic);
			if (info != null)
			{
				m_topics.put(topic, info);
			}
		}
		return info;
	}

	public void putTopicInfo(TopicInfo info)
	{
		m_topics.put(info.m_name, info);
	}

	/** Directory of this user's topic files, ending in "/". */
	public String getTopicDirectory()
	{
		StringBuffer name = new StringBuffer();
		String user = m_name == null ? "anonymous" : m_name.toLowerCase();
		for (int i = 0; i < user.length(); i++)
		{
			char ch = user.charAt(i);
			name.append(Character.isLetterOrDigit(ch) || ch == '_' || ch == '-' || ch == '.' || ch == '@' ? ch : '_');
		}
		return DirectoryLocator.getDataDirectory() + "users/" + name + "/";
	}

	/** Reads the topic file; null when the user has no such topic. */
	public TopicInfo readTopic(String topic)
		throws DataException
	{
		String dir = getTopicDirectory();
		String file = topic.toLowerCase() + ".hda";
		if (!new File(dir, file).exists())
		{
			return null;
		}
		DataBinder data = new DataBinder();
		try
		{
			ResourceUtils.serializeDataBinder(dir, file, data, false, false);
		}
		catch (Exception e)
		{
			if (e instanceof DataException)
			{
				throw (DataException)e;
			}
			throw new DataException("!csUserTopicReadError," + topic, e);
		}
		return new TopicInfo(topic, data);
	}

	/** Writes the topic to its file and keeps it as this user's current topic. */
	public void saveTopic(TopicInfo info)
		throws DataException
	{
		String dir = getTopicDirectory();
		new File(dir).mkdirs();
		try
		{
			ResourceUtils.serializeDataBinder(dir, info.m_name.toLowerCase() + ".hda", info.m_data, true, false);
		}
		catch (Exception e)
		{
			if (e instanceof DataException)
			{
				throw (DataException)e;
			}
			throw new DataException("!csUserTopicWriteError," + info.m_name, e);
		}
		m_topics.put(info.m_name, info);
	}

	public Enumeration getLoadedTopics()
	{
		return m_topics.keys();
	}
}
