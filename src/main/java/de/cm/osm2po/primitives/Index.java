package de.cm.osm2po.primitives;

import de.cm.osm2po.logging.Log;

import java.io.File;

/**
 * General interface for index structures.
 * 
 * Generic parameter T will be the Var defining these structures.
 */
public interface Index<T extends Var<?>> {

	void connect(RandomRead rr);

	int getIndexSize();

	T fetch(int idx, T var);

	/**
	 * Prepares this index for building.
	 * 
	 * @param workDir A temp folder can be set here
	 * @return this index in build mode
	 */
	Index<T> create(File workDir, Log log);

	/**
	 * Pushes an element at the end of index sequence
	 */
	int push(T elem);

	/**
	 * Call this method at end of push transaction. Write the OutStream.
	 */
	void build(OutStream os);
}
