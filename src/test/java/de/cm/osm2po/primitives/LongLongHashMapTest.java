/*
 * Fills a LongLongHashMap sized for 16 with 20000 signed keys and overwrites the even ones, then
 * checks lookups, raw keys in insertion order, and clear.
 */
package de.cm.osm2po.primitives;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LongLongHashMapTest {

	private static long key(int i) {
		// Even i give positive and odd i give negative multiples of 1000003, e.g. key(3) =
		// -3000009, so both signs occur and no two keys collide.
		return (i % 2 == 0 ? i : -i) * 1000003L;
	}

	@Test
	public void growsPastHashSizeAndRawKeysAreTheDistinctKeys() {
		LongLongHashMap map = new LongLongHashMap(16);
		int n = 20000;
		for (int i = 0; i < n; i++) {
			map.put(key(i), i);
		}
		for (int i = 0; i < n; i += 2) {
			map.put(key(i), -i); // replaces
		}
		assertEquals(n, map.getSize());
		for (int i = 0; i < n; i++) {
			assertEquals(i % 2 == 0 ? -i : i, map.get(key(i)));
		}
		assertEquals(Long.MIN_VALUE, map.get(1L));

		LongArray keys = map.getRawKeys();
		// The replacing puts add no raw keys: there are still n, in first-insertion order.
		assertEquals(n, keys.getSize());
		for (int i = 0; i < n; i++) {
			assertEquals(key(i), keys.get(i));
		}

		map.clear();
		assertEquals(0, map.getSize());
		assertEquals(Long.MIN_VALUE, map.get(key(0)));
	}
}
