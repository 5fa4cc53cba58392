package de.cm.osm2po.primitives;

/**
 * Var of type Long.
 */
public class VarLong implements Var<VarLong>, Proto<VarLong>, Comparable<VarLong> {

	private long value;

	public VarLong() {
		value = 0;
	}

	public VarLong(long value) {
		this.value = value;
	}

	public long getLong() {
		return value;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof VarLong)) {
			return false;
		}
		return this.value == ((VarLong) obj).value;
	}

	@Override
	public int hashCode() {
		return (int) (value ^ (value >>> 32));
	}

	@Override
	public VarLong readFromStream(InStream inStream) {
		value = inStream.readLong();
		return this;
	}

	@Override
	public void writeToStream(OutStream outStream) {
		outStream.writeLong(value);
	}

	@Override
	public VarLong copy() {
		return new VarLong(value);
	}

	@Override
	public VarLong clear() {
		value = 0;
		return this;
	}

	@Override
	public int compareTo(VarLong that) {
		return Long.compare(this.value, that.value);
	}
}
