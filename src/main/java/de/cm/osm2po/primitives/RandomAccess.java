package de.cm.osm2po.primitives;

/**
 * Storage with independent read and write positions.
 */
public interface RandomAccess extends RandomRead, OutStream {
	void setWriteIndex(long index);
	void clear();
}
