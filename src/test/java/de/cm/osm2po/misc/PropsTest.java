/*
 * Checks Props: bracketed alternatives in a key expand to one key per alternative, copyCase lets
 * dot-prefixed case keys override or remove plain keys, values substitute other keys written in
 * brackets, and a value that names an undeclared key is refused.
 */
package de.cm.osm2po.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PropsTest {

	@Test
	public void bracketsInKeysExpandToSeveralKeys() {
		Props props = new Props();
		props.setProperty("k.[a|b].x", "v");
		Props expanded = props.expandKeys();
		assertEquals(2, expanded.size());
		assertEquals("v", expanded.getProperty("k.a.x"));
		assertEquals("v", expanded.getProperty("k.b.x"));
	}

	@Test
	public void caseKeysOverrideRemoveAndAreDropped() {
		Props props = new Props();
		props.setProperty("prefix", "osm");
		props.setProperty("cmd", "tjsg");
		props.setProperty("empty", "");
		props.setProperty(".a.prefix", "demo");
		props.setProperty(".a.cmd", "");
		props.setProperty(".b.prefix", "other");
		// In the copy for case a, its prefix replaces the plain one and its empty cmd removes cmd.
		// The empty plain key is dropped, and no keys of case b are carried over.
		Props copy = props.copyCase("a");
		assertEquals("demo", copy.getProperty("prefix"));
		assertNull(copy.getRawProperty("cmd"));
		assertFalse(copy.containsKey("empty"));
		assertFalse(copy.containsKey(".b.prefix"));
	}

	@Test
	public void valuesSubstituteOtherKeys() {
		Props props = new Props();
		props.setProperty("a", "x");
		props.setProperty("b", "[a]y");
		props.setProperty("c", "[b]~'[\"[a]\"");
		// The expected result shows [b] resolved through [a] to xy, while the quoted [a] stays
		// literal after a bracket.
		assertEquals("xy\n[[a]", props.getProperty("c"));
	}

	@Test(expected = IllegalArgumentException.class)
	public void unknownKeysAreRefused() {
		Props props = new Props();
		props.setProperty("a", "[osm2po.test.undeclared]");
		props.getProperty("a");
	}
}
