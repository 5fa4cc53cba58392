/*
 * Grows a LongSet from capacity 4 to 10000 keys and removes every even one. It then adds a
 * negative key and checks getKeys against the size.
 */
package de.cm.osm2po.primitives;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class LongSetTest {

	@Test
	public void growsPastCapacityAndForgetsRemoved() {
		LongSet set = new LongSet(4);
		int n = 10000;
		for (long i = 0; i < n; i++) {
			// Each key has its low 32 bits zero, e.g. 1 << 32 = 4294967296, so contains(1) below
			// probes a key that differs only in those bits.
			set.add(i << 32);
		}
		set.add(0); // already there
		assertEquals(n, set.getSize());

		for (long i = 0; i < n; i += 2) {
			assertTrue(set.remove(i << 32));
		}
		assertFalse(set.remove(0));
		assertFalse(set.contains(0));
		assertTrue(set.contains(1L << 32));
		assertFalse(set.contains(1));

		set.add(-5); // reuses a removed slot
		long[] keys = set.getKeys();
		// 5000 odd keys remain, plus -5, giving 5001.
		assertEquals(n / 2 + 1, keys.length);
		assertEquals(set.getSize(), keys.length);
		Arrays.sort(keys);
		assertEquals(-5, keys[0]);
		assertEquals(1L << 32, keys[1]);
		assertEquals((n - 1L) << 32, keys[keys.length - 1]);
	}
}
