/*
 * Models a map area as a set of polygons, each made of one outer ring followed by inner rings that
 * act as holes, plus an id, class byte, flags, name and an optional custom value. The constructor
 * derives two hints from the rings: the largest net area and that polygon's outer-ring centroid.
 * compareTo uses these hints to sort larger areas first. writeToStream and readFromStream must
 * keep the same field order, and the hints travel in the stream only when at least one polygon
 * exists. contains tests a point against the rings, and clear resets an instance for reuse.
 */
package de.cm.osm2po.model;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Proto;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarNum;
import de.cm.osm2po.primitives.VarString;
import de.cm.osm2po.primitives.VarTypeDesk;

import java.util.Arrays;

/**
 * Polygons are polylines (rings) with at least one outer and N inner rings.
 */
public final class OsmPolygon implements OsmObject<OsmPolygon>, Comparable<OsmPolygon> {

	private long id;
	private byte clazz;
	private int flags;
	private VarString name;
	private Var<?> custom;
	/**
	 * The outer array holds polygons; each inner array has its outer ring at position 0 and its
	 * inner rings after it.
	 */
	private LatLons[][] polygons;

	// -- Some hints --
	private long centroid;
	/**
	 * Net area of the largest polygon, with centroid holding that polygon's outer-ring centroid
	 * encoded as a long; both are set by calcHints or read from the stream.
	 */
	private float areaSize;
	// ----
	
	private transient int index;
	
	public OsmPolygon() {
	}

	/**
	 * A null name becomes an empty VarString, and hints are computed here from the rings, so the
	 * arrays must be complete before construction.
	 */
	public OsmPolygon(long id, byte clazz, int flags, VarString name, LatLons[][] polygons) {
		if (null == name) {
			name = new VarString();
		}
		this.id = id;
		this.clazz = clazz;
		this.flags = flags;
		this.name = name;
		this.polygons = polygons;
		calcHints();
	}

	public void clear() {
		id = 0;
		clazz = 0;
		flags = 0;
		name = null;
		areaSize = 0f;
		centroid = 0l;
		index = 0;
		
		polygons = null;
		// A Proto custom value is cleared as well before the reference is dropped.
		if (custom instanceof Proto) {
			((Proto) custom).clear();
		}
		custom = null;
	}
	
	public final LatLons[][] getPolygons() {
		return polygons;
	}

	@Override
	public long getId() {
		return id;
	}

	@Override
	public byte getClazz() {
		return clazz;
	}

	@Override
	public VarString getName() {
		return name;
	}

	@Override
	public int getFlags() {
		return flags;
	}

	@Override
	public Var<?> getCustom() {
		return custom;
	}
	
	@Override
	public int getIndex() {
		return index;
	}

	@Override
	public void setIndex(int index) {
		this.index = index;
	}
	
	public long getCentroid() {
		return centroid;
	}

	public float getAreaSize() {
		return areaSize;
	}

	public void setCustom(Var<?> custom) {
		this.custom = custom;
	}
	
	/**
	 * True when the point lies inside the outer ring of some polygon and inside none of that
	 * polygon's inner rings; a rejecting ring breaks the inner loop early, leaving i below nRings.
	 */
	public final boolean contains(final double lat, final double lon) {
		if (polygons != null) {
			for (LatLons[] plg : polygons) {
				int nRings = null == plg ? 0 : plg.length;
				int i = 0;
				for (; i < nRings; i++) {
					LatLons ring = plg[i];
					if (0 == i) {
						// Outer ring
						if (!ring.contains(lat, lon)) {
							break;
						}						
					}
					else {
						// Inner ring
						if (ring.contains(lat, lon)) {
							break;
						}
					}
				}
				
				// i reaches nRings only if no ring rejected the point.
				if (nRings == i) {
					return true;
				} 
			}			
		}
		return false;
	}
	
	@Override
	public String toString() {
		if (null == polygons) {
			return "NULL";
		}
		
		String s = new StringBuilder()
		.append("Id:").append(id)
		.append(" Name:'").append(name).append("'")
		.append(" Clazz:").append(clazz)
		.append(" Flags:").append(flags)
		.append(" Cenroid:").append(new LatLon().setCoord(centroid))
		.append(" AreaSize:").append(areaSize)
		.append(" Polygons[").append(polygons.length).append("]:")
		.toString();
		
		for (int i = 0; i < polygons.length; i++) {
			LatLons[] poly = polygons[i];
			for (int j = 0; j < poly.length; j++) {
				s += "\n[" + i + "]";
				s += (0 == j ? "Outer:" : "Inner"+j+":") + poly[j];
			}
		}
		return s;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (null == obj) {
			return false;
		}
		if (!(obj instanceof OsmPolygon)) {
			return false;
		}

		OsmPolygon that = (OsmPolygon) obj;

		if (that.id != id) {
			return false;
		}
		if (that.clazz != clazz) {
			return false;
		}
		if (that.flags != flags) {
			return false;
		}

		// Name and custom value are not compared; rings are compared element by element through
		// LatLons.equals.
		final int nPolygons = polygons.length;
		if (that.polygons.length != nPolygons) {
			return false;
		}
		for (int i = 0; i < nPolygons; i++) {
			LatLons[] thatRings = that.polygons[i];
			LatLons[] thisRings = polygons[i];
			if (!Arrays.equals(thatRings, thisRings)) {
				return false;
			}
		}
		
		return true;
	}

