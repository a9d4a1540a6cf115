// Host stand-in: the storage of document profiles; here the columns of the profile list.
package intradoc.server;

public class DocProfileStorage
{
	/** The columns of the shared DocumentProfiles table. */
	public static final String[] DOCPROFILE_COLUMNS = { "dpName", "dpDescription", "dpTriggerValue" };
}
