/*
 * Wraps one int that is streamed through the stream's int methods, copied, cleared to 0 and
 * ordered by numeric value.
 */
package de.cm.osm2po.primitives;

/**
 * Var of type Int.
 */
public class VarInt implements Var<VarInt>, Proto<VarInt>, Comparable<VarInt> {

	private int value;

	public VarInt() {
		value = 0;
	}

	public VarInt(int value) {
		this.value = value;
	}

	public int getInt() {
		return value;
	}

	@Override
	public boolean equals(Object obj) {
		// Equal only to another VarInt with the same value; null gives false. hashCode is the
		// value itself, so it agrees with equals and compareTo.
		if (!(obj instanceof VarInt)) {
			return false;
		}
		return this.value == ((VarInt) obj).value;
	}

	@Override
	public int hashCode() {
		return value;
	}

	@Override
	public VarInt readFromStream(InStream inStream) {
		value = inStream.readInt();
		return this;
	}

	@Override
	public void writeToStream(OutStream outStream) {
		outStream.writeInt(value);
	}

	@Override
	public VarInt copy() {
		return new VarInt(value);
	}

	@Override
	public VarInt clear() {
		value = 0;
		return this;
	}

	@Override
	public int compareTo(VarInt that) {
		return Integer.compare(this.value, that.value);
	}
}
