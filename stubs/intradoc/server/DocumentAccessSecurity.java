// Host stand-in: entity (per-user and per-alias) access lists on documents and folders.
package intradoc.server;

import intradoc.shared.SharedObjects;
import java.util.Vector;

/**
 * An access list is a comma list of entries "<symbol><name>(<rights>)": the symbol is "&" for a
 * user and "@" for an alias, the rights letters R, W, D, A (1 read, 2 write, 4 delete, 8 admin;
 * no rights given means read). Security groups whose documents use these lists are listed in the
 * environment value SpecialGroups.
 */
public class DocumentAccessSecurity
{
	public DocumentAccessSecurity()
	{
	}

	public boolean isSpecialAuthGroup(String group)
	{
		String groups = SharedObjects.getEnvironmentValue("SpecialGroups");
		if (groups == null || group == null)
		{
			return false;
		}
		Vector list = split(groups);
		for (int i = 0; i < list.size(); i++)
		{
			if (((String)list.elementAt(i)).equalsIgnoreCase(group.trim()))
			{
				return true;
			}
		}
		return false;
	}

	/** The list with the entity symbol ("&" user, "@" alias) put before each entry that lacks one. */
	public String addEntitySymbols(String list, String entityType, boolean isStrict)
	{
		if (list == null)
		{
			return null;
		}
		String symbol = "alias".equalsIgnoreCase(entityType) ? "@" : "&";
		Vector entries = split(list);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < entries.size(); i++)
		{
			String entry = (String)entries.elementAt(i);
			if (entry.length() == 0)
			{
				continue;
			}
			if (sb.length() > 0)
			{
				sb.append(',');
			}
			if (!entry.startsWith("&") && !entry.startsWith("@"))
			{
				sb.append(symbol);
			}
			sb.append(entry);
		}
		return sb.toString();
	}

	/** True when the user's entry in the user list grants every bit of priv. Aliases have no members here. */
	public boolean hasEntityPrivilege(String user, String userList, String aliasList, int priv)
	{
		if (user == null || userList == null)
		{
			return false;
		}
		Vector entries = split(userList);
		for (int i = 0; i < entries.size(); i++)
		{
			String entry = (String)entries.elementAt(i);
			if (entry.startsWith("@"))
			{
				continue;
			}
			if (entry.startsWith("&"))
			{
				entry = entry.substring(1);
			}
			String name = entry;
			int rights = 1;
			int paren = entry.indexOf('(');
			if (paren >= 0)
			{
				name = entry.substring(0, paren);
				rights = parseRights(entry.substring(paren + 1));
			}
			if (name.trim().equalsIgnoreCase(user))
			{
				return (rights & priv) == priv;
			}
		}
		return false;
	}

	protected int parseRights(String rights)
	{
		int bits = 0;
		String r = rights.toUpperCase();
		if (r.indexOf('R') >= 0)
		{
			bits |= 1;
		}
		if (r.indexOf('W') >= 0)
		{
			bits |= 2;
		}
		if (r.indexOf('D') >= 0)
		{
			bits |= 4;
		}
		if (r.indexOf('A') >= 0)
		{
			bits |= 8;
		}
		return bits;
	}

	protected Vector split(String list)
	{
		Vector v = new Vector();
		String[] parts = list.split(",");
		for (int i = 0; i < parts.length; i++)
		{
			String part = parts[i].trim();
			if (part.length() > 0)
			{
				v.addElement(part);
			}
		}
		return v;
	}
}
