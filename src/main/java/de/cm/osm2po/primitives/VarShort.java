package de.cm.osm2po.primitives;

/**
 * Var of type Short.
 */
public class VarShort implements Var<VarShort>, Proto<VarShort>, Comparable<VarShort> {

	private short value;

	public VarShort() {
		value = 0;
	}

	public VarShort(short value) {
		this.value = value;
	}

	public short getShort() {
		return value;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof VarShort)) {
			return false;
		}
		return this.value == ((VarShort) obj).value;
	}

	@Override
	public int hashCode() {
		return value;
	}

	@Override
	public VarShort readFromStream(InStream inStream) {
		value = inStream.readShort();
		return this;
	}

	@Override
	public void writeToStream(OutStream outStream) {
		outStream.writeShort(value);
	}

	@Override
	public VarShort copy() {
		return new VarShort(value);
	}

	@Override
	public VarShort clear() {
		value = 0;
		return this;
	}

	@Override
	public int compareTo(VarShort that) {
		return Short.compare(this.value, that.value);
	}
}
