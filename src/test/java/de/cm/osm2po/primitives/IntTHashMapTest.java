/*
 * Checks that an IntTHashMap made with capacity zero grows on its first puts and keeps a negative
 * key.
 */
package de.cm.osm2po.primitives;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IntTHashMapTest {

	@Test
	public void mapOfCapacityZeroGrows() {
		IntTHashMap<String> map = new IntTHashMap<String>(0);
		map.put(3, "a");
		map.put(-4, "b");
		assertEquals(2, map.getSize());
		assertEquals("a", map.get(3));
		assertEquals("b", map.get(-4));
	}
}
