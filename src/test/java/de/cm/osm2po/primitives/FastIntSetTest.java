/*
 * Builds a FastIntSet from 4, 17, 4 and checks that the repeated 4 is stored once, so two removes
 * leave the set empty.
 */
package de.cm.osm2po.primitives;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FastIntSetTest {

	@Test(timeout = 10000)
	public void duplicatesAreKeptOnce() {
		FastIntSet set = new FastIntSet(new int[] {4, 17, 4});
		assertTrue(set.contains(4));
		assertTrue(set.contains(17));
		assertFalse(set.contains(5));
		assertTrue(set.remove(4));
		assertTrue(set.remove(17));
		assertTrue(set.isEmpty());
	}
}
