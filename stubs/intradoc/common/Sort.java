// Host stand-in: sorting of object arrays with an IdcComparator.
package intradoc.common;

public class Sort
{
	/**
	 * Sorts the elements from start to end (both inclusive) in place. A plain stable merge sort:
	 * it never checks the comparator for consistency, so an inconsistent one only gives an odd order.
	 */
	public static void sort(Object[] list, int start, int end, IdcComparator cmp)
	{
		if (list == null || end <= start)
		{
			return;
		}
		Object[] tmp = new Object[end - start + 1];
		mergeSort(list, tmp, start, end, cmp);
	}

	protected static void mergeSort(Object[] list, Object[] tmp, int start, int end, IdcComparator cmp)
	{
		if (end <= start)
		{
			return;
		}
		int mid = (start + end) / 2;
		mergeSort(list, tmp, start, mid, cmp);
		mergeSort(list, tmp, mid + 1, end, cmp);
		int i = start;
		int j = mid + 1;
		int k = 0;
		while (i <= mid && j <= end)
		{
			if (cmp.compare(list[j], list[i]) < 0)
			{
				tmp[k++] = list[j++];
			}
			else
			{
				tmp[k++] = list[i++];
			}
		}
		while (i <= mid)
		{
			tmp[k++] = list[i++];
		}
		while (j <= end)
		{
			tmp[k++] = list[j++];
		}
		System.arraycopy(tmp, 0, list, start, k);
	}
}
