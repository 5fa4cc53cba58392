/*
 * Checks that the shared VarString.NULL throws IllegalAccessError on clear and still prints null,
 * while an ordinary VarString clears.
 */
package de.cm.osm2po.primitives;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class VarStringTest {

	@Test
	public void sharedConstantsStayWhenCleared() {
		try {
			VarString.NULL.clear();
			fail();
		} catch (IllegalAccessError expected) {
		}
		assertEquals("null", VarString.NULL.toString());
		assertEquals("", new VarString("a").clear().toString());
	}
}
