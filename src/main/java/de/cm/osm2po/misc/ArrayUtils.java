package de.cm.osm2po.misc;

import java.util.Arrays;
import java.util.List;

public class ArrayUtils {

	private ArrayUtils () { }

	/**
	 * Parses comma separated decimal clazz codes.
	 * @return boolean[256] with index clazz+128, or null for null or blank csv (any clazz).
	 */
	public static boolean[] csvBytesToBooleanArray (String csv) {
		if (null == csv || csv.trim().isEmpty()) return null;
		boolean[] flags = new boolean[256];
		for (String s : csv.split(",")) {
			byte b = (byte) Integer.parseInt(s.trim());
			flags[b + 128] = true;
		}
		return flags;
	}

	/**
	 * Plain concatenation; null arrays are skipped. Never returns null.
	 */
	public static int[] intArrayConcat (int[]... arrays) {
		int n = 0;
		for (int[] a : arrays) if (a != null) n += a.length;
		int[] result = new int[n];
		n = 0;
		for (int[] a : arrays) {
			if (null == a) continue;
			System.arraycopy(a, 0, result, n, a.length);
			n += a.length;
		}
		return result;
	}

	/**
	 * @return a new array with the distinct values, sorted ascending.
	 */
	public static int[] intArrayDistinct (int[] a) {
		int[] sorted = Arrays.copyOf(a, a.length);
		Arrays.sort(sorted);
		int n = 0;
		for (int i = 0; i < sorted.length; ++i) {
			if (0 == n || sorted[i] != sorted[n - 1]) sorted[n++] = sorted[i];
		}
		return Arrays.copyOf(sorted, n);
	}

	public static int[][] intArrayListToArray2D (List<int[]> list) {
		return list.toArray(new int[list.size()][]);
	}

	/**
	 * Removes len elements at index from and inserts them so that they start at index to.
	 * intArrayMove(a, to, from, len) undoes it.
	 */
	public static void intArrayMove (int[] a, int from, int to, int len) {
		int[] block = Arrays.copyOfRange(a, from, from + len);
		if (from < to) {
			System.arraycopy(a, from + len, a, from, to - from);
		} else {
			System.arraycopy(a, to, a, to + len, from - to);
		}
		System.arraycopy(block, 0, a, to, len);
	}

	/**
	 * Reverses the elements from..to, both inclusive.
	 */
	public static void intArrayReverse (int[] a, int from, int to) {
		for (; from < to; ++from, --to) intArraySwap(a, from, to);
	}

	public static void intArraySwap (int[] a, int i, int j) {
		int t = a[i];
		a[i] = a[j];
		a[j] = t;
	}

	public static String[] stringArrayConcat (String[] a, String[] b) {
		String[] result = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}

}
