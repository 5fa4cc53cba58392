package de.cm.osm2po.misc;

import java.util.Arrays;

import de.cm.osm2po.model.LatLon;

/**
 * Raster of zones. The zoneSize is the number of decimal digits, so a zone
 * is a cell of 10^-zoneSize degrees. Ids are row * cols + col, counted from
 * lat -90 and lon -180; they fit an int up to zoneSize 2.
 */
public class ZoneUtils {

	private ZoneUtils () { }

	private static final long[] POW10 = {1L, 10L, 100L, 1000L, 10000L, 100000L, 1000000L, 10000000L};

	/**
	 * Row or column of a zone. Degrees are rounded to 1E-7 first, so that a value on
	 * a zone's edge is not pushed into the zone below by floating point noise.
	 */
	private static int cellOf (double deg, double offset, int zoneSize) {
		return (int) (Math.round((deg + offset) * 1E7) / POW10[7 - zoneSize]);
	}

	private static int colsOf (int zoneSize) {
		return 360 * (int) POW10[zoneSize] + 1;
	}

	public static int createZoneId (double lat, double lon, int zoneSize) {
		return cellOf(lat, 90.0, zoneSize) * colsOf(zoneSize) + cellOf(lon, 180.0, zoneSize);
	}

	/**
	 * @return the zone and its neighbours within radius, i.e. up to (2r+1)^2 zones.
	 * Zones beyond the poles or the date line are left out.
	 */
	public static int[] expandZone (int zoneId, int radius, int zoneSize) {
		int cols = colsOf(zoneSize);
		int row = zoneId / cols;
		int col = zoneId % cols;
		return zonesOf(row - radius, row + radius, col - radius, col + radius, zoneSize);
	}

	/**
	 * @return all zones covering the bounding box of the coords.
	 */
	public static int[] createZoneIdsBox (long[] coords, int zoneSize) {
		double minLat = Double.MAX_VALUE, minLon = Double.MAX_VALUE;
		double maxLat = -Double.MAX_VALUE, maxLon = -Double.MAX_VALUE;
		for (long coord : coords) {
			double lat = LatLon.latOf(coord);
			double lon = LatLon.lonOf(coord);
			if (lat < minLat) minLat = lat;
			if (lat > maxLat) maxLat = lat;
			if (lon < minLon) minLon = lon;
			if (lon > maxLon) maxLon = lon;
		}
		return zonesOf(cellOf(minLat, 90.0, zoneSize), cellOf(maxLat, 90.0, zoneSize),
				cellOf(minLon, 180.0, zoneSize), cellOf(maxLon, 180.0, zoneSize), zoneSize);
	}

	private static int[] zonesOf (int row1, int row2, int col1, int col2, int zoneSize) {
		int cols = colsOf(zoneSize);
		int rows = 180 * (int) POW10[zoneSize] + 1;
		int[] zoneIds = new int[(row2 - row1 + 1) * (col2 - col1 + 1)];
		int n = 0;
		for (int row = Math.max(0, row1); row <= row2 && row < rows; ++row) {
			for (int col = Math.max(0, col1); col <= col2 && col < cols; ++col) {
				zoneIds[n++] = row * cols + col;
			}
		}
		return n == zoneIds.length ? zoneIds : Arrays.copyOf(zoneIds, n);
	}

}
