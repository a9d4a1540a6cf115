// Host stand-in: a service definition read from a service resource.
package intradoc.server;

import java.util.Vector;

public class ServiceData
{
	public String m_name;
	public String m_classID = "Service";
	public String m_errorMsg;
	/** "admin" when only an administrator may run the service; null for anyone. */
	public String m_access;
	/** The privilege (1 read, 2 write, 4 delete) that checkSecurity asks on an item's group. */
	public int m_accessLevel = 1;
	public Vector m_actions = new Vector();
}
