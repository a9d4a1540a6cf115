// Host stand-in: role and security group checks for a user.
package intradoc.shared;

public class SecurityUtils
{
	public static final int READ = 1;
	public static final int WRITE = 2;
	public static final int DELETE = 4;
	public static final int ADMIN = 8;

	public static boolean isUserOfRole(UserData user, String role)
	{
		if (user == null || role == null)
		{
			return false;
		}
		return user.hasRole(role);
	}

	/** The privilege bits (1 read, 2 write, 4 delete, 8 admin) the user holds on the security group. */
	public static int determineGroupPrivilege(UserData user, String group)
	{
		if (user == null)
		{
			return 0;
		}
		if (user.hasRole("admin"))
		{
			return READ | WRITE | DELETE | ADMIN;
		}
		return user.getGroupPrivilege(group);
	}

	/** The privilege bits the user holds on the account (an empty account needs no account rights). */
	public static int determineAccountPrivilege(UserData user, String account)
	{
		if (user == null)
		{
			return 0;
		}
		if (user.hasRole("admin"))
		{
			return READ | WRITE | DELETE | ADMIN;
		}
		return user.getAccountPrivilege(account);
	}
}
