package de.cm.osm2po.model;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarNum;
import de.cm.osm2po.primitives.VarString;

/**
 * The membership of a node or way in a relation:
 * the member's role plus id, clazz, flags and name of the relation.
 */
public class Membership implements Var<Membership> {

	private long id;
	private byte role;
	private byte clazz;
	private int flags;
	private VarString name;

	public Membership() {
	}

	/**
	 * Copies the relation's attributes, so <code>rel</code> may be reused.
	 * The member order is not kept.
	 */
	public Membership(byte role, int order, OsmRelation rel) {
		this.role = role;
		this.id = rel.getId();
		this.clazz = rel.getClazz();
		this.flags = rel.getFlags();
		this.name = null == rel.getName() ? null : rel.getName().copy();
	}

	public long getId() {
		return id;
	}

	public byte getRole() {
		return role;
	}

	public byte getClazz() {
		return clazz;
	}

	public int getFlags() {
		return flags;
	}

	public VarString getName() {
		return name;
	}

	@Override
	public Membership readFromStream(InStream inStream) {
		id = VarNum.readUnsigned(inStream);
		role = inStream.readByte();
		clazz = inStream.readByte();
		flags = (int) VarNum.readUnsigned(inStream);
		name = new VarString().readFromStream(inStream);
		if (name.isEmpty()) {
			name = null;
		}
		return this;
	}

	@Override
	public void writeToStream(OutStream outStream) {
		VarNum.writeUnsigned(id, outStream);
		outStream.writeByte(role);
		outStream.writeByte(clazz);
		VarNum.writeUnsigned(flags & 0xffffffffL, outStream);
		(null == name ? VarString.EMPTY : name).writeToStream(outStream);
	}

	/**
	 * Reads an array written by {@link #writeArray(Membership[], OutStream)}, null if empty.
	 */
	static Membership[] readArray(InStream inStream) {
		int n = (int) VarNum.readUnsigned(inStream);
		if (0 == n) {
			return null;
		}
		Membership[] memberships = new Membership[n];
		for (int i = 0; i < n; i++) {
			memberships[i] = new Membership().readFromStream(inStream);
		}
		return memberships;
	}

	/**
	 * Writes count and elements, a null array as empty.
	 */
	static void writeArray(Membership[] memberships, OutStream outStream) {
		int n = null == memberships ? 0 : memberships.length;
		VarNum.writeUnsigned(n, outStream);
		for (int i = 0; i < n; i++) {
			memberships[i].writeToStream(outStream);
		}
	}
}
