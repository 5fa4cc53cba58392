package de.cm.osm2po.primitives;

/**
 * Swappable is used in conjunction with Sortable arrays, to enable swapping of other (belonging)
 * structures.
 */
public interface Swappable {
  void swap(long i, long j);
}
