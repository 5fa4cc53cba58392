package de.cm.osm2po.primitives;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class LongLongBagTest {

	/** Like RelationCache: the type (1..3) in the top 2 bits, so keys of types 2 and 3 are negative. */
	private static long key(long i) {
		// i = 1 gives 2 << 62 | 1, a negative key. i and v give the same key when they agree mod
		// 3000, so 3000 keys occur 100 times each.
		return (i % 3 + 1) << 62 | i % 1000;
	}

	private static void checkLookups(LongLongBag bag) {
		for (long i = 0; i < 3000; i += 7) {
			long[] vals = bag.getAll(key(i));
			assertEquals(100, vals.length);
			for (long v : vals) {
				assertEquals(key(i), key(v));
			}
			assertEquals(key(i), key(bag.get(key(i))));
		}
		// 1000 has no type bits set, so it is never a key.
		assertEquals(Long.MIN_VALUE, bag.get(1000));
		assertNull(bag.getAll(1000));
	}

	@Test
	public void duplicateSignedKeysBeforeAndAfterSort() {
		LongLongBag bag = new LongLongBag();
		for (long i = 0; i < 300000; i++) { // several blocks, 3000 keys 100 times each
			bag.add(key(i), i);
		}
		assertEquals(300000, bag.getSize());
		checkLookups(bag);
		bag.sort();
		checkLookups(bag);
	}
}
