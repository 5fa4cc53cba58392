package de.cm.osm2po.primitives;

/**
 * Prototype, a reusable holder that can be copied and cleared.
 */
public interface Proto<T> {
	T copy();
	T clear();
}
