/*
 * Checks how WkbUtils reads WKB points and multipolygons into LatLon and LatLons, in both byte
 * orders, with an SRID header and with a Z ordinate per point. The helpers build the binary by
 * hand so that each part can use its own byte order.
 */
package de.cm.osm2po.misc;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

import de.cm.osm2po.model.LatLon;
import de.cm.osm2po.model.LatLons;

public class WkbUtilsTest {

	private static void header(ByteBuffer bb, ByteOrder order, int type) {
		// Sets the buffer order before writing, so the order byte, the type and everything written
		// after them use that order until the next header. WKB marks big-endian with 0 and
		// little-endian with 1.
		bb.order(order).put((byte) (ByteOrder.BIG_ENDIAN == order ? 0 : 1)).putInt(type);
	}

	/** Ring of n points lat = base + i, lon = -base - i, with dims ordinates each. */
	private static void ring(ByteBuffer bb, int base, int n, int dims) {
		bb.putInt(n);
		for (int i = 0; i < n; i++) {
			// Longitude goes first as x and latitude second as y; the extra 99 is the Z ordinate,
			// which the reader has to skip.
			bb.putDouble(-base - i).putDouble(base + i);
			if (dims > 2) bb.putDouble(99.0);
		}
	}

	private static void assertRing(LatLons ring, int base, int n) {
		assertEquals(n, ring.getSize());
		for (int i = 0; i < n; i++) {
			assertEquals(base + i, LatLon.latOf(ring.getCoord(i)), 1E-6);
			assertEquals(-base - i, LatLon.lonOf(ring.getCoord(i)), 1E-6);
		}
	}

	@Test
	public void readsPointsInBothByteOrders() {
		// PostGIS: 'SRID=4326;POINT(13.4 52.5)'::geometry
		LatLon ewkb = WkbUtils.fromWkbPoint(Utils.hexToBytes("0101000020E6100000CDCCCCCCCCCC2A400000000000404A40"));
		assertEquals(52.5, ewkb.getLat(), 1E-6);
		assertEquals(13.4, ewkb.getLon(), 1E-6);

		// 21 bytes are the order byte, the four-byte type and two eight-byte doubles.
		ByteBuffer bb = ByteBuffer.allocate(21);
		header(bb, ByteOrder.BIG_ENDIAN, 1);
		bb.putDouble(-70.6).putDouble(-33.9);
		LatLon xdr = WkbUtils.fromWkbPoint(bb.array());
		assertEquals(-33.9, xdr.getLat(), 1E-6);
		assertEquals(-70.6, xdr.getLon(), 1E-6);
	}

	@Test
	public void readsMultiPolygonWithMixedByteOrders() {
		ByteBuffer bb = ByteBuffer.allocate(1024);
		// Type 6 with the EWKB SRID flag set, so the SRID 4326 and then the polygon count 2
		// follow.
		header(bb, ByteOrder.BIG_ENDIAN, 0x20000006);
		bb.putInt(4326).putInt(2);
		header(bb, ByteOrder.LITTLE_ENDIAN, 3);
		bb.putInt(2);
		ring(bb, 10, 4, 2);
		ring(bb, 20, 5, 2);
		header(bb, ByteOrder.BIG_ENDIAN, 0x80000003); // with Z
		bb.putInt(1);
		ring(bb, 30, 4, 3);

		// The trailing zero bytes of the 1024-byte buffer go through the hex round trip too, so
		// the reader must stop where the counts say.
		LatLons[][] mp = WkbUtils.fromWkbMultiPolygon(Utils.hexToBytes(Utils.bytesToHex(bb.array())));
		assertEquals(2, mp.length);
		assertEquals(2, mp[0].length);
		assertEquals(1, mp[1].length);
		assertRing(mp[0][0], 10, 4);
		assertRing(mp[0][1], 20, 5);
		assertRing(mp[1][0], 30, 4);
	}

}
