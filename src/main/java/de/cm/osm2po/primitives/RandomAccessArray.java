/*
 * Keeps readable and writable data in one byte array that grows as it fills, with separate read
 * and write positions. size marks the end of data, and reads are checked against it, not against
 * the write position. The serialized form is an int length followed by that many bytes, and
 * reading that form replaces the whole buffer.
 */
package de.cm.osm2po.primitives;

import java.io.EOFException;
import java.util.Arrays;

/**
 * RandomAccess on a single growing byte array, also a Var of its content,
 * stored as the length followed by the bytes.
 */
public class RandomAccessArray implements RandomAccess, Var<RandomAccessArray> {

	private byte[] bytes;

	private int readIndex;
	private int writeIndex;

	// highest byte ever written + 1
	private int size;

	public RandomAccessArray() {
		clear();
	}

	/**
	 * @return a copy of the bytes written so far.
	 */
	public byte[] toBytes() {
		return Arrays.copyOf(bytes, size);
	}

	@Override
	public void clear() {
		bytes = new byte[64];
		readIndex = 0;
		writeIndex = 0;
		size = 0;
	}

	@Override
	public void close() {
	}

	/**
	 * @return the write index, after making room for <code>n</code> more bytes.
	 */
	private int ensure(int n) {
		// Reserves n bytes at the write position. With a 64-byte array and writeIndex 60,
		// writeLong moves writeIndex to 68 and grows the array to max(68, 128) = 128. size only
		// rises, so rewinding and overwriting never shrinks the data.
		int idx = writeIndex;
		writeIndex += n;
		if (writeIndex > bytes.length) {
			bytes = Arrays.copyOf(bytes, Math.max(writeIndex, bytes.length * 2));
		}
		if (writeIndex > size) {
			size = writeIndex;
		}
		return idx;
	}

	/**
	 * @return the read index, after checking and consuming <code>n</code> bytes.
	 */
	private int consume(int n) {
		// Throws a wrapped EOFException before moving, so a failed read leaves readIndex
		// unchanged.
		if (readIndex + n > size) {
			throw new RuntimeException(new EOFException());
		}
		int idx = readIndex;
		readIndex += n;
		return idx;
	}

	@Override
	public boolean isEof() {
		return readIndex >= size;
	}

	@Override
	public long getReadIndex() {
		return readIndex;
	}

	@Override
	public long getWriteIndex() {
		return writeIndex;
	}

	@Override
	public void setReadIndex(long index) {
		readIndex = (int) index;
	}

	@Override
	public void setWriteIndex(long index) {
		writeIndex = (int) index;
	}

	@Override
	public void skip(long n) {
		readIndex += (int) n;
	}

	@Override
	public byte readByte() {
		return bytes[consume(1)];
	}

	@Override
	public short readShort() {
		return Bits.getShort(bytes, consume(2));
	}

	@Override
	public int readInt() {
		return Bits.getInt(bytes, consume(4));
	}

	@Override
	public long readLong() {
		return Bits.getLong(bytes, consume(8));
	}

	@Override
	public int readBytes(byte[] buffer) {
		// Copies at most buffer.length bytes: fewer near the end and 0 at or past it, so consume
		// never throws here.
		int n = Math.max(0, Math.min(buffer.length, size - readIndex));
		System.arraycopy(bytes, consume(n), buffer, 0, n);
		return n;
	}

	@Override
	public void writeByte(byte b) {
		int idx = ensure(1);
		bytes[idx] = b;
	}

	@Override
	public void writeShort(short s) {
		int idx = ensure(2);
		Bits.putShort(bytes, idx, s);
	}

	@Override
	public void writeInt(int i) {
		int idx = ensure(4);
		Bits.putInt(bytes, idx, i);
	}

	@Override
	public void writeLong(long l) {
		int idx = ensure(8);
		Bits.putLong(bytes, idx, l);
	}

	@Override
	public void writeBytes(byte[] bytes, int len) {
		int idx = ensure(len);
		System.arraycopy(bytes, 0, this.bytes, idx, len);
	}

	@Override
	public RandomAccessArray readFromStream(InStream inStream) {
		int n = inStream.readInt();
		// The buffer is replaced by exactly n bytes and both positions return to 0, so later
		// writes overwrite from the start.
		bytes = new byte[n];
		inStream.readBytes(bytes);
		readIndex = 0;
		writeIndex = 0;
		size = n;
		return this;
	}

	@Override
	public void writeToStream(OutStream outStream) {
		outStream.writeInt(size);
		outStream.writeBytes(bytes, size);
	}

}
