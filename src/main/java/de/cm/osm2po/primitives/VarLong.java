/*
 * Wraps one long streamed through the stream's long methods; copy makes a new holder with the same
 * value, and clear resets it to 0 in place.
 */
package de.cm.osm2po.primitives;

/**
 * Var of type Long.
 */
public class VarLong implements Var<VarLong>, Proto<VarLong> {

	private long value;

	public VarLong() {
		value = 0;
	}

	public VarLong(long value) {
		this.value = value;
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
}
