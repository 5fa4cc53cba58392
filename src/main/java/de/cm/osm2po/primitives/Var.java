package de.cm.osm2po.primitives;

/**
 * Interface to be implemented by classes
 * that work as a source of or sink for the VarReader(-/Stream).
 */
public interface Var<T> {
  void writeToStream(OutStream outStream);
	T readFromStream(InStream inStream);
}
