/*
 * Sorts one long array ascending and mirrors every swap in a second array, keeping each
 * second-array entry paired with its key. sort runs the recursive quicksort over the whole first
 * array, using med3 to pick pivots and swap or vecswap to move pairs.
 */
package test.xes2csv;

public class Arrays {

	public static void sort(long[] toSort, long[] slave) {
		qsort(toSort, slave, 0, toSort.length);
	}

	/**
	 * Returns the index that holds the median of the three values in d.
	 */
	private static int med3(int a, int b, int c, long [] d) {
		return (d[a] < d[b] ? (d[b] < d[c] ? b : d[a] < d[c] ? c : a) : (d[b] > d[c] ? b : d[a] > d[c] ? c : a));
	}

	private static void swap (int i, int j, long[] a, long[] b) {
		long c = a[i];
		a[i] = a[j];
		a[j] = c;
		c = b[i];
		b[i] = b[j];
		b[j] = c;
	}

	private static void vecswap (int i, int j, int n, long[] a, long[] b) {
		for (; n > 0; i++, j++, n--)
			swap (i, j, a, b);
	}

	private static int compare(long a, long b) {
		return a < b ? -1 : a == b ? 0 : 1;
	}

	private static void qsort(long[] array1, long[] array2, int from, int count)
	{ /* Three-way partitioning quicksort that applies every swap to both arrays. */
		// Ranges of seven or fewer elements are insertion-sorted.
		if (count <= 7)  {
			for (int i = from + 1; i < from + count; i++)  {
				for (int j = i; j > from && array1[j-1] > array1[j]; j--) {
					swap (j, j-1, array1, array2);
				}
			}
			return;
		}
		int mid = from + count / 2;
		int lo = from, hi = from + count - 1;
		// Above 40 elements, each pivot candidate is itself a median of three samples count/8
		// apart.
		if (count > 40)  {
			int s = count / 8;
			lo = med3 (lo, lo+s, lo+2*s, array1);
			mid = med3 (mid-s,  mid, mid+s, array1);
			hi = med3 (hi-2*s, hi-s, hi, array1);
		}
		mid = med3 (lo, mid, hi, array1);
		swap (from, mid, array1, array2);

		int a, b, c, d;
		long v;
		int r;
		a = b = from;
		c = d = from + count - 1;
		v = array1[from];

		while (true) {
			int comp;
			// Keys equal to the pivot are parked at both ends, left of a and right of d.
			while (b <= c && (comp = compare(array1[b], v)) <= 0) {
				if (comp == 0)  {
					swap (a, b, array1, array2);
					a++;
				}
				b++;
			}
			while (b <= c && ((comp = compare(array1[c], v)) >= 0)) {
				if (comp == 0) {
					swap (c, d, array1, array2);
					d--;
				}
				c--;
			}
			if (b > c) break;
			swap (b, c, array1, array2);
			b++;
			c--;
		}

		// The parked equal blocks are swapped into the middle, so only the smaller part (b - a
		// long) and the larger part (d - c long) recurse.
		r = Math.min(a - from, b - a);
		vecswap (from, b - r, r, array1, array2);
		r = Math.min(d - c, from + count - d - 1);
		vecswap (b, from + count - r, r, array1, array2);
		r = b - a;
		if (r > 1)
			qsort (array1, array2, from, r);
		r = d - c;
		if (r > 1)
			qsort (array1, array2, from + count - r, r);
	}




}
