// Host stand-in: the comparator used by Sort.
package intradoc.common;

public interface IdcComparator
{
	public int compare(Object obj1, Object obj2);
}
