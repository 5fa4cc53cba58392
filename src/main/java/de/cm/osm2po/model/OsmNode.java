/*
 * Adds to a LatLon coordinate an id, clazz, flags, name, an optional custom Var, level crossing
 * and barrier states, and an index that is not streamed. writeToStream writes, in this order:
 * coordinate, varnum id, clazz, one bit byte, flags, name and a custom type byte plus its data.
 * readFromStream clears first and reads the same order back, so both must change together. A null
 * name is written as an empty one and read back as null, and type byte 0 stands for no custom
 * object.
 */
package de.cm.osm2po.model;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Proto;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarNum;
import de.cm.osm2po.primitives.VarString;
import de.cm.osm2po.primitives.VarTypeDesk;

/**
 * An OSM node: a coordinate with id and the attributes of the tag resolver.
 * The upper two bits of the id hold the id level (e.g. 1 = level crossing).
 * A name of null means no name.
 */
public class OsmNode extends LatLon implements OsmObject<LatLon> {

	private static final long ID_LEVEL_MASK = 0xc000000000000000L;
	private static final byte BIT_LEVELCROSSING = 1;
	private static final byte BIT_BARRIER = 2;

	private long id;
	private byte clazz;
	private int flags;
	private VarString name;
	private Var<?> custom;
	private boolean levelCrossing;
	private boolean barrier;
	private transient int index;

	public OsmNode() {
	}

	public OsmNode(double lat, double lon) {
		super(lat, lon);
	}

	public static boolean hasIdLevel(long id) {
		return 0 != (id & ID_LEVEL_MASK);
	}

	public static long setIdLevel(long id, long level) {
		// Only the two low bits of level survive the shift; for example, id 5 with level 1 gives
		// 0x4000000000000005, and an existing level is replaced.
		return (id & ~ID_LEVEL_MASK) | (level << 62);
	}

	public void clear() {
		setCoord(0);
		id = 0;
		clazz = 0;
		flags = 0;
		name = null;
		// A Proto custom is cleared before the reference is dropped.
		if (custom instanceof Proto) {
			((Proto) custom).clear();
		}
		custom = null;
		levelCrossing = false;
		barrier = false;
		index = 0;
	}

	@Override
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	@Override
	public byte getClazz() {
		return clazz;
	}

	public void setClazz(byte clazz) {
		this.clazz = clazz;
	}

	@Override
	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	@Override
	public VarString getName() {
		return name;
	}

	public void setName(VarString name) {
		this.name = name;
	}

	@Override
	public Var<?> getCustom() {
		return custom;
	}

	public void setCustom(Var<?> custom) {
		this.custom = custom;
	}

	@Override
	public int getIndex() {
		return index;
	}

	@Override
	public void setIndex(int index) {
		this.index = index;
	}

	public boolean isLevelCrossing() {
		return levelCrossing;
	}

	public void setLevelCrossing(boolean levelCrossing) {
		this.levelCrossing = levelCrossing;
	}

	public boolean isBarrier() {
		return barrier;
	}

	public void setBarrier(boolean barrier) {
		this.barrier = barrier;
	}

	/**
	 * @return true if this node carries nothing but id and coordinate.
	 */
	public boolean isLatLonOnly() {
		// An empty name counts like a null name.
		return 0 == clazz && 0 == flags && (null == name || name.isEmpty())
				&& null == custom && !levelCrossing && !barrier;
	}

	@Override
	public String toString() {
		return "Id:" + id + " LatLon:" + super.toString() + " Name:'" + name + "'"
				+ " Clazz:" + clazz + " Flags:" + flags;
	}

	@Override
	public OsmNode readFromStream(InStream inStream) {
		// Clearing first matters because custom is only assigned when the type byte is non-zero;
		// without it, a custom object from the previously read record would stay.
		clear();
		super.readFromStream(inStream);
		id = VarNum.readUnsigned(inStream);
		clazz = inStream.readByte();
		byte bits = inStream.readByte();
		levelCrossing = 0 != (bits & BIT_LEVELCROSSING);
		barrier = 0 != (bits & BIT_BARRIER);
		// The writer masks flags to 32 unsigned bits, so the cast restores negative flags
		// unchanged.
		flags = (int) VarNum.readUnsigned(inStream);
		name = new VarString().readFromStream(inStream);
		// Mirrors the writer, which writes an empty name for null.
		if (name.isEmpty()) {
			name = null;
		}

		byte varType = inStream.readByte();
		if (varType != 0) {
			// The type byte chooses the class, and that object then reads its own data.
			custom = VarTypeDesk.newInstanceOf(varType);
			custom.readFromStream(inStream);
		}
		return this;
	}

	@Override
	public void writeToStream(OutStream outStream) {
		super.writeToStream(outStream);
		VarNum.writeUnsigned(id, outStream);
		outStream.writeByte(clazz);
		// Packs both booleans into one byte with the bit values that the reader tests.
		outStream.writeByte((byte) ((levelCrossing ? BIT_LEVELCROSSING : 0) | (barrier ? BIT_BARRIER : 0)));
		VarNum.writeUnsigned(flags & 0xffffffffL, outStream);
		(null == name ? VarString.EMPTY : name).writeToStream(outStream);

		if (custom != null) {
			// The reader takes 0 to mean no custom object, so a custom object is only read back if
			// its type id is not 0.
			outStream.writeByte(VarTypeDesk.typeIdOf(custom));
			custom.writeToStream(outStream);
		} else {
			outStream.writeByte((byte) 0);
		}
	}
}
