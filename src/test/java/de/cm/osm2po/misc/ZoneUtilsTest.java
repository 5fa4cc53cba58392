/*
 * Checks ZoneUtils zone ids: on which side of an edge a point falls, that expandZone returns the
 * surrounding square of ids, and that createZoneIdsBox covers the bounding box of the given
 * coordinates.
 */
package de.cm.osm2po.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import de.cm.osm2po.model.LatLon;

public class ZoneUtilsTest {

	@Test
	public void zoneEdgeBelongsToTheZoneAbove() {
		// Steps of 7 hundredths spread the samples over both hemispheres. At size 2, a point
		// exactly on a hundredth and one 0.009 above it share a zone, while one 0.001 below falls
		// into the previous zone.
		for (int k = -8999; k < 9000; k += 7) {
			double edge = k / 100.0;
			int zoneId = ZoneUtils.createZoneId(edge, edge * 2, 2);
			assertEquals(edge + "", zoneId, ZoneUtils.createZoneId(edge + 0.009, edge * 2 + 0.009, 2));
			assertNotEquals(edge + "", zoneId, ZoneUtils.createZoneId(edge - 0.001, edge * 2, 2));
		}
		// The ids for -0.05 and 0.05 must differ, so negative values are not rounded toward zero
		// into the zone of the positive ones.
		assertNotEquals(ZoneUtils.createZoneId(-0.05, -0.05, 1), ZoneUtils.createZoneId(0.05, 0.05, 1));
	}

	@Test
	public void expandZoneDecodesIds() {
		double[][] points = {{52.5, 13.4}, {-33.95, -70.65}};
		for (int size = 1; size <= 2; size++) {
			double d = Math.pow(10, -size);
			for (double[] p : points) {
				int[] zoneIds = ZoneUtils.expandZone(ZoneUtils.createZoneId(p[0], p[1], size), 1, size);
				assertEquals(9, zoneIds.length);
				for (int dy = -1; dy <= 1; dy++) {
					for (int dx = -1; dx <= 1; dx++) {
						int zoneId = ZoneUtils.createZoneId(p[0] + dy * d, p[1] + dx * d, size);
						assertTrue(zoneContains(zoneIds, zoneId));
					}
				}
				// A radius of 1 yields 3 × 3 = 9 ids, and a radius of 2 yields 5 × 5 = 25.
				assertEquals(25, ZoneUtils.expandZone(ZoneUtils.createZoneId(p[0], p[1], size), 2, size).length);
			}
		}
	}

	@Test
	public void boxCoversTheBoundsOfTheCoords() {
		long[] coords = {LatLon.toCoord(-0.05, 0.25), LatLon.toCoord(0.15, 0.05), LatLon.toCoord(0.05, 0.15)};
		// Latitudes span -0.05 to 0.15 and longitudes 0.05 to 0.25. That touches three size-1
		// zones on each axis, so 9 ids, including the two corner zones checked below.
		int[] zoneIds = ZoneUtils.createZoneIdsBox(coords, 1);
		assertEquals(9, zoneIds.length);
		assertTrue(zoneContains(zoneIds, ZoneUtils.createZoneId(-0.01, 0.01, 1)));
		assertTrue(zoneContains(zoneIds, ZoneUtils.createZoneId(0.19, 0.29, 1)));
	}

	private static boolean zoneContains(int[] zoneIds, int zoneId) {
		return Arrays.stream(zoneIds).anyMatch(z -> z == zoneId);
	}

}
