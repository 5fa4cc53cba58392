/*
 * Wraps one short streamed through the stream's short methods; copy makes a new holder with the
 * same value, and clear resets it to 0 in place.
 */
package de.cm.osm2po.primitives;

/**
 * Var of type Short.
 */
public class VarShort implements Var<VarShort>, Proto<VarShort> {

	private short value;

	public VarShort() {
		value = 0;
	}

	public VarShort(short value) {
		this.value = value;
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
}
