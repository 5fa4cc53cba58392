/*
 * Holds one graph vertex and serializes it as a record. The fixed-width id, coord, clazz,
 * refCounter and shared flag come first, followed by a variable-length unsigned osmId, the name,
 * an optional typed custom value and a counted list of restrictions. readFromStream and
 * writeToStream must keep exactly this field order, since the record carries no field tags. A
 * record read back gives the same values, except that an empty name returns as null. readIndex
 * lives only in memory.
 */
package de.cm.osm2po.model;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarNum;
import de.cm.osm2po.primitives.VarString;
import de.cm.osm2po.primitives.VarTypeDesk;

/**
 * A node of the graph, built from an OSM node shared by ways or ending a way.
 * The fields that change after a vertex has been cached (id, refCounter, shared and the
 * from/to of the restrictions) have a fixed width, so a cached vertex can be rewritten in place.
 */
public class Vertex implements Var<Vertex> {

	private int id;
	private long coord;
	private byte clazz;
	private int refCounter;
	private boolean shared;
	private long osmId;
	private VarString osmName;
	private Var<?> custom;
	private Restriction[] restrictions;
	/**
	 * readFromStream and writeToStream both leave this field untouched, so a reused instance keeps
	 * its previous value until setReadIndex is called.
	 */
	private transient long readIndex;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public long getCoord() {
		return coord;
	}

	public void setCoord(long coord) {
		this.coord = coord;
	}

	public double getLat() {
		return LatLon.latOf(coord);
	}

	public double getLon() {
		return LatLon.lonOf(coord);
	}

	public byte getClazz() {
		return clazz;
	}

	public void setClazz(byte clazz) {
		this.clazz = clazz;
	}

	public void incRefCounter() {
		refCounter++;
	}

	public boolean isShared() {
		return shared;
	}

	public void setShared(boolean shared) {
		this.shared = shared;
	}

	public void setOsmId(long osmId) {
		this.osmId = osmId;
	}

	public void setOsmName(VarString osmName) {
		this.osmName = osmName;
	}

	public void setCustom(Var<?> custom) {
		this.custom = custom;
	}

	/**
	 * @return the live array or null if none.
	 */
	public Restriction[] getRestrictions() {
		return restrictions;
	}

	public void setRestrictions(Restriction[] restrictions) {
		this.restrictions = restrictions;
	}

	/**
	 * Stream position of the cached record, not serialized.
	 */
	public long getReadIndex() {
		return readIndex;
	}

	public void setReadIndex(long readIndex) {
		this.readIndex = readIndex;
	}

	@Override
	public String toString() {
		return "Id:" + id + " OsmId:" + osmId + " LatLon:(" + getLat() + " " + getLon() + ")"
				+ " Clazz:" + clazz + " Restrictions:" + java.util.Arrays.toString(restrictions);
	}

	@Override
	public Vertex readFromStream(InStream inStream) {
		id = inStream.readInt();
		coord = inStream.readLong();
		clazz = inStream.readByte();
		refCounter = inStream.readInt();
		shared = 0 != inStream.readByte();
		osmId = VarNum.readUnsigned(inStream);
		osmName = new VarString().readFromStream(inStream);
		// A null name is written as the empty string, so null and an empty name both come back as
		// null.
		if (osmName.isEmpty()) {
			osmName = null;
		}

		// Reset before reading so that a reused instance drops the custom value and restrictions
		// of the previous record it held.
		custom = null;
		// A type byte of 0 marks the absence of a custom value. Any other byte is handed to
		// VarTypeDesk to create an instance, which then reads its own payload.
		byte varType = inStream.readByte();
		if (varType != 0) {
			custom = VarTypeDesk.newInstanceOf(varType);
			custom.readFromStream(inStream);
		}

		restrictions = null;
		// A count of 0 leaves restrictions null rather than an empty array, matching what
		// getRestrictions reports.
		int n = (int) VarNum.readUnsigned(inStream);
		if (n > 0) {
			restrictions = new Restriction[n];
			for (int i = 0; i < n; i++) {
				restrictions[i] = new Restriction().readFromStream(inStream);
			}
		}
		return this;
	}

	@Override
	public void writeToStream(OutStream outStream) {
		outStream.writeInt(id);
		outStream.writeLong(coord);
		outStream.writeByte(clazz);
		outStream.writeInt(refCounter);
		outStream.writeByte((byte) (shared ? 1 : 0));
		VarNum.writeUnsigned(osmId, outStream);
		(null == osmName ? VarString.EMPTY : osmName).writeToStream(outStream);

		if (custom != null) {
			outStream.writeByte(VarTypeDesk.typeIdOf(custom));
			custom.writeToStream(outStream);
		} else {
			outStream.writeByte((byte) 0);
		}

		// A null array and an empty array are both written as count 0, and both read back as null.
		int n = null == restrictions ? 0 : restrictions.length;
		VarNum.writeUnsigned(n, outStream);
		for (int i = 0; i < n; i++) {
			restrictions[i].writeToStream(outStream);
		}
	}
}
