/*
 * An OSM relation with id, clazz, flags, name, an invalid state and a member list. addMember turns
 * type and role strings into byte codes and stores them in a growable array, of which only the
 * first nMembers slots are used. The stream form is a header written by
 * writeToStreamWithoutMembers, then the member count, then type byte, ref long and role byte for
 * each member. A reader of the header alone gets no members, because it clears first.
 */
package de.cm.osm2po.model;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarNum;
import de.cm.osm2po.primitives.VarString;

import java.util.Arrays;

/**
 * An OSM relation with its members. Types and roles are stored as codes,
 * see {@link #addMember(String, long, String)}. A name of null means no name.
 */
public class OsmRelation implements OsmObject<OsmRelation> {

	/**
	 * A member of a relation.
	 */
	public static class Member {
		/**
		 * Fields are set only by the private constructor, so outside code cannot change a Member.
		 */
		private byte type;
		private long ref;
		private byte role;

		private Member(byte type, long ref, byte role) {
			this.type = type;
			this.ref = ref;
			this.role = role;
		}

		public byte getType() {
			return type;
		}

		public long getRef() {
			return ref;
		}

		public byte getRole() {
			return role;
		}
	}

	/**
	 * Shared empty start array; addMember grows it before the first write, because length 0 equals
	 * nMembers 0.
	 */
	private static final Member[] NO_MEMBERS = new Member[0];

	private long id;
	private byte clazz;
	private int flags;
	private VarString name;
	private boolean invalid;
	private Member[] members;
	/**
	 * Filled slots of members; the array itself may be longer.
	 */
	private int nMembers;
	private transient int index;

	public OsmRelation() {
		// Clearing in the constructor makes sure members is never null.
		clear();
	}

	public void clear() {
		id = 0;
		clazz = 0;
		flags = 0;
		name = null;
		invalid = false;
		// Drops the grown array, so its capacity is not reused.
		members = NO_MEMBERS;
		nMembers = 0;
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

	/**
	 * Relations carry no custom object.
	 */
	@Override
	public Var<?> getCustom() {
		return null;
	}

	@Override
	public int getIndex() {
		return index;
	}

	@Override
	public void setIndex(int index) {
		this.index = index;
	}

	public boolean isInvalid() {
		return invalid;
	}

	public void setInvalid(boolean invalid) {
		this.invalid = invalid;
	}

	public Member[] getMembers() {
		// Copies only the filled slots; the Member objects are shared, but they cannot be changed.
		return Arrays.copyOf(members, nMembers);
	}

	/**
	 * Type codes: node 1, way 2, relation 3, other 0.
	 * Role codes: empty 0, from 1, to 2, via 3, outer 6, inner 7, other 4.
	 */
	public void addMember(String type, long ref, String role) {
		byte typeCode;
		// Calling equals on the literal lets a null type map to 0.
		if ("node".equals(type)) {
			typeCode = 1;
		} else if ("way".equals(type)) {
			typeCode = 2;
		} else if ("relation".equals(type)) {
			typeCode = 3;
		} else {
			typeCode = 0;
		}

		byte roleCode;
		if (null == role || role.isEmpty()) {
			roleCode = 0;
		} else if ("from".equals(role)) {
			roleCode = 1;
		} else if ("to".equals(role)) {
			roleCode = 2;
		} else if ("via".equals(role)) {
			roleCode = 3;
		} else if ("outer".equals(role)) {
			roleCode = 6;
		} else if ("inner".equals(role)) {
			roleCode = 7;
		} else {
			// Code 5 is never produced by this method.
			roleCode = 4;
		}

		if (nMembers == members.length) {
			// Capacity goes 0 to 8, then doubles; the 9th member grows it to 16.
			members = Arrays.copyOf(members, Math.max(8, nMembers * 2));
		}
		members[nMembers++] = new Member(typeCode, ref, roleCode);
	}

	/**
	 * Writes id, clazz, flags, name and the invalid state.
	 */
	public void writeToStreamWithoutMembers(OutStream outStream) {
		// The id is a fixed 8 bytes here, unlike the varnum id of OsmNode.
		outStream.writeLong(id);
		outStream.writeByte(clazz);
		VarNum.writeUnsigned(flags & 0xffffffffL, outStream);
		// Invalid comes before the name, and the reader must keep this order.
		outStream.writeByte((byte) (invalid ? 1 : 0));
		(null == name ? VarString.EMPTY : name).writeToStream(outStream);
	}

	@Override
	public String toString() {
		String r = "Id:" + id + " Name:'" + name + "' Clazz:" + clazz + " Flags:" + flags + " Invalid:" + invalid;
		for (int i = 0; i < nMembers; i++) {
			r += "\nMember type:" + members[i].type + " role:" + members[i].role + " ref:" + members[i].ref;
		}
		return r;
	}

	/**
	 * Clears this and reads what {@link #writeToStreamWithoutMembers(OutStream)} wrote.
	 */
	public OsmRelation readFromStreamWithoutMembers(InStream inStream) {
		clear();
		id = inStream.readLong();
		clazz = inStream.readByte();
		flags = (int) VarNum.readUnsigned(inStream);
		// Any non-zero byte reads as invalid.
		invalid = 0 != inStream.readByte();
		name = new VarString().readFromStream(inStream);
		if (name.isEmpty()) {
			name = null;
		}
		return this;
	}

	@Override
	public OsmRelation readFromStream(InStream inStream) {
		readFromStreamWithoutMembers(inStream);
		int n = (int) VarNum.readUnsigned(inStream);
		// Sized exactly to the count; a later addMember grows it once it is full, and a count of 0
		// grows to 8.
		members = new Member[n];
		for (int i = 0; i < n; i++) {
			byte type = inStream.readByte();
			long ref = inStream.readLong();
			members[i] = new Member(type, ref, inStream.readByte());
		}
		nMembers = n;
		return this;
	}

	@Override
	public void writeToStream(OutStream outStream) {
		writeToStreamWithoutMembers(outStream);
		// Only the filled slots are written, in the order the reader expects.
		VarNum.writeUnsigned(nMembers, outStream);
		for (int i = 0; i < nMembers; i++) {
			Member member = members[i];
			outStream.writeByte(member.type);
			outStream.writeLong(member.ref);
			outStream.writeByte(member.role);
		}
	}
}
