/*
 * Checks that a Vertex read from a stream, changed, and written back at the same offset keeps its
 * record length, so the vertex record after it stays intact and readable.
 */
package de.cm.osm2po.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import de.cm.osm2po.primitives.RandomAccessMemory;
import de.cm.osm2po.primitives.VarString;

public class VertexTest {

	@Test
	public void cachedVertexIsRewrittenInPlace() {
		Vertex v = new Vertex();
		v.setId(7);
		v.setCoord(LatLon.toCoord(52.5, 13.4));
		v.setClazz((byte) -128);
		v.setOsmName(new VarString("Kreuzung"));
		v.setRestrictions(new Restriction[] {new Restriction(99, (byte) -127, 0, 0)});
		Vertex next = new Vertex();
		next.setId(8);

		// as VertexHashMap.put and override
		RandomAccessMemory ram = new RandomAccessMemory();
		v.writeToStream(ram);
		long nextIndex = ram.getWriteIndex();
		next.writeToStream(ram);
		long end = ram.getWriteIndex();

		ram.setReadIndex(0);
		Vertex cached = new Vertex().readFromStream(ram);
		// The 300 increments go past 255, and the restriction ends grow to six digits, yet the
		// rewrite must still end exactly where next begins.
		for (int i = 0; i < 300; i++) {
			cached.incRefCounter();
		}
		cached.setShared(true);
		cached.getRestrictions()[0].setFrom(123456);
		cached.getRestrictions()[0].setTo(654321);
		ram.setWriteIndex(0);
		cached.writeToStream(ram);
		assertEquals(nextIndex, ram.getWriteIndex());

		ram.setReadIndex(0);
		Vertex holder = new Vertex().readFromStream(ram);
		assertEquals(7, holder.getId());
		assertEquals(52.5, holder.getLat(), 1e-7);
		assertEquals(13.4, holder.getLon(), 1e-7);
		assertEquals(-128, holder.getClazz());
		assertTrue(holder.isShared());
		Restriction r = holder.getRestrictions()[0];
		assertEquals(99, r.getId());
		assertEquals(-127, r.getClazz());
		assertEquals(123456, r.getFrom());
		assertEquals(654321, r.getTo());

		holder.readFromStream(ram);
		assertEquals(8, holder.getId());
		// The second record has no restrictions, and after reading it the read index must be at
		// the end of the data.
		assertNull(holder.getRestrictions());
		assertEquals(end, ram.getReadIndex());
	}
}
