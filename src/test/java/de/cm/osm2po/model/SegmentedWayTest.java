/*
 * Checks the Way and SegmentedWay stream formats. A full segmented way with node and way
 * memberships is read into a pre-filled holder, and then a minimal way that must clear it. The
 * OsmWay and Way formats are written back to back and read by OsmWay, SegmentedWay and Way.
 */
package de.cm.osm2po.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import de.cm.osm2po.primitives.RandomAccessMemory;
import de.cm.osm2po.primitives.VarString;

public class SegmentedWayTest {

	private static Membership membership(long relId, byte role) {
		OsmRelation rel = new OsmRelation();
		rel.setId(relId);
		rel.setClazz((byte) 0x81);
		return new Membership(role, 0, rel);
	}

	/**
	 * Gives the way four refs, 100 to 103, with nodes at latitudes 50 to 53 and longitude 8. Only
	 * node 2 gets a class and a membership; the way itself gets two memberships.
	 */
	private static <W extends Way> W fill(W way) {
		way.setId(1000);
		way.setName(new VarString("Hauptstr."));
		way.setKmh(50);
		Node[] nodes = new Node[4];
		for (int i = 0; i < nodes.length; i++) {
			way.addRef(100 + i);
			nodes[i] = new Node();
			nodes[i].setId(100 + i);
			nodes[i].setCoord(LatLon.toCoord(50 + i, 8));
		}
		nodes[2].setClazz((byte) 5);
		nodes[2].setMemberships(new Membership[] {membership(77, (byte) 3)});
		way.setNodes(nodes);
		way.setMemberships(new Membership[] {membership(77, (byte) 1), membership(78, (byte) 2)});
		return way;
	}

	private static SegmentedWay way() {
		SegmentedWay way = fill(new SegmentedWay());
		// The last two arguments are node indexes: segment 0 spans nodes 0 to 2 and segment 1
		// spans nodes 2 to 3, so node 2 ends one segment and begins the other.
		way.setSegments(new WaySegment[] {new WaySegment(1, 11, 12, 0, 2), new WaySegment(2, 12, 13, 2, 3)});
		return way;
	}

	@Test
	public void segmentedWayRoundTrip() {
		RandomAccessMemory ram = new RandomAccessMemory();
		way().writeToStream(ram);
		SegmentedWay plain = new SegmentedWay();
		plain.setNodes(new Node[] {new Node(), new Node()});
		plain.setSegments(new WaySegment[] {new WaySegment(3, 1, 2, 0, 1)});
		plain.writeToStream(ram);

		// The holder is filled first, so each read must overwrite or clear what it already held.
		SegmentedWay holder = way();
		holder.readFromStream(ram);
		assertEquals(1000, holder.getId());
		assertEquals("Hauptstr.", holder.getName().toString());
		assertEquals(4, holder.getRefsSize());
		assertEquals(4, holder.getNodes().length);
		assertEquals(103, holder.getNodes()[3].getId());
		assertEquals(77, holder.getNodes()[2].getMemberships()[0].getId());
		assertNull(holder.getNodes()[1].getMemberships());
		assertEquals(78, holder.getMemberships()[1].getId());
		assertEquals(2, holder.getMemberships()[1].getRole());
		assertEquals(2, holder.getSegments().length);
		assertEquals(13, holder.getSegments()[1].getTargetId());
		assertEquals(5, holder.getTargetNode(0).getClazz());
		assertEquals(5, holder.getSourceNode(1).getClazz());
		LatLons geom = holder.getSegmentGeometry(0);
		// Nodes 0 to 2 give three points; the third is node 2, at latitude 50 + 2 = 52.
		assertEquals(3, geom.getSize());
		assertEquals(52.0, LatLon.latOf(geom.getCoord(2)), 0);

		holder.readFromStream(ram);
		assertEquals(0, holder.getRefsSize());
		assertNull(holder.getMemberships());
		assertEquals(2, holder.getNodes().length);
		assertEquals(1, holder.getSegments().length);
	}

	@Test
	public void wayFormatsNestAsTheConverterReadsThem() {
		Way way = fill(new Way());
		RandomAccessMemory ram = new RandomAccessMemory();
		way.writeToOsmWayStream(ram);
		way.writeToStream(ram);
		long end = ram.getWriteIndex();

		OsmWay osmWay = new OsmWay().readFromStream(ram);
		assertEquals(1000, osmWay.getId());
		assertEquals(103, osmWay.getRef(3));

		SegmentedWay holder = way();
		holder.readFromWayStream(ram);
		// Reading the Way format must consume exactly its own record and leave the holder's
		// segments null.
		assertEquals(end, ram.getReadIndex());
		assertNull(holder.getSegments());
		assertEquals(4, holder.getNodes().length);

		ram.setReadIndex(0);
		Way w = new Way();
		w.setNodes(new Node[0]);
		// After rewinding, the first record, in OsmWay format, is read again. It gives refs but no
		// nodes, so the empty node array set beforehand becomes null.
		w.readFromOsmWayStream(ram);
		assertNull(w.getNodes());
		assertEquals(4, w.getRefsSize());
	}
}
