/*
 * Checks the GeoUtils distance functions in kilometres, that the coarse Euclidean estimate stays
 * just below the exact distance, the EPSG 4326 and 900913 Mercator conversions in both directions,
 * the sign of the ccw turn test, and slippy-map tile edges.
 */
package de.cm.osm2po.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GeoUtilsTest {

	@Test
	public void distancesAreKm() {
		// One degree of latitude is about 111.2 km, and the exact and Euclidean formulas must
		// agree on it.
		assertEquals(111.2, GeoUtils.calcDistance(50.0, 10.0, 51.0, 10.0), 0.1);
		assertEquals(111.2, GeoUtils.calcDistanceEuklid(50.0, 10.0, 51.0, 10.0), 0.1);
		// London - New York
		assertEquals(5570.0, GeoUtils.calcDistance(51.5074, -0.1278, 40.7128, -74.0060), 10.0);
	}

	@Test
	public void coarseHeuristicDoesNotOverestimate() {
		double[][] trips = {{60.0, 10.0, 60.5, 11.0}, {-45.0, -70.0, -44.0, -68.0}, {0.0, 0.0, 0.3, 0.4}};
		for (double[] t : trips) {
			double exact = GeoUtils.calcDistance(t[0], t[1], t[2], t[3]);
			double coarse = GeoUtils.calcDistanceEuklidCoarse(t[0], t[1], t[2], t[3]);
			// The coarse value may exceed the exact one by at most 0.1 percent and may fall at
			// most 5 percent below it.
			assertTrue(coarse <= exact * 1.001 && coarse > exact * 0.95);
		}
	}

	@Test
	public void mercatorIsMetresAndRoundTrips() {
		assertEquals(20037508.34, GeoUtils.EPSG_4326_TO_900913_Lon(180.0), 0.01);
		assertEquals(20037508.34, GeoUtils.EPSG_4326_TO_900913_Lat(85.0511287798), 0.01);
		double y = GeoUtils.EPSG_4326_TO_900913_Lat(-33.9);
		double x = GeoUtils.EPSG_4326_TO_900913_Lon(-70.6);
		assertEquals(-33.9, GeoUtils.EPSG_900913_TO_4326_Lat(y), 1E-9);
		assertEquals(-70.6, GeoUtils.EPSG_900913_TO_4326_Lon(x), 1E-9);
	}

	@Test
	public void ccwIsPositiveForLeftTurns() {
		// east, then north (y = lat, x = lon)
		assertTrue(GeoUtils.ccw(0.0, 0.0, 0.0, 1.0, 1.0, 1.0) > 0.0);
		assertTrue(GeoUtils.ccw(0.0, 0.0, 0.0, 1.0, -1.0, 1.0) < 0.0);
	}

	@Test
	public void slippyTileEdges() {
		// At zoom 3 there are 8 tiles per axis: tile row 0 starts at the Mercator limit of about
		// 85.0511, row 4 is the equator, and column 1 starts at -180 + 360 / 8 = -135.
		assertEquals(85.0511, GeoUtils.tile2lat(0, 3), 1E-4);
		assertEquals(0.0, GeoUtils.tile2lat(4, 3), 1E-9);
		assertEquals(-135.0, GeoUtils.tile2lon(1, 3), 1E-9);
	}

}
