/*
 * Checks OsmNode stream records: a full node and a lat/lon-only node read back into one reused
 * holder, Node reading the same records, the two top id bits used as a level, and coordinate
 * packing at the extremes.
 */
package de.cm.osm2po.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import de.cm.osm2po.primitives.RandomAccessMemory;
import de.cm.osm2po.primitives.VarString;

public class OsmNodeTest {

	@Test
	public void roundTripResetsTheReusedHolder() {
		OsmNode full = new OsmNode(52.5, 13.4);
		full.setId(OsmNode.setIdLevel(4711, 1L));
		full.setClazz((byte) -3);
		full.setFlags(-1);
		full.setName(new VarString("Bahnhof"));
		full.setLevelCrossing(true);
		full.setBarrier(true);
		OsmNode plain = new OsmNode(-33.95, -70.65);
		plain.setId(42);
		// The plain node has only an id and coordinates and reports true; the full node, with
		// class, flags, name and markers, reports false.
		assertTrue(plain.isLatLonOnly());
		assertFalse(full.isLatLonOnly());

		RandomAccessMemory ram = new RandomAccessMemory();
		full.writeToStream(ram);
		plain.writeToStream(ram);

		OsmNode holder = new OsmNode();
		holder.readFromStream(ram);
		assertEquals(full.getCoord(), holder.getCoord());
		assertEquals(full.getId(), holder.getId());
		assertEquals(-3, holder.getClazz());
		assertEquals(-1, holder.getFlags());
		assertEquals("Bahnhof", holder.getName().toString());
		assertTrue(holder.isLevelCrossing() && holder.isBarrier());

		// The second record must clear the name and attributes left over from the first, or holder
		// would still look like the full node.
		holder.readFromStream(ram);
		assertEquals(42, holder.getId());
		assertEquals(-33.95, holder.getLat(), 1e-7);
		assertEquals(-70.65, holder.getLon(), 1e-7);
		assertNull(holder.getName());
		assertTrue(holder.isLatLonOnly());
	}

	@Test
	public void nodeReadsOsmNodeRecordsWithoutMemberships() {
		Node node = new Node();
		// Memberships are set beforehand to show that reading an OsmNode record clears them. The
		// second call's return value is used as the node itself.
		node.setMemberships(new Membership[1]);
		RandomAccessMemory ram = new RandomAccessMemory();
		new OsmNode(1, 2).writeToStream(ram);
		new OsmNode(3, 4).writeToStream(ram);
		node.readFromOsmNodeStream(ram);
		assertNull(node.getMemberships());
		assertEquals(new OsmNode(3, 4).getCoord(), node.readFromOsmNodeStream(ram).getCoord());
	}

	@Test
	public void idLevelUsesTheTopTwoBits() {
		long id = 123456789012L;
		long leveled = OsmNode.setIdLevel(id, 1L);
		assertTrue(OsmNode.hasIdLevel(leveled));
		assertFalse(OsmNode.hasIdLevel(id));
		// Setting level 3 and then level 0 restores the plain id, so setIdLevel replaces both top
		// bits instead of adding to them.
		assertEquals(id, OsmNode.setIdLevel(OsmNode.setIdLevel(id, 3L), 0L));
		assertEquals(id, leveled & ~0xc000000000000000L);
	}

	@Test
	public void coordsAreNeverTheMissingMarker() {
		double[] lats = {-90, 90, 0};
		double[] lons = {-180, 180, 0};
		for (double lat : lats) {
			for (double lon : lons) {
				long c = LatLon.toCoord(lat, lon);
				// No corner may pack to Long.MIN_VALUE, and each packed pair must survive
				// unpacking and repacking unchanged.
				assertTrue(c != Long.MIN_VALUE);
				assertEquals(lat, LatLon.latOf(c), 0);
				assertEquals(lon, LatLon.lonOf(c), 0);
				assertEquals(c, LatLon.toCoord(LatLon.latOf(c), LatLon.lonOf(c)));
			}
		}
	}
}