	@Override
	public void writeToStream(final OutStream outStream) {
		outStream.writeByte(clazz);
		// Masking to an unsigned long keeps a negative flags value from sign-extending;
		// readFromStream casts back to int, restoring the same 32 bits.
		VarNum.writeUnsigned(flags & 0xffffffffL, outStream);
		VarNum.writeUnsigned(id, outStream);
		if (null == name) {
			VarString.EMPTY.writeToStream(outStream);
		}
		else {
			name.writeToStream(outStream);
		}
		
		// Writes the (optional) custom object to stream
		if (custom != null) {
			// A VarTypeDesk type byte precedes the custom payload so the reader can create the
			// right class, while a 0 byte marks that no custom value follows.
			Class<? extends Var<?>> varClass = (Class<? extends Var<?>>) custom.getClass();
			outStream.writeByte(VarTypeDesk.typeIdOf(varClass));
			custom.writeToStream(outStream);
		}
		else {
			outStream.writeByte((byte) 0x00);
		}
		
		int nPolygons = null == polygons ? 0 : polygons.length;
		VarNum.writeUnsigned(nPolygons, outStream);
		if (nPolygons > 0) {
			for (LatLons[] poly : polygons) {
				VarNum.writeUnsigned(poly.length, outStream);
				for (LatLons rings : poly) {
					rings.writeToStream(outStream);
				}
			}
		}
		
		// -- Hints
		if (nPolygons > 0) {
			// Hints are written only when polygons exist; readFromStream applies the same
			// condition, so writer and reader stay aligned.
			outStream.writeLong(centroid);
			outStream.writeInt(Float.floatToIntBits(areaSize));
		}
	}

	@Override
	public OsmPolygon readFromStream(final InStream inStream) {
		// Fields are read in exactly the order writeToStream emits them.
		clazz = inStream.readByte();
		flags = (int) VarNum.readUnsigned(inStream);
		id = VarNum.readUnsigned(inStream);
		name = new VarString().readFromStream(inStream);

		// Custom stuff.
		byte varType = inStream.readByte();
		if (varType != 0x00) {		
			// We have a custom field.
			custom = VarTypeDesk.newInstanceOf(varType);
			custom.readFromStream(inStream);
		}
		
		int nPolygons  = (int) VarNum.readUnsigned(inStream);
		polygons = new LatLons[nPolygons][];
		for (int i = 0; i < nPolygons; i++) {
			int nRings = (int) VarNum.readUnsigned(inStream);
			LatLons[] poly = new LatLons[nRings]; 
			for (int j = 0; j < nRings; j++) {
				poly[j] = new LatLons().readFromStream(inStream);
			}
			polygons[i] = poly;
		}
		
		if (nPolygons > 0) {
			centroid = inStream.readLong();
			areaSize = Float.intBitsToFloat(inStream.readInt());
		}
		
		return this;
	}

	/**
	 * Each polygon's net area is its outer ring's absolute area minus its inner rings' absolute
	 * areas, and the largest net area wins along with its outer centroid. For example, an outer
	 * ring of 10 with a hole of 3 gives 7, which beats a polygon of 5. Because areaSize starts at
	 * 0, centroid stays 0 if no polygon has a positive net area.
	 */
	private void calcHints() {
		areaSize = 0f;
		centroid = 0l;
		if (polygons != null) {
			for (LatLons[] plg : polygons) {
				float ringSize = 0f;
				long ringCentroid = 0l;
				int nRings = null == plg ? 0 : plg.length;
				for (int i = 0; i < nRings; i++) {
					LatLons ring = plg[i];
					if (0 == i) {
						// Outer ring
						ringCentroid = ring.centroid().getCoord();
						ringSize += StrictMath.abs(ring.area());
					}
					else {
						// Inner ring
						ringSize -= StrictMath.abs(ring.area());
					}
				}
				if (ringSize > areaSize) {
					areaSize = ringSize;
					centroid = ringCentroid;
				}
			}
		}
	}

	@Override
	public int compareTo(OsmPolygon that) {
		// Larger areas sort first, and a null argument also yields 1.
		if (null == that || areaSize < that.areaSize) {
			return 1;
		}
		else if (this.areaSize > that.areaSize) {
			return -1;
		}
		else {
			return 0;
		}
	}
}
