package de.cm.osm2po.primitives;

/**
 * InStream with a movable read position.
 */
public interface RandomRead extends InStream {
	void setReadIndex(long index);
}
