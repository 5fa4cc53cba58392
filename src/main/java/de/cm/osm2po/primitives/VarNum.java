package de.cm.osm2po.primitives;

/**
 * Var of type Long, stored with a variable length of 1 to 10 bytes,
 * 7 bits per byte, the highest bit set as long as more bytes follow.
 * Small unsigned values take few bytes, any 64 bit pattern round-trips.
 */
public class VarNum implements Var<VarNum> {

	private long value;

	public VarNum() {
		value = 0L;
	}

	public static void writeUnsigned(long value, OutStream outStream) {
		while ((value & ~0x7FL) != 0L) {
			outStream.writeByte((byte) ((value & 0x7F) | 0x80));
			value >>>= 7;
		}
		outStream.writeByte((byte) value);
	}

	public static long readUnsigned(InStream inStream) {
		long value = 0L;
		for (int shift = 0; shift < 64; shift += 7) {
			byte b = inStream.readByte();
			value |= (long) (b & 0x7F) << shift;
			if (b >= 0) {
				break;
			}
		}
		return value;
	}

	@Override
	public VarNum readFromStream(InStream inStream) {
		value = readUnsigned(inStream);
		return this;
	}

	@Override
	public void writeToStream(OutStream outStream) {
		writeUnsigned(value, outStream);
	}

}
