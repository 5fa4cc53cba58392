/*
 * Checks OsmRelation stream records: members written as type and role codes, an empty relation
 * resetting a reused holder, and Membership keeping its own copy of the relation fields while the
 * holder is reused.
 */
package de.cm.osm2po.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import de.cm.osm2po.primitives.RandomAccessMemory;
import de.cm.osm2po.primitives.VarString;

public class OsmRelationTest {

	@Test
	public void membersRoundTripAsCodes() {
		OsmRelation rel = new OsmRelation();
		rel.setId(99);
		rel.setClazz((byte) 0x81);
		rel.setFlags(7);
		rel.setName(new VarString("No left turn"));
		rel.setInvalid(true);
		rel.addMember("way", 10, "from");
		rel.addMember("node", 11, "via");
		rel.addMember("way", 12, "to");
		rel.addMember("way", 13, "outer");
		rel.addMember("way", 14, "inner");
		rel.addMember("relation", 15, "");
		rel.addMember("way", 16, "forward");

		RandomAccessMemory ram = new RandomAccessMemory();
		rel.writeToStream(ram);
		new OsmRelation().writeToStream(ram);

		OsmRelation holder = new OsmRelation().readFromStream(ram);
		assertEquals(99, holder.getId());
		assertEquals((byte) 0x81, holder.getClazz());
		assertEquals(7, holder.getFlags());
		assertEquals("No left turn", holder.getName().toString());
		assertTrue(holder.isInvalid());
		// Type codes are node 1, way 2 and relation 3. Role codes are empty 0, from 1, to 2, via
		// 3, forward 4, outer 6 and inner 7, matched pair by pair to the members added above.
		byte[][] expected = {{2, 1}, {1, 3}, {2, 2}, {2, 6}, {2, 7}, {3, 0}, {2, 4}};
		OsmRelation.Member[] members = holder.getMembers();
		assertEquals(expected.length, members.length);
		for (int i = 0; i < members.length; i++) {
			assertEquals(expected[i][0], members[i].getType());
			assertEquals(10 + i, members[i].getRef());
			assertEquals(expected[i][1], members[i].getRole());
		}

		// Reading the empty relation into the same holder must drop the seven members, the name
		// and the invalid flag.
		holder.readFromStream(ram);
		assertEquals(0, holder.getMembers().length);
		assertNull(holder.getName());
		assertFalse(holder.isInvalid());
	}

	@Test
	public void membershipCopiesFromTheReusedHolder() {
		RandomAccessMemory ram = new RandomAccessMemory();
		for (int i = 1; i <= 2; i++) {
			OsmRelation rel = new OsmRelation();
			rel.setId(i);
			rel.setClazz((byte) (0x90 + i));
			rel.setFlags(i);
			rel.setName(new VarString("R" + i));
			rel.addMember("way", 5, "");
			rel.writeToStreamWithoutMembers(ram);
		}
		OsmRelation holder = new OsmRelation();
		Membership m1 = new Membership((byte) 2, 0, holder.readFromStreamWithoutMembers(ram));
		// Changing the holder's name bytes and then reading the second record into it must not
		// affect m1, so Membership copied the id, class, flags and name when it was built.
		holder.getName().setBytes("changed".getBytes());
		holder.readFromStreamWithoutMembers(ram);

		assertEquals(1, m1.getId());
		// 0x90 + 1 as a byte is 0x91, the class of relation 1.
		assertEquals((byte) 0x91, m1.getClazz());
		assertEquals(1, m1.getFlags());
		assertEquals("R1", m1.getName().toString());
		assertEquals(2, m1.getRole());
		assertEquals(2, holder.getId());
	}
}
