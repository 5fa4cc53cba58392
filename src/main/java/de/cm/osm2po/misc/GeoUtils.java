package de.cm.osm2po.misc;

import de.cm.osm2po.model.LatLon;

/**
 * Geo calculations. Distances are kilometres, coordinates degrees (WGS84, EPSG 4326).
 */
public class GeoUtils {

	private GeoUtils () { }

	private static final double EARTH_RADIUS_KM = 6371.0;
	private static final double KM_PER_DEGREE = EARTH_RADIUS_KM * Math.PI / 180.0;
	private static final double MERCATOR_RADIUS_M = 6378137.0;

	/**
	 * Great circle distance (haversine) in km.
	 */
	public static double calcDistance (double lat1, double lon1, double lat2, double lon2) {
		double sinLat = Math.sin(Math.toRadians(lat2 - lat1) / 2.0);
		double sinLon = Math.sin(Math.toRadians(lon2 - lon1) / 2.0);
		double a = sinLat * sinLat
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * sinLon * sinLon;
		return 2.0 * EARTH_RADIUS_KM * Math.asin(Math.min(1.0, Math.sqrt(a)));
	}

	/**
	 * Flat (equirectangular) distance in km, good for short distances.
	 */
	public static double calcDistanceEuklid (double lat1, double lon1, double lat2, double lon2) {
		double dx = (lon2 - lon1) * Math.cos(Math.toRadians((lat1 + lat2) / 2.0));
		double dy = lat2 - lat1;
		return Math.sqrt(dx * dx + dy * dy) * KM_PER_DEGREE;
	}

	/**
	 * Like calcDistanceEuklid, without trigonometry. The cosine is a Taylor polynomial
	 * that never exceeds the real one, so this never exceeds calcDistanceEuklid (A* heuristic).
	 */
	public static double calcDistanceEuklidCoarse (double lat1, double lon1, double lat2, double lon2) {
		double x2 = (lat1 + lat2) * (Math.PI / 360.0);
		x2 *= x2;
		double cos = 1.0 - x2 / 2.0 * (1.0 - x2 / 12.0 * (1.0 - x2 / 30.0));
		double dx = (lon2 - lon1) * cos;
		double dy = lat2 - lat1;
		return Math.sqrt(dx * dx + dy * dy) * KM_PER_DEGREE;
	}

	/** Latitude to spherical mercator y in metres. */
	public static double EPSG_4326_TO_900913_Lat (double lat) {
		return Math.log(Math.tan((90.0 + lat) * Math.PI / 360.0)) * MERCATOR_RADIUS_M;
	}

	/** Longitude to spherical mercator x in metres. */
	public static double EPSG_4326_TO_900913_Lon (double lon) {
		return Math.toRadians(lon) * MERCATOR_RADIUS_M;
	}

	/** Spherical mercator y in metres to latitude. */
	public static double EPSG_900913_TO_4326_Lat (double y) {
		return Math.toDegrees(2.0 * Math.atan(Math.exp(y / MERCATOR_RADIUS_M))) - 90.0;
	}

	/** Spherical mercator x in metres to longitude. */
	public static double EPSG_900913_TO_4326_Lon (double x) {
		return Math.toDegrees(x / MERCATOR_RADIUS_M);
	}

	/**
	 * Orientation of three points (x=lon, y=lat).
	 * @return &gt; 0 for a left (counter-clockwise) turn, &lt; 0 for a right turn, 0 if collinear.
	 */
	public static double ccw (double y1, double x1, double y2, double x2, double y3, double x3) {
		return (x2 - x1) * (y3 - y1) - (y2 - y1) * (x3 - x1);
	}

	/** Northern latitude of slippy-map tile row y. */
	public static double tile2lat (int y, int zoom) {
		double n = Math.PI - 2.0 * Math.PI * y / Math.pow(2.0, zoom);
		return Math.toDegrees(Math.atan(Math.sinh(n)));
	}

	/** Western longitude of slippy-map tile column x. */
	public static double tile2lon (int x, int zoom) {
		return x / Math.pow(2.0, zoom) * 360.0 - 180.0;
	}

	/**
	 * Spatial sort key: the 31-bit lat and lon grid positions of the coord, bitwise interleaved.
	 */
	public static long calcQuadTile (long coord) {
		long y = (long) ((LatLon.latOf(coord) + 90.0) / 180.0 * 0x7fffffffL);
		long x = (long) ((LatLon.lonOf(coord) + 180.0) / 360.0 * 0x7fffffffL);
		long q = 0L;
		for (int i = 30; i >= 0; --i) {
			q = q << 2 | (y >>> i & 1L) << 1 | x >>> i & 1L;
		}
		return q;
	}

}
