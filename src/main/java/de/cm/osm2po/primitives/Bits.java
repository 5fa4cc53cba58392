/*
 * Packs and unpacks shorts, ints and longs at a given offset of a byte array, most significant
 * byte first. The stream adapters use these helpers on their buffers.
 */
package de.cm.osm2po.primitives;

/**
 * Big-endian conversion of primitives from and to byte arrays,
 * the same byte order as DataInput and DataOutput.
 */
public final class Bits {

	private Bits() {
	}

	public static short getShort(byte[] b, int off) {
		// Masking each byte with 0xFF stops sign extension, so a byte such as 0x80 adds 128
		// instead of setting the high bits.
		return (short) ((b[off] & 0xFF) << 8 | (b[off + 1] & 0xFF));
	}

	public static int getInt(byte[] b, int off) {
		return (b[off] & 0xFF) << 24 | (b[off + 1] & 0xFF) << 16 | (b[off + 2] & 0xFF) << 8 | (b[off + 3] & 0xFF);
	}

	public static long getLong(byte[] b, int off) {
		// Both halves are masked. Without the mask, a low int of -1 would sign-extend and
		// overwrite the upper 32 bits.
		return (getInt(b, off) & 0xFFFFFFFFL) << 32 | (getInt(b, off + 4) & 0xFFFFFFFFL);
	}

	public static void putShort(byte[] b, int off, short s) {
		b[off] = (byte) (s >> 8);
		b[off + 1] = (byte) s;
	}

	public static void putInt(byte[] b, int off, int i) {
		b[off] = (byte) (i >> 24);
		b[off + 1] = (byte) (i >> 16);
		b[off + 2] = (byte) (i >> 8);
		b[off + 3] = (byte) i;
	}

	public static void putLong(byte[] b, int off, long l) {
		putInt(b, off, (int) (l >> 32));
		putInt(b, off + 4, (int) l);
	}

}
