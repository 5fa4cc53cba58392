/*
 * Tests sorting and searching in IntArray. Sorting an IntArray reorders the LongArray and
 * ByteArray chained behind it by the same permutation. Every push counts toward the size, null
 * markers included.
 */
package de.cm.osm2po.primitives;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class IntArrayTest {

	@Test
	public void sortCarriesChainedArraysAlong() {
		// the chain of GraphBuilder: vertexIds -> coords -> clazzes
		ByteArray clazzes = new ByteArray();
		LongArray coords = new LongArray(clazzes);
		IntArray ids = new IntArray(coords);
		int n = 300000; // several blocks
		for (int i = 0; i < n; i++) {
			// 7919 shares no factor with 300000, so i * 7919 mod n hits each of 0..n-1 once; for
			// example i = 1 gives id 7920, so the ids arrive shuffled but complete.
			int id = (int) (i * 7919L % n) + 1; // a permutation of 1..n
			ids.push(id);
			coords.push(id * 10L);
			clazzes.push((byte) (id % 3));
		}
		ids.sort();
		for (int i = 0; i < n; i++) {
			assertEquals(i + 1, ids.get(i));
			assertEquals((i + 1) * 10L, coords.get(i));
			assertEquals((byte) ((i + 1) % 3), clazzes.get(i));
		}
	}

	@Test
	public void everyPushCountsAndMissesAreMarked() {
		IntArray a = new IntArray();
		a.push(IntArray.NULLVALUE);
		a.push(5);
		a.push(0);
		a.push(5);
		assertEquals(4, a.getSize());
		assertArrayEquals(new int[] {IntArray.NULLVALUE, 5, 0, 5}, a.toPrimitive());
		// Before the sort, searchAll gives the push positions 1 and 3 in push order.
		assertArrayEquals(new long[] {1, 3}, a.searchAll(5));
		assertEquals(Long.MIN_VALUE, a.searchAny(6));
		assertNull(a.searchAll(6));

		a.sort();
		// After the sort the order is NULLVALUE, 0, 5, 5: NULLVALUE sorts below 0, and the two 5s
		// move to positions 2 and 3.
		assertArrayEquals(new long[] {2, 3}, a.searchAll(5));
		assertEquals(1, a.searchAny(0));
		assertEquals(Long.MIN_VALUE, a.searchAny(6));
		assertNull(a.searchAll(6));
	}

	@Test
	public void longArrayCountsPushedNullMarkers() {
		LongArray a = new LongArray();
		a.push(LongArray.NULLVALUE);
		a.push(5);
		LongArray b = new LongArray();
		b.push(a);
		b.push(LongArray.NULLVALUE);
		assertEquals(3, b.getSize());
		assertArrayEquals(new long[] {LongArray.NULLVALUE, 5, LongArray.NULLVALUE}, b.toPrimitive());
	}
}
