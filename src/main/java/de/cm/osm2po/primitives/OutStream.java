/*
 * Write counterpart of InStream. getWriteIndex reports the number of bytes written so far.
 */
package de.cm.osm2po.primitives;

/**
 * Sequential sink of big-endian primitives.
 */
public interface OutStream {
	void writeByte(byte b);
	void writeShort(short s);
	void writeInt(int i);
	void writeLong(long l);
	void writeBytes(byte[] bytes, int len);
	long getWriteIndex();
	void close();
}
