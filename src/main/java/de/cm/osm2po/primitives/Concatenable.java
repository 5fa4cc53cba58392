package de.cm.osm2po.primitives;

import java.io.File;

/**
 * Appends the content of a file at the current write position.
 */
public interface Concatenable {
	void concatFile(File file, long skip);
}
