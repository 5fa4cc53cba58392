package de.cm.osm2po.misc;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import de.cm.osm2po.model.LatLon;
import de.cm.osm2po.model.LatLons;

/**
 * Reads WKB and PostGIS-EWKB geometries (x=lon, y=lat).
 * Each (sub)geometry brings its own byte order. An EWKB SRID is skipped,
 * Z and M ordinates are read over.
 */
public class WkbUtils {

	private WkbUtils () { }

	private static final int EWKB_Z = 0x80000000;
	private static final int EWKB_M = 0x40000000;
	private static final int EWKB_SRID = 0x20000000;

	/**
	 * Reads the byte order and the type of the next geometry.
	 * @return the number of ordinates per point
	 */
	private static int readHeader (ByteBuffer bb) {
		bb.order(0 == bb.get() ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
		int type = bb.getInt();
		if ((type & EWKB_SRID) != 0) bb.getInt();
		return 2 + ((type & EWKB_Z) != 0 ? 1 : 0) + ((type & EWKB_M) != 0 ? 1 : 0);
	}

	public static LatLon fromWkbPoint (byte[] wkb) {
		ByteBuffer bb = ByteBuffer.wrap(wkb);
		readHeader(bb);
		double lon = bb.getDouble();
		double lat = bb.getDouble();
		return new LatLon(lat, lon);
	}

	/**
	 * @return [polygon][ring], ring 0 is the outer one.
	 */
	public static LatLons[][] fromWkbMultiPolygon (byte[] wkb) {
		ByteBuffer bb = ByteBuffer.wrap(wkb);
		readHeader(bb);
		LatLons[][] polygons = new LatLons[bb.getInt()][];
		for (int p = 0; p < polygons.length; ++p) {
			int dims = readHeader(bb);
			LatLons[] rings = new LatLons[bb.getInt()];
			for (int r = 0; r < rings.length; ++r) {
				rings[r] = new LatLons();
				int nPoints = bb.getInt();
				for (int i = 0; i < nPoints; ++i) {
					double lon = bb.getDouble();
					double lat = bb.getDouble();
					rings[r].append(lat, lon);
					bb.position(bb.position() + 8 * (dims - 2));
				}
			}
			polygons[p] = rings;
		}
		return polygons;
	}

}
