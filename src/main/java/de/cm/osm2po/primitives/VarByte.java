/*
 * Holds a single mutable byte that can be written to and read from a stream as one byte, copied,
 * reset to zero, and ordered by its signed value.
 */
package de.cm.osm2po.primitives;

/**
 * Var of type Byte.
 */
public class VarByte implements Var<VarByte>, Proto<VarByte>, Comparable<VarByte> {

	private byte byteValue;

	public VarByte() {
		byteValue = 0;
	}
	
	public VarByte(byte byteValue) {
		this.byteValue = byteValue;
	}

	public byte getByte() {
		return byteValue;
	}

	public void setByte(byte byteValue) {
		this.byteValue = byteValue;
	}

	@Override
	public String toString() {
		return String.valueOf(byteValue);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof VarByte)) {
			return false;
		}
		VarByte that = (VarByte) obj;
		return this.byteValue == that.byteValue;
	}

	@Override
	public int hashCode() {
		// Returns the byte itself, so equal values hash equally; negative bytes give negative
		// hashes.
		return byteValue;
	}

	@Override
	public VarByte readFromStream(InStream inStream) {
		// Overwrites this instance and returns it rather than creating a new one.
		byteValue = inStream.readByte();
		return this;
	}

	@Override
	public void writeToStream(OutStream outStream) {
		outStream.writeByte(byteValue);
	}

	@Override
	public VarByte copy() {
		return new VarByte(byteValue);
	}

	@Override
	public VarByte clear() {
		byteValue = 0;
		return this;
	}

  /**
   * Compares signed bytes, so (byte) 0xFF, which is -1, sorts before 0.
   */
  @Override
  public int compareTo(VarByte that) {
    if (this.byteValue > that.byteValue) {
      return 1;
    }
    if (this.byteValue < that.byteValue) {
      return -1;
    }
    return 0;
  }
}
