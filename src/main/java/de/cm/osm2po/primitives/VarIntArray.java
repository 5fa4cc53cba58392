/*
 * Wraps an int array streamed as an int count followed by each value. A null array is written as
 * count 0 and read back as an empty array, and clear sets it to null.
 */
package de.cm.osm2po.primitives;

import java.util.Arrays;

/**
 * <p>
 * The &apos;Primitive&apos; Int Array.
 * </p>
 */
public class VarIntArray implements Var<VarIntArray>, Proto<VarIntArray> {

	private int[] ints;

	public VarIntArray() {
	}

	public VarIntArray(int[] ints) {
		// A null argument becomes an empty array, while a given array is stored as is, so getInts
		// returns the caller's own array.
		this.ints = null == ints ? new int[0] : ints;
	}

	public int[] getInts() {
		return ints;
	}

	/**
	 * Reads into a newly allocated array, arrays fetched before stay untouched.
	 */
	@Override
	public VarIntArray readFromStream(InStream inStream) {
		int n = inStream.readInt();
		ints = new int[n];
		for (int i = 0; i < n; i++) {
			ints[i] = inStream.readInt();
		}
		return this;
	}

	@Override
	public void writeToStream(OutStream outStream) {
		int n = null == ints ? 0 : ints.length;
		outStream.writeInt(n);
		for (int i = 0; i < n; i++) {
			outStream.writeInt(ints[i]);
		}
	}

	@Override
	public VarIntArray copy() {
		return new VarIntArray(null == ints ? null : Arrays.copyOf(ints, ints.length));
	}

	@Override
	public VarIntArray clear() {
		ints = null;
		return this;
	}
}
