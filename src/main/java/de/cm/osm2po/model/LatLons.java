package de.cm.osm2po.model;

import de.cm.osm2po.misc.GeoUtils;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Proto;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarNum;

import java.util.Arrays;

/**
 * A polyline or ring of coordinates packed as by {@link LatLon}.
 * Planar calculations use x = lon, y = lat.
 */
public class LatLons implements Var<LatLons>, Proto<LatLons> {

	private long[] coords = new long[8];
	private int size;

	public int getSize() {
		return size;
	}

	public long getCoord(int idx) {
		return coords[idx];
	}

	/**
	 * @return a copy of the coordinates, length equals {@link #getSize()}.
	 */
	public long[] getCoords() {
		return Arrays.copyOf(coords, size);
	}

	public LatLons append(long coord) {
		if (size == coords.length) {
			coords = Arrays.copyOf(coords, Math.max(8, size * 2));
		}
		coords[size++] = coord;
		return this;
	}

	public LatLons append(LatLon latLon) {
		return append(latLon.getCoord());
	}

	public LatLons append(double lat, double lon) {
		return append(LatLon.toCoord(lat, lon));
	}

	/**
	 * Replaces the content by the coordinates of <code>latLons</code>.
	 */
	public LatLons setCoords(LatLon[] latLons) {
		size = latLons.length;
		coords = new long[size];
		for (int i = 0; i < size; i++) {
			coords[i] = latLons[i].getCoord();
		}
		return this;
	}

	/**
	 * Reverses in place.
	 */
	public LatLons reverse() {
		for (int x = 0, y = size - 1; x < y; x++, y--) {
			long tmp = coords[x];
			coords[x] = coords[y];
			coords[y] = tmp;
		}
		return this;
	}

	@Override
	public LatLons copy() {
		LatLons copy = new LatLons();
		copy.coords = Arrays.copyOf(coords, Math.max(1, size));
		copy.size = size;
		return copy;
	}

	@Override
	public LatLons clear() {
		size = 0;
		return this;
	}

	/**
	 * Appends <code>other</code> if it starts (or, if <code>mayReverse</code>, ends)
	 * at the last coordinate of this. An empty line takes <code>other</code> as it is.
	 *
	 * @return false if <code>other</code> does not fit.
	 */
	public boolean concat(LatLons other, boolean mayReverse) {
		int n = other.size;
		if (0 == size) {
			for (int i = 0; i < n; i++) {
				append(other.coords[i]);
			}
			return true;
		}
		if (0 == n) {
			return false;
		}
		long last = coords[size - 1];
		if (other.coords[0] == last) {
			for (int i = 1; i < n; i++) {
				append(other.coords[i]);
			}
			return true;
		}
		if (mayReverse && other.coords[n - 1] == last) {
			for (int i = n - 2; i >= 0; i--) {
				append(other.coords[i]);
			}
			return true;
		}
		return false;
	}

