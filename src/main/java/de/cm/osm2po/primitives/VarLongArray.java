/*
 * Wraps a long array streamed as an int count followed by each long. An unset (null) array is
 * written as count 0, and reading always allocates a new array of that count.
 */
package de.cm.osm2po.primitives;

/**
 * <p>
 * The &apos;Primitive&apos; Long Array.
 * </p>
 */
public class VarLongArray implements Var<VarLongArray> {

	private long[] longs;

	public VarLongArray() {
	}

	@Override
	public VarLongArray readFromStream(InStream inStream) {
		int n = inStream.readInt();
		longs = new long[n];
		for (int i = 0; i < n; i++) {
			longs[i] = inStream.readLong();
		}
		return this;
	}

	@Override
	public void writeToStream(OutStream outStream) {
		int n = null == longs ? 0 : longs.length;
		outStream.writeInt(n);
		for (int i = 0; i < n; i++) {
			outStream.writeLong(longs[i]);
		}
	}
}
