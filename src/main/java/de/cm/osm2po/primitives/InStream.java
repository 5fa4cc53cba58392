/*
 * Read contract for the stream adapters: primitives must be read in the same order they were
 * written.
 */
package de.cm.osm2po.primitives;

/**
 * Sequential source of big-endian primitives.
 */
public interface InStream {
	boolean isEof();
	long getReadIndex();
	void close();
	byte readByte();
	short readShort();
	int readInt();
	long readLong();
	void skip(long n);
	int readBytes(byte[] buffer);
}
