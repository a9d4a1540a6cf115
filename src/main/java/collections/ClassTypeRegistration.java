package collections;

/**
 * Base class of every folder (CollectionStructure). It adds no state: folder objects keep the
 * identity equals and hashCode of Object, since they serve as Hashtable keys of the per-user
 * folder caches and verifyUnique tells two folder objects apart by their hash codes.
 */
public class ClassTypeRegistration
{
	/**
	 * Adds nothing, so subclasses keep Object's identity equals and hashCode.
	 */
	public ClassTypeRegistration()
	{
	}
}