	/**
	 * @return the index of the nearest earlier occurrence of the last coordinate,
	 * 0 if this is one closed ring, -1 if there is no ring.
	 */
	public int findLastRing() {
		if (size < 2) {
			return -1;
		}
		long last = coords[size - 1];
		for (int i = size - 2; i >= 0; i--) {
			if (coords[i] == last) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Cuts off the coordinates from <code>idx</code> to the end.
	 *
	 * @return the cut-off coordinates as a new instance.
	 */
	public LatLons crop(int idx) {
		LatLons tail = new LatLons();
		for (int i = idx; i < size; i++) {
			tail.append(coords[i]);
		}
		size = idx;
		return tail;
	}

	public double calcLengthKm() {
		double km = 0d;
		for (int i = 1; i < size; i++) {
			long c0 = coords[i - 1];
			long c1 = coords[i];
			km += GeoUtils.calcDistance(LatLon.latOf(c0), LatLon.lonOf(c0), LatLon.latOf(c1), LatLon.lonOf(c1));
		}
		return km;
	}

	/**
	 * @return the center of the bounding box.
	 */
	public LatLon center() {
		double minLat = 90d, minLon = 180d, maxLat = -90d, maxLon = -180d;
		for (int i = 0; i < size; i++) {
			double lat = LatLon.latOf(coords[i]);
			double lon = LatLon.lonOf(coords[i]);
			minLat = Math.min(minLat, lat);
			minLon = Math.min(minLon, lon);
			maxLat = Math.max(maxLat, lat);
			maxLon = Math.max(maxLon, lon);
		}
		return new LatLon((minLat + maxLat) / 2d, (minLon + maxLon) / 2d);
	}

	/**
	 * Signed area of the (implicitly closed) ring in square degrees,
	 * positive if counter-clockwise.
	 */
	public double area() {
		if (size < 3) {
			return 0d;
		}
		double lat0 = LatLon.latOf(coords[0]);
		double lon0 = LatLon.lonOf(coords[0]);
		double sum = 0d;
		double x1, y1, x0 = 0d, y0 = 0d;
		for (int i = 1; i <= size; i++) {
			long c = coords[i % size];
			x1 = LatLon.lonOf(c) - lon0;
			y1 = LatLon.latOf(c) - lat0;
			sum += x0 * y1 - x1 * y0;
			x0 = x1;
			y0 = y1;
		}
		return sum / 2d;
	}

	/**
	 * Area centroid of the ring, the {@link #center()} if the area is 0.
	 */
	public LatLon centroid() {
		if (size < 3) {
			return center();
		}
		double lat0 = LatLon.latOf(coords[0]);
		double lon0 = LatLon.lonOf(coords[0]);
		double sum = 0d, sx = 0d, sy = 0d;
		double x1, y1, x0 = 0d, y0 = 0d;
		for (int i = 1; i <= size; i++) {
			long c = coords[i % size];
			x1 = LatLon.lonOf(c) - lon0;
			y1 = LatLon.latOf(c) - lat0;
			double cross = x0 * y1 - x1 * y0;
			sum += cross;
			sx += (x0 + x1) * cross;
			sy += (y0 + y1) * cross;
			x0 = x1;
			y0 = y1;
		}
		if (0d == sum) {
			return center();
		}
		return new LatLon(lat0 + sy / (3d * sum), lon0 + sx / (3d * sum));
	}

	/**
	 * @return true if the point lies inside the (implicitly closed) ring.
	 */
	public boolean contains(double lat, double lon) {
		boolean inside = false;
		for (int i = 0, j = size - 1; i < size; j = i++) {
			double yi = LatLon.latOf(coords[i]);
			double xi = LatLon.lonOf(coords[i]);
			double yj = LatLon.latOf(coords[j]);
			double xj = LatLon.lonOf(coords[j]);
			if ((yi > lat) != (yj > lat) && lon < (xj - xi) * (lat - yi) / (yj - yi) + xi) {
				inside = !inside;
			}
		}
		return inside;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof LatLons)) {
			return false;
		}
		LatLons that = (LatLons) obj;
		return Arrays.equals(this.coords, 0, this.size, that.coords, 0, that.size);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(getCoords());
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder().append('[').append(size).append(']');
		for (int i = 0; i < size; i++) {
			sb.append(0 == i ? "" : ",").append(new LatLon().setCoord(coords[i]));
		}
		return sb.toString();
	}

	/**
	 * Replaces the content.
	 */
	@Override
	public LatLons readFromStream(InStream inStream) {
		size = (int) VarNum.readUnsigned(inStream);
		coords = new long[Math.max(1, size)];
		for (int i = 0; i < size; i++) {
			coords[i] = inStream.readLong();
		}
		return this;
	}

	@Override
	public void writeToStream(OutStream outStream) {
		VarNum.writeUnsigned(size, outStream);
		for (int i = 0; i < size; i++) {
			outStream.writeLong(coords[i]);
		}
	}
}
