/*
 * Wraps a short array streamed as an int count followed by each short. An unset (null) array is
 * written as count 0, and reading always allocates a new array of that count.
 */
package de.cm.osm2po.primitives;

/**
 * <p>
 * The &apos;Primitive&apos; Short Array.
 * </p>
 */
public class VarShortArray implements Var<VarShortArray> {

	private short[] shorts;

	public VarShortArray() {
	}

	@Override
	public VarShortArray readFromStream(InStream inStream) {
		int n = inStream.readInt();
		shorts = new short[n];
		for (int i = 0; i < n; i++) {
			shorts[i] = inStream.readShort();
		}
		return this;
	}

	@Override
	public void writeToStream(OutStream outStream) {
		int n = null == shorts ? 0 : shorts.length;
		outStream.writeInt(n);
		for (int i = 0; i < n; i++) {
			outStream.writeShort(shorts[i]);
		}
	}
}
