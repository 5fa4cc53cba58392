/*
 * Packs a latitude and longitude into one long and unpacks it again, and streams a coordinate as
 * just that long. toCoord rounds each value to 1e-7 degree steps and puts latitude in the high
 * half; latOf and lonOf undo this on every getter call.
 */
package de.cm.osm2po.model;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A coordinate, held as one long: latitude and longitude in 1e-7 degrees,
 * latitude in the upper, longitude in the lower 32 bits.
 * A valid coordinate never equals Long.MIN_VALUE.
 */
public class LatLon implements Var<LatLon> {

	private static final double SCALE = 1E7;

	private long coord;

	public LatLon() {
	}

	public LatLon(double lat, double lon) {
		coord = toCoord(lat, lon);
	}

	public static long toCoord(double lat, double lon) {
		// Math.round gives a long, and the int cast wraps anything past about ±214.7 degrees;
		// valid latitudes and longitudes fit.
		long iLat = (int) Math.round(lat * SCALE);
		long iLon = (int) Math.round(lon * SCALE);
		// The mask stops a negative longitude from sign-extending into the latitude half; for
		// example, -1.0 becomes 0xff676980 in the low 32 bits only.
		return (iLat << 32) | (iLon & 0xffffffffL);
	}

	public static double latOf(long coord) {
		// The arithmetic shift plus the int cast gives back the signed latitude.
		return (int) (coord >> 32) / SCALE;
	}

	public static double lonOf(long coord) {
		// The int cast keeps only the low 32 bits, read as signed.
		return (int) coord / SCALE;
	}

	@XmlElement
	public double getLat() {
		return latOf(coord);
	}

	@XmlElement
	public double getLon() {
		return lonOf(coord);
	}

	@XmlTransient
	public long getCoord() {
		return coord;
	}

	public LatLon setCoord(long coord) {
		this.coord = coord;
		return this;
	}

	public LatLon setLatLon(double lat, double lon) {
		coord = toCoord(lat, lon);
		return this;
	}

	@Override
	public String toString() {
		return "(" + getLat() + " " + getLon() + ")";
	}

	@Override
	public LatLon readFromStream(InStream inStream) {
		coord = inStream.readLong();
		return this;
	}

	@Override
	public void writeToStream(OutStream outStream) {
		outStream.writeLong(coord);
	}
}
