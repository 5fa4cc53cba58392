/*
 * Pins the behaviour of ArrayUtils with small worked inputs: distinct output is sorted, concat
 * skips null arrays, moving a block is undone by swapping from and to, ranges are reversed, and
 * byte CSV becomes a 256-entry lookup.
 */
package de.cm.osm2po.misc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ArrayUtilsTest {

	@Test
	public void distinctIsSortedAscending() {
		// Duplicates collapse and the result comes back sorted, even though the input starts with
		// 5.
		assertArrayEquals(new int[]{-1, 3, 5}, ArrayUtils.intArrayDistinct(new int[]{5, 3, 5, -1, 3}));
	}

	@Test
	public void concatSkipsNullArrays() {
		assertArrayEquals(new int[]{1, 2, 1}, ArrayUtils.intArrayConcat(null, new int[]{1, 2}, null, new int[]{1}));
		// A single null array gives an empty array, not null.
		assertEquals(0, ArrayUtils.intArrayConcat(new int[][]{null}).length);
	}

	@Test
	public void moveIsUndoneBySwappingFromAndTo() {
		int[] a = {0, 1, 2, 3, 4, 5, 6};
		// Moves 2 elements from index 1 to index 4: with 1 and 2 taken out, 0,3,4,5,6 remains, and
		// inserting them at index 4 gives 0,3,4,5,1,2,6.
		ArrayUtils.intArrayMove(a, 1, 4, 2);
		assertArrayEquals(new int[]{0, 3, 4, 5, 1, 2, 6}, a);
		ArrayUtils.intArrayMove(a, 4, 1, 2);
		assertArrayEquals(new int[]{0, 1, 2, 3, 4, 5, 6}, a);
		// Both ends are inclusive: indexes 1 to 4 hold 1,2,3,4 and become 4,3,2,1.
		ArrayUtils.intArrayReverse(a, 1, 4);
		assertArrayEquals(new int[]{0, 4, 3, 2, 1, 5, 6}, a);
	}

	@Test
	public void csvClazzesAreIndexedByClazzPlus128() {
		boolean[] clazzes = ArrayUtils.csvBytesToBooleanArray("11, -2");
		// One slot for each byte value from -128 to 127, so clazz -2 sits at index 126.
		assertEquals(256, clazzes.length);
		assertTrue(clazzes[11 + 128] && clazzes[-2 + 128]);
		// Blank input gives null rather than an all-false array.
		assertNull(ArrayUtils.csvBytesToBooleanArray(" "));
	}

}
